/*
 * Device.camera registers this provider under MediaStore's authority, so that MediaStore.scanFile
 * calls in the test process reach it. Only call does anything: it answers any method with a Bundle
 * that holds a file Uri built from arg. Every other operation returns null or zero.
 */
package com.mimetra.wtgrid2;

import java.io.File;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * The device's media scanner: for an app below API 30 Android passes a camera intent's file:// output
 * through MediaStore.scanFile. A device answers with a content Uri; this one answers with the file's Uri.
 */
public class MediaScanner extends ContentProvider {
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
