/*
 * Runs in the background to keep a logged-in socket connection to the server, turn the server's
 * text messages into local database rows, and show one ongoing status notification. onCreate loads
 * user settings, registers MessageReceiver for app and system broadcasts, connects through
 * SocketOperator with a login command, creates the static helper instances, and starts a repeating
 * alarm plus a fallback Timer. Each alarm tick reaches timerone through the "One Ministrator"
 * broadcast; timerone checks GPS and, while the network is up, drives the socket timer and takes
 * turns among the upload jobs. Text passed to messageReceived is parsed as action=...&key=value
 * pairs, written with SQL, acknowledged with a receive command, and announced by notification and
 * broadcast. State is shared through static fields of baseinfo.
 */
package com.mimetra.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DutyPrompt;
import com.mimetra.common.baseinfo;
import com.mimetra.data.NotifyApp;
import com.mimetra.data.complaintsapp;
import com.mimetra.grid.StartActivity;
import com.mimetra.wtgrid2.R;

import java.util.Timer;
import java.util.TimerTask;

public class IMService extends Service implements IAppManager {
	private static String TAG = "IMService";
	/**
	 * Passed to registerReceiver in onCreate, so MessageReceiver only gets broadcasts from senders
	 * that hold this permission.
	 */
	private static final String BROADCAST_PERMISSION = "com.mimetra.wtgrid2.permission.BROADCAST";
	/**
	 * Repeat interval in milliseconds of the alarm set in setAlarmTime, so one tick every 60 s.
	 */
	private final int UPDATE_TIME_PERIOD = 60000; 			// 60000更新时钟
	private String connectID;

	private Timer timer;

	private final IBinder mBinder = new IMBinder(); 		// 保持做为绑定对象

	/**
	 * All socket traffic goes through this operator; the service only calls connectServer,
	 * sendMessage, socketTimer and stopConnect on it.
	 */
	private ISocketOperator socketOperator = new SocketOperator(this);

	/**
	 * Counts NetworkConnecting calls; it throttles notification refreshes and is shown as the
	 * failure count in the default notification text.
	 */
	private long connectcount = 0;
	/**
	 * One fixed id, so each notify replaces the same notification and a single cancel removes it.
	 */
	private int notificationID = 5661;

	/**
	 * Cycles 0 to 4 and picks which uploader runs on a networked tick; timerallcount keeps growing
	 * and fires one-time jobs at fixed counts.
	 */
	private int timercount = 0;
	private int timerallcount = 0;
	/**
	 * Fallback Timer period of 80 s, longer than the 60 s alarm, so a working alarm always bumps
	 * timerone2count between two Timer checks.
	 */
	private final int update_timer = 80000;

	/**
	 * Returned by onBind, so bound clients reach this service only through the IAppManager
	 * interface.
	 */
	public class IMBinder extends Binder {
		public IAppManager getService() {
			return IMService.this;
		}
	}

	public MessageReceiver messageReceiver = new MessageReceiver();

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the presence of extras is checked; the acceptid value is sent to the server as
			// the sendmsg message.
			if (action.equals("Upload Complaints info")) {
				Bundle extra = intent.getExtras();
				if (extra != null) {
					String ComplaintsID = intent
							.getStringExtra("acceptid");
					String recid = intent.getStringExtra("message");
					sendMessage(ComplaintsID);
				}
			} else if (action.equals("duty prompt")) {
				Bundle extra = intent.getExtras();
				String message = "考勤打卡通知";
				if (extra != null) {
					message = intent.getStringExtra("message");
				}
				// Forces sound and vibration (1,1) for the duty prompt.
				showNotification("", message, 1, 1);
			} else if (action.equals("Activity run")) {
				// Passing -1 for sound and vibrate means neither is played, so the status refresh
				// is silent.
				showNotification("", -1, -1);
			} else if (action.equals("Activity exit")) {
				// Debug builds keep the notification after the activity exits.
				if (baseinfo.debug == 0)
					clearNotification();
			} else if (action
					.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 获得网络连接服务
				ConnectivityManager connectivity = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivity == null) {
					// 当前网络不可用
					baseinfo.network_device = false;
				} else {
					// 获取所有网络连接信息
					NetworkInfo[] info = connectivity.getAllNetworkInfo();
					if (info != null) {
						// 判断wifi当前的连接状态(设备无该网络时为null)
						NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// getNetworkInfo gives null when the device has no such radio, so the null
						// check counts that as not connected.
						boolean isWifiConnected = wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED;
						// 判断GPRS当前的连接状态
						NetworkInfo gprs = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						boolean isGprsConnected = gprs != null && gprs.getState() == NetworkInfo.State.CONNECTED;
						// network_device gates all network work in timerone, so while it is false
						// ticks only check GPS.
						if (isWifiConnected || isGprsConnected)// 如果WiFi和GPRS的其中一个已连接
							baseinfo.network_device = true; // 当前网络可用
						else
							baseinfo.network_device = false; // 当前网络不可用
						if (isWifiConnected)
							baseinfo.network_wifi = true;
						else
							baseinfo.network_wifi = false;
					} else {
						// 当前网络不可用
						baseinfo.network_device = false;
					}
				}
			} else if (action.equals("restart server")) {
				// Reloads user settings first so the reconnect uses the current server address and
				// credentials.
				DatabaseHelper db = new DatabaseHelper(IMService.this);
				baseinfo.LoadUserInfo(db);
				db.close();
				socketOperator.connectServer(baseinfo.serverip,
						baseinfo.serverport,
						cmdLogin(baseinfo.UserId, baseinfo.Password,
								baseinfo.IMEI));
				// Empty title and message make initNotification build the connection status text.
				showNotification("", "");
				if (baseinfo.networkdebug == 1)
					baseinfo.PlaySound(5);
			} else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
				showNotification("SD卡移除", -1, -1);
			} else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
				showNotification("SD卡识别", -1, -1);
			} else if (action.equals("One Ministrator")) {
				timerone();
			}
		}
	}

	/**
	 * Each timerone raises this count; timerone2 runs timerone only when it is still 0, meaning no
	 * alarm tick came since the last Timer check, and then resets it.
	 */
	private int timerone2count = 0;

	// 闹钟未触发时由定时器补充执行
	private void timerone2() {
		if (timerone2count == 0)
			timerone();
		timerone2count = 0;
	}

	/**
	 * RTC_WAKEUP alarm, first firing 10 s from now and then every 60 s. Request code 0 with
	 * FLAG_UPDATE_CURRENT gives the same PendingIntent each call, so calling again replaces the
	 * alarm rather than adding one.
	 */
	public void setAlarmTime() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("One Ministrator");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		int time = UPDATE_TIME_PERIOD;// 每60秒重复一次
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ 10000, time, sender);
	}

	private int gpscount = -1;

	/**
	 * The work done on each tick. With the network up, timercount 2, 3 and 4 run UploadQueue,
	 * EventUpload and ComplaintsUpload, so each uploader runs once every 5 networked ticks (about
	 * 5 minutes). timerallcount 3, 10 and 12 queue Upgrade, UserPhoto and the duty prompt once
	 * each. Offline ticks advance neither counter.
	 */
	private void timerone() {
		timerone2count++;
		gpscount++;
		// GPS is checked on every tick, whatever the network state.
		GpsBaiduServer.GpsBaiduServerApp.CheckGps();
		if (baseinfo.network_device) {
			socketOperator.socketTimer();
			if (timerallcount == 3) {
				UploadQueue.UploadQueueApp.AddQueueWait("Upgrade", 0, "");
			}

			if (timerallcount == 10) {
				UploadQueue.UploadQueueApp.AddQueueWait("UserPhoto", 0, "");
			}

			if (timerallcount == 12 && baseinfo.isdutypromptsound == 1)
				DutyPrompt.DutyPromptApp.startprompt();

			if (timercount == 2) {
				UploadQueue.UploadQueueApp.DoTimer();
			}
			if (timercount == 3) {
				EventUpload.EventUploadApp.DoTimer();
			}
			if (timercount == 4) {
				ComplaintsUpload.ComplaintsUploadApp.DoTimer();
			}

			timercount++;
			timerallcount++;
			// Wrapping at 5 keeps the 0..4 cycle that spreads the uploaders over separate ticks.
			if (timercount >= 5)
				timercount = 0;

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private Handler handler = new Handler();
	private int cardcount = 0;

	@Override
	public void onCreate() {
		
		// 未识别存储卡时10秒后再检测,最多检测5次;不在主线程中等待
		baseinfo.getDeviceInfo(this);
		// The first call sets cardcount to 1 and each retry adds one, so onCreate re-runs up to 4
		// times at 10 s intervals on the main-thread handler. On the fifth check it falls through;
		// if there is still no card the block below is skipped and the service stays idle, with no
		// receiver, socket or timers.
		if (!baseinfo.hasCard && ++cardcount < 5) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onCreate();
				}
			}, 1000 * 10);
			return;
		}

		if (baseinfo.hasCard) {
			DatabaseHelper db = new DatabaseHelper(this);
			boolean ret = baseinfo.LoadUserInfo(db);
			// A failed load only shows the error; startup still goes on with whatever baseinfo
			// holds.
			if (!ret) {
				db.close();
				showNotification("", "系统启动失败." + db.getLastError());
			}
			db.close();

			IntentFilter i = new IntentFilter();
			i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			i.addAction("android.intent.action.MEDIA_UNMOUNTED");
			i.addAction("android.intent.action.MEDIA_MOUNTED");
			i.addAction("Activity run");
			i.addAction("Activity exit");
			i.addAction("restart server");
			i.addAction("One Ministrator");
			i.addAction("duty prompt");
			i.addAction("Upload Complaints info");
			// 只接收持有本应用签名权限者(本应用与系统)发送的广播
			registerReceiver(messageReceiver, i, BROADCAST_PERMISSION, null);
			// The login command is handed over with the connect so the operator can log in on the
			// new socket.
			socketOperator
					.connectServer(baseinfo.serverip, baseinfo.serverport,
							cmdLogin(baseinfo.UserId, baseinfo.Password,
									baseinfo.IMEI));
			if (baseinfo.activity_running || baseinfo.debug > 0)
				showNotification("", -1, -1);
			// Created before setAlarmTime and the Timer because timerone calls into these static
			// instances.
			UploadQueue.UploadQueueApp = new UploadQueue(this);
			DutyPrompt.DutyPromptApp = new DutyPrompt(this);
			ComplaintsUpload.ComplaintsUploadApp = new ComplaintsUpload(this);
			ComplaintsPhotoDownload.ComplaintsPhotoDownloadApp = new ComplaintsPhotoDownload(
					this);
			EventUpload.EventUploadApp = new EventUpload(this);
			GpsBaiduServer.GpsBaiduServerApp = new GpsBaiduServer(this);
			baseinfo.server_running = true;
			
			setAlarmTime();
			// java.util.Timer runs timerone2 on its own background thread, whereas alarm ticks
			// arrive through the receiver.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerone2();
				}
			}, update_timer, update_timer);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending onCreate retry so none runs after the service is destroyed.
		handler.removeCallbacksAndMessages(null);
		// 未识别存储卡时接收器未注册,定时器未启动
		if (timer != null) {
			unregisterReceiver(messageReceiver);
			timer.cancel();
		}
		socketOperator.stopConnect();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);

		if (baseinfo.networkdebug == 1 && baseinfo.messagesoundclose == 0)
			baseinfo.PlaySound(5);

		try {
			// server_running stays true through this 3 s pause and only goes false afterwards.
			Thread.sleep(3000);// 带播放完声音
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		baseinfo.server_running = false;
	}

	/**
	 * Sent without a permission, so any registered receiver can get the text.
	 */
	public void BroadcastMessage(String msg) {
		Intent i = new Intent("Broadcast Message");
		i.putExtra("message", msg);
		sendBroadcast(i);
	}

	/**
	 * UI screens learn the connection state through this broadcast; the notification is refreshed
	 * only while an activity runs or in debug.
	 */
	public void NetworkConnect() {
		Intent i = new Intent("Network connect");
		sendBroadcast(i);
		if (baseinfo.activity_running || baseinfo.debug > 0)
			showNotification();
	}

	public void NetworkDisConnect() {
		Intent i = new Intent("Network disconnect");
		sendBroadcast(i);
		if (baseinfo.activity_running || baseinfo.debug > 0)
			showNotification();
	}

	public void NetworkConnecting() {
		connectcount++;
		// Integer division marks multiples of 10. For example, count 10 gives i=1, and 1*10==10
		// refreshes; count 11 gives 10≠11 and skips.
		long i = connectcount / 10;
		// 每10次刷新一次通知
		if (i * 10 == connectcount && (baseinfo.activity_running || baseinfo.debug > 0))
			showNotification();
	}

	@Override
	public boolean getIsRunning() {
		// Always reports true; it is not tied to onCreate having finished.
		return true;
	}

	@Override
	public void sendMessage(String ComplaintsID) {
		socketOperator.sendMessage(cmdMessage(ComplaintsID));
	}

	/**
	 * Counts server error messages; only the first forces sound and vibration, and later ones
	 * follow the message sound setting.
	 */
	private int loginerror = 0;

	// 消息格式: action=xxx&key=value&...
	@Override
	public void messageReceived(String message) {
		// Splitting on "=" keeps only the text before a second "=", and a value containing "&" is
		// cut into separate pairs. For example, "action=sendmsg&flag=Notify&queueid=7&message=x"
		// gives action "sendmsg".
		String cmds[] = message.split("&");
		String actions[] = cmds[0].split("=");
		if (actions.length >= 2 && actions[0].equals("action")) {
			String action = actions[1];
			if (action.equals("sendmsg")) {
				String acceptid = "";
				String flag = "";
				String acceptmsg = "";
				String queueid = "";
				for (int j = 0; j < cmds.length; j++) {
					String msg[] = cmds[j].split("=");
					if (msg[0].equals("cmd") && msg.length >= 2) {
						acceptid = msg[1];
					} else if (msg[0].equals("userid") && msg.length >= 2) {
						String userid = msg[1];
					} else if (msg[0].equals("stepid") && msg.length >= 2) {
						String StepID = msg[1];
					} else if (msg[0].equals("flag") && msg.length >= 2) {
						flag = msg[1];
					} else if (msg[0].equals("queueid") && msg.length >= 2) {
						queueid = msg[1];
					} else if (msg[0].equals("message") && msg.length >= 2) {
						acceptmsg = msg[1];
					}
				}
				// A positive NotifyId means the notice was stored; only then are subject and
				// content read back, isok=1 sent, and screens told through "Get Notify".
				if (flag.equals("Notify")) {
					DatabaseHelper db = new DatabaseHelper(IMService.this);
					int NotifyId = NotifyApp.ReceiveNotifyInfo(db, acceptmsg);
					if (NotifyId > 0) {
						String Subject = db
								.executeScalarString("Select Subject from Notify where NotifyId="+NotifyId);
						String Content = db
								.executeScalarString("Select Content from Notify where NotifyId="+NotifyId);
						socketOperator.sendMessage(cmdReceived(queueid, flag,
								"1"));
						showNotification("【通知】"+Subject, Content, 1, 1);
						baseinfo.NewNotify = 1;
						Intent iBroadcast = new Intent("Get Notify");
						iBroadcast.putExtra("NotifyId", NotifyId);
						sendBroadcast(iBroadcast);
					}
					db.close();
					 
				} else if (flag.equals("InterViewReply")) {
					// The cmd field holds DvcID, RecID, reply user name, reply content and reply
					// date, separated by commas; fewer than five parts throws
					// ArrayIndexOutOfBoundsException.
					String ViewReply[] = acceptid.split(",");
					DatabaseHelper db = new DatabaseHelper(IMService.this);
					String sql = "update InterView set IsRead=0,IsReply=1,ReplyUserName='"
							+ sqlText(ViewReply[2])
							+ "',ReplyContent='"
							+ sqlText(ViewReply[3])
							+ "',ReplyDate='"
							+ sqlText(ViewReply[4])
							+ "' where DvcID='"
							+ sqlText(ViewReply[0])
							+ "' and RecID=" + sqlNumber(ViewReply[1]);
					boolean ret = db.executeSQL(sql);
					db.close();
					// The server gets the acknowledgement only when the update ran, so a failed
					// write is not confirmed.
					if (ret) {
						socketOperator.sendMessage(cmdReceived(queueid, flag,
								"1"));
						Intent iBroadcast = new Intent("Upload InterView Reply");
						sendBroadcast(iBroadcast);
					}
				} else if (flag.equals("ComplaintsOver")) {
					DatabaseHelper db = new DatabaseHelper(
							IMService.this);
					int ComplaintsID = complaintsapp.SaveSocketOver(
							db, acceptmsg);
					// The acknowledgement waits for a positive id from SaveSocketOver, so a save
					// that fails is not confirmed.
					if (ComplaintsID > 0) {					
						socketOperator.sendMessage(cmdReceived(queueid, flag,
								"1"));
						String RequSubject = db
								.executeScalarString("select RequSubject from Complaints where ComplaintsID="
										+ ComplaintsID);
						showNotification("【网格内事件办结通知】", RequSubject, 1, 1);
						Intent iBroadcast = new Intent("Get Complaints");
						iBroadcast.putExtra("ComplaintsID", ComplaintsID);
						sendBroadcast(iBroadcast);
					}
					db.close();
				} else if (flag.equals("Complaints")) {
					DatabaseHelper db = new DatabaseHelper(
							IMService.this);
					int ComplaintsID = complaintsapp.SaveSocket(
							db, acceptmsg);
					if (ComplaintsID > 0) {
						String RequSubject = db
								.executeScalarString("select RequSubject from Complaints where ComplaintsID="
										+ ComplaintsID);						
						socketOperator.sendMessage(cmdReceived(queueid, flag,
								"1"));
						showNotification("【网格内事件通知】", RequSubject, 1, 1);
						Intent iBroadcast = new Intent("Get Complaints");
						iBroadcast.putExtra("ComplaintsID", ComplaintsID);
						sendBroadcast(iBroadcast);
					}
					db.close();
				} else if (flag.equals("GridEventCheck1")) {
					DatabaseHelper db = new DatabaseHelper(IMService.this);
					// Fields by position: 0 EventCheckID, 1 EventID, 2 EventPropertyID, 3
					// EventTypeID, 4 CreateTime, 5 EventName, 6 CheckDate, 7 CheckText, 8 DvcID, 9
					// RecID, 10 DeptName. At least 11 parts are needed, and sqlNumber throws on
					// non-numeric ids.
					String eventinfo[] = acceptmsg.split(",");
					String EventCheckID = sqlNumber(eventinfo[0]);
					String EventID = sqlNumber(eventinfo[1]);
					String DvcID = eventinfo[8];
					String RecID = sqlNumber(eventinfo[9]);
					int ret = db
							.executeScalarInt("select count(1) from EventCheck where EventCheckID="
									+ EventCheckID);
					// Inserting only when the id is absent keeps a repeated delivery from making a
					// duplicate check row.
					if (ret == 0) {
						String sqleventcheck = "insert into EventCheck(EventCheckID,EventID,DeptName,CheckDate,CheckText) values("
								+ EventCheckID
								+ ","
								+ EventID
								+ ",'"
								+ sqlText(eventinfo[10])
								+ "','"
								+ sqlText(eventinfo[6])
								+ "','"
								+ sqlText(eventinfo[7]) + "'" + ")";
						db.executeSQL(sqleventcheck);
					}
					ret = db.executeScalarInt("select count(1) from Event where DvcID='"
							+ sqlText(DvcID) + "' and RecID=" + RecID);
					// Events are matched on DvcID plus RecID; an existing row is marked new and
					// gets the server's EventID.
					if (ret == 0) {
						String sqlevent = "insert into Event(EventID,DvcID,RecID,IsNew,RoomID,PersonalID,EventPropertyID,EventTypeID,CreateTime,EventName,CheckInfo,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) values("
								+ EventID
								+ ",'"
								+ sqlText(DvcID)
								+ "',"
								+ RecID
								+ ",1,0,0,"
								+ sqlNumber(eventinfo[2])
								+ ","
								+ sqlNumber(eventinfo[3])
								+ ",'"
								+ sqlText(eventinfo[4])
								+ "','"
								+ sqlText(eventinfo[5])
								+ "','','',-1,-1,0,''"
								+ ")";
						db.executeSQL(sqlevent);
					} else {
						String sqlevent = "update Event set IsNew=1,EventID="
								+ EventID + " where DvcID='" + sqlText(DvcID)
								+ "' and RecID=" + RecID;
						db.executeSQL(sqlevent);
					}
					db.close();
					// The acknowledgement is sent whatever executeSQL returned.
					socketOperator.sendMessage(cmdReceived(queueid, flag, "1"));
					showNotification("【事件落实】", eventinfo[5], 1, 1);
					baseinfo.NewEvent = 1;
					Intent iBroadcast = new Intent("Get Event");
					iBroadcast.putExtra("EventID", EventID);
					sendBroadcast(iBroadcast);
				} else if (flag.equals("GridEventCheck2")) {
					DatabaseHelper db = new DatabaseHelper(IMService.this);
					// Same layout for fields 0 to 5, but field 6 is SendUser. Events are matched
					// by EventID, and a new one gets DvcID '' and RecID 0.
					String eventinfo[] = acceptmsg.split(",");
					String EventCheckID = sqlNumber(eventinfo[0]);
					String EventID = sqlNumber(eventinfo[1]);
					int count1 = db
							.executeScalarInt("select count(1) from Event where EventID="
									+ EventID);
					int count2 = db
							.executeScalarInt("select count(1) from EventCheck where EventCheckID="
									+ EventCheckID);
					if (count2 == 0) {
						String sqleventcheck = "insert into EventCheck(EventCheckID,EventID,DeptName,CheckDate,CheckText) values("
								+ EventCheckID
								+ ","
								+ EventID
								+ ",'','','')";
						db.executeSQL(sqleventcheck);
					}
					if (count1 == 0) {
						String sqlevent = "insert into Event(EventID,DvcID,RecID,IsNew,RoomID,PersonalID,EventPropertyID,EventTypeID,CreateTime,EventName,CheckInfo,SendUser,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) values("
								+ EventID
								+ ",'',0,1,0,0,"
								+ sqlNumber(eventinfo[2])
								+ ","
								+ sqlNumber(eventinfo[3])
								+ ",'"
								+ sqlText(eventinfo[4])
								+ "','"
								+ sqlText(eventinfo[5])
								+ "','','"
								+ sqlText(eventinfo[6])
								+ "','',-1,-1,0,''"
								+ ")";
						db.executeSQL(sqlevent);
					} else {
						db.executeSQL("update Event set IsNew=1 where EventID="
								+ EventID);
					}
					db.close();
					socketOperator.sendMessage(cmdReceived(queueid, flag, "1"));
					showNotification("【事件落实】", eventinfo[5], 1, 1);
					baseinfo.NewEventCheck = 1;
					Intent iBroadcast = new Intent("Get EventCheck");
					iBroadcast.putExtra("EventID", EventID);
					sendBroadcast(iBroadcast);
				} else {
					// Flags with no handler are acknowledged with isok=2 so the server sees them
					// as not processed.
					socketOperator.sendMessage(cmdReceived(queueid, flag, "2"));
					Log.e(TAG, "接收信息处理失败:" + message);
				}
			} else if (action.equals("login")) {
				String UserID = "";
				for (int j = 0; j < cmds.length; j++) {
					String msg[] = cmds[j].split("=");
					if (msg[0].equals("userid") && msg.length >= 2) {
						UserID = msg[1];
					}
				}
				// Logged in only when the echoed user id equals this device's user.
				if (UserID.equals(baseinfo.UserId)) {
					baseinfo.network_login = true;
					if (baseinfo.activity_running || baseinfo.debug > 0)
						showNotification();
				}
				Log.i(TAG, "用户登录:" + message);
			} else if (action.equals("logout")) {
				Log.i(TAG, "用户退出:" + message);
			} else if (action.equals("heartbeat")) {
				Log.i(TAG, "接收心跳");
			} else if (action.equals("error")) {
				String errormsg = "";
				for (int j = 0; j < cmds.length; j++) {
					String msg[] = cmds[j].split("=");
					if (msg[0].equals("msg") && msg.length >= 2) {
						errormsg = msg[1];
					}
				}
				baseinfo.log("接收服务器错误信息:" + errormsg, "network");
				loginerror++;
				// Only the first error forces sound and vibration (1,1); later ones use (0,0) and
				// follow messagesoundclose.
				if (loginerror == 1)
					showNotification(errormsg, 1, 1);
				else
					showNotification(errormsg, 0, 0);
			} else {
				Log.i(TAG, "数据解析失败:" + message);
			}
		} else {
			Log.e(TAG, "数据解析失败:" + message);
		}

	}

	// 转义SQL字符串中的单引号
	private static String sqlText(String value) {
		// Doubling single quotes lets the value sit inside a '...' SQL literal; null is returned
		// as null and joins the SQL as the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	// 将数值字段规范为整数文本
	private static String sqlNumber(String value) {
		// Parsing and reformatting makes only integer text reach the SQL. For example, " 12 "
		// becomes "12"; non-numeric text throws NumberFormatException and null throws
		// NullPointerException.
		return Long.toString(Long.parseLong(value.trim()));
	}

	private String cmdLogin(String userid, String password, String imei) {
		// Every command ends with "&^&"; values are concatenated as they are.
		return "action=login&userid=" + userid + "&password="
				+ password + "&vercode=" + baseinfo.verCode + "&imei=" + imei
				+ "&^&";
	}

	private String cmdMessage(String ComplaintsID) {
		return "action=sendmsg&flag=&message=" + ComplaintsID + "&^&";
	}

	/**
	 * isok "1" reports a stored message and "2" an unhandled flag, as used in messageReceived.
	 */
	private String cmdReceived(String queueid, String Flag, String isok) {
		return "action=receive&isok=" + isok + "&queueid=" + queueid
				+ "&flag=" + Flag + "&^&";
	}

	public void showNotification() {
		// Empty message and -1 for both make a silent status-only refresh.
		initNotification(baseinfo.app_name, "", -1, -1);
	}

	public void showNotification(String title, String msg) {
		initNotification(title, msg, 0, 0);
	}

	public void showNotification(String msg) {
		initNotification(baseinfo.app_name, msg, 0, 0);
	}

	// 0 按系统设置,1强制播放,其他不播放
	public void showNotification(String title, String msg, int playsound,
			int vibrate) {
		initNotification(title, msg, playsound, vibrate);
	}

	public void showNotification(String msg, int playsound, int vibrate) {
		initNotification(baseinfo.app_name, msg, playsound, vibrate);
	}

	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);
	}

	/**
	 * An empty title falls back to the app name resource. An empty message gives connection
	 * status: failed, e.g. "连接:host:port:失败3次" when connectcount is 3; logged in, the user name
	 * plus "(wifi)" when fileuploadwifi is 1; otherwise the connectID text.
	 */
	private void initNotification(String title, String nfmsg, int playsound,
			int vibrate) {

		if (TextUtils.isEmpty(title)) {
			title = getResources().getString(R.string.app_name);
		}

		if (TextUtils.isEmpty(nfmsg)) {
			if (!baseinfo.network_connect)
				nfmsg = "连接:" + baseinfo.serverip + ":" + baseinfo.serverport
						+ ":失败" + connectcount + "次";
			else if (baseinfo.network_login) {
				nfmsg = "【" + baseinfo.UserName;
				if (baseinfo.fileuploadwifi == 1)
					nfmsg += "(wifi)";
				nfmsg += "】";
			}
			else
				nfmsg = "连接:" + baseinfo.serverip + ":" + baseinfo.serverport
						+ ":" + connectID;
		}

		int icon;
		// The icon shows at a glance whether the socket is connected.
		if (baseinfo.network_connect)
			icon = R.drawable.icon48c;
		else
			icon = R.drawable.icon48b;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon,
				baseinfo.app_name, System.currentTimeMillis());

		// Ongoing with no-clear means the user cannot dismiss it; only clearNotification or
		// onDestroy removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.flags |= Notification.FLAG_NO_CLEAR;

		// vibrate 1 always vibrates, 0 vibrates only when messagesoundclose is 0, and other values
		// never vibrate; sound below follows the same rule.
		if (vibrate == 1 || (vibrate == 0 && baseinfo.messagesoundclose == 0))
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (playsound == 1 || (playsound == 0 && baseinfo.messagesoundclose == 0))
			notification.defaults |= Notification.DEFAULT_SOUND;

		RemoteViews contentView = new RemoteViews(this.getPackageName(),
				R.layout.sys_notification);

		contentView.setTextViewText(R.id.notification_msgtitle, title);
		contentView.setTextViewText(R.id.notification_message, nfmsg);

		notification.contentView = contentView;

		notification.tickerText = baseinfo.app_name;

		Intent intent = new Intent(IMService.this, StartActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("FromID", 1);

		// FLAG_CANCEL_CURRENT replaces the earlier PendingIntent, so a tap opens StartActivity
		// with the newest extras, including FromID 1.
		PendingIntent pendingIntent = PendingIntent.getActivity(IMService.this,
				100, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.contentIntent = pendingIntent;

		// The fixed id replaces the previous notification instead of stacking a new one.
		notificationManager.notify(notificationID, notification);
	}
}
