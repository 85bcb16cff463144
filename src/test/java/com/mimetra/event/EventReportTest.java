/*
 * Tests reporting events from the device. A report form is opened from a list screen's title
 * button, filled and saved, its upload is waited for, and the server's GridEvent row found by
 * DvcID and RecID is compared with the local Event row. The first test covers person and room
 * reports and a server reply shown in the list and detail screen with its link to the person or
 * room; the second a place report with GPS fix and photo whose bytes must reach the server; the
 * third the toasts a form gives when person, room, fix or photo is missing, or when GPS is off.
 * Tests that upload wait again in finally so no session runs into the next test.
 */
package com.mimetra.event;

import static com.mimetra.event.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mimetra.personal.PersonalDetailActivity;
import com.mimetra.baseinfo.RoomDetailActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.PhotoActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;
import stubserver.DataServer;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest {

	/** The list's "报告": the form it opened. */
	static <T extends Activity> T form(EventListActivity list, Class<T> type) {
		// The title button starts the form, and next fails unless the started screen is of the
		// given class.
		list.findViewById(R.id.title_btn1).performClick();
		return next(list, type);
	}

	/** Saves the form and hands its result back to the list. */
	static void save(EventListActivity list, Activity form) {
		form.findViewById(R.id.event_bnt_save).performClick();
		// The toast is checked before back, because only the latest toast can be read; back then
		// gives the list the form's result so it lists the new row.
		assertEquals("已保存", toast());
		back(list, form);
	}

	@Test
	public void personAndRoomReportsAreListedUploadedAndShownWithTheServersReplyAndTheirLink() throws Exception {
		BackendServer server = signIn();
		IMService service = Device.startService();
		try {
			EventListActivity people = list(60, "邻里纠纷矛盾", 1);
			EventAddPersonalActivity person = form(people, EventAddPersonalActivity.class);
			chain(person, 0, 0, 0, 0);
			// The chosen person shows as community, building, room and name joined by dashes.
			assertEquals("幸福小区-1栋-幸福路1号1栋101室-陈建国", text(person, R.id.add_eventproperty));
			person.findViewById(R.id.EventCityWords).performClick();
			pick(person, next(person, ChooseActivity.class), R.id.choose_list, 0);
			save(people, person);
			uploaded(); // the save itself starts the upload
			List<String> own = local("select EventID,RecID from Event where PersonalID=1");
			// The uploaded row is found by the device id and the local RecID, and must carry the
			// same EventID as the local row, with room 1, person 1, type 60, the signed-in user
			// and grid 1.
			assertEquals(Arrays.asList(own.get(0), "1", "1", "60", "邻里纠纷", "wg001", "1"), server(server,
					"select EventID,RoomID,PersonalID,EventTypeID,EventName,UserId,GridID from GridEvent where DvcID=? and RecID=?",
					baseinfo.DvcID, own.get(1)));

			EventListActivity rooms = list(40, "居民房屋出租", 2);
			EventAddRoomActivity room = form(rooms, EventAddRoomActivity.class);
			chain(room, 0, 0, 1, -1);
			assertEquals("幸福小区-1栋-幸福路1号1栋102室", text(room, R.id.add_eventproperty));
			((EditText) room.findViewById(R.id.add_eventname)).setText("楼道堆物");
			save(rooms, room);
			uploaded();
			List<String> flat = local("select EventID,RecID from Event where RoomID=2");
			// A room report carries PersonalID 0 on the server.
			assertEquals(Arrays.asList(flat.get(0), "0", "40", "楼道堆物"), server(server,
					"select EventID,PersonalID,EventTypeID,EventName from GridEvent where DvcID=? and RecID=?", baseinfo.DvcID, flat.get(1)));
			// In the room list the row shows building and room as title and the typed name; a
			// report made on the device carries no new flag.
			assertEquals("1栋幸福路1号1栋102室", text(rooms, R.id.event_list, 0, R.id.ws_title));
			assertEquals("楼道堆物", text(rooms, R.id.event_list, 0, R.id.ws_left));
			assertEquals(View.GONE, row(rooms, R.id.event_list, 0).findViewById(R.id.ws_new_flag).getVisibility());

			// The reply push names the local EventID and RecID so it lands on that report; the
			// person list then shows one reply and the new flag.
			push(service, "GridEventCheck1", 521, own.get(0), 1, 60, "2024-05-01 09:10:00", "邻里纠纷", "2024-05-02 10:00:00", "已找到",
					baseinfo.DvcID, own.get(1), "派出所");
			assertEquals("陈建国", text(people, R.id.event_list, 0, R.id.ws_title));
			assertEquals("幸福路1号1栋幸福路1号1栋101室", text(people, R.id.event_list, 0, R.id.ws_left));
			assertEquals("回复1条", text(people, R.id.event_list, 0, R.id.ws_right));
			assertEquals("new", text(people, R.id.event_list, 0, R.id.ws_new_flag));
			tap(people, R.id.event_list, 0);
			EventDetailActivity detail = next(people, EventDetailActivity.class);
			assertEquals("邻里纠纷矛盾", text(detail, R.id.d_eventtype));
			assertEquals("幸福路1号1栋幸福路1号1栋101室陈建国和别人有矛盾", text(detail, R.id.d_source));
			assertEquals("邻里纠纷", text(detail, R.id.d_eventname));
			assertEquals(View.GONE, detail.findViewById(R.id.replycheckinfo).getVisibility());
			assertEquals(1, rows(detail, R.id.checklist));
			assertEquals("派出所", text(detail, R.id.checklist, 0, R.id.d_deptname));
			assertEquals("已找到", text(detail, R.id.checklist, 0, R.id.d_checktext));
			// Opening the detail marks the event as read, so IsNew turns 0.
			assertEquals("0", local("select IsNew from Event where PersonalID=1").get(0));
			// The detail button's text names the kind of record the report links to, and the
			// button starts that record's screen with its id as a string extra.
			detail.findViewById(R.id.btnDetail).performClick();
			assertEquals("查看孕妇信息", text(detail, R.id.btnDetail));
			assertEquals("1", next(detail, PersonalDetailActivity.class).getIntent().getStringExtra("personalid"));
			// no message of the server carries PersonalNames: a stored event that holds them names the other party
			Device.localSql("update Event set PersonalNames='孙丽' where EventID=" + own.get(0));
			// A new detail screen is opened so it reads the edited row.
			tap(people, R.id.event_list, 0);
			assertEquals("幸福路1号1栋幸福路1号1栋101室陈建国和孙丽有矛盾", text(next(people, EventDetailActivity.class), R.id.d_source));

			tap(rooms, R.id.event_list, 0);
			detail = next(rooms, EventDetailActivity.class);
			// A room report without a server reply shows no check section.
			assertEquals(View.GONE, detail.findViewById(R.id.l_eventcheck).getVisibility());
			detail.findViewById(R.id.btnDetail).performClick();
			assertEquals("查看房屋信息", text(detail, R.id.btnDetail));
			assertEquals("2", next(detail, RoomDetailActivity.class).getIntent().getStringExtra("roomid"));
		} finally {
			uploaded();
		}
	}

	@Test
	public void placeReportWithPhotoAndFixReachesTheServerWithItsPhoto() throws Exception {
		BackendServer server = signIn();
		Device.startService();
		try {
			EventListActivity places = list(10, "公共设施损坏", 3);
			EventAddCityActivity place = form(places, EventAddCityActivity.class);
			// The form shows its GPS hint toast when it opens, before any fix.
			assertEquals("获取GPS坐标大约需要10-30秒，请在取得GPS坐标后再拍照。", toast());
			gps(place, 118.7805, 32.0405);
			// A fix makes the GPS center view visible.
			assertEquals(View.VISIBLE, place.findViewById(R.id.event_gpscenter).getVisibility());
			// A picture that decodes gives the preview a drawable, which a cancelled camera would
			// not.
			camera(place, true);
			assertNotNull(((ImageView) place.findViewById(R.id.event_picture)).getDrawable());
			((EditText) place.findViewById(R.id.add_eventname)).setText("路灯损坏");
			save(places, place);
			uploaded();

			List<String> local = local("select EventID,RecID,PhotoFile,PhotoSize,GpsCenter from Event");
			File photo = new File(baseinfo.CityDirector + local.get(2));
			// GpsCenter is stored with five decimals, so 118.7805,32.0405 becomes
			// "118.78050,32.04050"; the server's PhotoSize must equal the file's length on the
			// device.
			assertEquals(Arrays.asList(local.get(0), "10", "路灯损坏", "118.78050,32.04050", local.get(2), String.valueOf(photo.length())),
					server(server, "select EventID,EventTypeID,EventName,GpsCenter,PhotoFile,PhotoSize from GridEvent where DvcID=? and RecID=?",
							baseinfo.DvcID, local.get(1)));
			assertEquals(local.get(3), String.valueOf(photo.length()));
			// The server's stored photo must match the device's file byte for byte.
			assertArrayEquals(Files.readAllBytes(photo.toPath()),
					Files.readAllBytes(DataServer.photo(server, "GridEvent", Integer.parseInt(local.get(0)), local.get(2)).toPath()));
			assertEquals("路灯损坏", text(places, R.id.event_list, 0, R.id.ws_left));
			tap(places, R.id.event_list, 0);
			assertNotNull(((ImageView) next(places, EventDetailActivity.class).findViewById(R.id.d_event_pic)).getDrawable());
		} finally {
			// Waiting in finally keeps an upload started here from running on into the next test.
			uploaded();
		}
	}

	@Test
	public void formsRefuseAMissingPersonRoomFixOrPhoto() throws Exception {
		signIn();
		Device.startService();
		// Saving the person form with nobody chosen is refused with a toast.
		form(list(30, "新增孕妇", 1), EventAddPersonalActivity.class).findViewById(R.id.event_bnt_save).performClick();
		assertEquals("请选择怀孕人员!", toast());
		form(list(40, "居民房屋出租", 2), EventAddRoomActivity.class).findViewById(R.id.event_bnt_save).performClick();
		assertEquals("请选择出租房屋!", toast());

		EventAddCityActivity place = form(list(20, "背街小巷不洁", 3), EventAddCityActivity.class);
		// A cancelled camera leaves the form without a photo.
		camera(place, false);
		place.findViewById(R.id.event_bnt_save).performClick();
		// Without a fix the save is refused for GPS first; only with a fix does the missing photo
		// refuse it, so the fix is checked before the photo.
		assertEquals("请等待获取GPS坐标!", toast());
		gps(place, 118.7805, 32.0405);
		place.findViewById(R.id.event_bnt_save).performClick();
		assertEquals("城市管理事件需要照片", toast());
		// None of the refused saves wrote an Event row.
		assertEquals("0", local("select count(1) from Event").get(0));

		EventListActivity list = list(50, "社区突发事件", 3);
		// GPS is turned off through the shadow before the form opens, so the form finds it off
		// when it is created.
		shadowOf((LocationManager) list.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		place = form(list, EventAddCityActivity.class);
		// With GPS off the form still starts the PhotoActivity and then the location settings
		// screen; the two getNextStartedActivity calls take them in the order they were started.
		assertEquals("请开启GPS", toast());
		assertEquals(PhotoActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(place).getNextStartedActivity().getAction());
	}
}
