/*
 * Robolectric tests that rows inserted into the stub server's SocketPush table reach the signed-in
 * service and end up in the app's local tables, its notification and its broadcasts. Each test
 * starts through Host, writes pushes with Host.push and waits until a push's IsOk column is set on
 * the server. Host.stop after each test clears the sign-in flags and stops the service once the
 * upload queue is idle.
 */
package com.mimetra.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mimetra.wtgrid2.Device;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void notifyPushBecomesALocalNoticeAndANotification() throws Exception {
		Host.start();
		Host.loggedIn();
		// The message is a comma-separated record: notice id 1024, subject, content, sender, type
		// and send time; Cmd stays null.
		int id = Host.push("Notify", "1024,停水通知,明日9点停水,张三,社区通知,2024-05-01 08:00:00", null);
		// The test waits for both the local broadcast and the server-side ack, so the assertions
		// below can rely on both.
		Device.waitFor(() -> Host.broadcast("Get Notify") != null && Host.acked(id) != null);
		assertEquals(1024, Host.broadcast("Get Notify").getIntExtra("NotifyId", 0));
		assertEquals(1, Host.acked(id));
		// The notification shows the subject behind the 【通知】 prefix, then the content.
		assertEquals("【通知】停水通知 明日9点停水", Host.shown());
		assertEquals("明日9点停水", Host.local("select Content from Notify where NotifyId=1024"));
	}

	@Test
	public void pushedFreeTextKeepsItsCommas() throws Exception {
		Host.start();
		Host.loggedIn();
		// The content itself holds a comma, so this record has seven comma-separated pieces for
		// six fields; the assertion below expects that comma to stay inside Content.
		Host.push("Notify", "1026,停水通知,明日9点至12点停水,请提前储水,张三,社区通知,2024-05-01 08:00:00", null);
		Host.push("Complaints", "203,派遣,2,2024050004,2024-05-07 09:00:00,办理中,电话,王五,男,40,320102198401010011,"
				+ "幸福路1号,13700000009,无,路灯不亮,3栋门前,路灯不亮", null);
		int last = Host.push("ComplaintsOver", "204,办结,3,2024050005,2024-05-07 09:00:00,已办结,来访,赵六,女,35,320102198901010022,"
				+ "和谐路8号,13700000010,无,垃圾清运,垃圾已清运,请居民监督,城管科,90,,0", null);
		// Only the last push's ack is awaited; the assertions that follow expect the two earlier
		// pushes to be handled by then as well.
		Device.waitFor(() -> Host.acked(last) != null);
		assertEquals("明日9点至12点停水,请提前储水 张三 社区通知 2024-05-01 08:00:00",
				Host.local("select Content||' '||UserName||' '||TypeName||' '||SendTime from Notify where NotifyId=1026"));
		assertEquals("3栋门前,路灯不亮", Host.local("select RequContent from Complaints where ComplaintsID=203"));
		// In this record the free text with its comma is followed by the department 城管科 and the
		// event type 90, then an empty field and 0.
		assertEquals("垃圾已清运,请居民监督 城管科 90", Host.local("select RequContent||' '||HostDept||' '||EventTypeID from Complaints where ComplaintsID=204"));
	}

	@Test
	public void pushesArriveOneAtATimeEachInItsTables() throws Exception {
		Host.start();
		// A local visit row for dvc1/7 with IsReply=0 gives the reply push a row to update. It is
		// inserted before sign-in, together with the pushes, so all of them are already waiting on
		// the server when the service logs in.
		Device.localSql("insert into InterView(InterViewID,DvcID,RecID,RoomID,PersonalTypeID,InterViewContent,IsUpload,IsReply,IsRead)"
				+ " values(1,'dvc1',7,1,10,'走访',1,0,0)");
		String reply = "dvc1,7,李娜,已阅,2024-05-07 10:00:00";
		// The same reply record is sent as both the message and the Cmd.
		int first = Host.push("InterViewReply", reply, reply);
		Host.push("Complaints", "201,派遣,2,2024050002,2024-05-07 09:00:00,办理中,电话,王五,男,40,320102198401010011,"
				+ "幸福路1号,13700000009,无,路灯不亮,3栋门前路灯不亮", null);
		Host.push("ComplaintsOver", "202,办结,3,2024050003,2024-05-07 09:00:00,已办结,来访,赵六,女,35,320102198901010022,"
				+ "和谐路8号,13700000010,无,垃圾清运,垃圾已清运,城管科,90,c202.jpg,2048", null);
		Host.push("GridEventCheck1", "55,3012,1,20,2024-05-01 09:10:00,楼道堆物,2024-05-02 10:00:00,已清理,dvc1,17,城管科", null);
		Host.push("GridEventCheck2", "56,3013,1,10,2024-05-03 08:00:00,路灯损坏,李娜", null);
		int last = Host.push("Chat", "你好", null);
		Host.loggedIn();
		Device.waitFor(() -> Host.acked(last) != null);
		// Push ids come from the server's generated keys and are consecutive from first to last:
		// every push but the Chat one is expected to be acked with 1, the Chat push with 2.
		for (int id = first; id <= last; id++)
			assertEquals(id == last ? 2 : 1, Host.acked(id));
		assertEquals("已阅", Host.local("select ReplyContent from InterView where DvcID='dvc1' and RecID=7 and IsReply=1"));
		assertEquals("路灯不亮", Host.local("select RequSubject from Complaints where ComplaintsID=201"));
		assertEquals("1", Host.local("select IsComplete from Complaints where ComplaintsID=202"));
		assertEquals("3012", Host.local("select EventID from Event where DvcID='dvc1' and RecID=17 and IsNew=1"));
		assertEquals("李娜", Host.local("select SendUser from Event where EventID=3013"));
		assertEquals("2", Host.local("select count(*) from EventCheck where EventCheckID in (55,56)"));
		// The notification is left showing the GridEventCheck2 push, the last one that posts a
		// notice.
		assertEquals("【事件落实】 路灯损坏", Host.shown());
		// the completed complaint's photo is queued and handed on to the photo download
		Device.waitFor(() -> Host.broadcast("Download big Message") != null);
		// 202 is the completed complaint whose record names the photo c202.jpg.
		assertEquals("202", Host.broadcast("Download big Message").getStringExtra("ComplaintsID"));
	}
}
