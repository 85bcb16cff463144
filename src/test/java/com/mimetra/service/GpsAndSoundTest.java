/*
 * Checks two background features against a stub server. A network fix set before relaunch must
 * reach UsersGps and the user's Gps column. PlaySound must first fetch the sound files without
 * playing anything, then play from the stored file and release the player once it completes. The
 * @After hook stops Host so each test starts afresh.
 */
package com.mimetra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.Device;

@RunWith(RobolectricTestRunner.class)
public class GpsAndSoundTest {

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void networkFixReachesTheUsersPositionOnTheServer() throws Exception {
		Host.server = Device.signIn();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(118.7815);
		fix.setLatitude(32.0415);
		fix.setTime(System.currentTimeMillis());
		// The fix is set as the last known network location before relaunch, so the app finds it
		// when it starts.
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Host.relaunch();
		// Polls until the server has a UsersGps row with the fix's longitude in GpsX.
		Device.waitFor(() -> Host.serverValue("select GpsY from UsersGps where UserId=? and GpsX=?", Device.USER, 118.7815) != null);
		// The user's Gps column holds longitude and latitude twice, comma separated.
		assertEquals("118.7815,32.0415,118.7815,32.0415", Host.serverValue("select Gps from Users where UserID=?", Device.USER));
	}

	@Test
	public void soundIsFetchedFromTheServerThenPlayed() throws Exception {
		Host.start();
		String msg = baseinfo.PhotoDirector + "play/msg.mp3";
		// Registers msg.mp3 with a 1000 ms duration and no preparation delay, so the shadow player
		// can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(msg), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ShadowMediaPlayer[] player = { null };
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		// The sound files aren't stored yet, so the first call plays nothing and no player is
		// created.
		baseinfo.PlaySound(3);
		assertNull(player[0]);
		final File play = new File(baseinfo.PhotoDirector + "play");
		// Waits until the play folder holds six files and msg.mp3 has content.
		Device.waitFor(() -> play.list().length == 6 && new File(msg).length() > 0);
		baseinfo.PlaySound(3);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		assertEquals(DataSource.toDataSource(msg), player[0].getDataSource());
		// the sound has played: its player is released
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}
}
