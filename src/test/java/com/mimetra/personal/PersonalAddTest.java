/*
 * Drives the new-resident form end to end. Fields are typed or picked and the camera is answered;
 * saving then stores the resident locally, lists it in the room and queues its photo for upload.
 * The second test checks the camera preview: a cancelled camera leaves it empty and a taken
 * picture fills it. It then checks that the viewer's rotation button turns the image a quarter
 * turn.
 */
package com.mimetra.personal;

import static com.mimetra.personal.PersonalHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.widget.EditText;
import android.widget.ImageView;

import com.mimetra.baseinfo.PersonalMngActivity;
import com.mimetra.common.PhotoViewActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class PersonalAddTest {

	/**
	 * Sets the field's text directly instead of simulating key presses; the form reads the field
	 * only when saving.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void newResidentWithPhotoAppearsInTheRoomAndItsPhotoOnTheServer() throws Exception {
		Device.signIn();
		// The service is started so the queued photo upload can be processed later in the test.
		Device.startService();
		Activity add = open(PersonalAddActivity.class, new Intent().putExtra("roomid", ROOM));
		type(add, R.id.add_personalname, "吴敏");
		pick(add, R.id.choose_sex, "女");
		type(add, R.id.add_ethnic, "汉");
		type(add, R.id.add_personalnumber, "320102200001010026");
		type(add, R.id.add_birthday, "2000-01-01");
		pick(add, R.id.choose_relation, "子女");
		// Passing true lets the camera return a picture, so saving has a photo to queue.
		shoot(add, R.id.add_personalpic, true);
		add.findViewById(R.id.title_btn1).performClick();
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());

		// The row is found only if the sex picked as 女 was stored as 2 and the relation as its
		// name.
		String id = local("select PersonalID from GridPersonal where PersonalName=? and RoomID=? and Sex=2 and Relation='子女'",
				"吴敏", ROOM);
		assertTrue(Integer.parseInt(id) >= 1000002);
		Activity list = open(PersonalMngActivity.class, new Intent().putExtra("roomid", ROOM));
		tapRow(list, R.id.personal_list, "【子女】吴敏(女)");
		assertEquals(id, started(list).getStringExtra("personalid"));

		// The server stores the photo under the resident's id; deleting it first keeps a leftover
		// file from an earlier run from passing the byte comparison.
		File onServer = new File("target/backend/PersonalPhoto/" + id + ".jpg");
		onServer.delete();
		// The queued message ends with "PhotoFile=" followed by the local path; the greedy pattern
		// strips everything up to and including that key, leaving the path.
		String photo = local("select message from OnlineQueue where Flag='PersonalPhoto'").replaceAll(".*PhotoFile=", "");
		// Processes the queued PersonalPhoto entry, which sends the local file to the server; the
		// bytes must match exactly.
		Device.queueDone("PersonalPhoto");
		assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(onServer.toPath()));
		onServer.delete();
	}

	@Test
	public void cameraAnswerIsPreviewedAndTheViewerTurnsIt() throws Exception {
		Device.signIn();
		Activity add = open(PersonalAddActivity.class, new Intent().putExtra("roomid", ROOM));
		ImageView preview = (ImageView) add.findViewById(R.id.img_personalpic);
		shoot(add, R.id.add_personalpic, false);
		// A cancelled camera leaves the preview without a drawable; only the later, taken picture
		// fills it.
		assertNull(preview.getDrawable());
		shoot(add, R.id.add_personalpic, true);
		assertNotNull(preview.getDrawable());

		// Tapping the preview starts the viewer with the saved file's path in PhotoFile, under
		// PersonalDirector.
		preview.performClick();
		Intent intent = started(add);
		String file = intent.getStringExtra("PhotoFile");
		assertTrue(file.startsWith(baseinfo.PersonalDirector) && new File(file).length() > 0);
		Activity viewer = open(PhotoViewActivity.class, intent);
		ImageView photo = (ImageView) viewer.findViewById(R.id.iv_photo);
		assertNotNull(photo.getDrawable());
		float[] m = new float[9];
		// After one rotation the matrix has zero X scale, negative X skew and positive Y skew,
		// which is the pattern of a 90-degree rotation.
		viewer.findViewById(R.id.btnRotation).performClick();
		photo.getImageMatrix().getValues(m);
		assertEquals(0, m[Matrix.MSCALE_X], 1e-4);
		assertTrue(m[Matrix.MSKEW_X] < 0 && m[Matrix.MSKEW_Y] > 0);
	}
}
