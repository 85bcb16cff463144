/*
 * Walks the report screens from the home grid to a form of each type and checks each saved report
 * on the server. list() opens the list for a type id and name. form() taps 上报 and follows the
 * screen that opens. chain() works through the cell, building, room and resident pickers, and
 * save() saves, hands the result back to the list and returns the server's id. The helpers from
 * Screens used with them move between screens, feed the camera and GPS, and read the local and
 * server tables.
 */
package com.mimetra.complaints;

import static com.mimetra.complaints.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.baseinfo.BuildingListActivity;
import com.mimetra.baseinfo.CellListActivity;
import com.mimetra.baseinfo.PersonalListActivity;
import com.mimetra.baseinfo.RoomListActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.data.complaintsapp;
import com.mimetra.grid.MainGridActivity;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;
import stubserver.DataServer;

@RunWith(RobolectricTestRunner.class)
public class ComplaintsReportTest {

	static ComplaintsListActivity list(int type, String name) {
		// The type id and name go in as extras; the list shows the name as its title and passes
		// the id on to the form it opens.
		return Robolectric.buildActivity(ComplaintsListActivity.class,
				new Intent().putExtra("EventTypeID", type).putExtra("EventType", name)).setup().get();
	}

	/** A text of a row of a list on the screen. */
	static String row(Activity on, int listId, int position, int textId) {
		ListView view = (ListView) on.findViewById(listId);
		// Builds the row fresh through the adapter with no recycled view, so the row need not be
		// on screen.
		View row = view.getAdapter().getView(position, null, view);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	/** The list's "上报" opens the form of its type. */
	static <T extends Activity> T form(ComplaintsListActivity list, Class<T> type) {
		list.findViewById(R.id.title_btn1).performClick();
		// next is given the form class the type should open; a different form fails the test
		// there.
		return next(list, type);
	}

	/** Cell, building, room and (person >= 0) resident pickers that the form opened. */
	static void chain(Activity form, int building, int room, int person) {
		// The cell picker always takes the first cell. A negative person skips the resident
		// picker, as room reports need no resident.
		pick(form, next(form, CellListActivity.class), R.id.cell_list, 0);
		pick(form, next(form, BuildingListActivity.class), R.id.cell_to_building_list, building);
		pick(form, next(form, RoomListActivity.class), R.id.building_to_room_list, room);
		if (person >= 0)
			pick(form, next(form, PersonalListActivity.class), R.id.personal_list, person);
	}

	/** Saves the form, hands its result to the list and waits for the upload; the server's id of the row. */
	static int save(ComplaintsListActivity list, Activity form, int button) throws Exception {
		// The steps run in order: save, hand the form's result to the list, wait for the upload,
		// then read the newest row by RecID among those with a positive ComplaintsID.
		form.findViewById(button).performClick();
		back(list, form);
		uploaded();
		return Integer.parseInt(local("select ComplaintsID from Complaints where ComplaintsID>0 order by RecID desc").get(0));
	}

	@Test
	public void summaryAndListShowReportsByTypeAndOpenTheFormOfTheType() throws Exception {
		Device.signIn();
		IMService service = Device.startService();
		// The report is pushed through the running service, so it arrives unread and is counted
		// under the seventh type.
		push(service, "Complaints", "100", "派遣", "2", "2024050001", "2024-05-06 09:30:00", "办理中", "电话", "陈建国", "男", "59",
				"320102196503120011", "幸福路1号1栋101室", "13700000001", "", "楼道灯不亮", "1栋楼道灯损坏");
		MainGridActivity home = Robolectric.buildActivity(MainGridActivity.class).setup().get();
		((GridView) home.findViewById(R.id.main_gridview)).performItemClick(null, 2, 2);
		ComplaintsMainActivity main = next(home, ComplaintsMainActivity.class);
		assertEquals(7, ((ListView) main.findViewById(R.id.interview_list)).getCount());
		assertEquals("其他", row(main, R.id.interview_list, 6, R.id.ws_title));
		assertEquals("共1条", row(main, R.id.interview_list, 6, R.id.ws_time));
		assertEquals("楼道灯不亮", row(main, R.id.interview_list, 6, R.id.ws_left));
		assertEquals("2024-05-06", row(main, R.id.interview_list, 6, R.id.ws_right));
		ListView types = (ListView) main.findViewById(R.id.interview_list);
		// The new flag shows only on the type that holds the unread report.
		assertEquals(View.VISIBLE, types.getAdapter().getView(6, null, types).findViewById(R.id.ws_new_flag).getVisibility());
		assertEquals(View.GONE, types.getAdapter().getView(0, null, types).findViewById(R.id.ws_new_flag).getVisibility());

		types.performItemClick(null, 6, 6);
		ComplaintsListActivity list = next(main, ComplaintsListActivity.class);
		assertEquals("其他", text(list, R.id.title));
		assertEquals("楼道灯不亮", row(list, R.id.check_list, 0, R.id.ws_title));
		assertEquals("陈建国", row(list, R.id.check_list, 0, R.id.ws_left));
		assertEquals("new", row(list, R.id.check_list, 0, R.id.ws_new_flag));
		list.findViewById(R.id.title_btn1).performClick();
		// The intent is read without building the form: the 其他 row carries type 90 through the
		// list into the form's extras.
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(ComplaintsAddEventActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(90, form.getIntExtra("EventTypeID", 0));
		// A type with no reports shows the empty view.
		assertEquals(View.VISIBLE, list(10, "公共设施损坏").findViewById(R.id.check_empty).getVisibility());
	}

	@Test
	public void outdoorReportWithPhotoAndGpsIsListedAndReachesTheServerWithConvertedCoordinates() throws Exception {
		BackendServer server = Device.signIn();
		Device.startService();
		ComplaintsListActivity list = list(10, "公共设施损坏");
		ComplaintsAddCityActivity form = form(list, ComplaintsAddCityActivity.class);
		// A photo and a location are both required for an outdoor report, as the refusal test
		// shows.
		camera(form, true);
		gps(form, 118.7805, 32.0405);
		form.findViewById(R.id.EventCityWords).performClick();
		pick(form, next(form, ChooseActivity.class), R.id.choose_list, 0);
		assertEquals("路灯损坏", text(form, R.id.add_eventname));
		// The list is asserted only after save has waited for the upload.
		int id = save(list, form, R.id.event_bnt_save);
		assertEquals("公共设施损坏", row(list, R.id.check_list, 0, R.id.ws_title));
		assertEquals("受理", row(list, R.id.check_list, 0, R.id.ws_right));
		((ListView) list.findViewById(R.id.check_list)).performItemClick(null, 0, 0);
		assertEquals("公共设施损坏", text(next(list, ComplaintsDetailActivity.class), R.id.d_requesttype));

		List<String> local = local("select IsUpload,PhotoUpload,PhotoFile from Complaints where ComplaintsID=" + id);
		// After upload, both IsUpload and PhotoUpload are -1.
		assertEquals(Arrays.asList("-1", "-1"), local.subList(0, 2));
		// GpsCenter on the server holds the sent pair to five decimals followed by a converted
		// pair; PhotoFile matches the local file name.
		assertEquals(Arrays.asList("1", "10", "18", "路灯损坏", "118.78050,32.04050,118.79213,32.04471", local.get(2)),
				server(server, "select GridID,EventTypeID,RequestTypeID,RequContent,GpsCenter,PhotoFile from Complaints where ComplaintsID=?", id));
		// The stored photo must match the local file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(baseinfo.CityDirector + local.get(2)).toPath()),
				Files.readAllBytes(DataServer.photo(server, "Complaints", id, local.get(2)).toPath()));
	}

	@Test
	public void outdoorReportIsRefusedWithoutPhotoOrGpsFix() throws Exception {
		Device.signIn();
		Device.startService();
		ComplaintsAddCityActivity form = form(list(20, "背街小巷不洁"), ComplaintsAddCityActivity.class);
		// Without a photo, the photo check refuses first; with a photo but no location, the GPS
		// check refuses next.
		camera(form, false);
		form.findViewById(R.id.event_bnt_save).performClick();
		assertEquals("室外事件需要照片", toast());
		form.findViewById(R.id.event_bnt_photo).performClick();
		camera(form, true);
		form.findViewById(R.id.event_bnt_save).performClick();
		assertEquals("未获得GPS坐标", toast());
		// Neither refusal leaves a saved row.
		assertEquals("0", local("select count(1) from Complaints where ComplaintsID>0").get(0));
	}

	@Test
	public void otherPregnancyRentalAndDisputeReportsAreListedAndReachTheServer() throws Exception {
		BackendServer server = Device.signIn();
		Device.startService();
		ComplaintsListActivity list = list(90, "其他");
		ComplaintsAddEventActivity other = form(list, ComplaintsAddEventActivity.class);
		// The 其他 form saves without a photo.
		camera(other, false);
		((EditText) other.findViewById(R.id.add_eventname)).setText("广告牌松动");
		int id = save(list, other, R.id.event_bnt_save);
		assertEquals("其他", row(list, R.id.check_list, 0, R.id.ws_title));
		assertEquals(Arrays.asList("90", "广告牌松动"), server(server, "select EventTypeID,RequContent from Complaints where ComplaintsID=?", id));

		list = list(30, "新增孕妇");
		ComplaintsAddPersonalActivity pregnant = form(list, ComplaintsAddPersonalActivity.class);
		// First building, second room, first resident; the form shows the choices joined by
		// dashes.
		chain(pregnant, 0, 1, 0);
		assertEquals("幸福小区-1栋-幸福路1号1栋102室-孙丽", text(pregnant, R.id.add_eventproperty));
		id = save(list, pregnant, R.id.event_bnt_save);
		assertEquals("孙丽", row(list, R.id.check_list, 0, R.id.ws_title));
		// RoomID and PersonalID are the server ids of the picked room and resident, and RequUser
		// and RequSex come from that resident.
		assertEquals(Arrays.asList("30", "2", "4", "孙丽", "女"),
				server(server, "select EventTypeID,RoomID,PersonalID,RequUser,RequSex from Complaints where ComplaintsID=?", id));

		list = list(40, "居民房屋出租");
		ComplaintsAddRoomActivity rental = form(list, ComplaintsAddRoomActivity.class);
		// -1 skips the resident picker for a rental report.
		chain(rental, 1, 0, -1);
		id = save(list, rental, R.id.event_bnt_save);
		assertEquals("2栋幸福路1号2栋201室", row(list, R.id.check_list, 0, R.id.ws_title));
		assertEquals(Arrays.asList("40", "3"), server(server, "select EventTypeID,RoomID from Complaints where ComplaintsID=?", id));

		list = list(60, "邻里纠纷矛盾");
		ComplaintsAddContradictionActivity dispute = form(list, ComplaintsAddContradictionActivity.class);
		chain(dispute, 0, 0, 0);
		// choose_cp2 switches the pickers to the second party. The first party lands in RoomID and
		// PersonalID, the second in RequTogetherID and RequTogether.
		dispute.findViewById(R.id.choose_cp2).performClick();
		chain(dispute, 0, 1, 0);
		((EditText) dispute.findViewById(R.id.add_c_reason)).setText("噪音扰民");
		// The dispute form saves through its title button, not event_bnt_save.
		id = save(list, dispute, R.id.title_btn1);
		assertEquals("陈建国", row(list, R.id.check_list, 0, R.id.ws_title));
		assertEquals(Arrays.asList("60", "1", "1", "4", "幸福小区-1栋-幸福路1号1栋102室-孙丽", "噪音扰民"), server(server,
				"select EventTypeID,RoomID,PersonalID,RequTogetherID,RequTogether,RequContent from Complaints where ComplaintsID=?", id));
	}

	@Test
	public void reportsOnPeopleAndRoomsAreRefusedWithoutThePersonOrRoom() throws Exception {
		Device.signIn();
		Device.startService();
		// Each form is saved with nothing picked and must answer with its own prompt.
		form(list(30, "新增孕妇"), ComplaintsAddPersonalActivity.class).findViewById(R.id.event_bnt_save).performClick();
		assertEquals("请选择怀孕人员!", toast());
		form(list(40, "居民房屋出租"), ComplaintsAddRoomActivity.class).findViewById(R.id.event_bnt_save).performClick();
		assertEquals("请选择出租房屋!", toast());
		form(list(60, "邻里纠纷矛盾"), ComplaintsAddContradictionActivity.class).findViewById(R.id.title_btn1).performClick();
		assertEquals("请选择人员!", toast());
		assertEquals("0", local("select count(1) from Complaints where ComplaintsID>0").get(0));
	}

	@Test
	public void completedReportIsShownAndItsDoneReplyWithPhotoReachesTheServer() throws Exception {
		BackendServer server = Device.signIn();
		IMService service = Device.startService();
		int id = serverComplaint(server);
		// The report is created on the server and then pushed as done, so its detail offers 回复.
		pushDone(service, id, "", 0);
		ComplaintsListActivity list = list(10, "公共设施损坏");
		((ListView) list.findViewById(R.id.check_list)).performItemClick(null, 0, 0);
		ComplaintsDetailActivity detail = next(list, ComplaintsDetailActivity.class);
		assertEquals("公共设施损坏", text(detail, R.id.d_requesttype));
		assertEquals("路灯不亮", text(detail, R.id.d_requsubject));
		assertEquals("幸福路路灯不亮", text(detail, R.id.d_requcontent));
		assertEquals("已办结", text(detail, R.id.d_status));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.title_btn1).getVisibility());
		assertEquals("回复", ((TextView) detail.findViewById(R.id.title_btn1).findViewById(R.id.title_btn_tv)).getText().toString());

		detail.findViewById(R.id.title_btn1).performClick();
		ComplaintsReplyActivity reply = next(detail, ComplaintsReplyActivity.class);
		camera(reply, true);
		((EditText) reply.findViewById(R.id.reply_edit)).setText("已修复");
		reply.findViewById(R.id.reply_ok).performClick();
		assertTrue(reply.isFinishing());
		uploaded();
		List<String> local = local("select IsReply,ReplyContent from Complaints where ComplaintsID=" + id);
		// Locally IsReply is "11", while the server keeps 1. ReplyContent holds the reply, then a
		// pipe, then the photo name, so "已修复|a.jpg" gives a.jpg.
		assertEquals("11", local.get(0));
		String photo = local.get(1).split("\\|")[1];
		assertEquals(Arrays.asList("1", "已修复", photo), server(server, "select IsReply,ReplyContent,ReplyPhoto from Complaints where ComplaintsID=?", id));
		assertArrayEquals(Files.readAllBytes(new File(baseinfo.CityDirector + photo).toPath()),
				Files.readAllBytes(DataServer.photo(server, "Complaints", id, photo).toPath()));

		// A rebuilt detail rereads the row: the reply gets its prefix, the picture shows, and 回复
		// is no longer offered.
		detail = Robolectric.buildActivity(ComplaintsDetailActivity.class, detail.getIntent()).setup().get();
		assertEquals("(已处理完毕)已修复", text(detail, R.id.d_replycontent));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.d_replaypicture1).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.title_btn1).getVisibility());
	}

	@Test
	public void downloadFetchesTheGridsReportsFromTheServer() throws Exception {
		Device.signIn();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Download returns how many reports it fetched; at least one is expected, and report 100
		// must arrive with these fields.
		int count = complaintsapp.Download(db);
		db.close();
		assertTrue(count >= 1);
		assertEquals(Arrays.asList("派遣", "求助", "办理中", "电话", "楼道灯不亮", "118.7805,32.0405"),
				local("select StepName,RequestType,Status,DataSource,RequSubject,GpsCenter from Complaints where ComplaintsID=100"));
	}
}
