/*
 * Runs UploadQueueActivity on two Complaints rows, one with a photo and one draft, plus a Weather
 * row in OnlineQueue. It checks the listing, a tap and a long-click delete, and then an upload to
 * a loopback ServerSocket that plays the data port. That thread reads the report up to its end
 * marker, answers with an id, reads the photo bytes, and then holds the final reply on a
 * semaphore. While it waits, the test checks the screen's intermediate status and the received
 * bytes; afterwards it checks the local row.
 */
package com.mimetra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueScreenTest {
	/**
	 * 5 bytes × 300 = 1,500 bytes; the thread reads exactly this many as the photo.
	 */
	private static final byte[] PHOTO = "photo".repeat(300).getBytes();

	@Test
	public void listsDeletesAndUploadsAPendingReportWithItsProgress() throws Exception {
		Device.signIn();
		// Port 0 lets the system choose a free port; the backlog of 1 suits the single connection
		// expected.
		final ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final Semaphore answer = new Semaphore(0);
		final ByteArrayOutputStream report = new ByteArrayOutputStream();
		final byte[] photo = new byte[PHOTO.length];
		Thread dataPort = new Thread() { // the server's data port, as far as one report with a photo needs it
			public void run() {
				try (Socket s = port.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					// Reads byte by byte until the collected text ends with "|^|" or the stream
					// ends, so the report is complete before any answer is sent.
					for (int b; !report.toString("UTF-8").endsWith("|^|") && (b = in.read()) != -1;)
						report.write(b);
					// The 5001 here is the id that later appears in the status text and replaces
					// the row's ComplaintsID.
					out.write("#Cmd2,5001,0".getBytes());
					// readFully blocks until all 1,500 bytes arrive, so the photo sent must be
					// exactly the file's size.
					new DataInputStream(in).readFully(photo);
					// Holds the final reply until the test has seen the waiting status.
					answer.acquire();
					out.write("#Cmd2,0".getBytes());
					// Drains until the client closes, so the socket is not closed while the client
					// still talks.
					while (in.read() != -1)
						;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		dataPort.start();
		int dataport = baseinfo.serverdataport;
		// SaveSetup persists the test port before the service starts. The static field is restored
		// in finally, even if the start fails.
		baseinfo.serverdataport = port.getLocalPort();
		BaseCommand.SaveSetup(); // as the settings screen keeps a changed port
		try {
			Device.startService();
		} finally {
			baseinfo.serverdataport = dataport;
		}
		Files.write(new File(baseinfo.CityDirector + "q1.jpg").toPath(), PHOTO);
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Row 1000002 has a photo file and row 1000003 has none; both carry this device's DvcID.
		for (Object[] row : new Object[][] { { 1000002, "楼道堆物", "q1.jpg" }, { 1000003, "草稿", "" } })
			db.getWritableDatabase().execSQL("insert into Complaints(ComplaintsID, DvcID, RecID, RequestTypeID, EventTypeID, AcceptDate,"
					+ " RoomID, PersonalID, RequSubject, RequContent, GpsCenter, IsUpload, PhotoUpload, IsReply, PhotoFile)"
					+ " values(?, ?, 1, 2, 20, '2024-05-06 09:30:00', 1, 0, ?, '1栋楼道堆物', '', 0, 0, 0, ?)",
					new Object[] { row[0], String.valueOf(baseinfo.DvcID), row[1], row[2] });
		// The Weather row with IsOver 0 lists ahead of the two complaints.
		db.getWritableDatabase().execSQL("insert into OnlineQueue(QueueID, FromUserID, Flag, DataID, message, IsOver)"
				+ " values(100, ?, 'Weather', 0, 'date=2024-05-06,id=1,name=晴', 0)", new Object[] { Device.USER });
		db.close();

		UploadQueueActivity screen = Robolectric.buildActivity(UploadQueueActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.common_listview);
		// Rows the app already had may precede these, so positions count back from the end: last
		// is the draft, last - 2 is Weather.
		int last = list.getAdapter().getCount() - 1; // the app's own pending rows come first
		assertTrue(rows(list).endsWith("Weather 0, 楼道堆物 1000002, 草稿 1000003]"));
		shadowOf(list).performItemClick(last - 2);
		assertEquals("message=Weather", ShadowToast.getTextOfLatestToast());
		// Long-clicks the draft and confirms; idling the main looper lets the delete finish before
		// the list is looked up again.
		list.getOnItemLongClickListener().onItemLongClick(list, null, last, last);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) screen.findViewById(R.id.common_listview);
		assertTrue(rows(list).endsWith("Weather 0, 楼道堆物 1000002]"));

		screen.findViewById(R.id.title_btn1).performClick(); // 上传
		final TextView status = (TextView) screen.findViewById(R.id.item_name);
		// This status appears after the photo is sent, while the thread holds the final reply.
		waitForStatus(status, "上传照片(5001#)结束等待回复");
		assertTrue(report.toString("UTF-8").startsWith("#Cmd2|"));
		assertTrue(report.toString("UTF-8").contains("|楼道堆物|1栋楼道堆物|"));
		assertArrayEquals(PHOTO, photo);
		answer.release();
		waitForStatus(status, "上传网格事件完成");
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// After the reply the row takes the server's id 5001, and IsUpload and PhotoUpload both
		// become -1.
		assertEquals("5001,-1,-1", db.executeScalarString("select ComplaintsID||','||IsUpload||','||PhotoUpload from Complaints where RequSubject='楼道堆物'"));
		db.close();
		// Waits up to 10 s for the thread, which ends once the client closes its side.
		dataPort.join(10000);
		port.close();
	}

	private static String rows(ListView list) {
		String text = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			// Each row renders as "Flag IsOver", for example "Weather 0".
			text += (i > 0 ? ", " : "") + row.get("Flag") + " " + row.get("IsOver");
		}
		return "[" + text + "]";
	}

	private static void waitForStatus(final TextView status, final String text) throws Exception {
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(status.getText().toString());
			}
		});
	}
}
