/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request body (bodyOut) as a
 * SOAP 1.1 envelope and reads the answer's body into SoapObject/SoapPrimitive values (bodyIn).
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * Never read in this stub; ksoap2 uses dotNet to change how the request is written.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The answer's first value: the wrapper element's first child. */
	public Object getResponse() {
		// With more than one child this stub gives only the first; ksoap2 gives all of them in a
		// list.
		if (!(bodyIn instanceof SoapObject))
			return null;
		SoapObject wrapper = (SoapObject) bodyIn;
		return wrapper.getPropertyCount() == 0 ? null : wrapper.getProperty(0);
	}

	public String write() {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		b.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"")
				.append(" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"").append(ENV).append("\">")
				.append("<v:Header /><v:Body>");
		b.append('<').append(body.getName()).append(" xmlns=\"").append(body.getNamespace()).append("\" id=\"o0\" c:root=\"1\">");
		for (int i = 0; i < body.getPropertyCount(); i++) {
			Object value = body.getProperty(i);
			String type = value instanceof Integer ? "d:int" : "d:string";
			String name = body.getPropertyName(i);
			b.append('<').append(name).append(" i:type=\"").append(type).append("\">");
			if (value != null)
				b.append(escape(value.toString()));
			b.append("</").append(name).append('>');
		}
		b.append("</").append(body.getName()).append("></v:Body></v:Envelope>");
		return b.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	/** Reads an envelope; a SOAP Fault becomes an IOException with its faultstring. */
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		p.nextTag();
		p.require(XmlPullParser.START_TAG, ENV, "Envelope");
		p.nextTag();
		if ("Header".equals(p.getName())) {
			read(p);
			p.nextTag();
		}
		p.require(XmlPullParser.START_TAG, ENV, "Body");
		p.nextTag();
		if (p.getEventType() != XmlPullParser.START_TAG)
			throw new XmlPullParserException("empty SOAP body");
		boolean fault = "Fault".equals(p.getName());
		Object body = read(p);
		if (fault) {
			SoapObject f = (SoapObject) body;
			throw new IOException(text(f, "faultstring"));
		}
		bodyIn = body;
	}

	private static String text(SoapObject o, String name) {
		for (int i = 0; i < o.getPropertyCount(); i++)
			if (name.equals(o.getPropertyName(i)))
				return String.valueOf(o.getProperty(i));
		return "SOAP fault";
	}

	/** One element: children make a SoapObject, text alone a SoapPrimitive, nothing an empty SoapObject. */
	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		String ns = p.getNamespace();
		String name = p.getName();
		SoapObject object = new SoapObject(ns, "anyType");
		StringBuilder text = new StringBuilder();
		boolean children = false;
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.TEXT)
				text.append(p.getText());
			else if (p.getEventType() == XmlPullParser.START_TAG) {
				children = true;
				String child = p.getName();
				object.addProperty(child, read(p));
			} else if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
		if (!children && text.length() > 0)
			return new SoapPrimitive(ns, name, text.toString());
		return object;
	}
}
