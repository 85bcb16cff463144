/*
 * Edits a resident seeded on the server, through the record's situation and management tabs. Each
 * edit is checked in four places: the local GridPersonal row, the record, a reopened editor, and
 * the server once the queued entry is processed. Codes the editor didn't touch must keep their
 * seeded values. Another test deletes the row on the server first, and expects the upload to stay
 * queued and its failure to be logged. The last test opens an editor for an id with no stored row.
 */
package com.mimetra.personal;

import static com.mimetra.personal.PersonalHost.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalEditTest {

	/**
	 * Seeded on the server before sign-in and downloaded with it; local() and onServer() both look
	 * the resident up by this id.
	 */
	private static final int ID = 9611;
	private BackendServer server;

	@Before
	public void signIn() throws Exception {
		// The order matters: the server is prepared and seeded before signIn, because the sign-in
		// download is what brings the resident to the device.
		server = Device.prepare();
		seed(server, ID, "赵静", 2);
		Device.signIn();
		Device.startService();
	}

	/**
	 * The column name is spliced into the SQL text; only the id is a bound argument.
	 */
	private String local(String column) {
		return PersonalHost.local("select " + column + " from GridPersonal where PersonalID=?", String.valueOf(ID));
	}

	/** The record's tab, opened afresh from the room's list. */
	private static Activity recordTab(int radioButton) throws Exception {
		PersonalDetailActivity record = record("赵静");
		record.findViewById(radioButton).performClick();
		return tab(record);
	}

	/**
	 * Server-side counterpart of local(), read straight from the stub server's database.
	 */
	private String onServer(String column) throws Exception {
		return serverValue(server, "select " + column + " from GridPersonal where PersonalID=?", ID);
	}

	@Test
	public void situationEditKeepsTheOtherCodesAndReachesTheServer() throws Exception {
		// The seeded PersonalTypeID 10 shows as 退休 in the editor's field.
		Activity modify = editor(record("赵静"), R.id.RadioButton1);
		assertEquals("退休", text(modify, R.id.add_personalstyle));
		pick(modify, R.id.choose_degree, "大专");
		((EditText) modify.findViewById(R.id.add_healthinfo)).setText("良好");
		modify.findViewById(R.id.title_btn1).performClick();

		// Picking 大专 stores its code 35.
		assertEquals("35", local("DegreeID"));
		// the picked code shows under its name on the record and in the editor
		assertEquals("大专", text(recordTab(R.id.RadioButton1), R.id.d_degree));
		assertEquals("大专", text(editor(record("赵静"), R.id.RadioButton1), R.id.add_degree));
		// Seeded codes that the editor didn't change keep their values, both locally and on the
		// server.
		assertEquals("10", local("PersonalTypeID"));
		assertEquals("30", local("OldAgeServiceID"));
		// Sends the queued ModifyPersonalMng entry; the server's values change only after this.
		Device.queueDone("ModifyPersonalMng");
		assertEquals("35", onServer("DegreeID"));
		assertEquals("良好", onServer("HealthInfo"));
		assertEquals("10", onServer("PersonalTypeID"));
		assertEquals("30", onServer("OldAgeServiceID"));
	}

	@Test
	public void managementEditKeepsTheOtherCodesAndReachesTheServer() throws Exception {
		Activity modify = editor(record("赵静"), R.id.RadioButton2);
		assertEquals("正式党员", text(modify, R.id.add_communisttype));
		pick(modify, R.id.chooseworktype, "灵活就业");
		// a comma and a quote in the text stay in the one value
		((EditText) modify.findViewById(R.id.add_groupname)).setText("幸福社区'党支部',第一小组");
		modify.findViewById(R.id.title_btn1).performClick();

		assertEquals("50", local("WorkTypeID"));
		assertEquals("灵活就业", text(recordTab(R.id.RadioButton2), R.id.worktype));
		assertEquals("灵活就业", text(editor(record("赵静"), R.id.RadioButton2), R.id.add_worktype));
		// CommunistTypeID 2 and DifficultID 10 are the seeded values and must be unchanged after
		// the management edit.
		assertEquals("2", local("CommunistTypeID"));
		assertEquals("10", local("DifficultID"));
		Device.queueDone("ModifyManageInfo");
		assertEquals("50", onServer("WorkTypeID"));
		// The quote and comma survive the trip to the server in the one column, so the text was
		// neither split nor cut when sent.
		assertEquals("幸福社区'党支部',第一小组", onServer("GroupName"));
		assertEquals("2", onServer("CommunistTypeID"));
		assertEquals("10", onServer("DifficultID"));
	}

	@Test
	public void anEditTheServerCannotTakeStaysQueued() throws Exception {
		Activity modify = editor(record("赵静"), R.id.RadioButton1);
		// Deleting the server's row before saving makes the server unable to take the edit.
		server(server, "delete from GridPersonal where PersonalID=?", ID);
		modify.findViewById(R.id.title_btn1).performClick();

		final File log = new File(baseinfo.PhotoDirector + "log.txt");
		// new String(getBytes()) round-trips through the platform default charset, the same one
		// the log is decoded with below, so the search text matches the log's decoding.
		final String failed = new String("人口信息上传失败".getBytes());
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return log.exists() && new String(Files.readAllBytes(log.toPath())).contains(failed);
			}
		});
		// The queue entry still has IsOver 0 after the failure.
		assertEquals("0", PersonalHost.local("select IsOver from OnlineQueue where Flag='ModifyPersonalMng' and DataID=?",
				String.valueOf(ID)));
	}

	@Test
	public void situationEditorOfAResidentNoLongerStoredOpensEmpty() throws Exception {
		// The editor reads the id as an int from the bundle under "bd"; 999999 has no stored row,
		// so every field opens empty.
		Bundle bd = new Bundle();
		bd.putInt("personalid", 999999);
		Activity modify = open(ModifySituationActivity.class, new Intent().putExtra("bd", bd));
		assertEquals("", text(modify, R.id.add_personalstyle));
		assertEquals("", text(modify, R.id.add_college));
	}
}
