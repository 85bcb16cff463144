/*
 * Drives the app's tests from the device's side under Robolectric. prepare has to run first in
 * each test: it waits out an upload pass that is still running, wipes /sdcard/kbstar and clears
 * the session flags in baseinfo. It then replaces the one shared BackendServer with a fresh one
 * and points baseinfo and the JVM's HTTP proxy at it. signIn reuses that server when the current
 * application was already prepared. Every wait goes through waitFor, which keeps running the main
 * looper while it polls app state such as a view's text or a row count.
 */
package com.mimetra.wtgrid2;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.PhotoActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.grid.CheckActivity;
import com.mimetra.grid.LoginActivity;
import com.mimetra.service.IMService;
import com.mimetra.service.UploadQueue;

import stubserver.BackendServer;

/** The device's part under Robolectric: a clean SD card and the app's settings pointed at the replacement server. */
public class Device {

	public static final String USER = "wg001";
	public static final String PASSWORD = "123456";

	private static BackendServer backend;
	/**
	 * Robolectric makes a new application object for each test, so comparing against it tells
	 * signIn whether the current test already ran prepare.
	 */
	private static Object preparedFor;

	public static BackendServer prepare() throws Exception {
		// An upload pass that the previous test's service started ends first, so that it sends none of this test's rows.
		if (UploadQueue.UploadQueueApp != null) {
			final Field running = UploadQueue.class.getDeclaredField("isrunning");
			running.setAccessible(true);
			// A value of zero in the singleton's isrunning field is taken as no pass running;
			// waitFor gives up after 30 seconds.
			waitFor(() -> running.getInt(UploadQueue.UploadQueueApp) == 0);
		}
		deleteTree(new File("/sdcard/kbstar"));
		new File("/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: the session state that the app keeps in statics starts empty.
		baseinfo.IsLogin = false;
		baseinfo.IsInit = false;
		baseinfo.server_running = false;
		// Each test gets a server of its own, with only the sample data.
		if (backend != null)
			backend.stop();
		// placeholder skips files that exist, so removing the root first makes the new server
		// write its sound and APK files anew.
		deleteTree(new File("target/backend"));
		// Each BackendServer takes a new in-memory H2 database name from its counter, so rows from
		// the previous test's server never carry over.
		backend = new BackendServer(new File("target/backend"));
		backend.start();
		pointAt(backend);
		preparedFor = RuntimeEnvironment.getApplication();
		return backend;
	}

	public static void pointAt(BackendServer server) {
		baseinfo.webserver = server.webserverUrl();
		baseinfo.serverip = "127.0.0.1";
		baseinfo.serverport = server.messagePort();
		baseinfo.serverdataport = server.dataPort();
		System.setProperty("http.proxyHost", "127.0.0.1"); // Baidu's coordinate conversion, answered by the server
		System.setProperty("http.proxyPort", String.valueOf(server.proxyPort()));
		System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
	}

	/** Logs the sample user in through LoginActivity and runs CheckActivity's first download to its end. */
	public static BackendServer signIn() throws Exception {
		// A test that prepared the device (and seeded its server) signs in on that server.
		BackendServer server = preparedFor == RuntimeEnvironment.getApplication() ? backend : prepare();
		baseinfo.getDeviceInfo(RuntimeEnvironment.getApplication());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_UserId)).setText(USER);
		((EditText) login.findViewById(R.id.login_Password)).setText(PASSWORD);
		login.findViewById(R.id.butLogin).performClick();
		// This helper takes LoginActivity calling finish() as the login having gone through; if it
		// never does, waitFor throws after 30 seconds.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// Built here because Robolectric only records an activity that another activity starts and
		// never runs it.
		final Activity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "初始化完成!".equals(((TextView) check.findViewById(R.id.init_isdownload)).getText().toString());
			}
		});
		DatabaseHelper db = new DatabaseHelper(check);
		baseinfo.LoadUserInfo(db);
		db.close();
		return server;
	}

	/** Creates the background service as StartActivity starts it; it makes the upload queue and the other singletons. */
	public static IMService startService() {
		return Robolectric.buildService(IMService.class, new Intent().setAction("com.mimetra.pservice")).create()
				.startCommand(0, 1).get();
	}

	/** Waits until the upload queue has no open row of the flag left. */
	public static void queueDone(final String flag) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
				// A row is open when IsOver is 0. A flag that never had a row counts 0 at once, so
				// the wait returns on its first poll.
				int open = db.executeScalarInt("select count(*) from OnlineQueue where IsOver=0 and Flag='" + flag + "'");
				db.close();
				return open == 0;
			}
		});
	}

	/**
	 * The screen asked PhotoActivity for a picture, and PhotoActivity asks the device's camera app: the camera
	 * takes a small JPEG into the request's output, or is cancelled. PhotoActivity's result goes back to the screen.
	 */
	public static void camera(Activity from, boolean take) throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// Robolectric recorded the screen's request for PhotoActivity without running it; the same
		// intent is the key for handing the result back below.
		Intent request = Shadows.shadowOf(from).getNextStartedActivity();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, request).setup().get();
		Intent capture = Shadows.shadowOf(photo).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		if (take) {
			Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(40, 120, 200));
			// The JPEG goes to the file path of the Uri in EXTRA_OUTPUT, the way a camera app
			// writes it; a cancelled capture writes nothing.
			try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// receiveResult finds the request code that PhotoActivity used with this intent and calls
		// its onActivityResult with null data.
		Shadows.shadowOf(photo).receiveResult(capture, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		// Whatever PhotoActivity passed to setResult goes to the screen's onActivityResult for its
		// original request.
		Shadows.shadowOf(from).receiveResult(request, Shadows.shadowOf(photo).getResultCode(), Shadows.shadowOf(photo).getResultIntent());
	}

	/** A fix from the device's GPS receiver, handed to the screen's location listener. */
	public static void gps(Activity on, double lng, double lat) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lng);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) on.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		Shadows.shadowOf(on.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 30 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The looper runs before each check, so the first check already sees posted work, and the
		// 20 ms sleep lets background threads move on. With a 30000 ms limit this makes roughly
		// 1500 polls at most. An exception from the condition ends the wait at once.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** A statement on the device's database. */
	public static void localSql(String sql) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.executeSQL(sql);
		db.close();
	}

	static void deleteTree(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because File.delete fails on a folder that is not empty, and a failed
		// delete is ignored.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/**
	 * Points the app's web pages at a server that takes the next {@code requests} photo downloads and answers
	 * each with a 20x10 JPEG only when the test releases a permit of the returned semaphore (or after 5 s).
	 */
	public static Semaphore heldPhotos(final int requests) throws IOException {
		final ServerSocket port = new ServerSocket(0, requests, InetAddress.getLoopbackAddress());
		final Semaphore answer = new Semaphore(0);
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// One thread answers the connections one after another, so a held answer keeps the next
		// request waiting. After the given number of connections the socket closes, and later
		// downloads are refused.
		new Thread() {
			public void run() {
				try (ServerSocket p = port) {
					for (int i = 0; i < requests; i++)
						try (Socket s = p.accept()) {
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
							while (!in.readLine().isEmpty()) // the request's head
								;
							// The result of tryAcquire is ignored, so without a permit the answer
							// still goes out after 5 seconds.
							answer.tryAcquire(5, TimeUnit.SECONDS);
							s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes());
							jpeg.writeTo(s.getOutputStream());
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// This replaces the back end's pages that pointAt set, until the next pointAt.
		baseinfo.webserver = "http://127.0.0.1:" + port.getLocalPort() + "/";
		return answer;
	}
}
