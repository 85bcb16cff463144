/*
 * Stands in for the back end's web pages and files under /wg/webserver/ (DownloadXml.aspx,
 * DownloadInitXml.ashx, PersonalPhoto(.Upload).aspx, UpgradVer.txt, DownloadApk.aspx, sounds, UserPhoto).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class WebPages implements HttpHandler {
	static final String ROOT = "/wg/webserver/";
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static final String PERSONAL_COLUMNS = "PersonalID,DvcID,RecID,RoomID,PersonalNo,PersonalName,Sex,Notional,PersonalNumber,"
			+ "Birthday,Relation,Mobile,Company,DeformityLevelID,OldAgeServiceID,CommunistTypeID,PersonalTypeID,DifficultID";
	private final BackendServer server;

	WebPages(BackendServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String page = x.getRequestURI().getPath().substring(ROOT.length());
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		try {
			switch (page) {
			case "DownloadXml.aspx":
				send(x, 200, "text/xml; charset=utf-8", downloadXml(q.get("sql")));
				break;
			case "DownloadInitXml.ashx":
				send(x, 200, "application/zip", initZip(q.get("UserID")));
				break;
			case "PersonalPhoto.aspx":
				sendFile(x, server.webFile("PersonalPhoto/" + Integer.parseInt(q.get("PersonalID")) + ".jpg"));
				break;
			case "PersonalPhotoUpload.aspx":
				personalPhotoUpload(x, Integer.parseInt(q.get("PersonalID")));
				break;
			case "UpgradVer.txt":
				send(x, 200, "text/plain; charset=GB2312", version().getBytes("GB2312"));
				break;
			case "DownloadApk.aspx":
				sendFile(x, server.webFile(BackendServer.APK));
				break;
			default:
				sendFile(x, server.webFile(page));
			}
		} catch (Exception e) {
			System.err.println(ROOT + page + ": " + e);
			send(x, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The table as an XML file; an empty body when the SQL fails. */
	private byte[] downloadXml(String sql) throws Exception {
		try (Connection c = server.connect()) {
			return (XML_DECLARATION + Sql.xml(Sql.query(c, sql), '<', '>')).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			System.err.println("DownloadXml.aspx: " + e);
			return new byte[0];
		}
	}

	/** Buildings.txt with the user's grid's BuildingIDs, and GP<BuildingID>.xml with each building's residents. */
	private byte[] initZip(String userId) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (Connection c = server.connect(); ZipOutputStream zip = new ZipOutputStream(bytes)) {
			List<String> buildings = new ArrayList<String>();
			for (String[] row : Sql.query(c, "select BuildingID from GridBuilding where GridID=(select GridID from Users where UserID=?)"
					+ " order by BuildingID", userId).rows) {
				buildings.add(row[0]);
				Sql.Table residents = Sql.query(c, "select " + PERSONAL_COLUMNS + " from GridPersonal"
						+ " where RoomID in (select RoomID from GridRoom where BuildingID=?) order by PersonalNo", Integer.valueOf(row[0]));
				zip.putNextEntry(new ZipEntry("GP" + row[0] + ".xml"));
				zip.write((XML_DECLARATION + Sql.xml(residents, '<', '>')).getBytes(StandardCharsets.UTF_8));
			}
			zip.putNextEntry(new ZipEntry("Buildings.txt"));
			zip.write(String.join(",", buildings).getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** [{"verCode":..,"verName":..,"upgradnote":..}] from the newest AppVersion row. */
	private String version() throws Exception {
		try (Connection c = server.connect()) {
			Sql.Table t = Sql.query(c, "select VerCode, VerName, UpgradNote from AppVersion order by VerCode desc");
			if (t.rows.isEmpty())
				return "[]";
			String[] v = t.rows.get(0);
			return "[{\"verCode\":\"" + json(v[0]) + "\",\"verName\":\"" + json(v[1]) + "\",\"upgradnote\":\"" + json(v[2]) + "\"}]";
		}
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/** One multipart part as DbsWebserver.uploadPersonalPhoto writes it, stored as PersonalPhoto/<id>.jpg. */
	private void personalPhotoUpload(HttpExchange x, int personalId) throws IOException {
		byte[] body = readAll(x.getRequestBody());
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		String boundary = at < 0 ? "" : type.substring(at + 9).replace("\"", "");
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
		int end = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
		if (boundary.isEmpty() || start < 4 || end < 0) {
			send(x, 400, "text/plain", "ERROR".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		File file = server.webFile("PersonalPhoto/" + personalId + ".jpg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, start, end));
		send(x, 200, "text/plain", "OK".getBytes(StandardCharsets.ISO_8859_1));
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private static void sendFile(HttpExchange x, File file) throws IOException {
		if (file == null || !file.isFile())
			send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.ISO_8859_1));
		else
			send(x, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		// the server closes such a connection; saying so keeps the client from reusing it
		if ("close".equalsIgnoreCase(x.getRequestHeaders().getFirst("Connection")))
			x.getResponseHeaders().set("Connection", "close");
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
