/*
 * Helpers that act as the user on the event screens and read both databases. Screens are built by
 * Robolectric from intents. Each hand-off between screens goes through the intents and results
 * that the shadows record. Server rows are read and written with prepared statements on
 * BackendServer.db(), and device rows through a short-lived DatabaseHelper. push() and uploaded()
 * idle the main looper, so work posted to the UI is done before a test asserts.
 */
package com.mimetra.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.baseinfo.BuildingListActivity;
import com.mimetra.baseinfo.CellListActivity;
import com.mimetra.baseinfo.PersonalListActivity;
import com.mimetra.baseinfo.RoomListActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.service.EventUpload;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

/** What the user does on the event screens, and what the server and the device hold. */
class Screens {

	/** Device.signIn on a device that has an id (Robolectric's has no ANDROID_ID, which the app takes as DvcID). */
	static BackendServer signIn() throws Exception {
		// The value goes into the application's content resolver and must be set before
		// Device.signIn reads the device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		return Device.signIn();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and adapters
		// exist when the other helpers read them.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The list of one event type, as EventMainActivity opens it. */
	static EventListActivity list(int type, String name, int reserve) {
		return open(EventListActivity.class,
				new Intent().putExtra("EventTypeID", type).putExtra("EventType", name).putExtra("Reserve", reserve));
	}

	/** The screen that the activity started last, created with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Taking the intent removes it from the shadow's queue, so a started screen can be opened
		// only once; null means nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Hands the result of a finished screen to the screen that started it. */
	static void back(Activity from, Activity done) {
		// The picker's own intent keys the result, and the code and data are whatever the picker
		// set before finishing.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Taps a row of a list on the screen. */
	static void tap(Activity on, int listId, int position) {
		ListView view = (ListView) on.findViewById(listId);
		// The row view is built fresh from the adapter and passed as the clicked view, with the
		// position also serving as the row id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	/** Taps a row of a picker, then hands its result to the screen that opened it. */
	static void pick(Activity from, Activity picker, int listId, int position) {
		// The tap must come first, since it is what makes the picker set its result before back()
		// hands it on.
		tap(picker, listId, position);
		back(from, picker);
	}

	/** Answers the cell, building, room and (person >= 0) resident pickers that a form opened. */
	static void chain(Activity form, int cell, int building, int room, int person) {
		// next() expects the pickers in this order, so chain assumes each answered picker leads
		// the form to start the following one.
		pick(form, next(form, CellListActivity.class), R.id.cell_list, cell);
		pick(form, next(form, BuildingListActivity.class), R.id.cell_to_building_list, building);
		pick(form, next(form, RoomListActivity.class), R.id.building_to_room_list, room);
		// A negative person, such as -1, skips the resident picker for forms that stop at the
		// room.
		if (person >= 0)
			pick(form, next(form, PersonalListActivity.class), R.id.personal_list, person);
	}

	static void camera(Activity form, boolean picture) throws Exception {
		Device.camera(form, picture);
	}

	/** A fix from the GPS receiver. */
	static void gps(Activity on, double lng, double lat) {
		Device.gps(on, lng, lat);
	}

	static String text(Activity on, int id) {
		return ((TextView) on.findViewById(id)).getText().toString();
	}

	/** A row of a list on the screen. */
	static View row(Activity on, int listId, int position) {
		ListView view = (ListView) on.findViewById(listId);
		// With a null convertView the adapter builds a new row on each call, so the view reflects
		// the data at call time and is not the one on screen.
		return view.getAdapter().getView(position, null, view);
	}

	static String text(Activity on, int listId, int position, int id) {
		return ((TextView) row(on, listId, position).findViewById(id)).getText().toString();
	}

	static int rows(Activity on, int listId) {
		return ((ListView) on.findViewById(listId)).getAdapter().getCount();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The server pushes a message, as the service's message socket hands it on. */
	static void push(IMService service, String flag, Object... fields) {
		StringBuilder message = new StringBuilder();
		for (Object field : fields)
			message.append(message.length() > 0 ? "," : "").append(field);
		// The message is framed with the given flag and a fixed queueid of 1, and ends with "&^&".
		service.messageReceived("action=sendmsg&flag=" + flag + "&queueid=1&message=" + message + "&^&");
		// Runs what messageReceived posted to the main looper, so screens opened afterwards see
		// the stored reply.
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
	}

	/** Waits until the event upload has nothing left to send and its session has ended. */
	static void uploaded() throws Exception {
		// The Event rows count as done once both upload columns are below zero; the rows waited on
		// here carry -1 in each.
		Device.waitFor(() -> EventUpload.EventUploadApp.isrunning == 0
				&& "0".equals(local("select count(1) from Event where PhotoUpload>=0 or EventUpload>=0").get(0)));
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle(); // the broadcasts it sent before it ended
	}

	/** The first row of a query on the device's database. */
	static List<String> local(String sql) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Only the first row comes back, and the helper is closed after every query.
		List<String> row = db.executeScalarArray(sql);
		db.close();
		return row;
	}

	/** The first row of a query on the server's database, values as text. */
	static List<String> server(BackendServer server, String sql, Object... params) throws Exception {
		List<String> row = new ArrayList<String>();
		try (PreparedStatement ps = update(server, sql, params); ResultSet r = ps.executeQuery()) {
			// Only the first row is read; no rows gives an empty list, and a SQL NULL becomes
			// "null" through String.valueOf.
			if (r.next())
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					row.add(String.valueOf(r.getObject(i)));
		}
		return row;
	}

	/** A statement on the server's database with its parameters set (executed by the caller). */
	static PreparedStatement update(BackendServer server, String sql, Object... params) throws Exception {
		PreparedStatement ps = server.db().prepareStatement(sql);
		// JDBC parameters are numbered from 1, so params[0] binds the first "?".
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	static void run(BackendServer server, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = update(server, sql, params)) {
			// The count of changed rows is discarded.
			ps.executeUpdate();
		}
	}
}
