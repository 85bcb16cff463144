/*
 * Drives the upgrade screen against the stub backend. A server AppVersion row newer than the
 * installed code leads to a version notice, a download into APK, an install prompt and a VIEW
 * intent for the package installer. Without the added row, the check ends in its failure message.
 * The added row is deleted in a finally block, so it never leaks into the other test.
 */
package com.mimetra.grid;

import static com.mimetra.grid.App.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.ProgressBar;

import com.mimetra.common.UpgradeActivity;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * Path the download is written to and the install intent points at; the shadow package manager
	 * also keys the archive's package info on it.
	 */
	private static final String APK = "/sdcard/kbstar/grid/wtgrid2.apk";

	@Test
	public void newerServerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		BackendServer server = start();
		// VerCode 2 is above the installed code 1 that the welcome screen shows, so the server
		// offers this version.
		serverSql(server, "insert into AppVersion(VerCode,VerName,UpgradNote) values(?,?,?)", 2, "1.1", "修复若干问题");
		try {
			final UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, fromSettings()).setup().get();
			// The check completes later, so the message is awaited until it reads the current
			// version, the new version and the note.
			waitForText(upgrade, R.id.upgrade_message, "当前版本1.0(1)\n发现新版本1.1(2)\n修复若干问题");

			// the device's installer reads the downloaded file as this app, signed as the installed one
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			// The same Signature array goes to the installed package and to the archive, so a
			// comparison of the two signatures matches.
			Signature[] signed = { new Signature("0a1b2c") };
			shadowOf(pm).getInternalMutablePackageInfo(upgrade.getPackageName()).signatures = signed;
			PackageInfo archive = new PackageInfo();
			archive.packageName = upgrade.getPackageName();
			archive.signatures = signed;
			shadowOf(pm).setPackageArchiveInfo(APK, archive);

			upgrade.findViewById(R.id.upgrade_btn_yes).performClick();
			// The install prompt only shows once the download has finished, so waiting for it also
			// lets the progress bar and the file be checked.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return dialog() != null && dialog().isShowing();
				}
			});
			assertEquals("是否安装新的应用", dialogMessage());
			assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.upgrade_bar)).getProgress());
			// The file on the device must equal, byte for byte, the one the stub server serves
			// from target/backend.
			assertArrayEquals(Files.readAllBytes(new File("target/backend/wtgrid2.apk").toPath()),
					Files.readAllBytes(new File(APK).toPath()));

			answer(DialogInterface.BUTTON_POSITIVE);
			Intent install = shadowOf(upgrade).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(Uri.fromFile(new File(APK)), install.getData());
			// Handing off to the installer also finishes the upgrade screen.
			assertTrue(upgrade.isFinishing());
		} finally {
			serverSql(server, "delete from AppVersion where VerCode=?", 2);
		}
	}

	@Test
	public void theInstalledVersionIsNotOfferedAgain() throws Exception {
		start();
		// Only create() runs, so the message is read while the check is still pending, and then
		// awaited until it reports no upgrade.
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, fromSettings()).create().get();
		assertEquals("正在检查版本号...", text(upgrade, R.id.upgrade_message));
		waitForText(upgrade, R.id.upgrade_message, "检查版本号失败或没有升级信息.");
	}

	/** The screen as the settings row "版本升级" starts it: the check is left to the screen. */
	private static Intent fromSettings() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.r_upgrade_mng).performClick();
		// Returns the intent the row would start, so the screen receives exactly the extras the
		// settings row gives it.
		return shadowOf(settings).getNextStartedActivity();
	}
}
