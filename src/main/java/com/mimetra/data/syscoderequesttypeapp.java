/*
 * Fetches the complaint request types from the server as an XML table through DbsWebserver, turns
 * each Table element into a syscode, and replaces the local SysCode rows with IDs from 90001 to
 * 90099 with them. Download is the entry point. WS_Download parses the XML into the static
 * codeList, and parse walks it recursively, writing fields into the static code that stands for
 * the Table element being read, so the list and the current row are shared by every call.
 */
package com.mimetra.data;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class syscoderequesttypeapp {
	/**
	 * The row being filled. parse sets it on each Table element, and the child text elements write
	 * into it.
	 */
	private static syscode code = null;
	private static ArrayList<syscode> codeList = new ArrayList<syscode>();

	private static ArrayList<syscode> WS_Download(String result) {

		// The list is cleared first, so each download starts empty and rows do not build up across
		// calls.
		codeList.clear();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Any external entity resolves to empty input instead of being fetched.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.parse(inputStream);
			Element root = doc.getDocumentElement();
			parse(root);
		} catch (Exception e) {
			// On error the list is returned as it stands; if the XML did not parse at all, it is
			// empty.
			e.printStackTrace();
		}

		return codeList;
	}

	private static void parse(Element node) {

		NodeList nodeList = node.getChildNodes();
		int count = nodeList.getLength();
		Node n;
		for (int i = 0; i < count; i++) {

			n = nodeList.item(i);
			String name = n.getNodeName();
			// A Table element starts a new row, and the recursion fills it from its children
			// before the row is added.
			if (name.equals("Table") && n.getNodeType() == Node.ELEMENT_NODE) {

				code = new syscode();
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					parse((Element) n);
				}
				codeList.add(code);

			}

			// These name checks run at every level, so they match the field elements inside the
			// Table being read.
			if (name.equals("RequestTypeID"))
				code.CodeNo = n.getTextContent();
			if (name.equals("RequestType"))
				code.CodeName = n.getTextContent();

		}
	}

	// doubles single quotes so a text value can sit inside an SQL string literal
	private static String escape(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	public static int Download(DatabaseHelper db) {

		String sql = "select RequestTypeID,RequestType from ComplaintsRequestType order by RequestNo";
		DbsWebserver ws = new DbsWebserver();
		String result = ws.ExecuteDataTable(sql);
		WS_Download(result);
		if (codeList.size() > 0) {
			String sql_update;
			syscode prj;
			// The old range is deleted only after at least one row has arrived, so a failed or
			// empty download keeps the existing codes.
			db.executeSQL("delete from SysCode where CodeID>90000 and CodeID<90100");
			for (int i = 0; i < codeList.size(); i++) {

				// IDs follow the server's RequestNo order; for example, the third row gets 90003.
				int CodeID = 90001 + i;

				prj = codeList.get(i);
				// Text values go through escape so that a quote inside a name stays within the SQL
				// literal.
				sql_update = "insert into SysCode(CodeID,CodeNo,CodeName,CodeFlag) values('"
						+ CodeID
						+ "','"
						+ escape(prj.CodeNo)
						+ "','"
						+ escape(prj.CodeName)
						+ "','ComplaintsRequestType')";
				db.executeSQL(sql_update);

			}
			return codeList.size();
		} else
			return 0;
	}
}
