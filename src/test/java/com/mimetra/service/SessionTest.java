/*
 * Robolectric tests of the service's socket session and its receivers. They cover login, a refused
 * login, reconnecting after the stub server drops the connection, a changed password, upload
 * notices, broadcasts from another package, a failing socket write, waiting for external storage,
 * and wifi detection. Most tests begin with Host.start and Host.loggedIn, then read results from
 * the text Host.shown returns or from the stub server's C_Online and SocketMessage tables.
 * Host.stop runs after each test.
 */
package com.mimetra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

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
		// HeartbeatTime is cleared first, so the final tick loop ends only once the service writes
		// a new heartbeat.
		Host.serverSql("update C_Online set HeartbeatTime=null where userid=?", Device.USER);
		Host.loggedIn();
		// icon48c is the icon while signed in; the dropped-connection test expects icon48b
		// instead.
		assertEquals(R.drawable.icon48c, Host.notification().icon);
		assertEquals(1, Host.serverValue("select IsOnline from C_Online where userid=?", Device.USER));
		Host.tickUntil(() -> Host.serverValue("select HeartbeatTime from C_Online where userid=?", Device.USER) != null);
	}

	@Test
	public void refusedLoginShowsTheServersMessage() throws Exception {
		// The test signs in without Host.start, so the server's password can be changed before the
		// relaunch tries to log in.
		Host.server = Device.signIn();
		// The server now stores the MD5 of a password the device does not use, so the service's
		// login is refused.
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
		// Waits for the editpassword job, so the server holds the new password before the drop
		// forces a new login.
		Device.queueDone("editpassword");
		Host.server.messages().drop(Device.USER);
		// Only a new login with the changed password satisfies both checks: the server marks the
		// user online and the notification shows the user again.
		Host.tickUntil(() -> Integer.valueOf(1).equals(Host.serverValue("select IsOnline from C_Online where userid=?", Device.USER))
				&& Host.LOGGED_IN.equals(Host.shown()));
	}

	@Test
	public void uploadedComplaintIsToldToTheServerByItsId() throws Exception {
		Host.start();
		Host.loggedIn();
		// The acceptid, 205, is expected on the server as the Message of a SocketMessage row for
		// the user.
		Host.app().sendBroadcast(new Intent("Upload Complaints info").putExtra("acceptid", "205").putExtra("message", "上传网格事件完成"));
		Device.waitFor(() -> Host.serverValue("select Message from SocketMessage where UserID=? and Message=?", Device.USER, "205") != null);
	}

	@Test
	public void broadcastsOfAnotherAppReachNotTheService() throws Exception {
		Host.start();
		Host.loggedIn();
		// another installed app sends the service's actions
		Context other = Host.otherApp();
		other.sendBroadcast(new Intent("restart server"));
		other.sendBroadcast(new Intent("Upload Complaints info").putExtra("acceptid", "999"));
		// The app's own broadcast is the marker: once its 205 reaches the server, the 999 sent by
		// the other package is checked to be absent and the session still shown as logged in.
		Host.app().sendBroadcast(new Intent("Upload Complaints info").putExtra("acceptid", "205"));
		Host.tickUntil(() -> Host.serverValue("select Message from SocketMessage where UserID=? and Message=?", Device.USER, "205") != null);
		assertNull(Host.serverValue("select Message from SocketMessage where UserID=? and Message=?", Device.USER, "999"));
		assertEquals(Host.LOGGED_IN, Host.shown());
	}

	@Test
	public void messageWhoseWriteFailsStaysQueuedAndTheConnectionIsDropped() throws Exception {
		// a session whose server has reset the connection, before the receiver noticed it
		SocketOperator operator = new SocketOperator(Robolectric.buildService(IMService.class).get());
		try (ServerSocket server = new ServerSocket(0); Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
			Socket peer = server.accept();
			// Linger on with a timeout of 0 makes close send a TCP reset instead of a normal
			// close, so a later write on the client socket fails.
			peer.setSoLinger(true, 0);
			peer.close();
			// Gives the reset time to reach the client side before the write.
			Thread.sleep(200);
			// The reset socket goes into the operator's private connectSocket field, as if the
			// session had been opened on it.
			Host.set(operator, "connectSocket", socket);
			baseinfo.network_connect = true;
			// Both flags say connected and logged in, so sendMessage goes ahead and tries the
			// write.
			baseinfo.network_login = true;
			operator.sendMessage("action=sendmsg&flag=&message=205&^&");
			Queue<?> queued = (Queue<?>) Host.field(operator, "storage");
			// Waits until either the connection flag drops or the queue empties; the assertions
			// then require the first: the message is still queued and the login flag is cleared.
			Device.waitFor(() -> !baseinfo.network_connect || queued.isEmpty());
			assertEquals(1, queued.size());
			assertFalse(baseinfo.network_login);
			queued.clear(); // the sender thread ends
		}
	}

	@Test
	public void serviceWaitsForTheCardWithoutBlockingAndStopsItsWork() throws Exception {
		Device.prepare();
		// a new process on a device whose card is not mounted yet
		baseinfo.hasCard = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Both service starts below are timed together from here.
		long start = System.currentTimeMillis();
		// one service is stopped before the card appears, the next one waits for it without holding the main thread
		Device.startService().onDestroy();
		IMService service = Device.startService();
		// Both starts return within 5 seconds, so neither one waits for the card on the main
		// thread.
		assertTrue(System.currentTimeMillis() - start < 5000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs up to ten seconds of the main looper's scheduled work, so the delayed card check
		// sees the mounted card.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// the card is found at the next check: only the waiting service starts its work
		assertTrue(baseinfo.server_running);
		// Exactly one MessageReceiver is registered: the service destroyed before the card
		// appeared did not register its own.
		assertEquals(1, shadowOf(Host.app()).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver instanceof IMService.MessageReceiver).count());
		service.onDestroy();
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching fail
		// means onDestroy left the timer running.
		try {
			((Timer) Host.field(service, "timer")).schedule(new TimerTask() {
				public void run() {
				}
			}, 1);
			fail("the timer runs on after the service stopped");
		} catch (IllegalStateException e) {
			// cancelled
		}
	}

	@Test
	public void deviceWithoutMobileRadioTakesItsWifi() throws Exception {
		Device.prepare();
		// Assigned to Host.service so the @After stop destroys it.
		Host.service = Device.startService();
		// a device with wifi and no mobile radio
		ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null network info for the mobile type stands for a device without a mobile radio.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The flag is cleared first, so the assertion below shows the connectivity broadcast set
		// it.
		baseinfo.network_wifi = false;
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(baseinfo.network_device);
		assertTrue(baseinfo.network_wifi);
	}
}
