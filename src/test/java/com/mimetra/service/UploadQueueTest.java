/*
 * Robolectric tests of the upload queue that carries the app's work to the stub server. Each test
 * adds rows to OnlineQueue, through Host.queue or directly, waits with Device.queueDone for each
 * flag, and then checks the server's tables, its files or the app's own rows. Host.queue lets the
 * worker start after each job before the next one is added. The tests also cover text with
 * apostrophes and commas, two quick starts, a failing job kept for a retry on the alarm's ticks,
 * photos in both directions, and the version check that opens the upgrade screen.
 */
package com.mimetra.service;

import static com.mimetra.complaints.Screens.serverComplaint;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.mimetra.common.UpgradeActivity;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.grid.MainGridActivity;
import com.mimetra.wtgrid2.Device;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
	/**
	 * The stub server's file folder, relative to the working directory; uploaded photos are read
	 * from it and colleagues' photos are served from it.
	 */
	private static final File SERVER_FILES = new File("target/backend");

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void queuedWorkReachesTheServersTables() throws Exception {
		Host.start();
		// A server row with IsCheck 0 for the EventCheckInfo job to fill in.
		Host.serverSql("insert into GridEventCheck(EventID, GridID, IsCheck) values(?, ?, 0)", 3012, 1);
		// Local rows that the jobs find by their DataID: notice 1024, visit 1 and work log 1.
		Device.localSql("insert into Notify(NotifyId,Subject,ReplyContent) values(1024,'停水通知','收到')");
		Device.localSql("insert into InterView(InterViewID,DvcID,RecID,RoomID,PersonalTypeID,InterViewDate,NextInterViewDate,"
				+ "InterViewContent,IsNormal,IsUpload) values(1,'dvc1',8,1,10,'2024-05-06','2024-06-06','家中情况正常',1,0)");
		Device.localSql("insert into WorkLog(WorkLogID,GridID,WorkLogDate,WorkLogContent) values(1,1,'2024-05-06','走访三户')");
		// The Duty job is expected to store x and y as RegisterGps "118.7815,32.0415" and the time
		// t as "2024-05-06 08:29:00".
		Host.queue("Duty", 0, "id=1,type=1,x=118.7815,y=32.0415,t=2024-05-06 08:29,f=0");
		Host.queue("Weather", 0, "date=2024-05-06,id=1,name=晴");
		Host.queue("Notify", 1024, "1024");
		Host.queue("EventCheckInfo", 3012, "已落实");
		Host.queue("InterView", 1, "1");
		Host.queue("WorkLog", 1, "工作日志");
		// The new password 654321; the server is expected to store its MD5 in upper case.
		Host.queue("editpassword", 0, "654321");
		for (String flag : new String[] { "Duty", "Weather", "Notify", "EventCheckInfo", "InterView", "WorkLog", "editpassword" })
			Device.queueDone(flag);
		assertEquals("118.7815,32.0415", Host.serverValue("select RegisterGps from Attend_Duty where UserId=? and RegisterTime=?",
				Device.USER, "2024-05-06 08:29:00"));
		assertEquals("晴", Host.serverValue("select WeatherNote from S_PrjWeather where UserId=? and WeatherDate=?", Device.USER, "2024-05-06"));
		assertEquals("收到", Host.serverValue("select ReplyContent from Notify_Comment where NotifyId=? and UserId=?", 1024, Device.USER));
		assertEquals("已落实", Host.serverValue("select CheckText from GridEventCheck where EventID=? and IsCheck=1", 3012));
		assertEquals("家中情况正常", Host.serverValue("select InterViewContent from GridInterView where DvcID=? and RecID=?", "dvc1", 8));
		// The InterView job also marks the local row as uploaded.
		assertEquals("1", Host.local("select IsUpload from InterView where InterViewID=1"));
		assertEquals("走访三户", Host.serverValue("select Content from Calendar where UserID=? and EndTime=?", Device.USER, "2024-05-06"));
		assertEquals(Utilities.getMd5("654321").toUpperCase(), Host.serverValue("select Password from Users where UserID=?", Device.USER));
	}

	@Test
	public void userTextWithApostrophesAndCommasReachesTheServerWhole() throws Exception {
		Host.start();
		Host.serverSql("insert into GridEventCheck(EventID, GridID, IsCheck) values(?, ?, 0)", 3012, 1);
		int complaint = serverComplaint(Host.server);
		// Doubled apostrophes are SQL's escape, so the stored text holds single apostrophes, which
		// the server must receive unchanged.
		Device.localSql("insert into Notify(NotifyId,Subject,ReplyContent) values(1024,'停水通知','收到, I''ll tell them')");
		Device.localSql("insert into InterView(InterViewID,DvcID,RecID,RoomID,PersonalTypeID,InterViewDate,NextInterViewDate,"
				+ "InterViewContent,IsNormal,IsUpload) values(1,'dvc1',8,1,10,'2024-05-06','2024-06-06','O''Neil 家中正常',1,0)");
		Device.localSql("insert into WorkLog(WorkLogID,GridID,WorkLogDate,WorkLogContent) values(1,1,'2024-05-06','走访 O''Neil 家')");
		Host.queue("Notify", 1024, "1024");
		Host.queue("EventCheckInfo", 3012, "已落实, it's done");
		Host.queue("InterView", 1, "1");
		Host.queue("WorkLog", 1, "工作日志");
		// The reply text inside the key=value message holds a comma, a space and an apostrophe,
		// and must arrive whole.
		Host.queue("EventReply", 0, "ComplaintsID=" + complaint + ",ReplyContent=已修好, 灯杆's 已换");
		for (String flag : new String[] { "Notify", "EventCheckInfo", "InterView", "WorkLog", "EventReply" })
			Device.queueDone(flag);
		assertEquals("收到, I'll tell them", Host.serverValue("select ReplyContent from Notify_Comment where NotifyId=?", 1024));
		assertEquals("已落实, it's done", Host.serverValue("select CheckText from GridEventCheck where EventID=? and IsCheck=1", 3012));
		assertEquals("O'Neil 家中正常", Host.serverValue("select InterViewContent from GridInterView where DvcID=? and RecID=?", "dvc1", 8));
		assertEquals("走访 O'Neil 家", Host.serverValue("select Content from Calendar where UserID=?", Device.USER));
		assertEquals("已修好, 灯杆's 已换", Host.serverValue("select ReplyContent from Complaints where ComplaintsID=?", complaint));
	}

	@Test
	public void twoQuickStartsRunOneWorker() throws Exception {
		Host.start();
		// The row is written straight into the local queue table with IsOver 0, so no worker runs
		// until startQueue is called.
		Device.localSql("insert into OnlineQueue(QueueID,FromUserID,Flag,DataID,message,IsOver) values(1,'" + Device.USER
				+ "','Duty',0,'id=1,type=1,x=118.7815,y=32.0415,t=2024-05-06 08:29,f=0',0)");
		UploadQueue.UploadQueueApp.startQueue();
		// The second start comes right after the first; the count of 1 below shows the Duty row
		// was uploaded once.
		UploadQueue.UploadQueueApp.startQueue();
		Device.queueDone("Duty");
		// stop waits for isrunning to reach 0, so no worker can still write a row after the count
		// is taken.
		Host.stop(); // waits for the workers
		assertEquals(1L, ((Number) Host.serverValue("select count(*) from Attend_Duty where UserId=? and RegisterTime=?",
				Device.USER, "2024-05-06 08:29:00")).longValue());
	}

	@Test
	public void serverRowWithAnEmptyFieldIsReadWhole() throws Exception {
		Device.prepare();
		// The expected list keeps the empty first column as an empty string, followed by "晴",
		// instead of losing it.
		assertEquals(Arrays.asList("", "晴"), new DbsWebserver().ExecuteDataArray2("select '' as Note, '晴' as Name", "Note"));
	}

	@Test
	public void failingJobStaysQueuedUntilTheServerTakesIt() throws Exception {
		Host.start();
		// The server has no GridEventCheck row for 4040 yet, so this job fails.
		Host.queue("EventCheckInfo", 4040, "已核实");
		final File log = new File(baseinfo.PhotoDirector + "log.txt");
		// The failure is awaited through the text the worker writes to log.txt in PhotoDirector.
		Device.waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("网格员反馈信回复上传失败"));
		assertEquals("1", Host.local("select count(*) from OnlineQueue where Flag='EventCheckInfo' and IsOver=0"));
		Host.serverSql("insert into GridEventCheck(EventID, GridID, IsCheck) values(?, ?, 0)", 4040, 1);
		// Once the server row exists, the alarm ticks retry the job until no EventCheckInfo rows
		// are left in the queue.
		Host.tickUntil(() -> "0".equals(Host.local("select count(*) from OnlineQueue where Flag='EventCheckInfo'")));
		assertEquals("已核实", Host.serverValue("select CheckText from GridEventCheck where EventID=?", 4040));
	}

	@Test
	public void photosTravelBothWays() throws Exception {
		Host.start();
		// Both arrays start with the JPEG marker bytes FF D8 and differ in length, five and six
		// bytes.
		byte[] own = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 }, colleague = { (byte) 0xFF, (byte) 0xD8, 4, 5, 6, 7 };
		File mine = new File(baseinfo.PhotoDirector + "user/" + Device.USER + ".jpg");
		mine.getParentFile().mkdirs();
		Files.write(mine.toPath(), own);
		File resident = new File(baseinfo.PersonalDirector + "p1.jpg");
		Files.write(resident.toPath(), colleague);
		Host.queue("UserPhotoUpload", 0, "");
		Host.queue("PersonalPhoto", 0, "PersonalID=1,PhotoFile=" + resident.getPath());
		Device.queueDone("UserPhotoUpload");
		Device.queueDone("PersonalPhoto");
		// The user's own photo is expected on the server as UserPhoto/wg001.jpg; the resident's
		// photo is named after PersonalID 1.
		assertArrayEquals(own, Files.readAllBytes(new File(SERVER_FILES, "UserPhoto/wg001.jpg").toPath()));
		assertArrayEquals(colleague, Files.readAllBytes(new File(SERVER_FILES, "PersonalPhoto/1.jpg").toPath()));

		// colleagues' photos come down after the service's tenth tick
		Files.write(new File(SERVER_FILES, "UserPhoto/sq001.jpg").toPath(), colleague);
		final File theirs = new File(baseinfo.PhotoDirector + "user/sq001.jpg");
		// Comparing lengths ends the wait only when all six bytes are written, not as soon as the
		// file exists.
		Host.tickUntil(() -> theirs.length() == colleague.length);
		assertArrayEquals(colleague, Files.readAllBytes(theirs.toPath()));
	}

	@Test
	public void newVersionIsRecordedAndANewerOneOpensTheUpgradeScreen() throws Exception {
		Host.server = Device.signIn();
		// The server's record for the user starts at version 0, named 0.9.
		Host.serverSql("update C_Online set VersionCode=0, VersionName='0.9' where userid=?", Device.USER);
		// A newer version 2 on the server is what makes the main screen open the upgrade screen.
		Host.serverSql("insert into AppVersion(VerCode, VerName, UpgradNote) values(2, '1.1', '修复问题')");
		File config = new File(baseinfo.PhotoDirector + "config.txt");
		// The vercode=1 entry of the local config.txt is rewritten to vercode=0 before the
		// relaunch.
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8").replace("vercode=1", "vercode=0").getBytes("UTF-8"));
		try {
			Host.relaunch();
			// Drains the activities started during sign-in, so the next one seen is started by the
			// main screen.
			while (shadowOf(Host.app()).getNextStartedActivity() != null)
				; // the screens that signing in opened
			MainGridActivity main = Robolectric.buildActivity(MainGridActivity.class).setup().get();
			Device.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent upgrade = shadowOf(main).getNextStartedActivity();
			assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
			assertEquals(2, upgrade.getIntExtra("newVerCode", 0));
			Device.queueDone("UpgradeVer");
			// After the UpgradeVer job, the server's record for the user holds version code 1,
			// named 1.0.
			assertEquals("1.0", Host.serverValue("select VersionName from C_Online where userid=? and VersionCode=1", Device.USER));
		} finally {
			// The inserted version row is deleted even when an assertion above fails.
			Host.serverSql("delete from AppVersion where VerCode=2");
		}
	}
}
