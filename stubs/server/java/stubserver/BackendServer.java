/*
 * Stands in for the app's back end (the server at baseinfo.webserver): an H2 database loaded
 * with schema.sql and sample.sql, and the web service and pages, the message socket, the data socket
 * and the HTTP proxy that answers Baidu's coordinate conversion on 127.0.0.1, each on a free port.
 * Files that the pages serve (sounds, APK, photos) live in the root folder.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	static final String APK = "wtgrid2.apk";
	private static final String[] SOUNDS = { "audio.mp3", "global.mp3", "msg.mp3", "shake.mp3", "system.mp3", "tweet.mp3" };
	private static final AtomicInteger COUNT = new AtomicInteger();

	private final File root;
	private final String url = "jdbc:h2:mem:backend" + COUNT.incrementAndGet()
			+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
	private Connection db;
	private HttpServer http;
	private ExecutorService threads;
	private final DataServer data = new DataServer(this);
	private final BaiduApi baidu = new BaiduApi();
	private MessageSocket messages;

	public BackendServer(File root) {
		this.root = root;
	}

	public void start() throws IOException, SQLException {
		root.mkdirs();
		db = connect();
		script("/schema.sql");
		script("/sample.sql");
		for (String sound : SOUNDS)
			placeholder(sound, new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 });
		placeholder(APK, new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext(WebPages.ROOT + "sqlserver.asmx", new SoapService(this));
		http.createContext(WebPages.ROOT, new WebPages(this));
		threads = Executors.newCachedThreadPool();
		http.setExecutor(threads);
		http.start();
		data.start();
		baidu.start();
		messages = new MessageSocket(this);
		messages.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public String webserverUrl() {
		return "http://127.0.0.1:" + httpPort() + WebPages.ROOT;
	}

	/** The data socket's port (baseinfo.serverdataport). */
	public int dataPort() {
		return data.port();
	}

	/** The port of the HTTP proxy that answers Baidu's coordinate conversion (http.proxyPort). */
	public int proxyPort() {
		return baidu.port();
	}

	/** The message socket's port (the app's serverport). */
	public int messagePort() {
		return messages.port();
	}

	public MessageSocket messages() {
		return messages;
	}

	/** The server's database, for tests to read and seed. */
	public Connection db() {
		return db;
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (messages != null)
			messages.stop();
		if (threads != null)
			threads.shutdownNow();
		data.stop();
		baidu.stop();
		try {
			if (db != null)
				db.close();
		} catch (SQLException e) {
			// closing the last connection drops the in-memory database anyway
		}
	}

	/** A new connection for one request (the driver directly, so that it also works inside Robolectric's class loader). */
	Connection connect() throws SQLException {
		return new org.h2.Driver().connect(url, new Properties());
	}

	/** A file under the root, or null for a path that leaves it. */
	File webFile(String path) {
		try {
			File file = new File(root, path).getCanonicalFile();
			return file.toPath().startsWith(root.getCanonicalFile().toPath()) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	private void script(String name) throws SQLException, IOException {
		try (Reader r = new InputStreamReader(BackendServer.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
			RunScript.execute(db, r);
		}
	}

	private void placeholder(String name, byte[] content) throws IOException {
		File file = new File(root, name);
		if (!file.exists())
			Files.write(file.toPath(), content);
	}

	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(new File(args.length > 0 ? args[0] : "target/backend"));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("baseinfo.webserver = " + server.webserverUrl());
		System.out.println("baseinfo.serverdataport = " + server.dataPort() + ", http.proxyPort = " + server.proxyPort());
		System.out.println("baseinfo.serverport = " + server.messagePort());
	}
}
