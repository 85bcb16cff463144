/*
 * Checks that the welcome screen shows the version name and code, and that after Device.prepare,
 * rather than Device.signIn as in MenuTest, its first touch starts LoginActivity.
 */
package com.mimetra.grid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void welcomeShowsVersionAndFirstTouchOpensLogin() throws Exception {
		Device.prepare();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The label reads version name 1.0 with version code 1 in brackets.
		assertEquals("当前版本:1.0(1)", ((TextView) activity.findViewById(R.id.welcome_ver)).getText().toString());

		long now = SystemClock.uptimeMillis();
		// One ACTION_DOWN is enough for StartActivity to start the next screen.
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
