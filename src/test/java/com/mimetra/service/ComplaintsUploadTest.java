/*
 * Checks uploads of reports, replies and events over the data connection. The first test counts
 * "Upload Complaints info" broadcasts to see which reports were sent, and that each went once. The
 * second checks that the grid picked on the form reaches the server. The third reads the raw
 * record from a local socket to check its declared length. The fourth checks that an event without
 * a photo is sent once and marked done.
 */
package com.mimetra.service;

import static com.mimetra.complaints.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.mimetra.baseinfo.GridSelectActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.complaints.ComplaintsAddCityActivity;
import com.mimetra.complaints.ComplaintsAddEventActivity;
import com.mimetra.complaints.ComplaintsReplyActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ComplaintsUploadTest {

	/**
	 * Builds an explicit intent for a report form, carrying the event type code and name the form
	 * expects.
	 */
	static Intent form(Class<?> type, int eventType, String name) {
		return new Intent().putExtra("EventTypeID", eventType).putExtra("EventType", name)
				.setClassName(RuntimeEnvironment.getApplication(), type.getName());
	}

	@Test
	public void replyWithoutPhotoStartsAnUploadAndNeitherItNorARenumberedReportBlocksTheQueue() throws Exception {
		BackendServer server = Device.signIn();
		IMService service = Device.startService();
		final List<String> uploads = new ArrayList<String>();
		// Collects the acceptid of each upload broadcast, so both order and count can be checked
		// at the end.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				uploads.add(intent.getStringExtra("acceptid"));
			}
		}, new IntentFilter("Upload Complaints info"));
		// With nothing pending, startUpload opens no session and isrunning stays 0.
		ComplaintsUpload.ComplaintsUploadApp.startUpload();
		assertEquals("nothing to send, no session", 0, ComplaintsUpload.ComplaintsUploadApp.isrunning);

		int id = serverComplaint(server);
		// The push marks the report done with an empty photo name and size 0.
		pushDone(service, id, "", 0);
		ComplaintsReplyActivity reply = Robolectric.buildActivity(ComplaintsReplyActivity.class,
				new Intent().putExtra("ComplaintsID", String.valueOf(id))).setup().get();
		// A cancelled camera leaves the reply without a photo.
		camera(reply, false);
		((EditText) reply.findViewById(R.id.reply_edit)).setText("需更换灯杆");
		// Tapping reply_cancle here saves the reply and starts an upload session, with isrunning
		// set to 1.
		reply.findViewById(R.id.reply_cancle).performClick();
		assertEquals("the new reply starts a session", 1, ComplaintsUpload.ComplaintsUploadApp.isrunning);
		uploaded();
		// Locally IsReply ends at 12, while the server stores 2, the text and an empty ReplyPhoto.
		assertEquals("12", local("select IsReply from Complaints where ComplaintsID=" + id).get(0));
		assertEquals(Arrays.asList("2", "需更换灯杆", ""), server(server, "select IsReply,ReplyContent,ReplyPhoto from Complaints where ComplaintsID=?", id));

		ComplaintsAddEventActivity other = Robolectric.buildActivity(ComplaintsAddEventActivity.class, form(ComplaintsAddEventActivity.class, 90, "其他")).setup().get();
		camera(other, false);
		other.findViewById(R.id.event_bnt_save).performClick();
		uploaded();
		// The new report's id is read locally after the upload and must exist on the server with
		// type 90.
		String newId = local("select ComplaintsID from Complaints where EventTypeID=90").get(0);
		assertEquals(Arrays.asList("90"), server(server, "select EventTypeID from Complaints where ComplaintsID=?", Integer.parseInt(newId)));
		// Each report is broadcast once and in order; a repeated send would add a third entry.
		assertEquals("sent once", Arrays.asList(String.valueOf(id), newId), uploads);
	}

	@Test
	public void reportCarriesTheGridChosenOnTheForm() throws Exception {
		BackendServer server = signIn("sq001");
		Device.startService();
		ComplaintsAddCityActivity form = Robolectric.buildActivity(ComplaintsAddCityActivity.class, form(ComplaintsAddCityActivity.class, 50, "社区突发事件")).setup().get();
		camera(form, true);
		// Chooses row 0 in the grid picker that the form started; the server's GridID of 1 below
		// comes from that choice.
		pick(form, next(form, GridSelectActivity.class), R.id.choose_list, 0);
		gps(form, 118.7822, 32.0422);
		form.findViewById(R.id.event_bnt_save).performClick();
		uploaded();
		int id = Integer.parseInt(local("select ComplaintsID from Complaints where EventTypeID=50").get(0));
		// The server's row carries the chosen grid, a request type of 9 and the signed-in user.
		assertEquals(Arrays.asList("1", "9", "sq001"), server(server, "select GridID,RequestTypeID,UserId from Complaints where ComplaintsID=?", id));
	}

	@Test
	public void replyDeclaresTheLengthOfTheWholeRecord() throws Exception {
		Device.signIn();
		// Port 0 lets the system choose a free port, and pointing serverdataport at it sends the
		// upload to this socket instead of the stub.
		try (ServerSocket data = new ServerSocket(0)) {
			baseinfo.serverdataport = data.getLocalPort();
			// A reply-only row: IsUpload and PhotoUpload are -1 and IsReply is 2.
			Device.localSql("insert into Complaints(ComplaintsID,DvcID,IsUpload,PhotoUpload,IsReply,ReplyContent) values(7,'',-1,-1,2,'需更换灯杆|')");
			new ComplaintsUpload(RuntimeEnvironment.getApplication()).startUpload();
			try (Socket s = data.accept()) {
				// Reads up to the |^| terminator and appends it again, so the string is the whole
				// record; the second |-separated field must equal its length in characters.
				String record = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\|\\^\\|").next() + "|^|";
				assertEquals(record.length(), Integer.parseInt(record.split("\\|")[1]));
			}
		}
	}

	@Test
	public void eventWithoutPhotoThatTheServerRenumbersIsSentOnce() throws Exception {
		Device.signIn();
		EventUpload upload = new EventUpload(RuntimeEnvironment.getApplication());
		// An event with RecID 1 and no photo (PhotoSize 0, empty PhotoFile), waiting for upload
		// with both flags 0.
		Device.localSql("insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,"
				+ "EventName,IsNew,CheckInfo,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) values(1000002,'" + baseinfo.DvcID
				+ "',1,2,'',0,'',1,40,'2024-05-07 10:00:00','楼道堆物',0,'','',0,0,0,'')");
		upload.startUpload();
		// Waits until the upload loop finishes, with isrunning back at 0.
		Device.waitFor(() -> upload.isrunning == 0);
		int sent = 0;
		// Counts "Upload Event" broadcasts among all broadcasts the app sent.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			sent += "Upload Event".equals(i.getAction()) ? 1 : 0;
		assertEquals(1, sent);
		// The row is found by RecID rather than EventID, and both its upload flags must now be -1.
		assertEquals(Arrays.asList("-1", "-1"), local("select EventUpload,PhotoUpload from Event where RecID=1"));
	}
}
