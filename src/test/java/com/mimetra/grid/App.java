/*
 * Helpers for the log-in, download, menu and system tests. start() prepares a fresh server and
 * device, and login() fills and submits the log-in screen without waiting. The wait helpers poll
 * through Device.waitFor until the app's background work shows its effect on a screen, a toast or
 * an activity's finishing. Dialog helpers act on the latest AlertDialog. Both databases are read
 * through short-lived connections, as in the event helpers, except that server() here returns
 * every row.
 */
package com.mimetra.grid;

import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

/** What the user does and sees on the log-in, download, menu and system screens, and both databases. */
class App {

	/** The app's start as StartActivity makes it: a clean card and the device read. */
	static BackendServer start() throws Exception {
		// The server comes first; getDeviceInfo then loads this device's details into baseinfo's
		// static fields for the app to use.
		BackendServer server = Device.prepare();
		baseinfo.getDeviceInfo(RuntimeEnvironment.getApplication());
		return server;
	}

	static LoginActivity login(String user, String password) {
		// LoginActivity is built without an intent; the click starts the log-in, which the callers
		// wait on through a toast or finished().
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_UserId)).setText(user);
		((EditText) a.findViewById(R.id.login_Password)).setText(password);
		a.findViewById(R.id.butLogin).performClick();
		return a;
	}

	/** Logs in and opens the screen that the log-in starts (the first download). */
	static CheckActivity loginAndDownload() throws Exception {
		LoginActivity login = login(Device.USER, Device.PASSWORD);
		// A successful log-in finishes its screen after starting CheckActivity, whose intent is
		// taken from the login's shadow.
		waitFor(finished(login));
		return Robolectric.buildActivity(CheckActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Polled by waitFor; it turns true once the activity has called finish().
				return a.isFinishing();
			}
		};
	}

	static void waitForText(final Activity a, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		Device.waitFor(condition);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The label of a title-bar button. */
	static String title(Activity a, int button) {
		// A title-bar button holds its label in a child TextView, title_btn_tv, rather than being
		// a TextView itself.
		return ((TextView) a.findViewById(button).findViewById(R.id.title_btn_tv)).getText().toString();
	}

	/** Whether the row of CheckActivity's status list shows the check mark. */
	static boolean checked(CheckActivity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.init_listview);
		ImageView mark = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.init_itemrec);
		// A row counts as checked only when its mark was made from btn_check_on_normal; no
		// drawable, or any other resource, reads as unchecked.
		return mark.getDrawable() != null
				&& shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.btn_check_on_normal;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog and lets its message run. */
	static void answer(int button) {
		dialog().getButton(button).performClick();
		// The click only posts its message, so the main looper is idled to let it run.
		ShadowLooper.idleMainLooper();
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static String next(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// Returns null when nothing was started; reading takes the intent off the shadow's queue.
		return next == null ? null : next.getComponent().getClassName();
	}

	static List<String> local(String sql) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		List<String> values = db.executeScalarArray(sql);
		db.close();
		return values;
	}


	/** The values of the server's query, row after row, as text. */
	static List<String> server(BackendServer server, String sql, Object... params) throws Exception {
		List<String> values = new ArrayList<String>();
		try (PreparedStatement st = statement(server, sql, params); ResultSet r = st.executeQuery()) {
			// Unlike the event helper, every row is gathered, flattened column by column, so two
			// rows of (id, name) give four values; getString gives null for SQL NULL.
			while (r.next())
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					values.add(r.getString(i));
		}
		return values;
	}

	static int serverSql(BackendServer server, String sql, Object... params) throws Exception {
		try (PreparedStatement st = statement(server, sql, params)) {
			// Returns the number of changed rows; schema statements such as alter table give 0.
			return st.executeUpdate();
		}
	}

	private static PreparedStatement statement(BackendServer server, String sql, Object... params) throws Exception {
		PreparedStatement st = server.db().prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		return st;
	}
}
