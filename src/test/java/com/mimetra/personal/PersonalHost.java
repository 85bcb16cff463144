/*
 * Shared helpers for the personal tests. They seed and query the stub server's database over JDBC,
 * read the app's local database, and open activities through Robolectric. They also drive lists,
 * pickers, tabs and the camera as a user would. The navigation helpers chain: record() opens the
 * room list and taps a row, tab() opens the current tab's content, and editor() taps that tab's 修改
 * button and opens the activity it starts. Started intents are taken off the shadow's queue, so
 * each must be read once, right after the tap that produced it.
 */
package com.mimetra.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.baseinfo.PersonalMngActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

/** What the tests of issue 6 share: a resident of their own on the server, the pickers, the camera, the two databases. */
class PersonalHost {

	/** An empty room of the sample grid; the tests' residents live there. */
	static final String ROOM = "3";

	/** Puts a resident into ROOM on the server (before sign-in, so the download brings it). */
	static void seed(BackendServer server, int id, String name, int sex) throws Exception {
		// Only the id, name and sex vary; the id also fills PersonalNo. The fixed code columns
		// (OldAgeServiceID 30, CommunistTypeID 2, PersonalTypeID 10, DifficultID 10) are the
		// values the tests read back as names and expect to survive edits.
		server(server, "insert into GridPersonal(PersonalID, DvcID, RecID, RoomID, GridID, PersonalNo, PersonalName, Sex, Notional,"
				+ " PersonalNumber, Birthday, Relation, Mobile, Company, DeformityLevelID, OldAgeServiceID, CommunistTypeID,"
				+ " PersonalTypeID, DifficultID) values(?, '', 0, ?, 1, ?, ?, ?, '汉', '320102196005010018', '1960-05-01', '户主',"
				+ " '13912345678', '', 0, 30, 2, 10, 10)", id, Integer.valueOf(ROOM), id, name, sex);
	}

	/**
	 * Binds the arguments in order to placeholders 1 to n and returns the number of rows the
	 * update changed.
	 */
	static int server(BackendServer server, String sql, Object... args) throws Exception {
		try (PreparedStatement ps = server.db().prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	/** The first value of the server's query, as text. */
	static String serverValue(BackendServer server, String sql, Object... args) throws Exception {
		try (PreparedStatement ps = server.db().prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet r = ps.executeQuery()) {
				// Returns only the first column of the first row, or null when the query finds no
				// row.
				return r.next() ? r.getString(1) : null;
			}
		}
	}

	/** The first value of the local query, as text. */
	static String local(String sql, String... args) {
		// A new helper is opened per call, and both cursor and helper are closed before returning,
		// so no handle stays open between test steps; arguments bind as strings.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views and listeners exist before the test touches them.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the resident's record from ROOM's list of residents, as the user does. */
	static PersonalDetailActivity record(String name) {
		Activity list = open(PersonalMngActivity.class, new Intent().putExtra("roomid", ROOM));
		tapRow(list, R.id.personal_list, name);
		Intent intent = started(list);
		// Fails at once if the row tap started something other than the detail screen.
		assertEquals(PersonalDetailActivity.class.getName(), intent.getComponent().getClassName());
		return open(PersonalDetailActivity.class, intent);
	}

	/** Switches the record to a tab with its radio button and opens the editor that the tab's 修改 starts. */
	@SuppressWarnings("unchecked")
	static Activity editor(PersonalDetailActivity record, int radioButton) throws Exception {
		record.findViewById(radioButton).performClick();
		Activity tab = tab(record);
		tab.findViewById(R.id.title_btn1).performClick();
		Intent intent = started(tab);
		// The editor's class comes from the started intent, so each tab's 修改 decides which editor
		// opens.
		return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Robolectric's TabHost starts no tab content: the host starts the current tab's activity with the tab's intent. */
	@SuppressWarnings("unchecked")
	static Activity tab(TabActivity record) throws Exception {
		// Reads the intent that the current tab spec was given as its content.
		Intent content = shadowOf(shadowOf(record.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return open((Class<Activity>) Class.forName(content.getComponent().getClassName()), content);
	}

	/** The activity that the host started last (and forgets it). */
	static Intent started(Activity host) {
		// getNextStartedActivity removes the intent from the queue, so a second call returns an
		// older start or null.
		return shadowOf(host).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the chooser row, taps the code's name in ChooseActivity and hands its result back to the host. */
	static void pick(Activity host, int row, String codeName) {
		host.findViewById(row).performClick();
		// The chooser is started for a result; its request intent both opens ChooseActivity and
		// matches the result back to the host.
		IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		ChooseActivity choose = open(ChooseActivity.class, request.intent);
		tapRow(choose, R.id.choose_list, codeName);
		// Delivers the code and intent the picker set as its result, as if it had returned on its
		// own.
		shadowOf(host).receiveResult(request.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
	}

	/** Taps the row of the list whose text holds the given text. */
	static void tapRow(Activity a, int listId, String text) {
		ListView list = (ListView) a.findViewById(listId);
		// Each row is built fresh, with no view to reuse; the first row whose text contains the
		// given text is clicked, so a shorter name also matches any longer name that contains it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (rowText(row).contains(text)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// A missing row fails the test instead of leaving it silently unclicked.
		throw new AssertionError("no row " + text);
	}

	/**
	 * A TextView gives its text and a group gives its children's texts, each followed by a space;
	 * any other view adds nothing.
	 */
	private static String rowText(android.view.View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				b.append(rowText(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
		return b.toString();
	}

	/** Taps the host's photo button; the camera takes a picture, or is cancelled. */
	static void shoot(Activity host, int button, boolean take) throws Exception {
		host.findViewById(button).performClick();
		// Device.camera answers the request that the click started, so the click must come first.
		Device.camera(host, take);
	}
}
