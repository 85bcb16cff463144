/*
 * Stands in for the back end's socket data server (baseinfo.serverdataport): takes the reports,
 * replies and events that service/ComplaintsUpload (#Cmd2, #Cmd21) and service/EventUpload (#Cmd4)
 * send, with their photos, into Complaints and GridEvent and the root folder, and sends a stored
 * report photo to service/ComplaintsPhotoDownload (#Cmd7). Photos live at <table>/<id>/<file>.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One thread accepts connections, and each connection is served on its own pooled thread with its
 * own database connection. Records on a connection are handled strictly one after another.
 */
public class DataServer {
	private final BackendServer server;
	private ServerSocket socket;
	private ExecutorService threads;

	DataServer(BackendServer server) {
		this.server = server;
	}

	void start() throws IOException {
		// The listener is loopback only, on a free port with a backlog of 50.
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		threads = Executors.newCachedThreadPool();
		// After stop closes the socket, accept throws and the loop condition ends the thread.
		threads.execute(() -> {
			while (!socket.isClosed())
				try {
					Socket s = socket.accept();
					threads.execute(() -> serve(s));
				} catch (IOException e) {
					// closed
				}
		});
	}

	int port() {
		return socket.getLocalPort();
	}

	void stop() {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		// The socket is closed first, so the accept loop has ended before the pool is shut down.
		threads.shutdownNow();
	}

	/** The stored photo of a row of Complaints or GridEvent (null for a name that leaves its folder). */
	public static File photo(BackendServer server, String table, int id, String name) {
		// Names with a path separator or a leading dot are refused here. webFile then refuses
		// anything outside the root. Id 7 with "a.jpg" in Complaints gives Complaints/7/a.jpg.
		return name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") ? null
				: server.webFile(table + "/" + id + "/" + name);
	}

	private void serve(Socket s) {
		try (Socket c = s; Connection db = server.connect()) {
			// An idle client is cut off after 60 seconds: the timeout arrives as an IOException
			// and ends serve.
			c.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			// Records are read one byte at a time, so photo bytes that follow a record are left in
			// the stream for takePhoto.
			for (String record; (record = record(in)) != null;) {
				// The limit -1 keeps trailing empty fields, so field indexes stay fixed. Unknown
				// commands are read and then ignored.
				String[] f = record.split("\\|", -1);
				if (f[0].equals("#Cmd2"))
					report(db, f, in, out);
				else if (f[0].equals("#Cmd21"))
					reply(db, f, in, out);
				else if (f[0].equals("#Cmd4"))
					event(db, f, in, out);
				else if (f[0].equals("#Cmd7"))
					sendPhoto(f, out);
			}
		} catch (IOException | SQLException | RuntimeException e) {
			// Any failure ends only this connection; try-with-resources closes both the socket and
			// the database connection.
			System.err.println("data socket: " + e);
		}
	}

	/** One record: "#Cmd7|id|offset|file|", or any other ending in "|^|"; null at the end of the stream. */
	private static String record(InputStream in) throws IOException {
		// The whole buffer is decoded again after each byte, so a record is only recognised once
		// its multi-byte characters are complete. A partial record at the end of the stream is
		// dropped.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch; (ch = in.read()) >= 0;) {
			b.write(ch);
			String text = b.toString(StandardCharsets.UTF_8);
			// #Cmd7 has no "^" terminator, so it ends at its fourth pipe, as in
			// "#Cmd7|12|0|a.jpg|".
			if (text.startsWith("#Cmd7|") ? text.chars().filter(x -> x == '|').count() == 4 : text.endsWith("|^|"))
				return text;
		}
		return null;
	}

	/** #Cmd2|len|DvcID|RecID|RequestTypeID|GridID|AcceptDate|RoomID|PersonalID|RequUser|RequSex|RequAge|RequID|RequAddress|RequMobil|RequTogetherID|RequTogether|RequSubject|RequContent|GpsCenter|PhotoSize|PhotoFile|UserId|EventTypeID||^| */
	private void report(Connection db, String[] f, InputStream in, OutputStream out) throws IOException, SQLException {
		// DvcID plus RecID identifies a report. A resent report reuses its row, and its photo
		// resumes where the stored file ends. f[1], the length, is not used.
		int id = find(db, "select ComplaintsID from Complaints where DvcID=? and RecID=?", f[2], number(f[3]));
		// New reports start with StepID, StatusID and DataSourceID set to 1, not complete, not
		// replied, and with an empty ReplyContent.
		if (id == 0)
			id = insert(db, "insert into Complaints(DvcID, RecID, RequestTypeID, GridID, AcceptDate, RoomID, PersonalID, RequUser,"
					+ " RequSex, RequAge, RequID, RequAddress, RequMobil, RequTogetherID, RequTogether, RequSubject, RequContent,"
					+ " GpsCenter, PhotoSize, PhotoFile, UserId, EventTypeID, StepID, StatusID, DataSourceID, IsComplete, IsReply,"
					+ " ReplyContent) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,1,1,0,0,'')",
					f[2], number(f[3]), number(f[4]), number(f[5]), f[6], number(f[7]), number(f[8]), f[9], f[10], number(f[11]), f[12],
					f[13], f[14], f[15], f[16], f[17], f[18], f[19], number(f[20]), f[21], f[22], number(f[23]));
		// Reports send 16 filler bytes when their photo is already complete.
		takePhoto("#Cmd2", photo(server, "Complaints", id, f[21]), number(f[20]), id, in, out, 16);
	}

	/** #Cmd21|len|ComplaintsID|IsReply|ReplyText|PhotoSize|PhotoFile|UserId||^| */
	private void reply(Connection db, String[] f, InputStream in, OutputStream out) throws IOException, SQLException {
		// The reply's row is taken from the record. The update does not check that the row exists,
		// and the photo is stored under that id either way.
		int id = number(f[2]);
		try (PreparedStatement ps = db.prepareStatement("update Complaints set IsReply=?, ReplyContent=?, ReplyPhoto=? where ComplaintsID=?")) {
			set(ps, number(f[3]), f[4], f[6], id).executeUpdate();
		}
		takePhoto("#Cmd21", photo(server, "Complaints", id, f[6]), number(f[5]), id, in, out, 16);
	}

	/** #Cmd4|DvcID|RecID|PhotoSize|PhotoFile|RoomID|PersonalID|EventPropertyID|EventTypeID|CreateTime|EventName|GpsCenter|UserId|DeptID|GridID|PersonalNames|^| */
	private void event(Connection db, String[] f, InputStream in, OutputStream out) throws IOException, SQLException {
		// Event fields start at f[1], since #Cmd4 has no length field; the same DvcID plus RecID
		// lookup prevents duplicate rows.
		int id = find(db, "select EventID from GridEvent where DvcID=? and RecID=?", f[1], number(f[2]));
		if (id == 0)
			id = insert(db, "insert into GridEvent(DvcID, RecID, PhotoSize, PhotoFile, RoomID, PersonalID, EventPropertyID, EventTypeID,"
					+ " CreateTime, EventName, GpsCenter, UserId, DeptID, GridID, PersonalNames) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					f[1], number(f[2]), number(f[3]), f[4], number(f[5]), number(f[6]), number(f[7]), number(f[8]), f[9], f[10], f[11],
					f[12], number(f[13]), number(f[14]), f[15]);
		// Events send no filler block.
		takePhoto("#Cmd4", photo(server, "GridEvent", id, f[4]), number(f[3]), id, in, out, 0);
	}

	/**
	 * Answers "cmd,id,bytes already stored"; with a photo, reads the rest of it (or, when nothing is
	 * missing, the filler block the client sends then) and answers "cmd,0".
	 */
	private static void takePhoto(String cmd, File file, int size, int id, InputStream in, OutputStream out, int filler)
			throws IOException {
		// The stored length tells the client where to resume. For example, size 10000 with 4096
		// stored makes it send the last 5904 bytes, which are appended.
		long have = file != null && file.isFile() ? file.length() : 0;
		answer(out, cmd + "," + id + "," + have);
		// Without a photo, or with a refused name, the client gets only this first answer.
		if (size <= 0 || file == null)
			return;
		file.getParentFile().mkdirs();
		// When the file is already whole, the filler block is read and discarded through a null
		// stream, so it never lands in the file.
		long missing = have >= size ? filler : size - have;
		try (OutputStream photo = have >= size ? OutputStream.nullOutputStream() : new FileOutputStream(file, true)) {
			byte[] buf = new byte[4096];
			// A stream that ends early leaves missing above zero, and then no closing answer is
			// sent.
			for (int n; missing > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, missing))) > 0; missing -= n)
				photo.write(buf, 0, n);
		}
		if (missing <= 0) {
			// With no filler, nothing is read between the two answers, so they would otherwise go
			// out back to back.
			if (filler == 0 && have >= size)
				pause(); // the client reads each answer with one read: keep the two apart
			answer(out, cmd + ",0");
		}
	}

	/** #Cmd7|ComplaintsID|offset|PhotoFile|: the photo from the offset, 16 zero bytes when nothing is left, or "nophoto". */
	private void sendPhoto(String[] f, OutputStream out) throws IOException {
		// f[1] is the report id, f[2] the byte offset to resume from and f[3] the file name.
		File file = photo(server, "Complaints", number(f[1]), f[3]);
		if (file == null || !file.isFile()) {
			answer(out, "nophoto\r\n");
			return;
		}
		byte[] all = Files.readAllBytes(file.toPath());
		int from = number(f[2]);
		// An offset at or past the end gives 16 zero bytes. A negative offset makes copyOfRange
		// throw, which ends the connection.
		out.write(from < all.length ? Arrays.copyOfRange(all, from, all.length) : new byte[16]);
		out.flush();
	}

	private static void pause() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void answer(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * 0 stands for "no row found".
	 */
	private static int find(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = set(db.prepareStatement(sql), values); ResultSet r = ps.executeQuery()) {
			return r.next() ? r.getInt(1) : 0;
		}
	}

	/**
	 * Returns the key the database generated for the new row, which becomes the folder name of its
	 * photos.
	 */
	private static int insert(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = set(db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), values)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	/**
	 * Binds the values in order to parameters 1, 2 and so on, and returns the statement for
	 * chaining.
	 */
	private static PreparedStatement set(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	/** A number field; empty or "null" is 0. */
	private static int number(String text) {
		try {
			// Surrounding spaces are ignored, so " 12 " gives 12. Empty text, "null" and anything
			// non-numeric give 0.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
