/*
 * Exercises CheckActivity and the per-table downloads against the stub server. Cases cover
 * refreshing named tables, a table the server refuses, a grid without residents, answers that
 * break off midway and repeated downloads of a department's grids. Each test first changes server
 * rows or schema to make the case visible. Changes to seeded rows and schema are put back in
 * finally, so later tests start from the seed data. Results are read from the BaseInfo flags, the
 * status list's check marks and the local tables.
 */
package com.mimetra.grid;

import static com.mimetra.grid.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.data.complaintsapp;
import com.mimetra.data.gridapp;
import com.mimetra.data.gridhouseapp;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void refreshesNamedTablesOneTableAndEverythingAfterRegisteringAgain() throws Exception {
		BackendServer server = Device.signIn();
		// The server now differs from the seed in four tables, so each refresh can be seen by its
		// new value.
		serverSql(server, "update GridCell set CellName=? where CellID=?", "幸福新村", 1);
		serverSql(server, "update GridPersonal set PersonalName=? where PersonalID=?", "陈国强", 1);
		serverSql(server, "update GridRoom set RoomAddress=? where RoomID=?", "幸福路1号1栋101号", 1);
		serverSql(server, "update Sys_Code set CodeName=? where CodeID=?", "晴天", 1);
		try {
			// another screen names the tables to refresh
			CheckActivity check = Robolectric.buildActivity(CheckActivity.class,
					new Intent().putExtra("update", "GridCell;GridPersonal")).setup().get();
			waitForLocal("select CellName from GridCell where CellID=1", "幸福新村");
			waitForLocal("select PersonalName from GridPersonal where PersonalID=1", "陈国强");

			// one table by long press
			ListView list = (ListView) check.findViewById(R.id.init_listview);
			// A long press on position 7, the room row, asks to refresh that one table.
			list.getOnItemLongClickListener().onItemLongClick(list, null, 7, 7);
			assertEquals("是否更新【房屋】数据?", dialogMessage());
			answer(DialogInterface.BUTTON_POSITIVE);
			waitForLocal("select RoomAddress from GridRoom where RoomID=1", "幸福路1号1栋101号");
			// SysCode was neither named nor long-pressed, so it still holds its old value until
			// the full download below.
			assertEquals("晴", local("select CodeName from SysCode where CodeID=1").get(0));

			// "注册": log in again, then everything is downloaded again
			assertEquals("注册", title(check, R.id.title_btn1));
			check.findViewById(R.id.title_btn1).performClick();
			// The title button starts LoginActivity for a result; the test builds its own
			// LoginActivity, since Robolectric does not start it.
			Intent toLogin = shadowOf(check).getNextStartedActivityForResult().intent;
			assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
			LoginActivity login = login(Device.USER, Device.PASSWORD);
			waitFor(finished(login));
			// The login's result code, delivered with no data, is what starts the full download
			// again.
			shadowOf(check).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
			waitForLocal("select CodeName from SysCode where CodeID=1", "晴天");
			waitForText(check, R.id.init_isdownload, "初始化完成!");
			assertEquals("1", local("select IsInit from BaseInfo").get(0));
		} finally {
			serverSql(server, "update GridCell set CellName=? where CellID=?", "幸福小区", 1);
			serverSql(server, "update GridPersonal set PersonalName=? where PersonalID=?", "陈建国", 1);
			serverSql(server, "update GridRoom set RoomAddress=? where RoomID=?", "幸福路1号1栋101室", 1);
			serverSql(server, "update Sys_Code set CodeName=? where CodeID=?", "晴", 1);
		}
	}

	@Test
	public void aTableTheServerRefusesShowsAsNotDownloaded() throws Exception {
		BackendServer server = start();
		// Renaming the table makes every server query on GridCell fail while its rows stay in
		// place.
		serverSql(server, "alter table GridCell rename to GridCellOff");
		try {
			final CheckActivity check = loginAndDownload();
			// the screen's queued work runs only after the download's end: the last word stays
			Callable<Boolean> ended = new Callable<Boolean>() {
				public Boolean call() {
					return local("select IsComplaints from BaseInfo").equals(Collections.singletonList("1"))
							&& (Integer) ReflectionHelpers.getField(check, "isdown") == 0;
				}
			};
			// Polls for up to 30 seconds in 20 ms steps without idling the looper, so the screen's
			// queued work stays queued until the download has ended.
			for (long end = System.currentTimeMillis() + 30000; !ended.call() && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertTrue(ended.call());
			// Runs the queued work now, so the status line shows the download's last word.
			ShadowLooper.idleMainLooper();
			assertEquals("未更新小区!", text(check, R.id.init_isdownload));
			// Row 5 is the cell row; every other row of the status list still gets its mark.
			assertFalse(checked(check, 5));
			for (int row : new int[] { 1, 2, 3, 4, 6, 7, 8, 9 })
				assertTrue("row " + row, checked(check, row));
			// Both flags stay at -1, and no GridCell row remains on the device.
			assertEquals(Arrays.asList("-1", "-1"), local("select IsInit,IsCell from BaseInfo"));
			assertEquals(Collections.emptyList(), local("select CellID from GridCell"));
		} finally {
			serverSql(server, "alter table GridCellOff rename to GridCell");
		}
	}

	@Test
	public void aGridWithoutResidentsCompletesTheFirstDownload() throws Exception {
		BackendServer server = start();
		// Negating RoomID leaves none of grid 1's residents in a room; running the same statement
		// again restores the signs.
		serverSql(server, "update GridPersonal set RoomID=-RoomID where GridID=?", 1);
		try {
			CheckActivity check = loginAndDownload();
			waitForText(check, R.id.init_isdownload, "初始化完成!");
			assertTrue(checked(check, 8));
			assertEquals("1", local("select IsPersonal from BaseInfo").get(0));
			assertEquals("0", local("select count(*) from GridPersonal").get(0));
		} finally {
			serverSql(server, "update GridPersonal set RoomID=-RoomID where GridID=?", 1);
		}
	}

	@Test
	public void aTableWhoseAnswerBreaksOffMidwayFailsAndKeepsTheLocalRows() throws Exception {
		BackendServer server = Device.signIn();
		// a row past the first holds a number that does not read as one
		serverSql(server, "alter table GridCell alter column CellNo varchar(10)");
		serverSql(server, "update GridCell set CellNo=? where CellID=?", "2号", 2);
		serverSql(server, "alter table GridBuilding alter column UserTypeID varchar(10)");
		serverSql(server, "update GridBuilding set UserTypeID=? where BuildingID=?", "", 2);
		serverSql(server, "alter table GridRoom alter column PeopleCount varchar(10)");
		serverSql(server, "update GridRoom set PeopleCount=? where RoomID=?", "", 4);
		serverSql(server, "alter table Sys_Code alter column Reserve varchar(10)");
		// The last Sys_Code row, so the answer breaks off only after earlier rows were read.
		serverSql(server, "update Sys_Code set Reserve=? where CodeID=(select max(CodeID) from Sys_Code)", "");
		String counts = "select (select count(*) from GridCell),(select count(*) from GridBuilding),(select count(*) from GridRoom),"
				+ "(select count(*) from SysCode)";
		List<String> before = local(counts);
		CheckActivity check = Robolectric.buildActivity(CheckActivity.class,
				new Intent().putExtra("update", "GridCell;GridBuilding;GridRoom;SysCode")).setup().get();
		// SysCode is the last of the listed tables, and the status line names it.
		waitForText(check, R.id.init_isdownload, "下载SysCode失败");
		// Equal counts show that every broken table kept its local rows rather than being emptied
		// or partly filled.
		assertEquals(before, local(counts));
	}

	@Test
	public void complaintsAndServicesWhoseAnswerBreaksOffKeepTheLocalRows() throws Exception {
		BackendServer server = Device.signIn();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		try {
			// A full answer returns the row count, 2 here.
			assertEquals(2, gridhouseapp.Download(db));
			serverSql(server, "alter table GridHouse alter column HouseID varchar(10)");
			serverSql(server, "update GridHouse set HouseID=? where HouseID=?", "", "2");
			// The broken answer returns -1, and the two local houses stay.
			assertEquals(-1, gridhouseapp.Download(db));
			assertEquals(Arrays.asList("1", "2"), local("select HouseID from GridHouse order by HouseID"));

			serverSql(server, "alter table Complaints alter column RequAge varchar(10)");
			serverSql(server, "insert into Complaints(DvcID,RecID,StepID,RequestTypeID,StatusID,DataSourceID,PersonalID,RequAge,HostDeptID,"
					+ "IsComplete,IsReply,GridID) values(?,?,?,?,?,?,?,?,?,?,?,?)", "", 0, 2, 2, 2, 2, 1, "", 107, 0, 0, 1);
			List<String> before = local("select ComplaintsID,RequContent from Complaints");
			assertEquals(0, complaintsapp.Download(db));
			assertEquals(before, local("select ComplaintsID,RequContent from Complaints"));
		} finally {
			db.close();
		}
	}

	@Test
	public void aDownloadOfTheDepartmentsGridsKeepsThemAllForTheNextOne() throws Exception {
		BackendServer server = Device.signIn();
		serverSql(server, "insert into ComplaintsGrid(GridID, GridName, GridNo, DeptID) values(?,?,?,?)", 2, "幸福社区第二网格", 2, 107);
		// GridID is cleared to show that downloading a department's grids does not choose a
		// current grid.
		baseinfo.GridID = 0;
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		try {
			assertEquals(2, gridapp.Download(db, 107));
			assertEquals(0, baseinfo.GridID);
			// A second download still counts both grids, and both remain on the device for the
			// next one.
			assertEquals(2, gridapp.Download(db, 107));
			assertEquals(Arrays.asList("1", "2"), local("select GridID from ComplaintsGrid order by GridID"));
		} finally {
			db.close();
		}
	}

	private static void waitForLocal(final String sql, final String value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The query must give exactly one value, the expected one.
				return local(sql).equals(Collections.singletonList(value));
			}
		});
	}
}
