/*
 * Stands in for the back end's .NET web service sqlserver.asmx (SOAP 1.1): runs the app's SQL
 * and answers in the shapes that common/DbsWebserver reads.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Each POST is parsed as a SOAP envelope. The first element in Body is the call, named after the
 * method, with its parameters as child elements. The answer is wrapped as <method>Response in the
 * call's namespace.
 */
class SoapService implements HttpHandler {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private final BackendServer server;

	SoapService(BackendServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String answer;
		int status = 200;
		try {
			// Namespace awareness is needed for getLocalName to return the names without prefixes.
			DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
			f.setNamespaceAware(true);
			Element envelope = f.newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement();
			// A null name takes the first element of any name, which is the method call.
			Element call = firstChild(firstChild(envelope, "Body"), null);
			Map<String, String> p = new HashMap<String, String>();
			// Each parameter is stored by local name with its text content; a repeated name keeps
			// its last value.
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					p.put(n.getLocalName(), n.getTextContent());
			String method = call.getLocalName();
			String result = "<" + method + "Result>";
			// UploadImage answers a bare "true" or "false" as its result; every other method goes
			// through run and is wrapped in a Data element.
			if (method.equals("UploadImage"))
				result += upload(p.get("filepath"), p.get("filename"), p.get("imgBuffer"));
			else
				result += data(run(method, p));
			answer = "<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\">" + result + "</" + method
					+ "Result></" + method + "Response>";
		} catch (Exception e) {
			System.err.println("sqlserver.asmx: " + e);
			status = 500;
			// Any failure, including an unknown method or a missing start or len, becomes a SOAP
			// fault with status 500. A missing message shows as "null".
			answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + Sql.escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + answer
				+ "</soap:Body></soap:Envelope>";
		WebPages.send(x, status, "text/xml; charset=utf-8", body.getBytes("UTF-8"));
	}

	/**
	 * Each call opens and closes its own database connection.
	 */
	private String run(String method, Map<String, String> p) throws Exception {
		String sql = p.get("sql");
		try (Connection c = server.connect()) {
			switch (method) {
			case "ExecuteScalarString":
				return Sql.scalar(c, sql);
			case "ExecuteDataTable":
				return Sql.xml(Sql.query(c, sql), '{', '}');
			case "ExecuteDataTablePart":
				return Sql.xml(Sql.part(c, sql, Integer.parseInt(p.get("start")), Integer.parseInt(p.get("len"))), '{', '}');
			case "ExecuteNonQuery":
				return String.valueOf(Sql.execute(c, sql));
			case "getUserPhotoInfo":
				return photoInfo(c, p.get("DeptID"));
			default:
				throw new IllegalArgumentException("unknown method " + method);
			}
		}
	}

	private static String data(String text) {
		// Null or empty gives "<Data />". The ampersand is replaced first so that the entities
		// added next are not escaped twice; for example, "a<b" becomes "a&lt;b".
		return text == null || text.isEmpty() ? "<Data />" : "<Data>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Data>";
	}

	/** UserID,size pairs of the stored photos of the department tree's users. */
	private String photoInfo(Connection c, String deptId) throws Exception {
		List<String> list = new ArrayList<String>();
		// A department matches when its DeptList contains "<id>". Only users with a file
		// UserPhoto/<UserID>.jpg are listed, giving for example "12,3456,15,789", or an empty
		// string when there are none.
		for (String[] row : Sql.query(c, "select Users.UserID from Users inner join Department on Department.DeptID=Users.DeptID"
				+ " where Department.DeptList like ? order by Users.UserID", "%<" + deptId + ">%").rows) {
			File photo = server.webFile("UserPhoto/" + row[0] + ".jpg");
			if (photo != null && photo.isFile()) {
				list.add(row[0]);
				list.add(String.valueOf(photo.length()));
			}
		}
		return String.join(",", list);
	}

	private String upload(String dir, String name, String base64) {
		// A null name or one containing '/' is refused, and webFile refuses any path that leaves
		// the root.
		File file = name == null || name.contains("/") ? null : server.webFile(dir + "/" + name);
		try {
			if (file == null)
				return "false";
			file.getParentFile().mkdirs();
			// The MIME decoder accepts Base64 with line breaks. Bad Base64 throws
			// IllegalArgumentException, which is answered with "false".
			Files.write(file.toPath(), Base64.getMimeDecoder().decode(base64));
			return "true";
		} catch (IOException | IllegalArgumentException e) {
			return "false";
		}
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		// A missing Body or method element reaches the caller's catch and becomes a SOAP fault.
		throw new IllegalArgumentException("no SOAP " + (localName == null ? "method" : localName));
	}
}
