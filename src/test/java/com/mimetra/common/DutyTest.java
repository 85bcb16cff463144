/*
 * Exercises the attendance screen DutyActivity against BackendServer. start() writes an
 * Attend_Config duty type with the given slots on the server and gives it to the user.
 * openWithSettings() downloads those settings and reopens the screen. fix() simulates a location,
 * which is what enables a slot button. The tests then check buttons, toasts, the local BaseInfo
 * and OnlineQueue, and the server's Attend_Duty. The reminder switch baseinfo.isdutypromptsound
 * and the timer of DutyPrompt.DutyPromptApp are static and outlive a test, so restore() turns them
 * off after each one.
 */
package com.mimetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mimetra.grid.StartActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DutyTest {
	/**
	 * Duty type id written into Attend_Config and Users; start deletes any existing config row
	 * with this id before inserting, so every test begins from its own slots.
	 */
	private static final int DUTY_TYPE = 90;
	/**
	 * Set by start or by the update test; query needs it, so query may only run after one of them.
	 */
	private BackendServer server;

	@After
	public void restore() throws Exception {
		// Runs only when a test left the switch on; the flag is cleared before startprompt so that
		// call sees it off and later tests start with no reminder.
		if (baseinfo.isdutypromptsound == 1) {
			baseinfo.isdutypromptsound = 0;
			DutyPrompt.DutyPromptApp.startprompt(); // cancels the reminder timer
		}
	}

	@Test
	public void checkInAtADutyTimeReachesTheServer() throws Exception {
		// One timestamp feeds the slot time, the location time and the expected texts, so all of
		// them show the same minute.
		long now = System.currentTimeMillis();
		start("上班", hhmm(now), "1");
		DutyActivity duty = openWithSettings();
		Button slot = (Button) duty.findViewById(R.id.duty1);
		assertFalse(slot.isEnabled());
		fix(now);
		assertTrue(slot.isEnabled());
		slot.performClick();
		assertEquals("上班(" + hhmm(now) + ")　已登记(" + hhmm(now) + ")", slot.getText().toString());
		// local adds " from BaseInfo" because this select has none; LastDuty must begin with
		// today's date, the registered time and a blank field.
		assertTrue(local("select LastDuty").startsWith(Utilities.getCurDate("yyyy-MM-dd") + "," + hhmm(now) + ", ,"));
		Device.queueDone("Duty");
		ResultSet r = query("select DutyType, RegisterType, RegisterTime, RegisterGps, RegisterFlag, RegisterNote from Attend_Duty"
				+ " where UserId=? order by DutyID desc", Device.USER);
		assertTrue(r.next());
		// DutyType and RegisterType both come from the slot's type "1", and RegisterGps is the
		// simulated longitude then latitude.
		assertEquals(1, r.getInt(1));
		assertEquals(1, r.getInt(2));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(r.getTimestamp(3)));
		assertEquals("118.7815,32.0415", r.getString(4));
		assertEquals(0, r.getInt(5));
		assertEquals("手机考勤", r.getString(6));
	}

	@Test
	public void refusedWithoutAFixWithAWrongClockAndOutsideTheTime() throws Exception {
		long now = System.currentTimeMillis();
		// The second slot is six hours later (6 × 3,600,000 ms = 21,600,000 ms), so it stays
		// disabled and shows only its own time.
		start("上班", hhmm(now), "1", "下班", hhmm(now + 6 * 3600000L), "2");
		DutyActivity duty = openWithSettings();
		Button slot = (Button) duty.findViewById(R.id.duty1), later = (Button) duty.findViewById(R.id.duty2);
		slot.performClick(); // disabled until a fix arrives; its handler still guards
		assertEquals("请开启GPS并在取得GPS信息后再考勤。", ShadowToast.getTextOfLatestToast());
		assertFalse(slot.isEnabled());
		// The location's time lags the clock by 20 minutes (1,200,000 ms). The slot still enables,
		// because it only needs a location, but the tap is refused over the clock.
		fix(now - 20 * 60000L);
		assertTrue(slot.isEnabled());
		assertFalse(later.isEnabled());
		assertEquals("下班(" + hhmm(now + 6 * 3600000L) + ")", later.getText().toString());
		slot.performClick();
		assertEquals("您的手机时间设置不准确请修改。", ShadowToast.getTextOfLatestToast());
		// A refused tap writes neither LastDuty (still null) nor a Duty row in OnlineQueue.
		assertEquals(null, local("select LastDuty"));
		assertEquals("0", local("select count(*) from OnlineQueue where Flag='Duty'"));
	}

	@Test
	public void reminderFiresAtADutyTimeAndTheSwitchOutlivesARestart() throws Exception {
		Calendar now = Calendar.getInstance();
		// Sets the slot ten minutes ahead in minutes since midnight, capped at 23:59 (1439). At
		// 14:05, 845 + 10 = 855 gives 14:15 with type 1, inside its 30 minutes before. At 23:55
		// the cap gives 23:59, four minutes ahead.
		int minute = Math.min(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 10, 23 * 60 + 59);
		// type 1 reminds in the 30 minutes before its time, the others in the 30 minutes after it (not across midnight)
		start("签到", minute < 40 ? "00:00" : String.format("%02d:%02d", minute / 60, minute % 60), minute < 40 ? "2" : "1");
		// The switch starts off, so the tap below is the one that turns it on.
		baseinfo.isdutypromptsound = 0;
		DutyActivity duty = open();
		duty.findViewById(R.id.duty_prompt).performClick(); // switched on before the settings arrive
		assertEquals("自动提醒打开", ((Button) duty.findViewById(R.id.duty_prompt)).getText().toString());
		openWithSettings();
		DutyPrompt.DutyPromptApp.startprompt(); // the service's tick (IMService.timerone)
		// The private timer field is read by reflection; it being set shows that startprompt
		// scheduled the reminder because the switch is on.
		Field timer = DutyPrompt.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertNotNull(timer.get(DutyPrompt.DutyPromptApp));
		// The timer's task is invoked directly, so the test does not wait for the timer's period.
		Method check = DutyPrompt.class.getDeclaredMethod("checkduty"); // the timer's run
		check.setAccessible(true);
		check.invoke(DutyPrompt.DutyPromptApp);
		// Passes once the first posted notification's message reads 考勤通知 followed by the slot
		// name.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "考勤通知:签到".equals(notification());
			}
		});

		baseinfo.isdutypromptsound = 0; // a new process
		// The flag was zeroed by hand, so reading 1 after StartActivity's setup proves the switch
		// is restored from stored settings.
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals(1, baseinfo.isdutypromptsound);
		assertEquals("自动提醒打开", ((Button) open().findViewById(R.id.duty_prompt)).getText().toString());
	}

	@Test
	public void updateForAUserWithoutADutyScheduleFails() throws Exception {
		// Only signs in, without start(); the user is given duty type 90 and its config row is
		// deleted, so the download has no schedule to fetch.
		server = Device.signIn();
		query("update Users set DutyType=? where UserID=?", DUTY_TYPE, Device.USER);
		query("delete from Attend_Config where DutyTypeID=?", DUTY_TYPE);
		ShadowToast.reset();
		open().findViewById(R.id.title_btn1).performClick(); // 更新
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "更新值班记录失败!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void gpsScreenLetsGoOfTheReceiverWhenClosedWithoutEnd() throws Exception {
		Device.prepare();
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<GpsTestActivity> screen = Robolectric.buildActivity(GpsTestActivity.class).setup();
		screen.get().findViewById(R.id.gps_start).performClick();
		// Tapping start registers exactly one GPS listener; the destroy below must remove it even
		// though 结束 was never tapped.
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		screen.pause().stop().destroy(); // 返回 without 结束
		assertEquals(0, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	/** Signs in, starts the service and gives the user a duty type with these slots (name, time, type triples). */
	private void start(String... slots) throws Exception {
		// The service must be running before the screens are opened, because the 更新 taps below
		// wait on its download.
		server = Device.signIn();
		Device.startService();
		String columns = "DutyTypeID", marks = "?";
		// Builds one column group and one marker group per name, time and type triple. Six
		// arguments give two slots, which is seven columns and seven markers counting DutyTypeID.
		// slots.length / 3 drops an incomplete trailing triple.
		for (int i = 0; i < slots.length / 3; i++) {
			columns += ",DutyName" + (i + 1) + ",DutyTime" + (i + 1) + ",DutyType" + (i + 1);
			marks += ",?,?,?";
		}
		query("delete from Attend_Config where DutyTypeID=?", DUTY_TYPE);
		// prepend puts DUTY_TYPE first to match the leading DutyTypeID column.
		query("insert into Attend_Config(" + columns + ") values(" + marks + ")", prepend(DUTY_TYPE, slots));
		query("update Users set DutyType=? where UserID=?", DUTY_TYPE, Device.USER);
	}

	private static DutyActivity open() {
		return Robolectric.buildActivity(DutyActivity.class).setup().get();
	}

	/** Taps 更新, waits for the settings and opens the screen again, as its message asks. */
	private static DutyActivity openWithSettings() throws Exception {
		// Clears older toasts so that an earlier identical message cannot end the wait at once.
		ShadowToast.reset();
		final DutyActivity duty = open();
		duty.findViewById(R.id.title_btn1).performClick();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "更新值班记录完毕,请重新打开考勤功能!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The old instance is finished; only the reopened one reads the settings just downloaded.
		duty.finish();
		return open();
	}

	private static void fix(long time) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(118.7815);
		fix.setLatitude(32.0415);
		fix.setTime(time);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs the main-looper work that the simulated location posted, so button states are final
		// before the assertions.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String notification() {
		Context app = RuntimeEnvironment.getApplication();
		// Returns the message of the first notification only, by inflating its RemoteViews into a
		// throwaway FrameLayout. The return after the loop gives null when none was posted.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_message)).getText().toString();
		return null;
	}

	private static String hhmm(long time) {
		return new SimpleDateFormat("HH:mm").format(time);
	}

	private static String local(String select) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Uses a fresh helper per call and closes it, so each read sees what the app has written
		// so far.
		String value = db.executeScalarString(select + (select.contains(" from ") ? "" : " from BaseInfo"));
		db.close();
		return value;
	}

	private static Object[] prepend(Object first, Object[] rest) {
		Object[] all = new Object[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	private ResultSet query(String sql, Object... values) throws Exception {
		PreparedStatement ps = server.db().prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		// execute is true only for statements that produce rows; inserts, updates and deletes
		// yield null, which their callers ignore.
		return ps.execute() ? ps.getResultSet() : null;
	}
}
