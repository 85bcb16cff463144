/*
 * Drives the complaint screens under Robolectric the way a user would. signIn logs a sample user
 * in and waits for the first download; next and back pass intents and results between started
 * screens; camera, gps and pick feed a screen the picture, fix or list choice it waits for. push
 * and pushDone imitate server messages by handing a query string straight to the service's receive
 * method, and uploaded waits for the upload session to end. local and server read the first row of
 * a query from the device database and from the server's JDBC database, so a test can compare both
 * sides after an upload.
 */
package com.mimetra.complaints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.PhotoActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.grid.CheckActivity;
import com.mimetra.grid.LoginActivity;
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

/** The screens of the complaint area as a user walks them: started screens, results, camera, GPS, and both databases. */
public class Screens {

	/** Device.signIn for another sample user: login, the first download, the user's settings. */
	public static BackendServer signIn(String user) throws Exception {
		// The stub server is prepared before the login screen is built, so it is there when the
		// login tap reaches it; getDeviceInfo then loads into baseinfo the device settings the
		// later screens read.
		BackendServer server = Device.prepare();
		baseinfo.getDeviceInfo(RuntimeEnvironment.getApplication());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_UserId)).setText(user);
		((EditText) login.findViewById(R.id.login_Password)).setText(Device.PASSWORD);
		// A finishing login screen is the sign that login went through, and only then is the check
		// screen started.
		login.findViewById(R.id.butLogin).performClick();
		Device.waitFor(() -> login.isFinishing());
		final Activity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
		// The status text reaching the done message is the only signal that the first download has
		// ended, so if the screen's text ever differs the condition never becomes true.
		Device.waitFor(() -> "初始化完成!".equals(text(check, R.id.init_isdownload)));
		// The user's settings are loaded into baseinfo from the database the download just filled,
		// and the helper is closed right away.
		DatabaseHelper db = new DatabaseHelper(check);
		baseinfo.LoadUserInfo(db);
		db.close();
		return server;
	}

	/** The screen that was started last, created with its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so calling next twice for one tap
		// fails the second time with "no screen started".
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// The class check fails the test when the tap started some other screen, for example a
		// settings screen instead of the expected form.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building with the captured intent gives the new screen the extras the old screen put in,
		// and setup takes it through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of a finished screen to the screen that started it. */
	public static void back(Activity from, Activity done) {
		// receiveResult uses done's starting intent to find the request and calls from's
		// onActivityResult with done's result code and data, so done must already have set its
		// result.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** The camera that the screen opened (PhotoActivity) takes a picture, or is cancelled when picture is false. */
	public static void camera(Activity from, boolean picture) throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a path without an image decodes to nothing
		// The decoding setting belongs to the BitmapFactory shadow and stays in force after this
		// call, not just for this picture.
		Device.camera(from, picture);
	}

	/** A GPS fix for the screen's location listener. */
	public static void gps(Activity on, double lng, double lat) {
		Device.gps(on, lng, lat);
	}

	/** Taps a row of a list on the screen, then hands the screen's result back. */
	public static void pick(Activity from, Activity list, int listId, int position) {
		// A null view is passed with the row's position and adapter id, so only listeners that
		// read position or id are served as on a real tap.
		ListView view = (ListView) list.findViewById(listId);
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
		// The list screen is expected to set its result on the tap; back then hands that result to
		// from.
		back(from, list);
	}

	public static String text(Activity on, int id) {
		return ((TextView) on.findViewById(id)).getText().toString();
	}

	/**
	 * Only the latest toast is returned, so a test has to read it right after the action that
	 * showed it.
	 */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The server pushes a message to the app (the service's IM socket hands it on so). */
	public static void push(IMService service, String flag, String... fields) {
		// The fields are joined by commas into one message value, so a field holding a comma or &
		// would shift the fields the app reads. For example flag X with fields a and b gives
		// "action=sendmsg&flag=X&message=a,b&queueid=1".
		service.messageReceived("action=sendmsg&flag=" + flag + "&message=" + String.join(",", fields) + "&queueid=1");
	}

	/** The server tells the app that its report id (type 10) is done (ComplaintsOver), with the photo's name and size. */
	public static void pushDone(IMService service, int id, String photo, long size) {
		// The fields follow the order the app reads a ComplaintsOver message: the report id first
		// and the photo name and size last, so id 7, photo a.jpg and size 2048 give a message
		// starting "message=7," and ending ",a.jpg,2048&queueid=1".
		push(service, "ComplaintsOver", String.valueOf(id), "办结", "18", "", "2024-05-07 10:00:00", "已办结", "电话", "陈建国", "", "0",
				"", "", "", "", "路灯不亮", "幸福路路灯不亮", "城管科", "10", photo, String.valueOf(size));
	}

	/** Waits until the upload session that a save started has ended. */
	public static void uploaded() throws Exception {
		// isrunning is a static count on the upload app, and zero means no session is open; idling
		// the main looper afterwards runs what the session posted to the main thread before the
		// test reads the screens.
		Device.waitFor(() -> ComplaintsUpload.ComplaintsUploadApp.isrunning == 0);
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
	}

	/** The first row of a query on the device's database. */
	public static List<String> local(String sql) {
		// A new helper opens the app's database on each call and is closed at once, so the row
		// shows what the app has stored by then.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		List<String> row = db.executeScalarArray(sql);
		db.close();
		return row;
	}

	/** The first row of a query on the server's database, values as text (empty when there is none). */
	public static List<String> server(BackendServer server, String sql, Object... params) throws Exception {
		// Parameters are bound by position from 1 through setObject, so ints and strings both fit.
		List<String> row = new ArrayList<String>();
		try (PreparedStatement ps = server.db().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// The result set closes with the statement when the try block ends; rows after the
			// first are never read.
			ResultSet r = ps.executeQuery();
			if (r.next())
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					row.add(String.valueOf(r.getObject(i)));
		}
		return row;
	}

	/** A report that the server's staff entered, done, for the sample grid. */
	public static int serverComplaint(BackendServer server) throws Exception {
		// All values are fixed, making a finished report on grid 1; RETURN_GENERATED_KEYS makes
		// the driver hand back the new row's key, which is returned as the report id.
		try (java.sql.PreparedStatement ps = server.db().prepareStatement("insert into Complaints(DvcID, RecID, StepID, RequestTypeID,"
				+ " AcceptDate, StatusID, DataSourceID, RequUser, RequSubject, RequContent, IsComplete, IsReply, GridID)"
				+ " values('', 0, 4, 18, '2024-05-07 10:00:00', 3, 2, '陈建国', '路灯不亮', '幸福路路灯不亮', 1, 0, 1)",
				java.sql.Statement.RETURN_GENERATED_KEYS)) {
			ps.executeUpdate();
			java.sql.ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			return keys.getInt(1);
		}
	}
}
