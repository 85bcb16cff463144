/*
 * Checks the degree-code picker against the local SysCode table. One degree code is deleted
 * locally, and the picker is expected to list the remaining rows. The title button refreshes the
 * codes from the server. A freshly opened picker then finds the restored code and returns it to
 * its caller.
 */
package com.mimetra.personal;

import static com.mimetra.personal.PersonalHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.ListView;

import com.mimetra.common.ChooseActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class CodePickerTest {

	/**
	 * Builds a new picker each call for the degree code flag, with an empty reserve extra and the
	 * title checked below; the completion toast asks for the picker to be reopened, so the second
	 * half of the test opens a new one.
	 */
	private static ChooseActivity degrees() {
		return open(ChooseActivity.class, new Intent().putExtra("codeflag", "GridPersonal_DegreeID").putExtra("reserve", "")
				.putExtra("titlename", "选择学历情况"));
	}

	@Test
	public void pickerListsTheLocalCodesAndRefreshesThemFromTheServer() throws Exception {
		Device.signIn();
		// the local list is older than the server's: it lacks 大专
		Device.localSql("delete from SysCode where CodeFlag='GridPersonal_DegreeID' and CodeNo=35");

		ChooseActivity choose = degrees();
		assertEquals("选择学历情况", text(choose, R.id.title));
		// Six rows remain after the delete; the count of 7 after the refresh shows the server
		// supplied the removed row.
		assertEquals(6, ((ListView) choose.findViewById(R.id.choose_list)).getAdapter().getCount());
		choose.findViewById(R.id.title_btn1).performClick();
		// The refresh completes asynchronously, so the test polls for the completion toast instead
		// of assuming a delay.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "更新完毕,请退出后重新打开.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("7", local("select count(*) from SysCode where CodeFlag='GridPersonal_DegreeID'"));

		choose = degrees();
		tapRow(choose, R.id.choose_list, "大专");
		// Choosing a row finishes the picker with result code 20 and puts both the code number and
		// its name into the result intent.
		assertEquals(20, shadowOf(choose).getResultCode());
		assertEquals("35", shadowOf(choose).getResultIntent().getStringExtra("codeno"));
		assertEquals("大专", shadowOf(choose).getResultIntent().getStringExtra("codename"));
		assertTrue(choose.isFinishing());
	}
}
