/*
 * Checks WeatherActivity from its manifest entry to the server. 更新 downloads the weather type
 * names, and a reopened screen lists them. Tapping one shows today's weather and queues it, and
 * after Device.queueDone("Weather") the server holds the entry in S_PrjWeather. A second test
 * covers an empty download and a stored list whose items do not pair up.
 */
package com.mimetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	@Test
	public void registrationFromTheManifestEntryReachesTheServer() throws Exception {
		BackendServer server = Device.signIn();
		Device.startService();
		Intent entry = new Intent(RuntimeEnvironment.getApplication(), WeatherActivity.class);
		// resolveActivity confirms the manifest declares the screen for an explicit intent.
		assertEquals(WeatherActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(entry, 0).activityInfo.name);

		final Activity weather = Robolectric.buildActivity(WeatherActivity.class, entry).setup().get();
		weather.findViewById(R.id.title_btn1).performClick(); // 更新
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "更新天气分类记录完毕,请重新打开气象功能!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The screen asks to be reopened; only a new instance reads the names just stored.
		weather.finish();
		Activity again = Robolectric.buildActivity(WeatherActivity.class, entry).setup().get();
		ListView list = (ListView) again.findViewById(R.id.weather_listview);
		// The download yields five weather types.
		assertEquals(5, list.getAdapter().getCount());
		// Position 1 is 多云 with id 2, and the note reads date:name(id), for example
		// 2024-05-06:多云(2).
		shadowOf(list).performItemClick(1);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
		assertEquals(today + ":多云(2)", ((TextView) again.findViewById(R.id.chat_WarnNote)).getText().toString());

		Device.queueDone("Weather");
		// Newest first by WeatherID, so the first row is this registration.
		PreparedStatement ps = server.db().prepareStatement(
				"select WeatherDate, WeatherTypeID, WeatherNote from S_PrjWeather where UserId=? order by WeatherID desc");
		ps.setString(1, Device.USER);
		ResultSet r = ps.executeQuery();
		assertTrue(r.next());
		assertEquals(today, new SimpleDateFormat("yyyy-MM-dd").format(r.getTimestamp(1)));
		assertEquals(2, r.getInt(2));
		assertEquals("多云", r.getString(3));
	}

	@Test
	public void opensWithAnEmptyOrOddStoredList() throws Exception {
		BackendServer server = Device.signIn();
		// Removes every weather name on the server, so the download stores an empty list.
		server.db().createStatement().execute("delete from Sys_Code where CodeFlag='Weather_WeatherTypeID'");
		Activity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		weather.findViewById(R.id.title_btn1).performClick(); // 更新: the server has no weather names
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "更新天气分类记录完毕,请重新打开气象功能!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		weather.finish();
		weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		// An empty stored list opens to an empty adapter rather than failing.
		assertEquals(0, ((ListView) weather.findViewById(R.id.weather_listview)).getAdapter().getCount());

		// The three fields give only one entry; the trailing field without a partner is left out
		// and the screen still opens.
		Device.localSql("update BaseInfo set WeatherName='1,晴,2'");
		weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		assertEquals(1, ((ListView) weather.findViewById(R.id.weather_listview)).getAdapter().getCount());
	}
}
