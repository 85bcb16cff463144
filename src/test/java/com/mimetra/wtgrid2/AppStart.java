/*
 * Brings the app up from its launcher entry the way a device would, after Device.prepare has reset
 * the SD card and the session statics and started a fresh back end. start builds StartActivity
 * through setup() and lets its queued work run. When the activity asked for a service, start
 * creates IMService from that recorded intent, because Robolectric only records started services.
 * show then walks the window's view tree with printTexts and renders the tree into a bitmap saved
 * as PNG.
 */
package com.mimetra.wtgrid2;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimetra.grid.StartActivity;
import com.mimetra.service.IMService;

/**
 * The README's start: launches the app's launcher activity in Robolectric as a device would, with the
 * replacement server running on this machine, prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Device.prepare();
		// Set before the activity is built, so everything that setup() runs already sees this
		// device id.
		Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("860000000000001");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.mimetra.wtgrid2", StartActivity.class.getName());
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
		// Runs what setup() left queued on the main looper, so a service started from there is
		// recorded before the next line asks for it.
		ShadowLooper.idleMainLooper();
		Intent service = Shadows.shadowOf(controller.get().getApplication()).getNextStartedService();
		if (service != null)
			Robolectric.buildService(IMService.class, service).create().startCommand(0, 1);
		show(controller.get());
	}

	static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// A fixed 480x800 makes the laid-out tree match the size of the bitmap below, whatever
		// size the window had.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream creates no folders, so this throws FileNotFoundException when target
		// does not exist in the working directory.
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	static void printTexts(View view) {
		// A view that is not VISIBLE hides its whole subtree, even children that are marked
		// visible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
