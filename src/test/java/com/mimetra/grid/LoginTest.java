package com.mimetra.grid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;

import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginAndFirstDownloadFillTheLocalTables() throws Exception {
		Device.signIn();
		assertEquals(Device.USER, baseinfo.UserId);
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertEquals(1, db.executeScalarInt("select IsInit from BaseInfo"));
		db.close();
	}
}
