package com.mimetra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.mimetra.common.PasswordEditTest;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void serviceLogsInShowsTheUserAndKeepsTheSession() throws Exception {
		Host.start();
		Host.serverSql("update C_Online set HeartbeatTime=null where userid=?", Device.USER);
		Host.loggedIn();
		assertEquals(R.drawable.icon48c, Host.notification().icon);
		assertEquals(1, Host.serverValue("select IsOnline from C_Online where userid=?", Device.USER));
		Host.tickUntil(() -> Host.serverValue("select HeartbeatTime from C_Online where userid=?", Device.USER) != null);
	}

	@Test
	public void refusedLoginShowsTheServersMessage() throws Exception {
		Host.server = Device.signIn();
		Host.serverSql("update Users set Password=? where UserID=?", Utilities.getMd5("654321"), Device.USER);
		Host.relaunch();
		Host.tickUntil(() -> "社区e通 用户名或密码错误".equals(Host.shown()));
		assertFalse(baseinfo.network_login);
	}

	@Test
	public void droppedConnectionShowsTheFailureAndConnectsAgain() throws Exception {
		Host.start();
		Host.loggedIn();
		Host.server.messages().drop(Device.USER);
		Device.waitFor(() -> ("社区e通 连接:127.0.0.1:" + baseinfo.serverport + ":失败1次").equals(Host.shown()));
		assertEquals(R.drawable.icon48b, Host.notification().icon);
		Host.loggedIn();
	}

	@Test
	public void changedPasswordIsTheLoginWhenTheConnectionDrops() throws Exception {
		Host.start();
		Host.loggedIn();
		// 设置 → 修改密码, then the connection drops
		assertEquals("修改成功", PasswordEditTest.change(Device.PASSWORD, "654321"));
		Device.queueDone("editpassword");
		Host.server.messages().drop(Device.USER);
		Host.tickUntil(() -> Integer.valueOf(1).equals(Host.serverValue("select IsOnline from C_Online where userid=?", Device.USER))
				&& Host.LOGGED_IN.equals(Host.shown()));
	}

	@Test
	public void uploadedComplaintIsToldToTheServerByItsId() throws Exception {
		Host.start();
		Host.loggedIn();
		Host.app().sendBroadcast(new Intent("Upload Complaints info").putExtra("acceptid", "205").putExtra("message", "上传网格事件完成"));
		Device.waitFor(() -> Host.serverValue("select Message from SocketMessage where UserID=? and Message=?", Device.USER, "205") != null);
	}
}
