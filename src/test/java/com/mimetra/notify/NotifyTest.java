/*
 * Checks notices pushed through IMService end to end. A pushed message becomes a list row with a
 * new marker and opens in the detail screen. A reply typed there is sent to the stub server by the
 * Notify upload job, and the row loses its marker once read. Each test first deletes the server's
 * Notify_Comment rows for its notice id, so replies() sees only this run's replies.
 */
package com.mimetra.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.data.NotifyApp;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

/**
 * The Robolectric runner supplies the framework, toasts and shadows used to drive the notice
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

	@Test
	public void pushedNoticeIsListedReadAndAnswered() throws Exception {
		BackendServer server = Device.signIn();
		clearReplies(server, 1024);
		IMService service = Device.startService();
		// The list row below shows this message's subject, content and sender, and only the date
		// part of its send time.
		service.messageReceived("action=sendmsg&flag=Notify&queueid=881&message=1024,停水通知,明日9点停水,张三,社区通知,2024-05-01 08:00:00&^&");

		ActivityController<NotifyListActivity> controller = Robolectric.buildActivity(NotifyListActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.notify_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("停水通知 明日9点停水 张三 2024-05-01", text(row, R.id.notify_subject) + " " + text(row, R.id.notify_content)
				+ " " + text(row, R.id.notify_username) + " " + text(row, R.id.notify_sendtime));
		// A notice just received shows the is_new marker on its row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.is_new).getVisibility());

		// The row click starts the detail screen; its intent is captured and used to build
		// NotifyDetailActivity.
		list.performItemClick(null, 0, 0);
		NotifyDetailActivity detail = Robolectric
				.buildActivity(NotifyDetailActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		assertEquals("停水通知 明日9点停水 张三", text(detail, R.id.notify_title) + " " + text(detail, R.id.notify_info) + " "
				+ text(detail, R.id.nfsender));
		((EditText) detail.findViewById(R.id.replytext)).setText("收到，已通知居民");
		detail.findViewById(R.id.reply).performClick();
		assertEquals("已回复", ShadowToast.getTextOfLatestToast());
		// The reply shows on the detail at once, before the upload job has run.
		assertEquals("收到，已通知居民", text(detail, R.id.notify_reply_content));
		Device.queueDone("Notify");
		// The server row carries the signed-in operator's UserId, wg001, with the reply text.
		assertEquals("wg001 收到，已通知居民|", replies(server, 1024));

		// Pausing and resuming the same controller makes the list reload its data, while the
		// ListView reference stays valid.
		controller.pause().resume();
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.is_new).getVisibility());
	}

	/** NotifyApp.ReplyNotify, which nothing in the app calls yet, queues a reply that the Notify job delivers. */
	@Test
	public void replyNotifyReachesTheServer() throws Exception {
		BackendServer server = Device.signIn();
		clearReplies(server, 1025);
		IMService service = Device.startService();
		service.messageReceived("action=sendmsg&flag=Notify&queueid=882&message=1025,停电通知,周六停电,张三,社区通知,2024-05-02 08:00:00&^&");
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Uses its own DatabaseHelper and closes it before the Notify job runs.
		NotifyApp.ReplyNotify(db, 1025, "已阅");
		db.close();
		Device.queueDone("Notify");
		assertEquals("wg001 已阅|", replies(server, 1025));
	}

	private static void clearReplies(BackendServer server, int notifyId) throws Exception {
		PreparedStatement delete = server.db().prepareStatement("delete from Notify_Comment where NotifyId=?");
		delete.setInt(1, notifyId);
		delete.executeUpdate();
	}

	/**
	 * Returns one "UserId ReplyContent|" entry per server reply to the notice, or an empty string
	 * when there are none.
	 */
	private static String replies(BackendServer server, int notifyId) throws Exception {
		PreparedStatement query = server.db().prepareStatement("select UserId,ReplyContent from Notify_Comment where NotifyId=?");
		query.setInt(1, notifyId);
		StringBuilder rows = new StringBuilder();
		for (ResultSet r = query.executeQuery(); r.next();)
			rows.append(r.getString(1)).append(' ').append(r.getString(2)).append('|');
		return rows.toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Looks the view up from the decor view, so both overloads share one lookup for rows and for
	 * screens.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}
}
