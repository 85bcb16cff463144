/*
 * Splash screen that fills baseinfo with device and user state, shows the logged-in user and
 * version, and then routes onward. Without an SD card it shows a toast and finishes. Otherwise it
 * may jump straight to MainGridActivity when already initialised and sent a FromID of 1, starts
 * IMService on a worker thread, and on the first touch sends the user to login, the check screen
 * or the main grid, depending on IsLogin and IsInit.
 */
package com.mimetra.grid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.R;

public class StartActivity extends Activity {

	/**
	 * Guards StartMain. A single tap sends several MotionEvents (down, up, and maybe move), and
	 * without this flag each one would start another activity.
	 */
	private boolean isrunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (baseinfo.debug == 1)
			baseinfo.log("系统启动StartActivity");
		// Window flags and requestWindowFeature have to be set before setContentView, or Android
		// rejects the feature request.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		baseinfo.getDeviceInfo(this);
		if (!baseinfo.hasCard) {// 如果没有SD卡
			Toast.makeText(this, "系统启动失败(未安装SD卡)", Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			// The database is opened only to load the user and is closed straight away.
			DatabaseHelper db = new DatabaseHelper(this);
			baseinfo.LoadUserInfo(db);
			db.close();
			if (baseinfo.IsLogin) {
				String msg = "登录用户:" + baseinfo.UserName;
				TextView welcome_info = (TextView) findViewById(R.id.welcome_logininfo);
				welcome_info.setText(msg);
			}
			String msg = "当前版本:" + baseinfo.verName + "(" + baseinfo.verCode
					+ ")";
			TextView welcome_ver = (TextView) findViewById(R.id.welcome_ver);
			welcome_ver.setText(msg);

			if (baseinfo.IsInit) {
				Intent intent = this.getIntent();
				Bundle extras = intent.getExtras();
				// Extras are null when the activity starts with none. getInt returns 0 when FromID
				// is absent, so only an explicit 1 skips the touch step.
				if (extras != null) {
					int FromID = extras.getInt("FromID");
					if (FromID == 1) {
						Intent intentstart = new Intent(this,
								MainGridActivity.class);
						intentstart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentstart);
						this.finish();
					}
				}
			}
			// This still runs after finish() on the FromID path, because finish does not stop the
			// rest of onCreate.
			StartService();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isrunning == false) {
			isrunning = true;
			StartMain();
		}
		return super.onTouchEvent(event);
	}

	private void StartMain() {
		if (baseinfo.IsLogin == false) {
			Intent iCheck = new Intent(StartActivity.this, LoginActivity.class);
			iCheck.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iCheck);
			finish();
		} else if (baseinfo.IsInit == false) {
			Intent iCheck = new Intent(StartActivity.this, CheckActivity.class);
			iCheck.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iCheck);
			finish();
		} else {
			// Sets the running flag and broadcasts the "Activity run" action before opening the
			// main grid.
			baseinfo.activity_running = true;
			Intent i0 = new Intent("Activity run");
			sendBroadcast(i0);
			Intent intentstart = new Intent(this, MainGridActivity.class);
			intentstart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentstart);
			finish();
		}
	}

	/**
	 * Runs only once initialised. The worker thread sets activity_running and starts IMService
	 * with its action only when baseinfo.server_running is false.
	 */
	private void StartService() {
		if (baseinfo.IsInit == true) {
			Thread thread = new Thread() {
						@Override
						public void run() {
							baseinfo.activity_running = true;
							if (!baseinfo.server_running) {
								Intent iservice = new Intent(
										StartActivity.this, IMService.class);
								iservice.setAction("com.mimetra.pservice");
								startService(iservice);
							}
						}
						};
					thread.start();
		}
	}
}
