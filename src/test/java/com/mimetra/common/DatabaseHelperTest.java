/*
 * Checks that a DatabaseHelper whose table creation failed runs that creation again when the next
 * helper is built. A raw SQLiteDatabase first plants a Notify table in gridmng.db, so the helper's
 * own CREATE TABLE Notify collides and CheckCreateStatus reports false. The planted table is then
 * dropped, and a fresh helper must have built every table.
 */
package com.mimetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.sqlite.SQLiteDatabase;

import com.mimetra.wtgrid2.Device;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void aFailedCreationIsRunAgainAtTheNextOpen() throws Exception {
		Device.prepare();
		baseinfo.getDeviceInfo(RuntimeEnvironment.getApplication()); // the app's start: the card's folders
		File file = new File("/sdcard/kbstar/grid/gridmng.db");
		SQLiteDatabase leftover = SQLiteDatabase.openOrCreateDatabase(file, null);
		leftover.execSQL("create table Notify (NotifyId integer)"); // makes the creation's CREATE TABLE Notify fail
		leftover.close();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertFalse(db.CheckCreateStatus());
		db.close();

		leftover = SQLiteDatabase.openOrCreateDatabase(file, null);
		leftover.execSQL("drop table Notify");
		leftover.close();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Empty Notify and OnlineQueue tables and exactly one BaseInfo row show that the second
		// open ran the whole creation again, not only the step that failed.
		assertEquals("0", db.executeScalarString("select count(*) from Notify"));
		assertEquals("0", db.executeScalarString("select count(*) from OnlineQueue"));
		assertEquals("1", db.executeScalarString("select count(*) from BaseInfo"));
		db.close();
	}
}
