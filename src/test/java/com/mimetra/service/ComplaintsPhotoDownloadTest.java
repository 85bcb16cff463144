/*
 * Checks the download of a completed report's photo. The stub server holds the file along with its
 * name and declared size in the Complaints row. A push tells the running service about it, and the
 * queued ComplaintsPhoto work fetches the file into CityDirector. The tests cover a real JPEG that
 * the detail screen shows, and a declared size smaller than the file, where only that many bytes
 * are kept. They also cover a second start of the download while one is still starting.
 */
package com.mimetra.service;

import static com.mimetra.complaints.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.mimetra.common.baseinfo;
import com.mimetra.complaints.ComplaintsDetailActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;
import stubserver.DataServer;

@RunWith(RobolectricTestRunner.class)
public class ComplaintsPhotoDownloadTest {

	/** The server's staff close a report with a photo of the given bytes and push it to the app announcing size bytes. */
	static int closeWithPhoto(BackendServer server, IMService service, byte[] photo, int size) throws Exception {
		// Creates a report on the server and stores the photo in the server's data path; the
		// parent folders are created first because Files.write does not create them.
		int id = serverComplaint(server);
		File file = DataServer.photo(server, "Complaints", id, "R240507100000.jpg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), photo);
		// The declared size may differ from the file's length; the tests set it to check that the
		// download follows the declared size.
		server.db().createStatement().execute("update Complaints set PhotoFile='R240507100000.jpg',PhotoSize=" + size + " where ComplaintsID=" + id);
		// The push announces the file name and size, and queueDone then runs the queued photo
		// download.
		pushDone(service, id, "R240507100000.jpg", size);
		Device.queueDone("ComplaintsPhoto");
		return id;
	}

	@Test
	public void photoOfACompletedReportThatTheServerPushedIsDownloadedAndShown() throws Exception {
		BackendServer server = Device.signIn();
		IMService service = Device.startService();
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		// jpeg.size() equals the byte count, so the whole file is expected on the device.
		int id = closeWithPhoto(server, service, jpeg.toByteArray(), jpeg.size());
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(baseinfo.CityDirector + "R240507100000.jpg").toPath()));
		ComplaintsDetailActivity detail = Robolectric.buildActivity(ComplaintsDetailActivity.class,
				new Intent().putExtra("ComplaintsID", String.valueOf(id))).setup().get();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.d_eventpicture1).getVisibility());
		assertEquals("路灯不亮", text(detail, R.id.d_requsubject));
	}

	@Test
	public void downloadKeepsThePartOfTheLastChunkThatFitsThePhotoSize() throws Exception {
		BackendServer server = Device.signIn();
		IMService service = Device.startService();
		// Bytes 0 to 255 repeating make any shift or lost chunk show in the comparison.
		byte[] photo = new byte[1500];
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte) i;
		// Declaring 1200 of 1500 bytes: the last chunk is cut at the size, so exactly the first
		// 1200 bytes are saved.
		closeWithPhoto(server, service, photo, 1200);
		assertArrayEquals(Arrays.copyOf(photo, 1200), Files.readAllBytes(new File(baseinfo.CityDirector + "R240507100000.jpg").toPath()));
	}

	@Test
	public void secondRequestWhileADownloadIsStartingIsTurnedAway() throws Exception {
		BackendServer server = Device.signIn();
		IMService service = Device.startService();
		byte[] photo = new byte[3000];
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte) i;
		int id = closeWithPhoto(server, service, photo, photo.length);
		final ComplaintsPhotoDownload download = ComplaintsPhotoDownload.ComplaintsPhotoDownloadApp;
		// Waits until the isdownload field, read by reflection, is 0 before deleting the file, so
		// the two starts below fetch it afresh.
		Device.waitFor(() -> (Integer) Host.field(download, "isdownload") == 0);
		File saved = new File(baseinfo.CityDirector + "R240507100000.jpg");
		saved.delete();
		download.startDownload(id);
		// The second start comes while the first is still starting; the saved file must still
		// equal the full 3000-byte photo.
		download.startDownload(id);
		Device.waitFor(() -> (Integer) Host.field(download, "isdownload") == 0);
		assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
	}
}
