/*
 * Drives the event screens from the type list through a type's place list to its report form. Two
 * replies are first pushed through the service as comma-joined messages. The test then opens the
 * type list and follows taps into the screens they start. Each next() call builds the screen from
 * the intent the previous tap recorded and takes that intent from the queue. So every tap must be
 * followed by its own next() or report() before the next tap on the same screen.
 */
package com.mimetra.event;

import static com.mimetra.event.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mimetra.common.baseinfo;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class EventTypesTest {

	@Test
	public void typesShowCountsAndTheNewestEventAndEachTypeReportsOnItsOwnForm() throws Exception {
		signIn();
		IMService service = Device.startService();
		// the server answers two of this device's place reports
		push(service, "GridEventCheck1", 511, 9011, 1, 10, "2024-05-01 09:10:00", "路灯损坏", "2024-05-02 10:00:00", "已修复",
				baseinfo.DvcID, 7, "城管科");
		push(service, "GridEventCheck1", 512, 9012, 1, 10, "2024-05-04 09:10:00", "垃圾未清运", "2024-05-05 10:00:00", "已清运",
				baseinfo.DvcID, 8, "环卫所");
		EventMainActivity types = open(EventMainActivity.class, new Intent());
		assertEquals("事件上报", text(types, R.id.title));
		// One row per event type, seven in all; the forms loop below counts on this order.
		assertEquals(7, rows(types, R.id.interview_list));
		assertEquals("新增孕妇", text(types, R.id.interview_list, 2, R.id.ws_title));
		assertEquals("(无记录)", text(types, R.id.interview_list, 2, R.id.ws_left));
		// A type with no events shows the no-record text and hides its new flag.
		assertEquals(View.GONE, row(types, R.id.interview_list, 2).findViewById(R.id.ws_new_flag).getVisibility());
		assertEquals("公共设施损坏", text(types, R.id.interview_list, 0, R.id.ws_title));
		// Row 0 counts both pushed reports and shows the name and date of the later-dated one.
		assertEquals("共2条", text(types, R.id.interview_list, 0, R.id.ws_time));
		assertEquals("垃圾未清运", text(types, R.id.interview_list, 0, R.id.ws_left));
		assertEquals("2024-05-04", text(types, R.id.interview_list, 0, R.id.ws_right));
		assertEquals(View.VISIBLE, row(types, R.id.interview_list, 0).findViewById(R.id.ws_new_flag).getVisibility());

		// In the place list the later report sits at position 0 and the older one at position 1,
		// which is why tapping 1 starts a screen with EventID 9011.
		tap(types, R.id.interview_list, 0);
		EventListActivity places = next(types, EventListActivity.class);
		assertEquals("公共设施损坏", text(places, R.id.title));
		assertEquals(2, rows(places, R.id.event_list));
		assertEquals("公共设施损坏", text(places, R.id.event_list, 0, R.id.ws_title));
		assertEquals("垃圾未清运", text(places, R.id.event_list, 0, R.id.ws_left));
		assertEquals("回复1条", text(places, R.id.event_list, 0, R.id.ws_right));
		assertEquals("new", text(places, R.id.event_list, 0, R.id.ws_new_flag));
		tap(places, R.id.event_list, 1);
		assertEquals("9011", shadowOf(places).getNextStartedActivity().getStringExtra("EventID"));

		// report() here reads the form of the type opened from row 0, whose EventTypeID is 10.
		assertEquals(10, report(places).getIntExtra("EventTypeID", 0));
		tap(types, R.id.interview_list, 5);
		assertEquals("邻里纠纷矛盾", report(next(types, EventListActivity.class)).getStringExtra("EventType"));
		// each type's Reserve picks its form: 10 20 30 40 50 60 90
		Class<?>[] forms = { EventAddCityActivity.class, EventAddCityActivity.class, EventAddPersonalActivity.class,
				EventAddRoomActivity.class, EventAddCityActivity.class, EventAddPersonalActivity.class, EventAddCityActivity.class };
		// forms[i] is the form expected for type row i; several types share one form.
		for (int i = 0; i < forms.length; i++) {
			tap(types, R.id.interview_list, i);
			assertEquals(forms[i].getName(), report(next(types, EventListActivity.class)).getComponent().getClassName());
		}
	}

	/** The list's "报告": the form it opens. */
	private static Intent report(Activity list) {
		// The title button starts the form for a result, so the intent is read from the for-result
		// queue, which it leaves on being read.
		list.findViewById(R.id.title_btn1).performClick();
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}
}
