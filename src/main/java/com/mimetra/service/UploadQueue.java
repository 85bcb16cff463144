/*
 * Keeps a local OnlineQueue table of pending upload and download commands and works through it on
 * a background thread. Each row becomes a remote SQL statement or a file transfer through
 * DbsWebserver, and the row is deleted only after the remote call reports success. AddQueue and
 * AddQueueWait insert rows, and AddQueue and DoTimer call startQueue, which starts a worker only
 * when none is running. The worker waits five seconds, reads every row with IsOver=0 and sends
 * each one to DoCommand0 by its Flag. Rows whose upload fails stay in the table and are tried
 * again on the next run.
 */
package com.mimetra.service;

import android.content.Intent;

import com.mimetra.common.BaiduGps;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.PhotoUpload;
import com.mimetra.common.UpgradeCheck;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;

import java.util.List;
import java.util.Map;

public class UploadQueue {
	/**
	 * Holds 1 while a worker thread exists. startQueue sets it under the object's monitor, and the
	 * worker clears it from its own thread, so it is volatile to make that reset visible to later
	 * startQueue calls.
	 */
	private volatile int isrunning=0;
	/**
	 * Counts startQueue calls since the current worker began; the worker sets it back to 0 as its
	 * first step.
	 */
	private int nodownload=0;
	/**
	 * Context used to open every DatabaseHelper and to send the broadcasts below.
	 */
	private IMService server;
	public static UploadQueue UploadQueueApp;

	public UploadQueue(IMService s) {
		this.server = s;
	}
	/**
	 * Periodic entry point that only starts a pass, so rows left over after failed uploads get
	 * retried.
	 */
	public void DoTimer()
	{
		startQueue();
	}
	/**
	 * Inserts the same row as AddQueue but starts no worker, so the row is handled on the next
	 * DoTimer or startQueue call.
	 */
	public void AddQueueWait(String Flag, int DataID, String message) {
		DatabaseHelper db = new DatabaseHelper(server);
		// The new id is the current maximum plus one: rows 3, 4 and 7 give QueueID 8.
		int QueueID = db.executeScalarInt("select max(QueueID) from OnlineQueue") + 1;
		String sql = "insert into OnlineQueue(QueueID,FromUserID,Flag,DataID,message,IsOver) values(?,?,?,?,?,0)";
		db.executeSQL(sql, new Object[] { QueueID, baseinfo.UserId, Flag, DataID, message });
		db.close();
	}

	public void AddQueue(String Flag, int DataID, String message) {
		DatabaseHelper db = new DatabaseHelper(server);
		int QueueID = db.executeScalarInt("select max(QueueID) from OnlineQueue") + 1;
		String sql = "insert into OnlineQueue(QueueID,FromUserID,Flag,DataID,message,IsOver) values(?,?,?,?,?,0)";
		db.executeSQL(sql, new Object[] { QueueID, baseinfo.UserId, Flag, DataID, message });
		db.close();
		startQueue();
	}
	/**
	 * Synchronized so two callers cannot both see isrunning as 0 and start two workers. A call
	 * made while a worker runs only bumps the counter and returns, so rows inserted after that
	 * worker has read the table wait for the next start.
	 */
	public synchronized void startQueue() {
		nodownload++;
		if (isrunning == 1)return;
		isrunning = 1;
		startthread();
	}
	/**
	 * isrunning is cleared after DoCommand even when it fails, because the try inside run catches
	 * every exception first.
	 */
	private void startthread() {
		Thread thread = new Thread() {
			public void run() {
				 nodownload = 0;
				 try {
						// Rows added during this five-second delay are included in the same pass.
						Utilities.sleep(5000);
						DoCommand();
					} catch (Exception e) {
						e.printStackTrace();
					}
				isrunning = 0;
			}
		};
		thread.start();
	}

	/**
	 * Reads a snapshot of unfinished rows and closes the database before the slow remote calls.
	 * Each row runs in its own try, so one failing command does not stop the rest.
	 */
	private void DoCommand() {
		DatabaseHelper db1 = new DatabaseHelper(server);
		List<Map<String, Object>> queue = db1.executeScalarTable("select * from OnlineQueue where IsOver=0");
		db1.close();
		for (int i = 0; i < queue.size(); i++) {
			String QueueID = queue.get(i).get("QueueID").toString();
			String FromUserID = queue.get(i).get("FromUserID").toString();
			String message = queue.get(i).get("message").toString();
			String flag = queue.get(i).get("Flag").toString();
			int DataID=Integer.parseInt(queue.get(i).get("DataID").toString());
			try {
				DoCommand0(QueueID, flag, message, DataID, FromUserID);
			} catch (Exception e) {
				baseinfo.log("执行队列命令失败:flag=" + flag + " message=" + message);
				e.printStackTrace();
			}
			// A one-second pause separates consecutive remote calls.
			Utilities.sleep(1000);
		}
	}

	/**
	 * Every branch follows one pattern: build a command, treat a result above 0 from
	 * ExecuteNonQuery (or true from an upload) as success, then delete the row by QueueID. On
	 * failure it logs and keeps the row. Depending on the flag, message holds a local record id or
	 * comma-separated key=value pairs in a fixed order.
	 */
	private void DoCommand0(String QueueID, String flag, String message,int DataID,String FromUserID) {
		if(flag.equals("InterView"))
		{
			DatabaseHelper db1 = new DatabaseHelper(server);
			// message holds the InterViewID, and list indexes follow the select order: 0
			// PersonalTypeID, 1 RoomID, 2 and 3 dates, 4 content, 5 IsNormal, 6 DvcID, 7 RecID.
			List<String> list = db1.executeScalarArray("select PersonalTypeID,RoomID,InterViewDate,NextInterViewDate,InterViewContent,IsNormal,DvcID,RecID from InterView where InterViewID=" + message);
			int GridID = baseinfo.GridID;
			// A GridID of 0 in baseinfo falls back to the grid that owns the interviewed room.
			if (GridID == 0) {
				GridID = db1.executeScalarInt("select GridID from GridRoom Where RoomID=" + list.get(1));
			}
			String cmd = "insert into GridInterView(PersonalTypeID, DvcID, RecID, RoomID, GridID, UserId, InterViewDate, NextInterViewDate, InterViewContent, IsNormal) values(" + list.get(0) + ",'" + list.get(6) + "'," + list.get(7) + "," + list.get(1) + "," + GridID + ",'" + baseinfo.UserId + "','"
					+ list.get(2) + "','" + list.get(3) + "','" + list.get(4).replace("'", "''") + "'," + list.get(5) + ")";
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				db1.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				// After success the local InterView is marked IsUpload=1, and a broadcast carries
				// its id.
				db1.executeSQL("update InterView set IsUpload=1 where InterViewID=" + message);
				Intent intent = new Intent("Upload InterView info");
				intent.putExtra("InterViewID", message);
				server.sendBroadcast(intent);
			} else {
				baseinfo.log("入户走访上传失败");
			}
			db1.close();
		}
		else if(flag.equals("ComplaintsPhoto"))
		{
			// This branch deletes no row, so every pass hands the same DataID to
			// ComplaintsPhotoDownload again.
			ComplaintsPhotoDownload.ComplaintsPhotoDownloadApp.startDownload(DataID);
		}
		else if(flag.equals("Duty"))
		{
			// The message is read by position as id=,type=,x=,y=,t=,f=, with each prefix stripped.
			// For example "id=1,type=2,x=113.2,y=23.1,t=08:30,f=0" gives RegisterType 1, DutyType
			// 2 and RegisterGps "113.2,23.1".
			String[] messages=message.split(",");
			String RegisterType=messages[0].replace("id=", "");
			String DutyType=messages[1].replace("type=", "");
			String gpsx=messages[2].replace("x=", "");
			String gpsy=messages[3].replace("y=", "");
			String RegisterTime=messages[4].replace("t=", "");
			String RegisterFlag=messages[5].replace("f=", "");
			
			// Uses FromUserID stored in the row, so the record goes to the user who queued it
			// rather than the current one.
			String cmd = "insert into Attend_Duty(UserId, DutyType, RegisterType, RegisterTime, RegisterGps, RegisterFlag, RegisterNote) values('" + FromUserID + "',"+DutyType+","+ RegisterType+",'"+RegisterTime+"','"+gpsx+","+gpsy+"',"+RegisterFlag+", '手机考勤')";
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				DatabaseHelper db=new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db.close();
			} else {
				baseinfo.log("考勤记录上传失败");
			}
		}
		else if(flag.equals("Weather"))
		{
			// The message is read by position as date=,id=,name=.
			String[] messages=message.split(",");
			String CurDate=messages[0].replace("date=", "");
			String WeatherID=messages[1].replace("id=", "");
			String WeatherName=messages[2].replace("name=", "");
			
			String cmd = "insert into S_PrjWeather(StepID,UserId,WeatherDate,WeatherTypeID,WeatherNote) values(0,'"+baseinfo.UserId+"','"+ CurDate+"',"+WeatherID+",'"+WeatherName+"')";
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				DatabaseHelper db=new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db.close();
			} else {
				baseinfo.log("天气登记记录上传失败");
			}
		}
		else if(flag.equals("GridUserGps"))
		{
			String[] messages=message.split(",");
			String x=messages[0].replace("x=", "");
			String y=messages[1].replace("y=", "");
			String t=messages[2].replace("t=", "");
			// Converts the raw x,y pair to Baidu coordinates. A converted longitude that is not
			// above 0 counts as a failed conversion, and the row is kept.
			double[] baidugps=BaiduGps.getBaiduLngLat(Double.parseDouble(x), Double.parseDouble(y));
			if(baidugps[0]>0)
			{
				// Users.Gps is stored as "rawx,rawy,baidux,baiduy".
				String gps=x+","+y+","+String.valueOf(baidugps[0])+","+String.valueOf(baidugps[1]);
				// The update and the history insert are joined with semicolons and sent in one
				// ExecuteNonQuery call.
				String cmd = "update Users set Gps='"+gps+"',GpsTime='"+t+"' where UserID='"+baseinfo.UserId+"';";
				cmd +="insert into UsersGps(UserId, GpsTime, GpsX, GpsY,baidux,baiduy) values('"+baseinfo.UserId+"','"+t+"',"+x+","+y+","+baidugps[0]+","+baidugps[1]+");";
				DbsWebserver ws = new DbsWebserver();
				if (ws.ExecuteNonQuery(cmd) > 0) {
					DatabaseHelper db=new DatabaseHelper(server);
					db.executeSQL("delete from OnlineQueue where QueueID=" + QueueID);
					db.close();
				} else {
					baseinfo.log("GPS坐标上传失败");
				}
			}
			else
			{
				baseinfo.log("GPS坐标转换失败");
			}
		}
		else if(flag.equals("GridUserGpsbd"))
		{
			String[] messages=message.split(",");
			String x=messages[0].replace("x=", "");
			String y=messages[1].replace("y=", "");
			String t=messages[2].replace("t=", "");
			// These coordinates are already Baidu ones, so the same pair fills both the raw and
			// the Baidu positions.
			String gps=x+","+y+","+x+","+y;
			String cmd = "update Users set Gps='"+gps+"',GpsTime='"+t+"' where UserID='"+baseinfo.UserId+"';";
			cmd +="insert into UsersGps(UserId, GpsTime, GpsX, GpsY,baidux,baiduy) values('"+baseinfo.UserId+"','"+t+"',"+x+","+y+","+x+","+y+");";
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				DatabaseHelper db=new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue where QueueID=" + QueueID);
				db.close();
			} else {
				baseinfo.log("GPS坐标上传失败");
			}
		}
		else if(flag.equals("Notify"))
		{
			DatabaseHelper db1=new DatabaseHelper(server);
			// message is the NotifyId, and the reply text comes from the local Notify row.
			String ReplyContent=db1.executeScalarString("select ReplyContent from Notify where NotifyId="+message);
			
			String cmd = "insert into Notify_Comment(NotifyId,UserId,ReplyContent) values("+message+",'"+baseinfo.UserId+"','"+ReplyContent.replace("'", "''")+"')";
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				db1.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
			} else {
				baseinfo.log("通知公告回复上传失败");
			}
			db1.close();
		}
		else if(flag.equals("EventReply"))
		{
			// A limit of 2 keeps commas inside the reply: "ComplaintsID=5,ReplyContent=ok, done"
			// gives "5" and "ok, done".
			String[] messages=message.split(",", 2);
			String ComplaintsID=messages[0].replace("ComplaintsID=", "");
			String ReplyContent=messages[1].replace("ReplyContent=", "");
			String cmd="update Complaints set ReplyContent = '"+ReplyContent.replace("'", "''")+"' where ComplaintsID ="+ComplaintsID;
			
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				DatabaseHelper db=new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db.close();
			} else {
				baseinfo.log("通知公告回复上传失败");
			}
		}
		else if(flag.equals("GridEvent"))
		{
			String EventID=message;
			DatabaseHelper db=new DatabaseHelper(server);
			List<String> list=db.executeScalarArray("select DvcID,RecID,RoomID,PersonalID,EventPropertyID,EventTypeID,CreateTime,EventName,GpsCenter from Event where EventID="+EventID);
			db.close();
			
			String DvcID=list.get(0);
			String RecID=list.get(1);
			String RoomID=list.get(2);
			String PersonalID=list.get(3);
			String EventPropertyID=list.get(4);
			String EventTypeID=list.get(5);
			String CreateTime=list.get(6);
			String EventName=list.get(7);
			String GpsCenter=list.get(8);
			
			// "0" means no room or person. Java concatenates null as the text null, which the SQL
			// reads as NULL.
			if(RoomID.equals("0"))RoomID=null;
			if(PersonalID.equals("0"))PersonalID=null;
			String cmd="insert into GridEvent(DvcID,RecID,UserId,DeptID,GridID,RoomID,PersonalID,EventPropertyID,EventTypeID,CreateTime,EventName,GpsCenter) values('"+DvcID+"',"+RecID+",'"+baseinfo.UserId+"',"+baseinfo.DeptID+","+baseinfo.GridID+","+RoomID+","+PersonalID+","+EventPropertyID+","+EventTypeID+",'"+CreateTime+"','"+EventName.replace("'", "''")+"','"+GpsCenter+"')";
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				DatabaseHelper db1 = new DatabaseHelper(server);
				db1.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				// After success the local event is marked EventUpload=-1.
				db1.executeSQL("update Event set EventUpload=-1 where EventID="+EventID);
				db1.close();
			} else {
				baseinfo.log("事件上报上传失败");
			}
		}
		else if(flag.equals("EventCheckInfo"))
		{
			// Here message is the check text and DataID the EventID. CheckDate is set by the
			// server's getdate().
			String cmd="update GridEventCheck set UserId='"+baseinfo.UserId+"',UserName='"+baseinfo.UserName+"',IsCheck=1,CheckDate=getdate(),CheckText = '"+message.replace("'", "''")+"' where EventID ="+DataID+" and GridID="+baseinfo.GridID;
			
			DbsWebserver ws = new DbsWebserver();
			if (ws.ExecuteNonQuery(cmd) > 0) {
				DatabaseHelper db1 = new DatabaseHelper(server);
				db1.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db1.close();
			} else {
				baseinfo.log("网格员反馈信回复上传失败");
			}
		}
		else if(flag.equals("UserPhoto"))
		{
			// The row is deleted before PhotoUpload starts, so the request runs once whatever its
			// outcome.
			DatabaseHelper db = new DatabaseHelper(server);
			db.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
			db.close();
			PhotoUpload.startDownload();
		}
		else if(flag.equals("UserPhotoUpload"))
		{
			// The file path is PhotoDirector + "user/" + UserId + ".jpg". A false result keeps the
			// row without logging.
			String tempFile=baseinfo.PhotoDirector + "user/"+baseinfo.UserId+".jpg";
			DbsWebserver dw=new DbsWebserver();
			if(dw.UploadImg(tempFile, "UserPhoto"))
			{
				DatabaseHelper db = new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db.close();
			}
		}
		else if(flag.equals("PersonalPhoto"))
		{
			// The message is read by position as PersonalID=,PhotoFile=.
			String[] messages=message.split(",");
			String PersonalID=messages[0].replace("PersonalID=", "");
			String PhotoFile=messages[1].replace("PhotoFile=", "");
			DbsWebserver dw=new DbsWebserver();
			if(dw.uploadPersonalPhoto(PersonalID, PhotoFile))
			{
				DatabaseHelper db = new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db.close();
			}
		}
		else if(flag.equals("editpassword"))
		{
			// The text in message is hashed with Utilities.getMd5 and upper-cased before it is
			// sent.
			String Password = Utilities.getMd5(message).toUpperCase();
			DbsWebserver dw=new DbsWebserver();
			if(dw.ExecuteNonQuery("update users set password='"+Password+"' where UserID='"+baseinfo.UserId+"'")>0)
			{
				DatabaseHelper db = new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db.close();
			}
		}
		else if(flag.equals("DownloadSound"))
		{
			DatabaseHelper db = new DatabaseHelper(server);
			// Deletes every DownloadSound row at once, so duplicate requests become a single
			// download pass.
			db.executeSQL("delete from OnlineQueue  where flag='DownloadSound'");
			db.close();
			int files=0;
			DbsWebserver ws=new DbsWebserver();
			// The six DownloadOne results are summed, and any total below 6 is logged together
			// with the sum.
			files+=PlayService.DownloadOne(ws,"audio.mp3");
			files+=PlayService.DownloadOne(ws,"global.mp3");
			files+=PlayService.DownloadOne(ws,"msg.mp3");
			files+=PlayService.DownloadOne(ws,"shake.mp3");
			files+=PlayService.DownloadOne(ws,"system.mp3");
			files+=PlayService.DownloadOne(ws,"tweet.mp3");
			if(files<6)
			{
				baseinfo.log("下载声音文件失败("+files+")");
			}
		}
		else if(flag.equals("Upgrade"))
		{
			long start=System.currentTimeMillis();
			baseinfo.log("开始升级"+start,"Upgrade");
			
			DatabaseHelper db = new DatabaseHelper(server);
			// All Upgrade rows are removed before the check, so duplicates collapse and a failed
			// check is not retried from the queue.
			db.executeSQL("delete from OnlineQueue  where flag='Upgrade'");
			db.close();
			
			UpgradeCheck upg = new UpgradeCheck();
			// When a newer version is found, the "system upgeade" broadcast carries its code, name
			// and note.
			if (upg.checkToUpdate()) {
				Intent intent = new Intent("system upgeade");
				intent.putExtra("newVerCode", upg.newVerCode);
				intent.putExtra("newVerName", upg.newVerName);
				intent.putExtra("upgradnote", upg.upgradnote);
				server.sendBroadcast(intent);
			}
			long len=System.currentTimeMillis()-start;
			baseinfo.log("检查升级用时:"+len,"Upgrade");
		}
		else if(flag.equals("UpgradeVer"))
		{
			// DataID holds a version code. When it equals the installed code, the installed
			// version is reported to C_Online and, on success, all UpgradeVer rows are deleted.
			// When the installed code is higher the rows are dropped unreported. When it is lower
			// they stay.
			if(baseinfo.verCode==DataID)
			{
				DbsWebserver ws=new DbsWebserver();
				if(ws.ExecuteNonQuery("update C_Online set VersionCode="+baseinfo.verCode+",VersionName='"+baseinfo.verName+"' where userid='"+baseinfo.UserId+"'")>0)
				{
					DatabaseHelper db = new DatabaseHelper(server);
					db.executeSQL("delete from OnlineQueue where flag='UpgradeVer'");
					db.close();
				}
			}
			else if(baseinfo.verCode>DataID)
			{
				DatabaseHelper db = new DatabaseHelper(server);
				db.executeSQL("delete from OnlineQueue  where flag='UpgradeVer'");
				db.close();
			}
		}
		else if(flag.equals("WorkLog"))
		{
			DatabaseHelper db = new DatabaseHelper(server);
			// DataID is the WorkLogID. list index 0 is the date and index 1 the content.
			List<String> list=db.executeScalarArray("select WorkLogDate,WorkLogContent,GridID from WorkLog where WorkLogID="+DataID);
			db.close();
			// Deletes the user's Calendar entry whose EndTime date (Convert style 120, yyyy-mm-dd)
			// matches the log date, then inserts the new one, which leaves one entry per user per
			// day.
			String sql="delete from Calendar where UserId='"+baseinfo.UserId+"' and Convert(varchar(10),EndTime,120)='"+list.get(0)+"';";
			sql+="insert into Calendar(UserID,StartTime,EndTime,Content) values('"+baseinfo.UserId+"','"+list.get(0)+"','"+list.get(0)+"','"+list.get(1).replace("'", "''")+"');";
			DbsWebserver ws=new DbsWebserver();
			if(ws.ExecuteNonQuery(sql)>0){
				DatabaseHelper db1 = new DatabaseHelper(server);
				db1.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db1.close();
			}
		}
		else if(flag.equals("ModifyPersonalMng") || flag.equals("ModifyManageInfo"))
		{
			DbsWebserver ws=new DbsWebserver();
			// Both flags share one builder, which turns the message into an update on
			// GridPersonal.
			if(ws.ExecuteNonQuery(PersonalUpdate(message, DataID))>0){
				DatabaseHelper db1 = new DatabaseHelper(server);
				db1.executeSQL("delete from OnlineQueue  where QueueID=" + QueueID);
				db1.close();
			} else {
				baseinfo.log("人口信息上传失败:" + flag);
			}
		}
		else
		{
			// An unknown flag is marked IsOver=1 rather than deleted, so later reads skip the row
			// but it stays in the table.
			DatabaseHelper db1 = new DatabaseHelper(server);
			db1.executeSQL("update OnlineQueue set IsOver=1 where QueueID=" + QueueID);
			db1.close();
		}
	}

	// 人口信息修改: Name=value,...,PersonalID=id -> update GridPersonal set Name='value',... where PersonalID=DataID
	// (a comma not followed by Name= belongs to the value)
	private String PersonalUpdate(String message, int DataID) {
		String cmd = "";
		// The lookahead splits only at commas followed by word characters and '='. For example
		// "Name=Li, Jr,Phone=1=2,PersonalID=9" gives "Name=Li, Jr", "Phone=1=2" and
		// "PersonalID=9".
		for (String item : message.split(",(?=\\w+=)")) {
			// A limit of 2 keeps later '=' signs in the value, so "Phone=1=2" becomes Phone and
			// "1=2".
			String[] pair = item.split("=", 2);
			// PersonalID is left out of the set list because the where clause uses DataID.
			if (!pair[0].equals("PersonalID"))
				cmd += (cmd.length() == 0 ? "" : ",") + pair[0] + "='" + pair[1].replace("'", "''") + "'";
		}
		return "update GridPersonal set " + cmd + " where PersonalID=" + DataID;
	}
}
