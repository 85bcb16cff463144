/*
 * Robolectric test of the society-service screens. A provider is added on the stub server for a
 * new community, the update button copies providers into the local GridHouse table, and the type
 * list and provider list are then read back row by row. update runs parameterised statements on
 * the server's JDBC connection; rows flattens a ListView's adapter into "name value|" text for
 * comparison.
 */
package com.mimetra.society;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

@RunWith(RobolectricTestRunner.class)
public class SocietyServiceTest {

	/** "更新" takes the providers of the user's community from the server; a community whose id starts alike stays out. */
	@Test
	public void updateRefreshesTheProvidersOfTheUsersCommunity() throws Exception {
		Connection server = Device.signIn().db();
		// Community 1070 has parent 10 and the DeptList "<1><10><1070>".
		update(server, "insert into Department(DeptID, ParentDept, DeptName, DeptNo, DeptList, DeptTypeID) values(?, 10, ?, 5, ?, 112)",
				1070, "幸福北社区", "<1><10><1070>");
		// Provider 9 belongs to community 1070; after the update the local table holds only 1 and
		// 2, which shows that 9 was left out.
		update(server, "insert into GridHouse(HouseID, HouseTypeID, HouseContent, Mobile, DeptID) values(?, 2, ?, ?, ?)", 9, "开锁服务",
				"13600000009", 1070);
		try {
			SocietyServiceActivity types = Robolectric.buildActivity(SocietyServiceActivity.class).setup().get();
			// Before the update, both service types show a count of 0.
			assertEquals("家政服务 0|维修服务 0|", rows((ListView) types.findViewById(R.id.servicename_list), R.id.service_name, R.id.service_count));
			types.findViewById(R.id.title_btn1).performClick();
			// The update's end is awaited through the toast it shows.
			Device.waitFor(() -> "更新完毕,请退出后重新打开.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The server rows are removed even when the wait above fails.
			update(server, "delete from GridHouse where HouseID=?", 9);
			update(server, "delete from Department where DeptID=?", 1070);
		}
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertEquals("[1, 2]", db.executeScalarArray("select HouseID from GridHouse order by HouseID").toString());
		db.close();

		// A new activity is built so the counts are read again from the updated local table.
		SocietyServiceActivity types = Robolectric.buildActivity(SocietyServiceActivity.class).setup().get();
		ListView list = (ListView) types.findViewById(R.id.servicename_list);
		assertEquals("家政服务 1|维修服务 1|", rows(list, R.id.service_name, R.id.service_count));
		// Position 1 is the second row, 维修服务.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(types).getNextStartedActivity();
		assertEquals("维修服务", intent.getStringExtra("HouseType"));
		SocietyServiceListActivity providers = Robolectric.buildActivity(SocietyServiceListActivity.class, intent).setup().get();
		assertEquals("维修服务", ((TextView) providers.findViewById(R.id.title)).getText().toString());
		assertEquals("水电维修 13600000002|", rows((ListView) providers.findViewById(R.id.roadname_list), R.id.service_name, R.id.service_personaltel));
	}

	private static void update(Connection server, String sql, Object... values) throws Exception {
		// JDBC parameter indexes start at 1, hence i + 1.
		try (PreparedStatement s = server.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			s.executeUpdate();
		}
	}

	private static String rows(ListView list, int name, int value) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, without the
			// list being laid out.
			android.view.View row = list.getAdapter().getView(i, null, list);
			// Each row becomes its two texts joined by a space and ended with "|", e.g. "家政服务 0|".
			b.append(((TextView) row.findViewById(name)).getText()).append(' ').append(((TextView) row.findViewById(value)).getText()).append('|');
		}
		return b.toString();
	}
}
