/*
 * Package-private helpers that act as the user on the base-information screens: opening an
 * activity, reading a view's text or a list row, tapping, long-clicking, holding a finger on a
 * row, and answering the password screen. Each action clears the activity's recorded starts first,
 * so the intent it returns is the one that action started, or null if it started none.
 */
package com.mimetra.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.R;

/** What the user does on the base-information screens: open, read, tap, long-press, unlock. */
class Screens {

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs the activity through its start-up lifecycle until it is resumed and visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int rows(Activity a, int list) {
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	static View row(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		// Builds a fresh row view from the adapter rather than using the child on screen, so it
		// works for any position, including rows that are not laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Taps the row; returns the screen it started, if any. */
	static Intent tap(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		shadowOf(a).clearNextStartedActivities();
		// performItemClick calls the list's item-click listener, passing the adapter's item ID.
		lv.performItemClick(row(a, list, position), position, lv.getAdapter().getItemId(position));
		return shadowOf(a).getNextStartedActivity();
	}

	static Intent press(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		shadowOf(a).clearNextStartedActivities();
		// Calls the long-click listener directly, with no touch events; the position is also
		// passed as the ID.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, list, position), position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Holds a finger on the row past the long-press time and lifts it; returns the screen started last. */
	static Intent hold(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		// Unlike row, this needs the real child on screen, and its index counts from the first
		// visible row.
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		shadowOf(a).clearNextStartedActivities();
		long down = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Running the main looper for twice the long-press timeout lets the long-press callback
		// fire before the finger lifts.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
		lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// This runs anything that the touch-up posted, such as a click.
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Answers the password screen that the caller started for a result, and hands its result back. */
	static PersonalPasswordActivity unlock(Activity caller, String password) {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		// Fails at once if the caller's pending request is not for the password screen.
		assertEquals(PersonalPasswordActivity.class.getName(), request.getComponent().getClassName());
		PersonalPasswordActivity gate = open(PersonalPasswordActivity.class, request);
		((EditText) gate.findViewById(R.id.personal_password_edit)).setText(password);
		gate.findViewById(R.id.save_password).performClick();
		ShadowActivity shadow = shadowOf(gate);
		// Cleared before the result is delivered, so the caller's next recorded start is whatever
		// its result handling starts.
		shadowOf(caller).clearNextStartedActivities();
		// The result is handed back only when the gate has finished; after a refused password, the
		// caller is still waiting.
		if (gate.isFinishing())
			shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		return gate;
	}

	static int localInt(String sql) {
		// Opens a new helper on the application for each query and closes it afterwards.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		int n = db.executeScalarInt(sql);
		db.close();
		return n;
	}
}
