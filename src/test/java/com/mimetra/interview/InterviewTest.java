/*
 * Covers the visit (InterView) screens: the category overview, the grid picker, the household
 * list, the visit form, history and detail. It also covers upload to the stub server and a reply
 * pushed back through IMService. Each test signs in with a fixed device id and clears that
 * device's server GridInterView rows, so serverVisits sees only what the test queued. Local rows
 * are seeded and read through DatabaseHelper. Each screen is built from the intent captured off
 * the previous one and retargeted by open(). Rows are compared as the texts of their visible views
 * joined with '|', so a visible empty TextView shows as an empty field.
 */
package com.mimetra.interview;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.baseinfo.PersonalMngActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.grid.MainGridActivity;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

/**
 * The Robolectric runner supplies the framework and its shadows, so screens, dialogs and loopers
 * run in a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class InterviewTest {
	/**
	 * Device id reported by the shadow TelephonyManager; seeded local rows, the server clean-up
	 * and serverVisits all filter on it.
	 */
	private static final String DEVICE = "866000000000009";

	@Test
	public void overviewOpensACategorysHouseholdsDirectlyOrThroughTheGridPicker() throws Exception {
		signIn();
		InterviewMainActivity main = Robolectric.buildActivity(InterviewMainActivity.class).setup().get();
		ListView categories = (ListView) main.findViewById(R.id.interview_list);
		// Seven category rows; the catch-all category used in the last test is row 6.
		assertEquals(7, categories.getCount());
		// Row 1 shows three households with none visited this month; the two trailing empty fields
		// are visible but empty TextViews.
		assertEquals("空巢老人|共3户当月走访0户||", row(categories, 1));

		// While baseinfo.GridID is set after signIn, a category click goes straight to the
		// household list with GridID 1.
		categories.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("GridID", 0));
		InterviewListActivity list = open(intent, InterviewListActivity.class);
		ListView rooms = (ListView) list.findViewById(R.id.interview_personallist);
		assertEquals(3, rooms.getCount());
		assertEquals("幸福路1号1栋幸福路1号1栋101室|未走访|户主:陈建国|共3人", row(rooms, 0));

		// With GridID 0, the same click opens the grid picker instead of the list.
		baseinfo.GridID = 0;
		categories.performItemClick(null, 1, 1);
		InteviewGridListActivity grids = open(shadowOf(main).getNextStartedActivity(), InteviewGridListActivity.class);
		ListView gridList = (ListView) grids.findViewById(R.id.interview_list);
		assertEquals("幸福社区第一网格|共3户当月走访0户||", row(gridList, 0));
		// The picker passes the chosen grid and the category's PersonalTypeCmd, 2 for this
		// category, to the household list.
		gridList.performItemClick(null, 0, 0);
		intent = shadowOf(grids).getNextStartedActivity();
		assertEquals(InterviewListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("GridID", 0));
		assertEquals(2, intent.getIntExtra("PersonalTypeCmd", 0));
	}

	@Test
	public void visitsFromTheHouseholdListAndTheResidentListReachTheServer() throws Exception {
		BackendServer server = signIn();
		Device.startService();
		// Category 2 with cmd 2, the same extras the overview gives this category.
		InterviewListActivity list = open(listIntent("空巢老人", 2, 2), InterviewListActivity.class);
		ListView rooms = (ListView) list.findViewById(R.id.interview_personallist);
		// An unvisited room with no reply opens the visit form.
		rooms.performItemClick(null, 0, 0);
		Intent toVisit = shadowOf(list).getNextStartedActivity();
		ModifyInterviewActivity visit = open(toVisit, ModifyInterviewActivity.class);
		assertThat(text(visit, R.id.interview_personallist), containsString("陈建国 男"));
		((EditText) visit.findViewById(R.id.add_interview_content)).setText("老人身体不适");
		// Saving with content raises a confirmation; the positive answer here is why this visit
		// reaches the server with IsNormal 1.
		visit.findViewById(R.id.btnAddInterview).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's handler and the form's finish run on the main looper, so it is drained
		// before finishing is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(visit.isFinishing());

		// Room "3" goes in as the roomid extra of PersonalMngActivity, whose first resident opens
		// a visit form for that room.
		Intent resident = new Intent(RuntimeEnvironment.getApplication(), PersonalMngActivity.class).putExtra("roomid", "3");
		PersonalMngActivity residents = open(resident, PersonalMngActivity.class);
		((ListView) residents.findViewById(R.id.personal_list)).performItemClick(null, 0, 0);
		ModifyInterviewActivity plain = open(shadowOf(residents).getNextStartedActivity(), ModifyInterviewActivity.class);
		// With no content typed, saving finishes without a dialog, and the server row gets content
		// "正常" with IsNormal 0.
		plain.findViewById(R.id.btnAddInterview).performClick();
		assertTrue(plain.isFinishing());

		Device.queueDone("InterView");
		// Rows come sorted by RoomID as RoomID, content, IsNormal, UserId, GridID: room 1 from the
		// household list, room 3 from the resident list.
		assertEquals("1,老人身体不适,1,wg001,1|3,正常,0,wg001,1|", serverVisits(server));
		// The upload marks local rows with IsUpload 1; the test waits until both visits are
		// marked.
		Device.waitFor(() -> local("select count(*) from InterView where IsUpload=?", "1") == 2);
		// Hands the form's result back to the list, as the framework would, so the list reloads
		// and shows the visit as today's, with its content.
		shadowOf(list).receiveResult(toVisit, shadowOf(visit).getResultCode(), null);
		assertEquals("幸福路1号1栋幸福路1号1栋101室|今天走访|户主:陈建国|共3人|老人身体不适", row(rooms, 0));
	}

	@Test
	public void replyPushedByTheServerShowsInTheOverviewAndOpensFromMenuAndHistory() throws Exception {
		BackendServer server = signIn();
		IMService service = Device.startService();
		// The form needs only RoomID and Months, so it is opened without going through the list.
		Intent toVisit = new Intent().putExtra("RoomID", "1").putExtra("Months", "1");
		ModifyInterviewActivity visit = open(toVisit, ModifyInterviewActivity.class);
		((EditText) visit.findViewById(R.id.add_interview_content)).setText("楼道有杂物");
		visit.findViewById(R.id.btnAddInterview).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Device.queueDone("InterView");
		assertEquals("1,楼道有杂物,0,wg001,1|", serverVisits(server));

		// The pushed cmd carries this device's id, visit id 1, the replier's name, the reply text
		// and a time today; the detail screen checked below shows these back. The message ends
		// with "&^&".
		service.messageReceived("action=sendmsg&flag=InterViewReply&queueid=7&cmd=" + DEVICE + ",1,李娜,已安排清理,"
				+ Utilities.getCurDate("yyyy-MM-dd") + " 10:00:00&^&");

		MainGridActivity menu = Robolectric.buildActivity(MainGridActivity.class).setup().get();
		((AdapterView<?>) menu.findViewById(R.id.main_gridview)).performItemClick(null, 1, 1);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(InterviewDetailActivity.class.getName(), intent.getComponent().getClassName());
		// With an unread reply present, the menu's visit tile opens that reply's visit directly.
		assertEquals("1", intent.getStringExtra("InterViewID"));

		InterviewMainActivity main = Robolectric.buildActivity(InterviewMainActivity.class).setup().get();
		ListView categories = (ListView) main.findViewById(R.id.interview_list);
		// The category row now shows the new marker, one household visited this month, today's
		// content and one visit in all.
		assertEquals("空巢老人|new|共3户当月走访1户|今天楼道有杂物|共走访1次", row(categories, 1));
		categories.performItemClick(null, 1, 1);
		// A category with an unread reply opens that reply, not the household list.
		assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("InterViewID"));

		visit = open(toVisit, ModifyInterviewActivity.class);
		// title_btn1 on the visit form opens the room's visit history.
		visit.findViewById(R.id.title_btn1).performClick();
		InterviewContentActivity history = open(shadowOf(visit).getNextStartedActivity(), InterviewContentActivity.class);
		assertEquals("幸福路1号1栋幸福路1号1栋101室", text(history, R.id.title));
		ListView visits = (ListView) history.findViewById(R.id.check_worksection_lv);
		assertEquals("楼道有杂物|new|今天|", row(visits, 0));
		visits.performItemClick(null, 0, 0);
		InterviewDetailActivity detail = open(shadowOf(history).getNextStartedActivity(), InterviewDetailActivity.class);
		assertEquals("上次:今天\n下次:\n走访内容:楼道有杂物\n回复人:李娜\n回复时间:今天 10:00\n回复内容:已安排清理",
				text(detail, R.id.interview_detail_content));
		// Opening the detail marks the visit read, which is why the rebuilt overview drops the new
		// marker.
		assertEquals(1, local("select IsRead from InterView where InterViewID=?", "1"));
		main = Robolectric.buildActivity(InterviewMainActivity.class).setup().get();
		assertThat(row((ListView) main.findViewById(R.id.interview_list), 1), not(containsString("new")));
	}

	/** A room's reply badge opens that room's newest unread reply; back on the list, the same row opens the visit form. */
	@Test
	public void replyRowOpensItsOwnReplyOnceThenTheVisitForm() throws Exception {
		signIn();
		// Visit 1 belongs to room 1, the list's first row, and visit 2 to room 3; so row 0's badge
		// counts one reply and opens visit 1.
		seedVisit(1, 1, 10, "2024-05-01", "2024-05-02 09:00");
		seedVisit(2, 3, 10, "2024-05-01", "2024-05-03 09:00");
		InterviewListActivity list = open(listIntent("空巢老人", 2, 2), InterviewListActivity.class);
		ListView rooms = (ListView) list.findViewById(R.id.interview_personallist);
		assertThat(row(rooms, 0), containsString("|1|"));
		rooms.performItemClick(null, 0, 0);
		Intent toDetail = shadowOf(list).getNextStartedActivity();
		assertEquals("1", toDetail.getStringExtra("InterViewID"));
		InterviewDetailActivity detail = open(toDetail, InterviewDetailActivity.class);
		// Closing the detail with title_btn4 sets a result; passing it to the list makes the list
		// reload.
		detail.findViewById(R.id.title_btn4).performClick();
		shadowOf(list).receiveResult(toDetail, shadowOf(detail).getResultCode(), null);

		// The reply is now read, so its badge is gone and the same row falls through to the visit
		// form for room "1".
		assertThat(row(rooms, 0), not(containsString("|1|")));
		rooms.performItemClick(null, 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ModifyInterviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("RoomID"));
	}

	/** A long press on a visited room opens its visit history alone, not the item click's screen too. */
	@Test
	public void longPressOnAVisitedRoomOpensOnlyItsHistory() throws Exception {
		signIn();
		// A visit dated today for room 1; IsReply is then cleared so the row carries no reply
		// badge.
		seedVisit(1, 1, 2, Utilities.getCurDate("yyyy-MM-dd"), "");
		local("update InterView set IsReply=0");
		InterviewListActivity list = open(listIntent("空巢老人", 2, 2), InterviewListActivity.class);
		ListView rooms = (ListView) list.findViewById(R.id.interview_personallist);
		// setup() laid the list out, so its first child and that child's bounds exist.
		View row = rooms.getChildAt(0);
		// Centre of the first row in the list's own coordinates, where dispatchTouchEvent expects
		// them.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// Drops intents recorded so far, so only this gesture's starts are counted.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		long down = SystemClock.uptimeMillis();
		rooms.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idles past the long-press timeout plus 200 ms, so the long-press callback fires while
		// the finger is still down.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		rooms.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Lets any pending click run, so a click that the long press failed to suppress would be
		// recorded too.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(InterviewContentActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// A second poll that returns null proves the long press started one screen only.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	/** The catch-all category (PersonalTypeID 0) counts, marks and lists the same households; its visits count over the year. */
	@Test
	public void catchAllCategoryCountsTheHouseholdsItLists() throws Exception {
		signIn();
		// Moves rooms 3 and 4 into the catch-all category 0 for this test.
		local("update GridRoom set PersonalTypeID=? where RoomID in (?,?)", "0", "3", "4");
		seedVisit(1, 3, 0, Utilities.getCurDate("yyyy-MM-dd"), "2024-05-02 09:00");
		// Picks a date in the current year but outside the current month: the year's 01-01, or
		// 12-01 when the current month is January.
		seedVisit(2, 4, 0, Utilities.getCurDate("yyyy") + (Utilities.getCurDate("MM").equals("01") ? "-12-01" : "-01-01"), "");
		InterviewMainActivity main = Robolectric.buildActivity(InterviewMainActivity.class).setup().get();
		String row = row((ListView) main.findViewById(R.id.interview_list), 6);
		// Both households count as visited this year, although only room 3's visit falls in the
		// current month.
		assertThat(row, containsString("其他情况走访|new|共2户当年走访2户|"));
		assertThat(row, containsString("|共走访1次"));

		// Cmd 64 selects the catch-all category; its household list holds the same two rooms the
		// overview counted.
		InterviewListActivity list = open(listIntent("其他情况走访", 0, 64), InterviewListActivity.class);
		assertEquals(2, ((ListView) list.findViewById(R.id.interview_personallist)).getCount());

		// The grid picker built from the same extras must show the same counts for grid 1.
		InteviewGridListActivity grids = open(listIntent("其他情况走访", 0, 64), InteviewGridListActivity.class);
		row = row((ListView) grids.findViewById(R.id.interview_list), 0);
		assertThat(row, containsString("幸福社区第一网格|new|共2户当年走访2户|"));
		assertThat(row, containsString("|共走访1次"));
	}

	/**
	 * Sets the device id before Device.signIn, then deletes this device's server visits left by
	 * earlier tests.
	 */
	private static BackendServer signIn() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(DEVICE);
		BackendServer server = Device.signIn();
		PreparedStatement clear = server.db().prepareStatement("delete from GridInterView where DvcID=?");
		clear.setString(1, DEVICE);
		clear.executeUpdate();
		return server;
	}

	/** The extras InterviewMainActivity gives a category's household list (and, without GridID, the grid picker). */
	private static Intent listIntent(String type, int typeId, int cmd) {
		// Months "1" and GridID 1 are always included; callers choose only the category name, id
		// and cmd.
		return new Intent().putExtra("PersonalType", type).putExtra("PersonalTypeID", typeId)
				.putExtra("PersonalTypeCmd", cmd).putExtra("Months", "1").putExtra("GridID", 1);
	}

	/**
	 * Copies the intent and retargets it at the given class; extras are kept, and intents captured
	 * from another screen or built bare are accepted.
	 */
	private static <T extends Activity> T open(Intent intent, Class<T> type) {
		return Robolectric.buildActivity(type, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * Inserts a visit that is already uploaded, replied and unread, with RecID equal to its id and
	 * content "正常"; an empty replyDate leaves the reply without a time.
	 */
	private static void seedVisit(int id, int room, int type, String date, String replyDate) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.getWritableDatabase().execSQL("insert into InterView(InterViewID,DvcID,RecID,RoomID,PersonalTypeID,InterViewDate,"
				+ "NextInterViewDate,InterViewContent,IsNormal,IsUpload,IsReply,IsRead,ReplyUserName,ReplyContent,ReplyDate)"
				+ " values(?,?,?,?,?,?,'','正常',0,1,1,0,'李娜','已知悉',?)", new Object[] { id, DEVICE, id, room, type, date, replyDate });
		db.close();
	}

	/**
	 * For a select, returns the first column of the first row as an int; for any other statement,
	 * executes it and returns 0. Values are bound as strings.
	 */
	private static int local(String sql, String... values) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase card = db.getWritableDatabase();
		int value = 0;
		if (sql.startsWith("select"))
			value = (int) DatabaseUtils.longForQuery(card, sql, values);
		else
			card.execSQL(sql, values);
		db.close();
		return value;
	}

	/**
	 * Returns one "RoomID,content,IsNormal,UserId,GridID|" entry per server row for this device,
	 * ordered by RoomID, or an empty string when there are none.
	 */
	private static String serverVisits(BackendServer server) throws Exception {
		PreparedStatement query = server.db().prepareStatement("select RoomID,InterViewContent,IsNormal,UserId,GridID"
				+ " from GridInterView where DvcID=? order by RoomID");
		query.setString(1, DEVICE);
		StringBuilder rows = new StringBuilder();
		for (ResultSet r = query.executeQuery(); r.next();)
			rows.append(r.getInt(1)).append(',').append(r.getString(2)).append(',').append(r.getInt(3)).append(',')
					.append(r.getString(4)).append(',').append(r.getInt(5)).append('|');
		return rows.toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts a list row shows, in order, joined with '|'. */
	private static String row(ListView list, int position) {
		StringBuilder b = new StringBuilder();
		texts(list.getAdapter().getView(position, null, list), b);
		// Drops the leading bar; a row with no visible TextView leaves the builder empty, and
		// substring(1) then throws.
		return b.substring(1);
	}

	/**
	 * Walks the view tree depth-first in child order. An invisible or gone view is skipped
	 * together with its whole subtree, and every TextView subclass adds its text.
	 */
	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			b.append('|').append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
	}
}
