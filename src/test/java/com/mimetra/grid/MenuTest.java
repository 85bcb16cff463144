/*
 * Drives the main menu, settings and about screens under Robolectric on a signed-in device whose
 * local tables are seeded first. The first test seeds a notice, an unread replied visit, a
 * complaint and an event so the menu tiles carry badges. It then walks each tile to its screen and
 * checks that exit asks for confirmation. The second test flips two settings, checks them in
 * config.txt and after a restart, then follows every settings row. The third checks the about text
 * and the GPS screen it opens, first with the last known fix and then with a simulated update.
 */
package com.mimetra.grid;

import static com.mimetra.grid.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mimetra.baseinfo.GridMngActivity;
import com.mimetra.common.AboutActivity;
import com.mimetra.common.DutyActivity;
import com.mimetra.common.GpsTestActivity;
import com.mimetra.common.PasswordEditActivity;
import com.mimetra.common.UploadQueueActivity;
import com.mimetra.common.UpgradeActivity;
import com.mimetra.common.UserPhotoCreateActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.complaints.ComplaintsMainActivity;
import com.mimetra.event.EventMainGridActivity;
import com.mimetra.interview.InterviewDetailActivity;
import com.mimetra.notify.NotifyListActivity;
import com.mimetra.society.SocietyServiceActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;
import com.mimetra.worklog.WorkLogMainActivity;

/**
 * The Robolectric runner supplies the Android framework and its shadows, so activities are built,
 * clicked and inspected in a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void mainMenuShowsTheAllowedTilesWithBadgesAndAsksBeforeExit() throws Exception {
		Device.signIn();
		Device.startService();
		Device.localSql("insert into Notify(NotifyId,Subject,IsNew) values(1,'停水通知',0)");
		// A visit with IsReply 1 and IsRead 0 is what gives the visit tile its "(1)" badge, and
		// its id "7" is the extra checked when that tile opens.
		Device.localSql("insert into InterView(InterViewID,RoomID,NextInterViewDate,IsReply,IsRead,ReplyDate) values(7,1,'',1,0,'2024-05-06')");
		Device.localSql("insert into Complaints(ComplaintsID,IsNew) values(1000002,1)");
		Device.localSql("insert into Event(EventID,IsNew) values(1000002,1)");

		// once initialised, the start screen's first touch opens the main menu
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A single synthetic ACTION_DOWN at the current uptime is enough for StartActivity to
		// react; no ACTION_UP is sent.
		long now = SystemClock.uptimeMillis();
		start.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Robolectric does not launch the next screen itself; the shadow records the intent, and
		// building MainGridActivity from it carries over any extras the start screen set.
		Intent toMenu = shadowOf(start).getNextStartedActivity();
		MainGridActivity menu = Robolectric.buildActivity(MainGridActivity.class, toMenu).setup().get();
		assertEquals(Arrays.asList("基础信息", "入户走访(1)", "事件上报(1)", "家政服务", "通知公告(1)", "设置"), tiles(menu));

		// Listed in the same order as the tiles asserted above, so clicking position i must open
		// screens[i].
		Class<?>[] screens = { GridMngActivity.class, InterviewDetailActivity.class, ComplaintsMainActivity.class,
				SocietyServiceActivity.class, NotifyListActivity.class, SettingActivity.class };
		GridView grid = (GridView) menu.findViewById(R.id.main_gridview);
		for (int i = 0; i < screens.length; i++) {
			// The view argument is null and the id equals the position, so the menu's item
			// listener can only act on the position.
			grid.performItemClick(null, i, i);
			Intent opened = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			if (i == 1)
				assertEquals("7", opened.getStringExtra("InterViewID"));
		}

		// exit asks first: "取消" stays, "确定" leaves
		assertEquals("退出", title(menu, R.id.title_btn4));
		// title_btn4 is the button checked above to read "退出"; dialogMessage reads the prompt that
		// the click raised.
		menu.findViewById(R.id.title_btn4).performClick();
		assertEquals("您确定要退出系统？", dialogMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());
		// The back key must raise the same prompt as the title button, since the positive answer
		// that follows finishes the menu.
		menu.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());

		// The baseinfo fields are static, so the finally block puts them back even if an assertion
		// here fails.
		try {
			// With PrivID 11, the first two tiles drop out and the remaining four keep their
			// badges.
			baseinfo.PrivID = 11;
			assertEquals(Arrays.asList("事件上报(1)", "家政服务", "通知公告(1)", "设置"), tiles(open(MainGridActivity.class)));
			// Setting hidemessagecompair to 0 adds the "信息比对" tile in fourth place, with its own
			// "(1)" badge.
			baseinfo.hidemessagecompair = 0;
			assertEquals(Arrays.asList("基础信息", "入户走访(1)", "事件上报(1)", "信息比对(1)", "家政服务", "通知公告(1)", "设置"),
					tiles(open(MainGridActivity.class)));
		} finally {
			// Restores PrivID 20 and hidemessagecompair 1, the values the six-tile assertion above
			// ran under.
			baseinfo.PrivID = 20;
			baseinfo.hidemessagecompair = 1;
		}
	}

	@Test
	public void settingsSwitchesSurviveARestartAndEachRowOpensItsScreen() throws Exception {
		start();
		try {
			SettingActivity settings = open(SettingActivity.class);
			// Defaults: message sound shows as on and Wi-Fi-only upload shows as off.
			assertEquals("当前:打开", text(settings, R.id.messagesound_status));
			assertEquals("当前:关闭", text(settings, R.id.wifi_status));
			// Each row click flips its own switch and updates its status text at once.
			settings.findViewById(R.id.r_messagesound_mng).performClick();
			settings.findViewById(R.id.r_wifi_mng).performClick();
			assertEquals("当前:关闭", text(settings, R.id.messagesound_status));
			assertEquals("当前:打开", text(settings, R.id.wifi_status));
			// Both switches must be written as "key=1" lines to config.txt under
			// baseinfo.PhotoDirector, which is what a restart reads back.
			List<String> config = Files.readAllLines(new File(baseinfo.PhotoDirector + "config.txt").toPath());
			assertTrue(config.contains("messagesoundclose=1") && config.contains("fileuploadwifi=1"));

			// the next start reads them back (a new process starts with the defaults)
			baseinfo.messagesoundclose = 0;
			baseinfo.fileuploadwifi = 0;
			// Building StartActivity is what reloads config.txt into baseinfo, so the statuses
			// below come from the file and not from the zeroed fields.
			open(StartActivity.class);
			settings = open(SettingActivity.class);
			assertEquals("当前:关闭", text(settings, R.id.messagesound_status));
			assertEquals("当前:打开", text(settings, R.id.wifi_status));

			// Rows and screens are paired by index; next() yields the class name of the activity
			// that the click started.
			int[] rows = { R.id.r_sqlite_mng, R.id.r_userphoto_mng, R.id.r_password_mng, R.id.r_duty_mng,
					R.id.r_uploadqueue_mng, R.id.r_worklog_mng, R.id.r_upgrade_mng, R.id.r_about_mng };
			Class<?>[] screens = { CheckActivity.class, UserPhotoCreateActivity.class, PasswordEditActivity.class,
					DutyActivity.class, UploadQueueActivity.class, WorkLogMainActivity.class, UpgradeActivity.class,
					AboutActivity.class };
			for (int i = 0; i < rows.length; i++) {
				settings.findViewById(rows[i]).performClick();
				assertEquals(screens[i].getName(), next(settings));
			}
		} finally {
			// The clicks above left both fields at 1, so they are reset whatever the outcome.
			baseinfo.messagesoundclose = 0;
			baseinfo.fileuploadwifi = 0;
		}
	}

	@Test
	public void aboutShowsTheSessionAndItsGpsScreenShowsTheFix() throws Exception {
		Device.signIn();
		AboutActivity about = open(AboutActivity.class);
		String info = text(about, R.id.sys_about_ver);
		// Each expected line is passed as the assertion message, so a failure names the line that
		// is missing.
		for (String line : new String[] { "版本号:1.0", "单位:幸福社区", "操作员:张伟(wg001)", "网格号:幸福社区第一网格(1)",
				"WS:" + baseinfo.webserver })
			assertTrue(line, info.contains(line));

		assertEquals("GPS", title(about, R.id.title_btn1));
		about.findViewById(R.id.title_btn1).performClick();
		Intent toGps = shadowOf(about).getNextStartedActivity();
		assertEquals(GpsTestActivity.class.getName(), toGps.getComponent().getClassName());

		// The GPS provider is enabled and given a last known fix before GpsTestActivity is built,
		// so its first render already shows that fix.
		LocationManager gpsDevice = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(gpsDevice).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location last = fix(118.7806, 32.0406, 1714960000000L);
		shadowOf(gpsDevice).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		GpsTestActivity gps = Robolectric.buildActivity(GpsTestActivity.class, toGps).setup().get();
		// A last known fix is shown raw: the time as milliseconds, and z as 0.0 because fix() sets
		// no altitude.
		assertEquals(Arrays.asList("x=118.7806", "y=32.0406", "z=0.0", "t=1714960000000"), fixTexts(gps));

		// gps_start begins listening, so the simulated location below reaches the screen's
		// listener.
		gps.findViewById(R.id.gps_start).performClick();
		shadowOf(gpsDevice).simulateLocation(fix(118.7822, 32.0422, System.currentTimeMillis()));
		// Runs the callbacks queued on the main looper, so the screen has applied the new fix
		// before its texts are read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("x=118.7822", fixTexts(gps).get(0));
		assertEquals("z=0.0", fixTexts(gps).get(2));
		// Unlike the last known fix, a live update shows its time formatted as yyyy-MM-dd
		// HH:mm:ss.
		assertTrue(fixTexts(gps).get(3).matches("t=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(gps, R.id.gps_status).startsWith("获取GPS时间："));
	}

	/**
	 * Builds a GPS-provider Location with x as longitude and y as latitude, leaving altitude at
	 * its default 0.0, which is what the "z=0.0" checks rely on.
	 */
	private static Location fix(double x, double y, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(x);
		l.setLatitude(y);
		l.setTime(time);
		return l;
	}

	/**
	 * Returns the four texts in x, y, z, time order; the z text sits in the view with id gps_road.
	 */
	private static List<String> fixTexts(GpsTestActivity gps) {
		return Arrays.asList(text(gps, R.id.gps_x), text(gps, R.id.gps_y), text(gps, R.id.gps_road), text(gps, R.id.gps_time));
	}

	/**
	 * setup() runs the activity through create, start and resume with a default intent, so the
	 * screen is laid out before it is inspected.
	 */
	private static <T extends android.app.Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Each tile's name, with its badge in brackets when one shows. */
	private static List<String> tiles(MainGridActivity menu) {
		GridView grid = (GridView) menu.findViewById(R.id.main_gridview);
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh tile, so no recycled view leaks
			// an earlier badge into the result.
			View tile = grid.getAdapter().getView(i, null, grid);
			TextView badge = (TextView) tile.findViewById(R.id.main_item_tipcnt);
			String name = ((TextView) tile.findViewById(R.id.main_griditem_name)).getText().toString();
			// Only a VISIBLE badge is appended; an invisible or gone badge leaves the bare name,
			// whatever text it holds.
			tiles.add(badge.getVisibility() == View.VISIBLE ? name + "(" + badge.getText() + ")" : name);
		}
		return tiles;
	}
}
