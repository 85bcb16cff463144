/*
 * Drives PasswordEditActivity and LoginActivity against BackendServer. A change must store the new
 * plain password in BaseInfo and queue an editpassword message. Once that message is handled, the
 * server must hold the upper-case MD5 of the new password, and a fresh login must accept only the
 * new one. change() and login() each build a new activity and clear the toasts, so each result
 * comes from its own tap.
 */
package com.mimetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;

import com.mimetra.grid.LoginActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordEditTest {
	private BackendServer server;

	@Test
	public void changedPasswordWorksAtTheNextLogin() throws Exception {
		server = Device.signIn();
		Device.startService();
		// Settings → 数据库管理 → 注册: a fresh login in the running session, then 修改密码
		assertTrue(login(Device.PASSWORD));
		// The login just before refreshes the session, after which the change succeeds.
		assertEquals("修改成功", change(Device.PASSWORD, "654321"));
		assertEquals("654321", local("select Password from BaseInfo"));
		Device.queueDone("editpassword");
		// Compared only after Device.queueDone("editpassword"); the server keeps the upper-case
		// hex MD5, not the plain text.
		assertEquals(Utilities.getMd5("654321").toUpperCase(), serverPassword());
		assertFalse(login(Device.PASSWORD));
		assertTrue(login("654321"));
	}

	@Test
	public void refusedLoginsPasswordIsAWrongOldPasswordAndASecondChangeTakesTheNewOne() throws Exception {
		server = Device.signIn();
		Device.startService();
		// The second test relies on this refused login leaving the stored password alone, so that
		// 000000 is then rejected as the old password.
		assertFalse(login("000000"));
		assertEquals("原密码错误", change("000000", "654321"));
		assertEquals(Device.PASSWORD, local("select Password from BaseInfo"));
		// A refused change queues nothing, and the local password keeps its earlier value.
		assertEquals(0, Integer.parseInt(local("select count(*) from OnlineQueue where Flag='editpassword'")));
		assertEquals("修改成功", change(Device.PASSWORD, "654321"));
		// The second change must take the first one's new password as its old one; the server ends
		// with the hash of the last password.
		assertEquals("修改成功", change("654321", "777777"));
		Device.queueDone("editpassword");
		assertEquals(Utilities.getMd5("777777").toUpperCase(), serverPassword());
	}

	/** Types the old and new password on PasswordEditActivity, taps 保存 and returns the toast. */
	public static String change(String oldPassword, String newPassword) {
		// Without this reset, the toast of an earlier call could be returned.
		ShadowToast.reset();
		Activity edit = Robolectric.buildActivity(PasswordEditActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.password_old)).setText(oldPassword);
		((EditText) edit.findViewById(R.id.password_new1)).setText(newPassword);
		edit.findViewById(R.id.save_password).performClick();
		// The screen finishes exactly when the toast is 修改成功; every refusal keeps it open.
		assertEquals("修改成功".equals(ShadowToast.getTextOfLatestToast()), edit.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in again through LoginActivity (as CheckActivity's 注册 opens it); true when it is accepted. */
	static boolean login(String password) throws Exception {
		ShadowToast.reset();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_UserId)).setText(Device.USER);
		((EditText) login.findViewById(R.id.login_Password)).setText(password);
		login.findViewById(R.id.butLogin).performClick();
		// The wait ends on either outcome: the activity finishing (accepted) or the mismatch toast
		// (refused).
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || "用户密码不符,注册失败!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Finishing is the only sign of an accepted login.
		return login.isFinishing();
	}

	private static String local(String sql) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		String value = db.executeScalarString(sql);
		db.close();
		return value;
	}

	private String serverPassword() throws Exception {
		PreparedStatement ps = server.db().prepareStatement("select Password from Users where UserID=?");
		ps.setString(1, Device.USER);
		ResultSet r = ps.executeQuery();
		// Assumes the user's row exists; the result of next() is not checked.
		r.next();
		return r.getString(1);
	}
}
