/*
 * Checks that the grid event and request type downloads fill the device database from the stub
 * backend. The test signs in, then seeds one event row and one interview row for this device on
 * the server. It reads the request types straight from the server and runs both downloads on one
 * DatabaseHelper. It then compares the local rows with the server's. The helper is closed in
 * finally, and each later local() query opens its own connection.
 */
package com.mimetra.event;

import static com.mimetra.event.Screens.*;
import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.data.grideventapp;
import com.mimetra.data.syscoderequesttypeapp;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EventServerCallsTest {

	@Test
	public void recIdCountersAndRequestTypesAreTakenFromTheServer() throws Exception {
		BackendServer server = signIn();
		// RecID 41 is the value the local Event row must carry after the download.
		run(server, "insert into GridEvent(DvcID, RecID, EventPropertyID, EventTypeID, EventName) values(?, 41, 1, 10, ?)", baseinfo.DvcID, "路灯损坏");
		run(server, "insert into GridInterView(DvcID, RecID, RoomID, InterViewContent) values(?, 17, 1, ?)", baseinfo.DvcID, "家中情况正常");
		List<String> types = new ArrayList<String>();
		// Each server row is added as a pair (RequestTypeID, RequestType), so types.size() / 2 is
		// the number of types: the expected download count and the loop bound below.
		try (PreparedStatement ps = update(server, "select RequestTypeID,RequestType from ComplaintsRequestType order by RequestNo");
				ResultSet r = ps.executeQuery()) {
			while (r.next())
				types.addAll(Arrays.asList(r.getString(1), r.getString(2)));
		}
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		try {
			assertEquals(2, grideventapp.Download(db));
			assertEquals(types.size() / 2, syscoderequesttypeapp.Download(db));
		} finally {
			db.close();
		}
		// the forms number their next report max(RecID)+1; the seed row is never uploaded
		assertEquals(Arrays.asList("0", "41", "0", "-1", "-1"),
				local("select EventID,RecID,EventPropertyID,EventUpload,PhotoUpload from Event where DvcID='" + baseinfo.DvcID + "'"));
		// The interview's RecID 17 comes back as the local maximum, the number its form counts on
		// from.
		assertEquals("17", local("select max(RecID) from InterView where DvcID='" + baseinfo.DvcID + "'").get(0));
		List<String> local = new ArrayList<String>();
		// The i-th type in RequestNo order is looked up locally under CodeID 90001 + i, so with
		// three types the codes are 90001, 90002 and 90003, and the pairs must match in that
		// order.
		for (int i = 0; i < types.size() / 2; i++)
			local.addAll(local("select CodeNo,CodeName from SysCode where CodeFlag='ComplaintsRequestType' and CodeID=" + (90001 + i)));
		assertEquals(types, local);
	}
}
