/*
 * Static helpers that play the device around the service under test. They sign in against the stub
 * backend, relaunch the start screen and create the service, fire the alarm broadcast, and read
 * the service's notification and broadcasts through Robolectric shadows. The shared server and
 * service fields tie the helpers together: start or relaunch must run before the server and
 * notification helpers, and stop must run after each test. Server rows are read and written
 * through JDBC on the stub server's database, local rows through the app's DatabaseHelper, and
 * private fields through reflection.
 */
package com.mimetra.service;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.grid.StartActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

/** The device's part for the service tests: the app's relaunch, the alarm's tick, the network and what the user sees. */
class Host {
	/**
	 * The notification's title and text as shown() joins them once the signed-in user's name is on
	 * it; loggedIn ticks until they are equal.
	 */
	static final String LOGGED_IN = "社区e通 【张伟】";
	/**
	 * Set by start or directly by a test that signs in itself; every server helper below prepares
	 * its statements on this server's database.
	 */
	static BackendServer server;
	/**
	 * Null until relaunch creates the service, and set back to null by stop so a second stop does
	 * nothing.
	 */
	static IMService service;

	static void start() throws Exception {
		server = Device.signIn();
		relaunch();
	}

	/** Relaunches the app (StartActivity starts the service), creates that service and reports the network up. */
	static void relaunch() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		// The service is created only after the start screen reports itself running, as on a real
		// launch.
		Device.waitFor(() -> baseinfo.activity_running);
		service = Device.startService();
		// The connectivity broadcast tells the service's receivers the network is up; idling the
		// main looper delivers it before relaunch returns.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	/** Stops the service as the system would, once the queue's pass is over. */
	static void stop() throws Exception {
		// the app's process ends with the test: the next launch starts signed out
		baseinfo.IsLogin = false;
		// Both sign-in flags are cleared even when no service was started, so the next test begins
		// signed out either way.
		baseinfo.IsInit = false;
		if (service == null)
			return;
		// Waits for the upload queue's private isrunning counter to fall to 0, so onDestroy never
		// runs in the middle of a queue pass.
		Device.waitFor(() -> (Integer) field(UploadQueue.UploadQueueApp, "isrunning") == 0);
		service.onDestroy();
		service = null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The alarm's broadcast, sped up to twice a second, until the condition holds. */
	static void tickUntil(final Callable<Boolean> condition) throws Exception {
		// A one-element array lets the lambda keep the last send time; starting at 0 makes the
		// first poll send at once.
		final long[] last = { 0 };
		Device.waitFor(() -> {
			// However often the condition is polled, at most one alarm broadcast goes out per 500
			// ms.
			if (System.currentTimeMillis() - last[0] > 500) {
				last[0] = System.currentTimeMillis();
				app().sendBroadcast(new Intent("One Ministrator"));
			}
			return condition.call();
		});
	}

	static void loggedIn() throws Exception {
		tickUntil(() -> LOGGED_IN.equals(shown()));
	}

	static Notification notification() {
		// Returns null until the service has posted its notification under this id.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5661);
	}

	/** Title and text of the service's notification as its layout shows them. */
	static String shown() {
		Notification n = notification();
		if (n == null)
			return null;
		// The RemoteViews are inflated into a throwaway FrameLayout so their text views can be
		// read as the user would see them.
		View v = n.contentView.apply(app(), new FrameLayout(app()));
		return ((TextView) v.findViewById(R.id.notification_msgtitle)).getText() + " "
				+ ((TextView) v.findViewById(R.id.notification_message)).getText();
	}

	static Intent broadcast(String action) {
		// Walks the sent broadcasts from newest to oldest, so the latest one with the action is
		// returned; null when none was sent.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}

	/** Queues as the app's screens do, and lets the queue's worker start before anything else is queued. */
	static void queue(String flag, int dataId, String message) throws Exception {
		UploadQueue.UploadQueueApp.AddQueue(flag, dataId, message);
		// Waits until the worker has set isrunning to 1, so each queued job has a running worker
		// before the next one is added.
		Device.waitFor(() -> (Integer) field(UploadQueue.UploadQueueApp, "isrunning") == 1);
	}

	static String local(String sql) {
		DatabaseHelper db = new DatabaseHelper(app());
		try {
			return db.executeScalarString(sql);
		} finally {
			// The helper is closed in finally even when the query throws.
			db.close();
		}
	}

	/** The first value of the server's answer, or null. */
	static Object serverValue(String sql, Object... params) throws Exception {
		// Try-with-resources closes both the statement and the result; only the first column of
		// the first row is read.
		try (PreparedStatement ps = prepare(sql, params); ResultSet r = ps.executeQuery()) {
			return r.next() ? r.getObject(1) : null;
		}
	}

	/** Runs an update on the server; returns the new row's key for an insert. */
	static int serverSql(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(sql, params)) {
			int count = ps.executeUpdate();
			// Generated keys are read only for statements that begin with lowercase "insert"; for
			// anything else the affected-row count is returned, e.g. 1 for an update that touched
			// one row.
			ResultSet keys = sql.startsWith("insert") ? ps.getGeneratedKeys() : null;
			return keys != null && keys.next() ? keys.getInt(1) : count;
		}
	}

	/** A row of the server's push table for the signed-in user; returns its PushID. */
	static int push(String flag, String message, String cmd) throws Exception {
		// IsOk is left unset, so acked returns null for this row until the service reports the
		// push.
		return serverSql("insert into SocketPush(UserID, Flag, Message, Cmd) values(?, ?, ?, ?)", Device.USER, flag, message, cmd);
	}

	static Object acked(int pushId) throws Exception {
		return serverValue("select IsOk from SocketPush where PushID=?", pushId);
	}

	private static PreparedStatement prepare(String sql, Object... params) throws Exception {
		// Every statement asks for generated keys so serverSql can read them; JDBC parameter
		// indexes start at 1, hence i + 1.
		PreparedStatement ps = server.db().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** A context of another app installed on the device. */
	static Context otherApp() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The package has to be installed in the shadow package manager, or createPackageContext
		// cannot find it.
		shadowOf(app().getPackageManager()).installPackage(info);
		return app().createPackageContext(info.packageName, 0);
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's runtime class, so a field declared in a
		// superclass is not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
