/*
 * Stands in for the back end's message server on serverport (5668), the TCP session that
 * service/SocketOperator keeps: answers login (checked against Users) and heartbeats, keeps the
 * app's own action=sendmsg in SocketMessage, and delivers the rows of SocketPush to their logged-in
 * user one at a time, each waiting for the app's action=receive ack (isok is kept) before the next.
 * An unacked push is sent again after ACK_WAIT, at most MAX_SENDS times. A user's newest session
 * receives the pushes. Frames are "key=value&...&^&" in UTF-8, one message per write.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each connection runs as a Session on its own daemon thread, plus a second thread that delivers
 * pushes. Daemon threads do not keep the JVM alive.
 */
public class MessageSocket {
	/**
	 * ACK_WAIT is in milliseconds. MAX_SENDS is enforced through SocketPush.SendCount in the
	 * delivery query, and GAP is the least time between two writes on one socket.
	 */
	static final long ACK_WAIT = 20000;
	static final int MAX_SENDS = 3;
	private static final long GAP = 300;

	private final BackendServer server;
	/**
	 * Maps a user id to that user's newest logged-in session; a new login replaces the entry.
	 */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private ServerSocket listener;

	MessageSocket(BackendServer server) {
		this.server = server;
	}

	void start() throws IOException {
		listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				while (!listener.isClosed())
					try {
						daemon(new Session(listener.accept()));
					} catch (IOException e) {
						// closed
					}
			}
		});
	}

	public int port() {
		return listener.getLocalPort();
	}

	/** Closes the user's session, as a lost connection or a restarted server would. */
	public void drop(String userId) {
		Session s = sessions.get(userId);
		if (s != null)
			s.close();
	}

	void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			// already closed
		}
		for (Session s : sessions.values())
			s.close();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "MessageSocket");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Returns the number of changed rows, or 0 when the SQL fails. Login relies on 0 to insert a
	 * missing C_Online row.
	 */
	private int update(String sql, Object... params) {
		try (Connection c = server.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			System.err.println("message socket: " + e);
			return 0;
		}
	}

	/**
	 * Gives the first row as strings, or null both for no rows and for an SQL error.
	 */
	private String[] first(String sql, Object... params) {
		try (Connection c = server.connect()) {
			Sql.Table t = Sql.query(c, sql, params);
			return t.rows.isEmpty() ? null : t.rows.get(0);
		} catch (SQLException e) {
			System.err.println("message socket: " + e);
			return null;
		}
	}

	/**
	 * Gives 32 lowercase hex digits; login compares them with the stored password ignoring case.
	 */
	private static String md5(String text) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final class Session implements Runnable {
		private final Socket socket;
		private volatile String user;
		/**
		 * inFlight is the PushID waiting for its ack, with 0 meaning none. It and sentAt are used
		 * under the session's lock, which deliver, the ack handling and write share.
		 */
		private int inFlight;
		private long sentAt, lastWrite;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			// Delivery polls on its own thread so that pushes go out while run blocks on reads.
			daemon(new Runnable() {
				public void run() {
					deliver();
				}
			});
			try (InputStream in = socket.getInputStream()) {
				ByteArrayOutputStream pending = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Bytes collect in pending until a frame ends. For example,
				// "action=heartbeat&^&action=log" handles the heartbeat and keeps "action=log" for
				// the next read.
				for (int n; (n = in.read(buf)) > 0;) {
					pending.write(buf, 0, n);
					byte[] data = pending.toByteArray();
					// ISO-8859-1 maps each byte to one char, so the index found is a byte index.
					// UTF-8 decoding only happens on whole frames, never across a split character.
					int end = new String(data, StandardCharsets.ISO_8859_1).lastIndexOf("&^&");
					if (end < 0)
						continue;
					pending.reset();
					pending.write(data, end + 3, data.length - end - 3);
					for (String frame : new String(data, 0, end, StandardCharsets.UTF_8).split("&\\^&"))
						handle(frame.trim());
				}
			} catch (IOException e) {
				// connection lost
			} finally {
				close();
			}
		}

		private void handle(String frame) {
			Map<String, String> p = new HashMap<String, String>();
			// Pairs with no '=' or an empty key are skipped, values are not decoded, and for a
			// repeated key the last value wins.
			for (String pair : frame.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			// String.valueOf turns a missing key into "null", so a frame with no action matches
			// nothing. Before login, every action other than login is ignored.
			String action = String.valueOf(p.get("action"));
			if (action.equals("login"))
				login(String.valueOf(p.get("userid")), String.valueOf(p.get("password")));
			else if (user == null)
				return;
			else if (action.equals("heartbeat")) {
				update("update C_Online set HeartbeatTime=current_timestamp where userid=?", user);
				write("action=heartbeat&^&");
			} else if (action.equals("receive") && String.valueOf(p.get("queueid")).matches("\\d+")
					&& String.valueOf(p.get("isok")).matches("\\d+")) {
				// The row is updated only if it belongs to this user. An ack for any push other
				// than the one in flight is stored but does not release the next send.
				int queueId = Integer.parseInt(p.get("queueid"));
				update("update SocketPush set IsOk=?, AckTime=current_timestamp where PushID=? and UserID=?",
						Integer.valueOf(p.get("isok")), queueId, user);
				synchronized (this) {
					if (queueId == inFlight)
						inFlight = 0;
				}
			} else if (action.equals("sendmsg"))
				update("insert into SocketMessage(UserID, Flag, Message) values(?, ?, ?)", user, p.get("flag"), p.get("message"));
		}

		/**
		 * An unknown user gives no row and gets the same error as a wrong password.
		 */
		private void login(String userId, String password) {
			String[] row = first("select Password from Users where UserID=?", userId);
			if (row == null || !row[0].equalsIgnoreCase(md5(password))) {
				write("action=error&msg=用户名或密码错误&^&");
				return;
			}
			user = userId;
			// An older session of the same user stays open but is no longer mapped, so its
			// delivery thread stops sending.
			sessions.put(userId, this);
			// If no C_Online row was updated, a new one is inserted.
			if (update("update C_Online set IsOnline=1, LoginTime=current_timestamp where userid=?", userId) == 0)
				update("insert into C_Online(userid, IsOnline, LoginTime) values(?, 1, current_timestamp)", userId);
			write("action=login&userid=" + userId + "&^&");
		}

		/** Sends the user's next unacked push when none waits for its ack (or its wait ran out). */
		private void deliver() {
			// Runs until the socket closes, checking every 200 ms.
			while (!socket.isClosed()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (this) {
					// A push in flight blocks the next one until its ack arrives or ACK_WAIT has
					// passed, unless this session has been replaced.
					if (user == null || sessions.get(user) != this || inFlight != 0 && System.currentTimeMillis() - sentAt < ACK_WAIT)
						continue;
					// The oldest unacked push with sends left is chosen, so an unacked push is
					// sent again up to three times. For example, push 5 goes out at 0, 20 and 40
					// seconds, then push 6 follows.
					String[] push = first("select PushID, Flag, Message, Cmd from SocketPush where UserID=? and IsOk is null"
							+ " and SendCount<? order by PushID", user, MAX_SENDS);
					if (push == null) {
						inFlight = 0;
						continue;
					}
					inFlight = Integer.parseInt(push[0]);
					sentAt = System.currentTimeMillis();
					// Counting the send before writing keeps a push within MAX_SENDS even if the
					// write fails.
					update("update SocketPush set SendCount=SendCount+1, SendTime=current_timestamp where PushID=?", inFlight);
					// The cmd field is added only when the push's Cmd is not empty.
					write("action=sendmsg&flag=" + push[1] + "&queueid=" + push[0] + "&message=" + push[2]
							+ (push[3].isEmpty() ? "" : "&cmd=" + push[3]) + "&^&");
				}
			}
		}

		/** One message per write, apart from the previous one: the app takes each read as one message. */
		private synchronized void write(String message) {
			try {
				// Sleeps until GAP has passed since the last write, holding the session lock, so
				// deliver waits too. A failed or interrupted write closes the session.
				long wait = lastWrite + GAP - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
				OutputStream out = socket.getOutputStream();
				out.write(message.getBytes(StandardCharsets.UTF_8));
				out.flush();
				lastWrite = System.currentTimeMillis();
			} catch (IOException | InterruptedException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			// Safe to call more than once. remove(user, this) leaves a newer session of the same
			// user mapped and marked online.
			if (user != null && sessions.remove(user, this))
				update("update C_Online set IsOnline=0 where userid=?", user);
		}
	}
}
