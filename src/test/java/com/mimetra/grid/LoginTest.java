/*
 * Covers the log-in and the first full download. Cases include success and the local user row it
 * saves, and the tables matched with the server's rows. Others cover refused log-ins, unusual user
 * data, the IMEI binding and a server that cannot be reached. Users added on the server are
 * removed, and changed bindings put back, in finally. A broken server address is made by closing a
 * socket just opened, leaving a port with nothing listening.
 */
package com.mimetra.grid;

import static com.mimetra.grid.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Stored as the Password of the users the tests insert; logging in with Device.PASSWORD passes
	 * the password check against it.
	 */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

	@Test
	public void loginSavesTheUserAndGoesOnToTheFirstDownload() throws Exception {
		start();
		LoginActivity login = login(Device.USER, Device.PASSWORD);
		waitForToast("注册成功开始下载数据!");
		waitFor(finished(login));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(CheckActivity.class.getName(), next.getComponent().getClassName());
		// After a log-in IsLogin is 1, while IsInit stays -1 until the first download completes.
		assertEquals(Arrays.asList("wg001", "123456", "张伟", "20", "107", "1", "1", "-1"),
				local("select UserId,Password,UserName,PrivID,DeptID,GridID,IsLogin,IsInit from BaseInfo"));
	}

	@Test
	public void firstDownloadFillsTheLocalTablesWithTheServersRows() throws Exception {
		BackendServer server = start();
		CheckActivity check = loginAndDownload();
		waitForText(check, R.id.init_isdownload, "初始化完成!");
		for (int row = 1; row <= 9; row++)
			assertTrue("row " + row, checked(check, row));
		assertEquals("1", local("select IsInit from BaseInfo").get(0));

		// Each entry holds the local query, the server query that picks the rows the download
		// keeps for department 107, grid 1 or codes below 90000, and its parameter.
		String[][] tables = {
				{ "select DeptID from Department order by DeptID", "select DeptID from Department where DeptList like ? order by DeptID", "%<107>%" },
				{ "select UserID from Users order by UserID", "select UserID from Users where DeptID=? order by UserID", "107" },
				{ "select GridID,GridName from ComplaintsGrid", "select GridID,GridName from ComplaintsGrid where DeptID=?", "107" },
				{ "select CodeID,CodeName from SysCode order by CodeID", "select CodeID,CodeName from Sys_Code where CodeID<? order by CodeID", "90000" },
				{ "select CellID,CellName from GridCell order by CellID", "select CellID,CellName from GridCell where GridID=? order by CellID", "1" },
				{ "select BuildingID,BuildingName from GridBuilding order by BuildingID", "select BuildingID,BuildingName from GridBuilding where GridID=? order by BuildingID", "1" },
				{ "select RoomID,RoomAddress from GridRoom order by RoomID", "select RoomID,RoomAddress from GridRoom where GridID=? order by RoomID", "1" },
				{ "select PersonalID,PersonalName from GridPersonal order by PersonalID", "select PersonalID,PersonalName from GridPersonal where GridID=? order by PersonalID", "1" } };
		for (String[] t : tables)
			assertEquals(t[0], server(server, t[1], t[2]), local(t[0]));
		// The download leaves a row with ComplaintsID 0 holding RecID 1.
		assertEquals(Arrays.asList("1", "编号定义"), local("select RecID,RequContent from Complaints where ComplaintsID=0"));
	}

	@Test
	public void wrongPasswordForeignUserAndPhoneBoundElsewhereAreRefused() throws Exception {
		BackendServer server = start();
		String insert = "insert into Users(UserID,UserName,Password,PrivID,DeptID,StatDept,GridID,BindIMEI,IMEI) values(?,?,?,?,?,?,?,?,?)";
		// wg901 has PrivID 30 and is refused as outside the app's range; wg902 has BindIMEI 1 with
		// another phone's IMEI.
		serverSql(server, insert, "wg901", "王五", MD5_123456, 30, 107, 107, 1, 0, "");
		serverSql(server, insert, "wg902", "赵六", MD5_123456, 20, 107, 107, 1, 1, "860000000000009");
		try {
			String[][] cases = { { Device.USER, "654321", "用户密码不符,注册失败!" },
					{ "wg901", Device.PASSWORD, "当前用户(王五)不属于社区e通应用范围!" },
					{ "wg902", Device.PASSWORD, "当前用户已邦定手机,不能使用非邦定手机注册!" } };
			for (String[] c : cases) {
				LoginActivity login = login(c[0], c[1]);
				waitForToast(c[2]);
				// A refused log-in leaves the screen open for another try.
				assertFalse(login.isFinishing());
			}
			assertEquals("0", local("select IsLogin from BaseInfo").get(0));
			// The refused log-in leaves the bound IMEI unchanged.
			assertEquals("860000000000009", server(server, "select IMEI from Users where UserID=?", "wg902").get(0));
		} finally {
			serverSql(server, "delete from Users where UserID in (?,?)", "wg901", "wg902");
		}
	}

	@Test
	public void aUserWithoutDepartmentOrWithAnApostropheInTheNameIsSaved() throws Exception {
		BackendServer server = start();
		// StatDept becomes text so that an empty value can be stored.
		serverSql(server, "alter table Users alter column StatDept varchar(10)");
		String insert = "insert into Users(UserID,UserName,Password,PrivID,DeptID,StatDept,GridID,BindIMEI,IMEI) values(?,?,?,?,?,?,?,?,?)";
		serverSql(server, insert, "wg903", "王五", MD5_123456, 20, 107, "", 1, 0, "");
		serverSql(server, insert, "wg904", "D'Arcy", MD5_123456, 20, 107, "107", 1, 0, "");
		waitFor(finished(login("wg903", Device.PASSWORD)));
		// The local DeptID follows StatDept, not DeptID: an empty StatDept is saved as 0 and "107"
		// as 107.
		assertEquals(Arrays.asList("wg903", "0", "1"), local("select UserId,DeptID,IsLogin from BaseInfo"));
		waitFor(finished(login("wg904", Device.PASSWORD)));
		// The apostrophe in the name reaches BaseInfo intact.
		assertEquals(Arrays.asList("wg904", "D'Arcy", "107"), local("select UserId,UserName,DeptID from BaseInfo"));
	}

	@Test
	public void loginWritesThePhonesImeiThatTheBindingChecks() throws Exception {
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// The ids are set before start(), whose getDeviceInfo reads them.
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setSubscriberId("460000000000002");
		BackendServer server = start();
		try {
			waitFor(finished(login(Device.USER, Device.PASSWORD)));
			// The log-in writes the phone's device id into the user's IMEI.
			assertEquals("860000000000001", server(server, "select IMEI from Users where UserID=?", Device.USER).get(0));

			// bound to this phone now, the user still logs in on it
			serverSql(server, "update Users set BindIMEI=? where UserID=?", 1, Device.USER);
			// With BindIMEI 1, the log-in still succeeds because the stored IMEI matches this
			// phone.
			waitFor(finished(login(Device.USER, Device.PASSWORD)));
		} finally {
			serverSql(server, "update Users set BindIMEI=?, IMEI=? where UserID=?", 0, "", Device.USER);
		}
	}

	@Test
	public void serverDownFailsTheLoginAndEveryTableOfTheDownload() throws Exception {
		BackendServer server = start();
		// Port 0 picks a free port; once the socket is closed, nothing listens there, so
		// connections are refused.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/wg/webserver/";
		socket.close();
		baseinfo.webserver = closed;
		LoginActivity login = login(Device.USER, Device.PASSWORD);
		waitForToast("连接服务器失败!");
		assertFalse(login.isFinishing());

		// logged in while the server was up, the download then finds it down
		Device.pointAt(server);
		LoginActivity up = login(Device.USER, Device.PASSWORD);
		waitFor(finished(up));
		// The address breaks only after the log-in has finished, so only the download meets the
		// down server.
		baseinfo.webserver = closed;
		final CheckActivity check = org.robolectric.Robolectric.buildActivity(CheckActivity.class,
				shadowOf(up).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The download has ended once its bar is shown and the private isdown counter is
				// back at 0.
				return check.findViewById(R.id.init_bar).getVisibility() == View.VISIBLE
						&& (Integer) ReflectionHelpers.getField(check, "isdown") == 0;
			}
		});
		waitForText(check, R.id.init_isdownload, "未更新部门!");
		for (int row = 1; row <= 9; row++)
			assertFalse("row " + row, checked(check, row));
		// Every table flag, IsInit included, stays at -1.
		assertEquals(Arrays.asList("-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1"),
				local("select IsInit,IsDepartment,IsUsers,IsGrid,IsSysCode,IsCell,IsBuilding,IsRoom,IsPersonal,IsComplaints from BaseInfo"));
	}
}
