/*
 * Tests that the main menu shows the event hub tile only when the hidemessagecompair setting is
 * off, and that the hub's two tiles count unread report replies and assignments pushed by the
 * server and open their lists. The setting is switched by rewriting config.txt in the photo
 * directory and reading the settings again, and the old static value is restored in finally so
 * later tests see it. The helpers read the menu's GridView through its adapter and build each tile
 * view afresh.
 */
package com.mimetra.event;

import static com.mimetra.event.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mimetra.common.baseinfo;
import com.mimetra.grid.MainGridActivity;
import com.mimetra.service.IMService;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class EventHubTest {

	@Test
	public void menuTileOpensTheHubWhoseTilesCountUnreadReportsAndAssignments() throws Exception {
		signIn();
		IMService service = Device.startService();
		// With the settings as signed in, the hub tile is absent from the menu.
		assertFalse(tiles(open(MainGridActivity.class, new Intent())).contains("信息比对"));
		int setting = baseinfo.hidemessagecompair;
		try {
			// The switch lives in config.txt: the file is edited on disk and getDeviceInfo reads
			// it again, because the menu reads the static value in baseinfo rather than the file.
			File config = new File(baseinfo.PhotoDirector + "config.txt");
			String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
			Files.write(config.toPath(), text.replace("hidemessagecompair=1", "hidemessagecompair=0").getBytes(StandardCharsets.UTF_8));
			baseinfo.getDeviceInfo(RuntimeEnvironment.getApplication()); // as the app reads its settings on start
			MainGridActivity menu = open(MainGridActivity.class, new Intent());
			assertEquals("信息比对", tiles(menu).get(3));
			// A GridEventCheck1 push is a reply on one of the device's own reports; it is sent
			// before the hub opens, so the first tile's count of 1 comes from stored data.
			push(service, "GridEventCheck1", 501, 9001, 1, 10, "2024-05-01 09:10:00", "路灯损坏", "2024-05-02 10:00:00", "已修复",
					baseinfo.DvcID, 7, "城管科");
			tapTile(menu, 3);
			EventMainGridActivity hub = next(menu, EventMainGridActivity.class);
			assertEquals("信息比对", text(hub, R.id.title));
			assertEquals("[信息上报, 信息落实]", tiles(hub).toString());
			assertEquals("1", badge(hub, 0));
			// A null badge means the count view is not visible, so an empty tile shows no zero.
			assertEquals(null, badge(hub, 1));

			// A GridEventCheck2 push while the hub is shown raises the second tile's count to 1
			// without a reopen.
			push(service, "GridEventCheck2", 502, 9002, 2, 40, "2024-05-03 08:00:00", "核实出租房", "社区");
			assertEquals("1", badge(hub, 1));
			tapTile(hub, 0);
			next(hub, EventMainActivity.class);
			tapTile(hub, 1);
			next(hub, ReplyMainActivity.class);
		} finally {
			// The static setting is put back even when an assertion fails, since later tests share
			// baseinfo.
			baseinfo.hidemessagecompair = setting;
		}
	}

	private static GridView grid(Activity on) {
		return (GridView) on.findViewById(R.id.main_gridview);
	}

	private static List<String> tiles(Activity on) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid(on).getAdapter().getCount(); i++)
			names.add(((TextView) grid(on).getAdapter().getView(i, null, grid(on)).findViewById(R.id.main_griditem_name)).getText().toString());
		return names;
	}

	/** The count on a tile, or null when it has none. */
	private static String badge(Activity on, int tile) {
		TextView count = (TextView) grid(on).getAdapter().getView(tile, null, grid(on)).findViewById(R.id.main_item_tipcnt);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
	}

	private static void tapTile(Activity on, int tile) {
		// Pending starts are cleared first so that next sees only the screen this tap started; the
		// tile index serves as both position and id.
		shadowOf(on).clearNextStartedActivities();
		grid(on).performItemClick(grid(on).getAdapter().getView(tile, null, grid(on)), tile, tile);
	}
}
