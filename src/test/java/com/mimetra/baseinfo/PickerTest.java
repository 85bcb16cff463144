/*
 * Checks that each picker screen (grid, cell, building, room and resident) finishes with result
 * code 20 and the tapped row's ID and name, with each choice's ID passed into the next picker's
 * extras. It also checks that the back button cancels.
 */
package com.mimetra.baseinfo;

import static com.mimetra.baseinfo.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	@Test
	public void eachPickerReturnsTheChosenRowWithCode20() throws Exception {
		Device.signIn();
		Intent grid = pick(open(GridSelectActivity.class, new Intent()), R.id.choose_list, 0);
		// The grid ID is an int extra, while the later IDs are strings.
		assertEquals(1, grid.getIntExtra("GridID", 0));

		// Row 1 of grid 1's cell list is cell 2.
		Intent cell = pick(open(CellListActivity.class, new Intent().putExtra("GridID", grid.getIntExtra("GridID", 0))), R.id.cell_list, 1);
		assertEquals("2", cell.getStringExtra("cellid"));
		assertEquals("和谐小区", cell.getStringExtra("cellname"));

		Intent building = pick(open(BuildingListActivity.class, new Intent().putExtra("cellid", cell.getStringExtra("cellid"))),
				R.id.cell_to_building_list, 0);
		// In cell 2, the first building listed is building 3.
		assertEquals("3", building.getStringExtra("buildingid"));
		assertEquals("1栋", building.getStringExtra("buildingname"));

		Intent room = pick(open(RoomListActivity.class, new Intent().putExtra("buildingid", building.getStringExtra("buildingid"))),
				R.id.building_to_room_list, 0);
		assertEquals("4", room.getStringExtra("roomid"));
		assertEquals("和谐路8号1栋101室", room.getStringExtra("roomaddress"));

		Intent person = pick(open(PersonalListActivity.class, new Intent().putExtra("roomid", room.getStringExtra("roomid"))
				.putExtra("IsNewPersonal", 2)), R.id.personal_list, 0);
		assertEquals("5", person.getStringExtra("personalid"));
		assertEquals("周福生", person.getStringExtra("personalname"));

		GridSelectActivity cancelled = open(GridSelectActivity.class, new Intent());
		// title_btn4 is the back button; it finishes the picker with RESULT_CANCELED.
		cancelled.findViewById(R.id.title_btn4).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	/**
	 * Taps the row, asserts that the picker closed with code 20, and returns the result intent it
	 * set.
	 */
	private static Intent pick(Activity picker, int list, int position) {
		tap(picker, list, position);
		assertTrue(picker.isFinishing());
		assertEquals(20, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}
}
