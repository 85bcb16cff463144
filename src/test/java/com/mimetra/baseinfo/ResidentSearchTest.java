/*
 * Tests for the password gate and the resident search. Wrong or empty passwords must keep the gate
 * open. The right one must return code 20 so the caller goes on. The search form's filters (name,
 * sex, ID number, age or age range, and type) must reach PersonalMngActivity as extras and narrow
 * its list. Each check opens screens through the Screens helpers and compares the intents they
 * start and the labels they show.
 */
package com.mimetra.baseinfo;

import static com.mimetra.baseinfo.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class ResidentSearchTest {

	@Test
	public void wrongPasswordIsRefusedAndTheRightOneOpensTheResidents() throws Exception {
		Device.signIn();
		RoomMngActivity rooms = open(RoomMngActivity.class, new Intent().putExtra("buildingid", "1"));
		// Row 1 is room 2.
		tap(rooms, R.id.building_to_room_list, 1);
		// After a wrong password, the gate shows a toast and stays open, so unlock delivers no
		// result to the rooms screen.
		PersonalPasswordActivity gate = unlock(rooms, "654321");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(gate.isFinishing());

		tap(rooms, R.id.building_to_room_list, 1);
		// An empty password is refused too.
		assertFalse(unlock(rooms, "").isFinishing());

		tap(rooms, R.id.building_to_room_list, 1);
		gate = unlock(rooms, Device.PASSWORD);
		// The right password returns 20, after which the rooms screen starts the resident list for
		// room 2.
		assertEquals(20, shadowOf(gate).getResultCode());
		Intent people = shadowOf(rooms).getNextStartedActivity();
		assertEquals(PersonalMngActivity.class.getName(), people.getComponent().getClassName());
		assertEquals("2", people.getStringExtra("roomid"));

		// leaving the gate by its back button closes the search form behind it
		PersonalQueryActivity query = open(PersonalQueryActivity.class, new Intent());
		// The search form asks for the password as soon as it opens.
		Intent request = shadowOf(query).getNextStartedActivityForResult().intent;
		PersonalPasswordActivity back = open(PersonalPasswordActivity.class, request);
		back.findViewById(R.id.title_btn4).performClick();
		// The back button's result code is passed to the form, which must then finish.
		shadowOf(query).receiveResult(request, shadowOf(back).getResultCode(), null);
		assertTrue(query.isFinishing());
	}

	@Test
	public void searchByNameAndTypeFindsTheResidentAndOpensHerRoom() throws Exception {
		Device.signIn();
		PersonalQueryActivity query = open(PersonalQueryActivity.class, new Intent());
		// The form stays open once the password is accepted.
		unlock(query, Device.PASSWORD);
		assertFalse(query.isFinishing());
		((EditText) query.findViewById(R.id.ps_name)).setText("孙");
		// Chooses item 1 in the type dialog, confirms it, and then runs the main looper so the
		// chosen label is applied.
		query.findViewById(R.id.ps_type).performClick();
		AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = types.getListView();
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("在职", text(query, R.id.ps_type));
		query.findViewById(R.id.ps_query).performClick();

		Intent search = shadowOf(query).getNextStartedActivity();
		// The type is sent as its code, not its label.
		assertEquals("20", search.getStringExtra("pstype"));
		PersonalMngActivity found = open(PersonalMngActivity.class, search);
		assertEquals(1, rows(found, R.id.personal_list));
		// Search results show ethnic group and sex in the brackets.
		assertEquals("【户主】孙丽(回族女)", text(row(found, R.id.personal_list, 0), R.id.personal_name));

		// Tapping a search result opens the resident list of that resident's room, which has two
		// rows.
		PersonalMngActivity room = open(PersonalMngActivity.class, tap(found, R.id.personal_list, 0));
		assertEquals("幸福路1号1栋102室", text(room, R.id.chat_WarnNote));
		assertEquals(2, rows(room, R.id.personal_list));
	}

	@Test
	public void searchFiltersBySexIdNumberAgeAndType() throws Exception {
		Device.signIn();
		// Ages are worked out from the current year, so the expected results hold in any year; for
		// example, a person born in 1992 is searched for as year minus 1992.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(Arrays.asList("陈建国", "刘秀英", "陈晨", "孙丽", "周福生"), search("", "", "", "", ""));
		assertEquals(Arrays.asList("刘秀英", "孙丽"), search("", "女", "", "", ""));
		// An unrecognised sex value such as "F" does not filter, so all five residents come back.
		assertEquals(5, search("", "F", "", "", "").size());
		assertEquals(Arrays.asList("陈建国", "陈晨"), search("陈", "男", "", "", ""));
		// A fragment of the ID number is enough to match.
		assertEquals(Arrays.asList("陈晨"), search("", "", "0033", "", ""));
		assertEquals(Arrays.asList("陈晨"), search("", "", "", String.valueOf(year - 1992), ""));
		// "a-b" is an inclusive age range, and "a-" on the next line has no upper limit.
		assertEquals(Arrays.asList("陈建国", "刘秀英"), search("", "", "", (year - 1967) + "-" + (year - 1965), ""));
		assertEquals(Arrays.asList("周福生"), search("", "", "", (year - 1950) + "-", ""));
		assertEquals(Arrays.asList("陈晨", "孙丽"), search("", "", "", "", "20"));
		// A name containing a quote finds nothing, and the search does not fail.
		assertEquals(0, search("陈'", "", "", "", "").size());
	}

	/** The names PersonalMngActivity lists for PersonalQueryActivity's extras. */
	private static List<String> search(String name, String sex, String card, String age, String type) {
		PersonalMngActivity found = open(PersonalMngActivity.class, new Intent().putExtra("psname", name).putExtra("pssex", sex)
				.putExtra("pscard", card).putExtra("psyear", age).putExtra("pstype", type).putExtra("IsNewPersonal", 2));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows(found, R.id.personal_list); i++)
			names.add(text(row(found, R.id.personal_list, i), R.id.personal_name).replaceAll("【.*】|\\(.*\\)", ""));
		return names;
	}
}
