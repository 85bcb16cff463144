package com.mimetra.wtgrid2;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

import com.mimetra.common.baseinfo;

import stubserver.BackendServer;

/** The device's part under Robolectric: a clean SD card and the app's settings pointed at the replacement server. */
public class Device {

	private static BackendServer backend;

	public static BackendServer prepare() throws Exception {
		deleteTree(new File("/sdcard/kbstar"));
		new File("/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (backend == null) {
			backend = new BackendServer(new File("target/backend"));
			backend.start();
		}
		pointAt(backend);
		return backend;
	}

	public static void pointAt(BackendServer server) {
		baseinfo.webserver = server.webserverUrl();
		baseinfo.serverip = "127.0.0.1";
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
