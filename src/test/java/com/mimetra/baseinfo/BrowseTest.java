/*
 * Robolectric tests that walk the base-information screens after Device.signIn: the grid, cell,
 * building, room and resident lists, the long-press detail screens, photo loading, the update
 * action and the empty-list hint. The Screens helpers open each activity directly, read its list
 * rows and capture the intent it starts. Each step passes that intent into the next open call, so
 * a screen only gets the extras the previous screen really sent.
 */
package com.mimetra.baseinfo;

import static com.mimetra.baseinfo.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mimetra.grid.CheckActivity;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Test
	public void walksFromTheGridDownToAResident() throws Exception {
		// Every test signs in first; signIn returns the BackendServer, which the update test uses
		// to change server-side data.
		Device.signIn();
		GridMngActivity grid = open(GridMngActivity.class, new Intent());
		assertEquals("幸福社区第一网格", text(row(grid, R.id.cell_list, 0), R.id.cell_name));
		// The trailing space is part of the leader text as the list shows it.
		assertEquals("张伟 ", text(row(grid, R.id.cell_list, 0), R.id.leadername));
		// the only grid opens at once
		Intent toCells = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(1, toCells.getIntExtra("gridid", 0));

		CellMngActivity cells = open(CellMngActivity.class, toCells);
		// Three rows: two cells plus a trailing search row, checked at index 2.
		assertEquals(3, rows(cells, R.id.cell_list));
		View cell = row(cells, R.id.cell_list, 0);
		assertEquals("幸福小区", text(cell, R.id.cell_name));
		assertEquals("王强", text(cell, R.id.leadername));
		assertEquals("电话:13900000001", text(cell, R.id.leadertel));
		assertEquals("人员检索", text(row(cells, R.id.cell_list, 2), R.id.cell_name));

		// tap returns the intent the row started, which opens the next screen.
		BuildingMngActivity buildings = open(BuildingMngActivity.class, tap(cells, R.id.cell_list, 0));
		assertEquals("幸福小区", text(buildings, R.id.chat_WarnNote));
		View building = row(buildings, R.id.cell_to_building_list, 0);
		assertEquals("1栋", text(building, R.id.buildingname));
		assertEquals("2", text(building, R.id.building_roomcount));
		assertEquals("住宅", text(building, R.id.building_usertype));

		RoomMngActivity rooms = open(RoomMngActivity.class, tap(buildings, R.id.cell_to_building_list, 0));
		View room = row(rooms, R.id.building_to_room_list, 1);
		assertEquals("幸福路1号1栋102室", text(room, R.id.roomaddress));
		assertEquals("【户主】孙丽 (租赁)", text(room, R.id.room_personalname));
		assertEquals("共1人", text(room, R.id.room_personalcount));
		assertEquals("出租(农村)", text(room, R.id.room_personalinfo));

		// Opening a room's residents goes through the password screen first; unlock answers it and
		// hands the result back, and only then does the rooms screen start the resident list.
		tap(rooms, R.id.building_to_room_list, 0);
		unlock(rooms, Device.PASSWORD);
		PersonalMngActivity people = open(PersonalMngActivity.class, shadowOf(rooms).getNextStartedActivity());
		assertEquals("幸福路1号1栋101室", text(people, R.id.chat_WarnNote));
		// Four rows: the room's three residents plus a trailing visit row at index 3.
		assertEquals(4, rows(people, R.id.personal_list));
		View person = row(people, R.id.personal_list, 0);
		assertEquals("【户主】陈建国(男)", text(person, R.id.personal_name));
		// The ID number is shown with its middle digits masked.
		assertEquals("320102********0011", text(person, R.id.personal_carnumber));
		assertEquals("入户走访", text(row(people, R.id.personal_list, 3), R.id.personal_name));
		// The resident ID travels as a string extra.
		assertEquals("1", tap(people, R.id.personal_list, 0).getStringExtra("personalid"));

		// coming back from the only grid's cells leaves the grid screen too
		shadowOf(grid).receiveResult(toCells, Activity.RESULT_CANCELED, null);
		// Delivering RESULT_CANCELED to the grid screen must finish it.
		assertTrue(grid.isFinishing());
	}

	@Test
	public void detailScreensShowCellBuildingRoomAndPerson() throws Exception {
		Device.signIn();
		// the replacement serves PersonalPhoto.aspx from PersonalPhoto/<id>.jpg in its folder (Device's target/backend)
		File photo = new File("target/backend/PersonalPhoto/1.jpg");
		// A 20x10 JPEG, so a loaded photo can later be recognised by its width of 20. Deleting
		// 4.jpg leaves resident 4 with no photo.
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		new File("target/backend/PersonalPhoto/4.jpg").delete();
		try {
			CellMngActivity cells = open(CellMngActivity.class, new Intent().putExtra("gridid", 1));
			// press fires the long-click listener, which opens the detail screen instead of the
			// next list.
			CellDetailActivity cell = open(CellDetailActivity.class, press(cells, R.id.cell_list, 1));
			assertEquals("和谐小区", text(cell, R.id.d_cell_name));
			assertEquals("和谐路8号", text(cell, R.id.d_cell_address));
			assertEquals("和谐物业", text(cell, R.id.companyname));
			assertEquals("赵敏", text(cell, R.id.d_leadername));
			assertEquals("025-84000002", text(cell, R.id.d_leadertel));
			assertEquals("13900000002", text(cell, R.id.d_leadermobil));

			// building 3 has BuildingNo 1 but use 2: the detail must read the use as the list does
			BuildingMngActivity buildings = open(BuildingMngActivity.class, new Intent().putExtra("cellid", "2"));
			// The list's use label is checked first, so the detail screen is compared against the
			// same row.
			assertEquals("商住", text(row(buildings, R.id.cell_to_building_list, 0), R.id.building_usertype));
			BuildingDetailActivity building = open(BuildingDetailActivity.class, press(buildings, R.id.cell_to_building_list, 0));
			assertEquals("商住", text(building, R.id.d_buildinguseful));
			assertEquals("1栋", text(building, R.id.d_buildingname));
			assertEquals("和谐路8号1栋", text(building, R.id.d_buildingaddress));
			assertEquals("1户", text(building, R.id.d_buildingRoomCount));

			RoomMngActivity rooms = open(RoomMngActivity.class, new Intent().putExtra("buildingid", "1"));
			RoomDetailActivity room = open(RoomDetailActivity.class, press(rooms, R.id.building_to_room_list, 0));
			assertEquals("幸福路1号1栋101室", text(room, R.id.d_roomaddress));
			assertEquals("自住", text(room, R.id.d_peopletype));
			assertEquals("商品房", text(room, R.id.d_roomsource));
			assertEquals("共3人", text(room, R.id.d_peoplecount));
			assertEquals("城镇户口", text(room, R.id.d_accounttype));
			assertEquals("89.5平米", text(room, R.id.d_areanumber));
			assertEquals("第6层", text(room, R.id.d_layernumber));
			assertEquals("未出租", text(room, R.id.d_islease));
			assertEquals("陈建国", text(room, R.id.room_personalname));
			assertEquals("男", text(room, R.id.room_sex));
			assertEquals("汉族", text(room, R.id.room_ethnic));
			// The photo is set later than the text, so the test waits for a drawable before
			// checking it.
			Device.waitFor(() -> picture(room, R.id.room_personalpic) != null);
			// The downloaded photo is also saved as a file, under a folder for room 1 and named
			// after resident 1.
			assertTrue(new File("/sdcard/kbstar/grid/personalfile/room1/1.jpg").isFile());
			// A width of 20 shows that the served test image was loaded and not a placeholder.
			assertEquals(20, width(room, R.id.room_personalpic));

			PersonalDetailActivity person = open(PersonalDetailActivity.class, new Intent().putExtra("personalid", "4"));
			assertEquals("孙丽", text(person, R.id.d_personalname));
			assertEquals("女", text(person, R.id.d_sex));
			assertEquals("回族", text(person, R.id.ethnic));
			assertEquals("340104********0044", text(person, R.id.d_personalnumber));
			assertEquals("1370000****", text(person, R.id.d_personaltel));
			assertEquals("在职", text(person, R.id.d_personalstyle));
			assertEquals("户主", text(person, R.id.d_relation));
			Device.waitFor(() -> picture(person, R.id.d_personalpic) != null);
			// With no photo file for resident 4, the view must end up showing the default avatar;
			// the two are compared by the resource they were created from.
			assertEquals(shadowOf(person.getResources().getDrawable(R.drawable.default_avatar)).getCreatedFromResId(),
					shadowOf(((ImageView) person.findViewById(R.id.d_personalpic)).getDrawable()).getCreatedFromResId());
		} finally {
			// Removing the photo keeps other tests from seeing it.
			photo.delete();
		}
	}

	@Test
	public void detailScreensShowWhileTheirPhotoIsStillComing() throws Exception {
		Device.signIn();
		// The returned semaphore holds back the photo answers: until it is released, the screens
		// show their text but no picture, and each release here lets one screen's photo arrive.
		Semaphore photos = Device.heldPhotos(2);
		RoomDetailActivity room = open(RoomDetailActivity.class, new Intent().putExtra("roomid", "1"));
		assertEquals("陈建国", text(room, R.id.room_personalname));
		// Text is already shown while the picture is still missing.
		assertEquals(null, picture(room, R.id.room_personalpic));
		photos.release();
		Device.waitFor(() -> picture(room, R.id.room_personalpic) != null);
		assertEquals(20, width(room, R.id.room_personalpic));
		PersonalDetailActivity person = open(PersonalDetailActivity.class, new Intent().putExtra("personalid", "1"));
		assertEquals("陈建国", text(person, R.id.d_personalname));
		assertEquals(null, picture(person, R.id.d_personalpic));
		photos.release();
		Device.waitFor(() -> picture(person, R.id.d_personalpic) != null);
		assertEquals(20, width(person, R.id.d_personalpic));
	}

	@Test
	public void longPressOpensTheDetailAloneAndTheTapDoesNotFollow() throws Exception {
		Device.signIn();
		CellMngActivity cells = open(CellMngActivity.class, new Intent().putExtra("gridid", 1));
		// hold sends a real touch-down, a wait past the long-press timeout and a touch-up. The
		// long press must start the detail screen, and the next assertion checks that the lift
		// does not also start the tap's screen.
		assertEquals(CellDetailActivity.class.getName(), hold(cells, R.id.cell_list, 0).getComponent().getClassName());
		assertEquals(null, shadowOf(cells).getNextStartedActivity());
		BuildingMngActivity buildings = open(BuildingMngActivity.class, new Intent().putExtra("cellid", "1"));
		assertEquals(BuildingDetailActivity.class.getName(), hold(buildings, R.id.cell_to_building_list, 0).getComponent().getClassName());
		assertEquals(null, shadowOf(buildings).getNextStartedActivity());
		RoomMngActivity rooms = open(RoomMngActivity.class, new Intent().putExtra("buildingid", "1"));
		assertEquals(RoomDetailActivity.class.getName(), hold(rooms, R.id.building_to_room_list, 0).getComponent().getClassName());
		assertEquals(null, shadowOf(rooms).getNextStartedActivity());

		// the pickers stay open: the long press returns no row
		Activity[] pickers = { open(CellListActivity.class, new Intent().putExtra("GridID", 1)),
				open(BuildingListActivity.class, new Intent().putExtra("cellid", "1")),
				open(RoomListActivity.class, new Intent().putExtra("buildingid", "1")) };
		int[] lists = { R.id.cell_list, R.id.cell_to_building_list, R.id.building_to_room_list };
		for (int i = 0; i < pickers.length; i++) {
			// In the pickers too, a long press opens the detail screen and not a choice.
			assertTrue(hold(pickers[i], lists[i], 0).getComponent().getClassName().endsWith("DetailActivity"));
			assertFalse(pickers[i].isFinishing());
		}
	}

	@Test
	public void updateOnTheCellListRefreshesTheRegisterFromTheServer() throws Exception {
		BackendServer server = Device.signIn();
		CellMngActivity cells = open(CellMngActivity.class, new Intent().putExtra("gridid", 1));
		// title_btn1 is the update action; it starts CheckActivity with the four table names,
		// separated by semicolons, in the update extra.
		cells.findViewById(R.id.title_btn1).performClick();
		Intent update = shadowOf(cells).getNextStartedActivity();
		assertEquals(CheckActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("GridCell;GridBuilding;GridRoom;GridPersonal", update.getStringExtra("update"));

		// Only the server copy changes here, so the new name can appear locally only through the
		// update.
		serverLeader(server, "钱进");
		// the last table's row (人口) gets its check mark back when the whole update is done
		Device.localSql("update BaseInfo set IsPersonal=0");
		final ListView tables = (ListView) open(CheckActivity.class, update).findViewById(R.id.init_listview);
		// Row 8 of the update list gets its itemrec mark back only when the whole update has
		// finished, so the test waits for it before reading local data.
		Device.waitFor(() -> ((Map<?, ?>) tables.getAdapter().getItem(8)).get("itemrec") != null);
		// The cell list is reopened so that it reads the refreshed local tables.
		cells = open(CellMngActivity.class, new Intent().putExtra("gridid", 1));
		// Row 1 is cell 2, the cell whose leader was changed on the server.
		assertEquals("钱进", text(row(cells, R.id.cell_list, 1), R.id.leadername));
		// All five residents come back after the refresh.
		assertEquals(5, localInt("select count(*) from GridPersonal"));
	}

	@Test
	public void emptyHintShowsOnlyWithoutRows() throws Exception {
		Device.signIn();
		GridMngActivity grid = open(GridMngActivity.class, new Intent());
		// The empty hint stays hidden while rows exist.
		assertEquals(View.GONE, grid.findViewById(R.id.empty_cell).getVisibility());
		// This clears the automatic start from the single grid, so the later null check sees only
		// new starts.
		shadowOf(grid).clearNextStartedActivities();

		Device.localSql("delete from GridCell");
		CellMngActivity cells = open(CellMngActivity.class, new Intent().putExtra("gridid", 1));
		assertEquals(View.VISIBLE, cells.findViewById(R.id.empty_cell).getVisibility());
		// With no cells left, only the search row remains, and tapping it opens the search form.
		assertEquals(1, rows(cells, R.id.cell_list));
		assertEquals(PersonalQueryActivity.class.getName(), tap(cells, R.id.cell_list, 0).getComponent().getClassName());

		Device.localSql("delete from ComplaintsGrid");
		grid = open(GridMngActivity.class, new Intent());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.empty_cell).getVisibility());
		// With no grids, the grid screen does not open a cell list on its own.
		assertEquals(null, shadowOf(grid).getNextStartedActivity());
	}

	private static Drawable picture(Activity a, int id) {
		// Null while no image has been set on the view.
		return ((ImageView) a.findViewById(id)).getDrawable();
	}

	private static int width(Activity a, int id) {
		// The cast holds only once a bitmap-backed drawable is set.
		return ((BitmapDrawable) picture(a, id)).getBitmap().getWidth();
	}

	private static void serverLeader(BackendServer server, String name) throws Exception {
		// This writes straight to the backend's database, changing the leader of cell 2.
		PreparedStatement st = server.db().prepareStatement("update GridCell set LeaderName=? where CellID=?");
		st.setString(1, name);
		st.setInt(2, 2);
		st.executeUpdate();
		st.close();
	}
}
