/*
 * Follows a portrait from UserPhotoCreateActivity through PhotoActivity's camera request to a
 * square JPEG that is uploaded to the server. Robolectric does not chain activities, so the test
 * builds PhotoActivity from the recorded intent, writes the camera's JPEG itself, and passes each
 * result back by hand. The saved file is then compared byte for byte with the server's copy.
 */
package com.mimetra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.MediaScanner;

@RunWith(RobolectricTestRunner.class)
public class UserPhotoTest {

	@Test
	public void portraitFromTheCameraLandsOnTheServer() throws Exception {
		Device.signIn();
		Device.startService();
		File stored = new File("target/backend/UserPhoto/" + Device.USER + ".jpg");
		// Removes any earlier server copy, so the final comparison proves this run's upload.
		stored.delete();
		// Registers MediaScanner under the MediaStore authority, so the screens' media calls have
		// a provider to reach.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		UserPhotoCreateActivity create = Robolectric.buildActivity(UserPhotoCreateActivity.class).setup().get();
		IntentForResult toPhoto = shadowOf(create).getNextStartedActivityForResult();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, toPhoto.intent).setup().get();
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera must write to the path that PhotoActivity put in EXTRA_OUTPUT.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(shot);
		// RESULT_OK with no data intent: PhotoActivity has to take the picture from the file it
		// asked for.
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(photo.isFinishing());

		// Hands PhotoActivity's result code and intent to the screen that started it.
		shadowOf(create).receiveResult(toPhoto.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		assertTrue(((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0) instanceof PictureView);
		// Once the picture is shown in the PictureView, the camera's file no longer exists.
		assertFalse(shot.exists());
		shadowOf(Looper.getMainLooper()).idle();
		// Both key-down and key-up are sent, as a real back press delivers them.
		create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(create.isFinishing()); // the back key asks whether to save
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(create.isFinishing());
		File portrait = new File(baseinfo.PhotoDirector + "user/" + Device.USER + ".jpg");
		Bitmap square = BitmapFactory.decodeFile(portrait.getPath());
		// The saved image is a square whose side is 384 or the screen width if smaller; a
		// 320-pixel-wide screen gives 320 × 320 from the 640 × 480 shot.
		int side = Math.min(384, create.getResources().getDisplayMetrics().widthPixels);
		assertEquals(side, square.getWidth());
		assertEquals(side, square.getHeight());

		Device.queueDone("UserPhotoUpload");
		assertArrayEquals(Files.readAllBytes(portrait.toPath()), Files.readAllBytes(stored.toPath()));
	}

	/** The camera's part: a picture written where PhotoActivity asked. */
	private static void picture(File file) throws Exception {
		// A plain 640 × 480 blue image at JPEG quality 90 serves as the camera's picture.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
