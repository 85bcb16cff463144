/*
 * Robolectric tests of the work log screens: the calendar, the add screen and the detail screen.
 * The first test saves today's log twice through the add screen and waits for each WorkLog upload
 * job. It then checks that the server's Calendar holds one row for the day with the latest text,
 * that the calendar marks the day red, and that the month buttons cross year boundaries. The
 * second test shows that a local log for another grid is ignored by all three screens. cell reads
 * one day's cell from the calendar adapter; serverLogs lists the server's entries for a date.
 */
package com.mimetra.worklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WorkLogTest {

	/** Today's log is saved, marked on the calendar and read back; saving it again replaces the day's server row; the months wrap the year. */
	@Test
	public void todaysLogReachesCalendarAndServerAndIsReplacedOnTheSecondSave() throws Exception {
		BackendServer server = Device.signIn();
		Device.startService();
		String today = Utilities.getCurDate("yyyy-MM-dd");
		// The day of the month; its cell is at position day - 1.
		int day = Integer.parseInt(Utilities.getCurDate("dd"));
		ActivityController<WorkLogMainActivity> controller = Robolectric.buildActivity(WorkLogMainActivity.class).setup();
		WorkLogMainActivity calendar = controller.get();
		GridView days = (GridView) calendar.findViewById(R.id.worklog_grid);
		assertNotEquals(Color.RED, cell(days, day).getCurrentTextColor());

		for (String content : new String[] { "走访3户", "走访5户" }) {
			// The title button opens the add screen with today's date.
			calendar.findViewById(R.id.title_btn1).performClick();
			Intent intent = shadowOf(calendar).getNextStartedActivity();
			assertEquals(today, intent.getStringExtra("Date"));
			WorkLogAddActivity add = Robolectric.buildActivity(WorkLogAddActivity.class, intent).setup().get();
			EditText text = (EditText) add.findViewById(R.id.edit_work_log_content);
			// In the first round the empty editor is saved first: a toast asks for content and the
			// screen stays open.
			if (content.equals("走访3户")) {
				add.findViewById(R.id.title_btn1).performClick();
				assertEquals("请输入日志内容", ShadowToast.getTextOfLatestToast());
				assertEquals(false, add.isFinishing());
			} else
				assertEquals("走访3户", text.getText().toString());
			text.setText(content);
			add.findViewById(R.id.title_btn1).performClick();
			assertEquals(true, add.isFinishing());
			Device.queueDone("WorkLog");
			// The second round also expects a single row, now "走访5户|", so the second save replaced
			// the day's server row instead of adding one.
			assertEquals(content + "|", serverLogs(server, today));
			// a row queued while the worker ends its run waits for the service's timer: let the worker end first
			Field running = UploadQueue.class.getDeclaredField("isrunning");
			running.setAccessible(true);
			Device.waitFor(() -> running.getInt(UploadQueue.UploadQueueApp) == 0);
		}

		// Pausing and resuming makes the calendar read its marks again, so the saved day turns
		// red.
		controller.pause().resume();
		assertEquals(Color.RED, cell(days, day).getCurrentTextColor());
		days.performItemClick(null, day - 1, day - 1);
		Intent intent = shadowOf(calendar).getNextStartedActivity();
		assertEquals(today, intent.getStringExtra("Date"));
		WorkLogDetailActivity detail = Robolectric.buildActivity(WorkLogDetailActivity.class, intent).setup().get();
		assertEquals("走访5户", ((TextView) detail.findViewById(R.id.worklog_content)).getText().toString());

		int year = Integer.parseInt(Utilities.getCurDate("yyyy"));
		int month = Integer.parseInt(Utilities.getCurDate("MM"));
		// Twelve steps back reach the same month one year earlier; e.g. from month 5 of year Y the
		// title reads "(Y-1)年5月", with an unpadded month.
		for (int i = 0; i < 12; i++)
			calendar.findViewById(R.id.btn_pre_month).performClick();
		assertEquals((year - 1) + "年" + month + "月", ((TextView) calendar.findViewById(R.id.Top_Date)).getText().toString());
		// The same day one year earlier has no log, so it is not marked.
		assertNotEquals(Color.RED, cell(days, day).getCurrentTextColor());
		// Twenty-four steps forward from a year back land one year after the current month.
		for (int i = 0; i < 24; i++)
			calendar.findViewById(R.id.btn_next_month).performClick();
		assertEquals((year + 1) + "年" + month + "月", ((TextView) calendar.findViewById(R.id.Top_Date)).getText().toString());
	}

	/** Another grid's log for today is not this grid's: the day stays unmarked, the detail and the editor are empty. */
	@Test
	public void anotherGridsLogForTheDayIsNotShown() throws Exception {
		Device.signIn();
		String today = Utilities.getCurDate("yyyy-MM-dd");
		int day = Integer.parseInt(Utilities.getCurDate("dd"));
		// GridID + 1 makes the row belong to a different grid than the signed-in one.
		Device.localSql("insert into WorkLog (WorkLogID,GridID,WorkLogDate,WorkLogContent) values (1," + (baseinfo.GridID + 1) + ",'" + today + "','别的网格')");
		WorkLogMainActivity calendar = Robolectric.buildActivity(WorkLogMainActivity.class).setup().get();
		assertNotEquals(Color.RED, cell((GridView) calendar.findViewById(R.id.worklog_grid), day).getCurrentTextColor());
		// The detail and add screens are opened with only a Date extra.
		Intent intent = new Intent().putExtra("Date", today);
		WorkLogDetailActivity detail = Robolectric.buildActivity(WorkLogDetailActivity.class, intent).setup().get();
		assertEquals("", ((TextView) detail.findViewById(R.id.worklog_content)).getText().toString());
		WorkLogAddActivity add = Robolectric.buildActivity(WorkLogAddActivity.class, intent).setup().get();
		assertEquals("", ((EditText) add.findViewById(R.id.edit_work_log_content)).getText().toString());
	}

	private static TextView cell(GridView days, int day) {
		// Adapter positions start at 0 for day 1, hence day - 1.
		return (TextView) days.getAdapter().getView(day - 1, null, days).findViewById(R.id.work_log_day);
	}

	private static String serverLogs(BackendServer server, String date) throws Exception {
		PreparedStatement query = server.db().prepareStatement(
				"select Content from Calendar where UserID=? and FORMATDATETIME(StartTime,'yyyy-MM-dd')=? order by CalendarID");
		query.setString(1, Device.USER);
		query.setString(2, date);
		StringBuilder rows = new StringBuilder();
		for (ResultSet r = query.executeQuery(); r.next();)
			rows.append(r.getString(1)).append('|');
		return rows.toString();
	}
}
