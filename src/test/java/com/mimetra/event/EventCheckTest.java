/*
 * Tests the event check flow. The server's database gets an event assigned to grid 1, a
 * GridEventCheck2 push tells the device, and the device's lists and detail screen show it. The
 * first test replies on the detail screen and follows the reply into the local Event row and then
 * the server's GridEventCheck row, after which the list marks the row as replied. The second uses
 * the older check list screen: it checks that a push arriving while the screen is shown adds a
 * row, and that pausing the screen unregisters its broadcast receiver.
 */
package com.mimetra.event;

import static com.mimetra.event.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EventCheckTest {

	/** An event that the server's staff entered and handed to the sample grid (1): its GridEvent id. */
	static int assign(BackendServer server, String name) throws Exception {
		// The event is inserted with fixed department, grid, room and type values, and only the
		// create time and name are bound; its generated key is the EventID.
		try (PreparedStatement ps = server.db().prepareStatement("insert into GridEvent(DvcID, RecID, DeptID, GridID, RoomID, PersonalID,"
				+ " EventPropertyID, EventTypeID, CreateTime, EventName) values('', 0, 107, 1, 2, 0, 2, 40, ?, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, "2024-05-03 08:00:00");
			ps.setString(2, name);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			int id = keys.getInt(1);
			// The GridEventCheck row starts with IsCheck 0 for grid 1 and is the row the device's
			// reply later fills.
			run(server, "insert into GridEventCheck(EventID, GridID, IsCheck) values(?, 1, 0)", id);
			return id;
		}
	}

	/** The server pushes the assignment (GridEventCheck2) to the device. */
	static void push2(BackendServer server, IMService service, int event) throws Exception {
		// The fields are read back from the server so they match what assign stored: the check
		// row's id, the event id, then the same 2 and 40 that assign inserted, the create time and
		// the event's name. For event 5 with check row 9 the message value starts "9,5,2,40,".
		push(service, "GridEventCheck2", server(server, "select EventCheckID from GridEventCheck where EventID=?", event).get(0), event, 2, 40,
				"2024-05-03 08:00:00", server(server, "select EventName from GridEvent where EventID=?", event).get(0), "社区");
	}

	@Test
	public void assignedEventIsListedAndItsReplyUpdatesTheServersCheckRow() throws Exception {
		BackendServer server = signIn();
		// The service has to be running before push2, because push hands the message to it.
		IMService service = Device.startService();
		int event = assign(server, "核实出租房");
		push2(server, service, event);
		// The list opens only after the push, so the event is already on the device when the list
		// loads.
		ReplyMainActivity assigned = open(ReplyMainActivity.class, new Intent());
		assertEquals("事件落实", text(assigned, R.id.title));
		assertEquals("居民房屋出租", text(assigned, R.id.event_list, 0, R.id.ws_title));
		assertEquals("核实出租房", text(assigned, R.id.event_list, 0, R.id.ws_left));
		assertEquals("2024-05-03", text(assigned, R.id.event_list, 0, R.id.ws_time));
		// A fresh assignment has no reply yet: the right-hand text is empty and the row carries
		// the new flag.
		assertEquals("", text(assigned, R.id.event_list, 0, R.id.ws_right));
		assertEquals("new", text(assigned, R.id.event_list, 0, R.id.ws_new_flag));

		tap(assigned, R.id.event_list, 0);
		EventDetailActivity detail = next(assigned, EventDetailActivity.class);
		assertEquals("核实出租房", text(detail, R.id.d_eventname));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.replycheckinfo).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.l_eventcheck).getVisibility());
		((EditText) detail.findViewById(R.id.reply_checkinfo)).setText("已核实，房屋已出租");
		// The reply button shows the typed text as the check info, empties the input and writes
		// the text to the local Event row.
		detail.findViewById(R.id.replycheckinfo_btu).performClick();
		assertEquals("已核实，房屋已出租", text(detail, R.id.d_checkinfo));
		assertEquals("", text(detail, R.id.reply_checkinfo));
		assertEquals("已核实，房屋已出租", local("select CheckInfo from Event where EventID=" + event).get(0));
		// The server's check row is read only after the queued EventCheckInfo message is done.
		Device.queueDone("EventCheckInfo");
		// The reply fills the check row with the signed-in user, IsCheck 1 and the text; CheckDate
		// is checked apart because its value depends on the clock, and "null" in the row would
		// mean it stayed empty.
		assertEquals(Arrays.asList("wg001", "张伟", "1", "已核实，房屋已出租"),
				server(server, "select UserId,UserName,IsCheck,CheckText from GridEventCheck where EventID=?", event).subList(0, 4));
		assertFalse(server(server, "select CheckDate from GridEventCheck where EventID=?", event).contains("null"));

		// Opening the list again rereads the stored events, so the row now shows the reply and
		// hides the new flag.
		assigned = open(ReplyMainActivity.class, new Intent());
		assertEquals("已回复", text(assigned, R.id.event_list, 0, R.id.ws_right));
		assertEquals(View.GONE, row(assigned, R.id.event_list, 0).findViewById(R.id.ws_new_flag).getVisibility());
	}

	@Test
	public void olderCheckListShowsAssignedEventsAndLetsGoOfItsReceiverWhenLeft() throws Exception {
		BackendServer server = signIn();
		IMService service = Device.startService();
		int first = assign(server, "核实出租房"), second = assign(server, "清理楼道");
		// Only the first event is pushed before the screen opens, so the list starts with one row.
		push2(server, service, first);
		ActivityController<EventCheckListActivity> screen = Robolectric.buildActivity(EventCheckListActivity.class).setup();
		EventCheckListActivity list = screen.get();
		assertEquals("事件落实", text(list, R.id.title));
		assertEquals(View.GONE, list.findViewById(R.id.empty_checklist).getVisibility());
		assertEquals("信息落实", text(list, R.id.event_checklist, 0, R.id.eventname));
		assertEquals("核实出租房", text(list, R.id.event_checklist, 0, R.id.eventtype));
		assertEquals("new", text(list, R.id.event_checklist, 0, R.id.event_is_new));
		tap(list, R.id.event_checklist, 0);
		// The tap passes EventID as a string extra, read here straight from the shadow's queue
		// instead of through next.
		assertEquals(String.valueOf(first), shadowOf(list).getNextStartedActivity().getStringExtra("EventID"));
		push2(server, service, second);
		// The second push arrives while the screen is shown, and a row count of 2 shows that the
		// screen's receiver added it without a reopen.
		assertEquals(2, rows(list, R.id.event_checklist));

		// Once paused, no registered receiver may be the screen's messageReceiver, so pushes stop
		// reaching a screen that is not in front.
		screen.pause();
		for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(registered.getBroadcastReceiver() == list.messageReceiver);
	}
}
