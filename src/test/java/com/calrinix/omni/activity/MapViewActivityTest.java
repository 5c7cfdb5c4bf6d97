/*
 * Tests the map screen and its fragment end to end. Records are sent through NetManager to the
 * server replacement, the map is opened with dosignaltest, and fixes and readings are pushed
 * through TestPhone. Results are checked on the fake GoogleMap's polygons and camera, in the
 * SignalTest table read straight from the database, and in the requests the server received.
 * Request lists only grow, so each test counts them first and looks only past that index.
 */
package com.calrinix.omni.activity;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;
import com.calrinix.omni.controllermanagers.DatabaseHandler;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.fragment.MapViewFragment;
import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.server.AppServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {

	/** The map as the test screen's scan button opens it. */
	static MapViewActivity openMap() {
		Intent intent = new Intent(app(), MapViewActivity.class).putExtra("dosignaltest", true);
		return Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
	}

	/**
	 * Reads the rssiValue column of every row in SignalTest, opening and closing its own database
	 * connection.
	 */
	static List<Integer> storedRssi() {
		List<Integer> rssi = new ArrayList<>();
		SQLiteDatabase db = new DatabaseHandler(app()).getReadableDatabase();
		Cursor rows = db.rawQuery("SELECT rssiValue FROM SignalTest", null);
		while (rows.moveToNext())
			rssi.add(rows.getInt(0));
		rows.close();
		db.close();
		return rssi;
	}

	/**
	 * RSSI of the records posted since index from, which leaves out records from earlier tests.
	 */
	static List<Integer> postedRssi(int from) throws Exception {
		List<Integer> rssi = new ArrayList<>();
		List<JSONObject> posted = AppServer.received("insertSignalRecord");
		for (JSONObject record : posted.subList(from, posted.size()))
			rssi.add(record.getInt("rssi"));
		return rssi;
	}

	/** Tiles become coloured hexagons, the camera follows the first fix, a reading is posted and stored. */
	@Test
	public void mapDrawsTilesFollowsFixAndPostsReadings() throws Exception {
		String token = TestPhone.setUp();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		int[] rssi = { -110, -95, -70 };	// red, yellow and green cells at 51.501, 51.511, 51.521
		for (int i = 0; i < 3; i++) {
			SignalScanRecord record = new SignalScanRecord(rssi[i], 0, 0, 0, 0, -200, 0, 5678, 1234, 0, 0,
					TelephonyManager.NETWORK_TYPE_EDGE, 4, "1", "Carrier", "GSM", "351234567890123");
			// Latitudes 51.5015, 51.5115 and 51.5215, all at the same longitude, with 5 m
			// accuracy.
			record.setGPSLocation(51.5015 + i * 0.01, -0.1415, 5f, 20);
			// Adding i keeps the three timestamps distinct.
			record.setTimestamp(System.currentTimeMillis() + i);
			new NetManager().dispatchSignalTestRecord(record, app(), false);
			long score = 60 * (i + 1);	// a new cell earns 60 points
			// Waiting for 60, then 120, then 180 points makes sure the server took each record
			// before the next one is sent and before the map asks for tiles.
			assertTrue(TestPhone.waitFor(10, () -> prefs.getLong("user_score", 0) == score));
		}
		// Counted after the three dispatches, so only readings from the map follow this index.
		int postedBefore = AppServer.received("insertSignalRecord").size();

		MapViewActivity activity = openMap();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Tiles arrive asynchronously, so the test polls until all three are drawn.
		assertTrue(TestPhone.waitFor(10, () -> map.getPolygons().size() == 3));
		// Alpha 140 on red, yellow and green, matching rssi -110, -95 and -70 in that order.
		int[] colours = { Color.argb(140, 200, 70, 70), Color.argb(140, 250, 250, 40), Color.argb(140, 70, 200, 70) };
		for (int i = 0; i < 3; i++) {
			PolygonOptions hexagon = map.getPolygons().get(i);
			assertEquals(colours[i], hexagon.getFillColor());
			// Each polygon has seven points, and every corner lies within 0.0011 of 51.501, 51.511
			// or 51.521, so the record at 51.5015 is drawn on the cell at 51.501.
			assertEquals(7, hexagon.getPoints().size());
			for (LatLng corner : hexagon.getPoints())
				assertEquals("hexagon " + i + " lies on its cell", 51.501 + i * 0.01, corner.latitude, 0.0011);
		}

		// A 10 m fix: the camera must move exactly onto it, and the position is saved as floats
		// under lastlat and lastlong.
		TestPhone.fix(51.5042, -0.1391, 10f);
		assertEquals(51.5042, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-0.1391, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(51.5042f, prefs.getFloat("lastlat", 0), 1e-6);
		assertEquals(-0.1391f, prefs.getFloat("lastlong", 0), 1e-6);

		// A -73 dBm reading after that fix must be both stored and posted, carrying the token, the
		// fix's latitude and its 10 m accuracy.
		TestPhone.signal(-73);
		assertTrue(TestPhone.waitFor(10, () -> storedRssi().contains(-73)
				&& AppServer.received("insertSignalRecord").size() > postedBefore));
		JSONObject posted = AppServer.received("insertSignalRecord").get(postedBefore);
		assertEquals(token, posted.getString("authtoken"));
		assertEquals(-73, posted.getInt("rssi"));
		assertEquals(51.5042, posted.getDouble("latitude"), 1e-9);
		assertEquals(10, posted.getDouble("gpsaccuracy"), 1e-6);
	}

	/** A reading after a fix worse than 80 m is neither posted nor stored; the next good one is. */
	@Test
	public void readingAfterPoorFixIsDropped() throws Exception {
		TestPhone.setUp();
		int postedBefore = AppServer.received("insertSignalRecord").size();
		openMap();

		// A 200 m fix followed by a reading that must be dropped, then an 8 m fix followed by one
		// that must be kept.
		TestPhone.fix(51.5042, -0.1391, 200f);
		TestPhone.signal(-79);
		TestPhone.fix(51.5043, -0.1392, 8f);
		TestPhone.signal(-61);
		assertTrue(TestPhone.waitFor(10, () -> storedRssi().contains(-61) && postedRssi(postedBefore).contains(-61)));
		// Exactly one post since the start proves that -79 was never sent, not merely late.
		assertEquals(List.of(-61), postedRssi(postedBefore));
		assertFalse(storedRssi().contains(-79));
	}

	/** Once the map is left, a reading is neither posted nor stored. */
	@Test
	public void leftMapTakesNoReadings() throws Exception {
		TestPhone.setUp();
		int postedBefore = AppServer.received("insertSignalRecord").size();
		Intent intent = new Intent(app(), MapViewActivity.class).putExtra("dosignaltest", true);
		ActivityController<MapViewActivity> map = Robolectric.buildActivity(MapViewActivity.class, intent).setup();
		TestPhone.fix(51.5042, -0.1391, 10f);
		// The full teardown must unregister the listeners before the reading arrives.
		map.pause().stop().destroy();
		TestPhone.signal(-67);
		// waitFor returns false once its 2 s are up, which is the passing case here.
		assertFalse(TestPhone.waitFor(2, () -> postedRssi(postedBefore).contains(-67) || storedRssi().contains(-67)));
	}

	/** MapViewFragment as a host opens it: with dosignaltest, its map set up. */
	static MapViewFragment hostMapFragment() {
		// A bare FragmentActivity stands in as host, carrying the same dosignaltest extra the map
		// activity is opened with.
		Intent intent = new Intent(app(), FragmentActivity.class).putExtra("dosignaltest", true);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
		MapViewFragment map = new MapViewFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commit();
		// Draining attaches the fragment before initMap is called on it directly.
		TestPhone.idle();
		map.initMap();
		return map;
	}

	/** The map fragment on a CDMA phone starts its signal test; once it is left, fixes and readings reach it no more. */
	@Test
	public void mapFragmentRunsOnCdmaAndStopsListeningWhenLeft() throws Exception {
		TestPhone.setUp();
		TestPhone.cdma();
		int postedBefore = AppServer.received("insertSignalRecord").size();
		MapViewFragment map = hostMapFragment();
		// Removed right after setup; the fix and reading that follow must reach no listener.
		map.getFragmentManager().beginTransaction().remove(map).commit();
		TestPhone.idle();
		TestPhone.fix(51.5042, -0.1391, 10f);
		TestPhone.signal(-73);
		// Gives any background post time to arrive before the count is compared.
		Thread.sleep(500);
		TestPhone.idle();
		assertEquals(postedBefore, AppServer.received("insertSignalRecord").size());
	}

	/** A first fix of 1500 m from the network with no GPS fix yet moves the camera; an even column -131.068 gets the even hexagon. */
	@Test
	public void mapFragmentTakesCoarseFirstFixAndDrawsEvenColumn() throws Exception {
		TestPhone.setUp();
		SignalScanRecord record = new SignalScanRecord(-70, 0, 0, 0, 0, -200, 0, 5678, 1234, 0, 0,
				TelephonyManager.NETWORK_TYPE_EDGE, 4, "1", "Carrier", "GSM", "351234567890123");
		// At -131.0675 this record lies in the column the test calls even.
		record.setGPSLocation(55.0015, -131.0675, 5f, 20);
		new NetManager().dispatchSignalTestRecord(record, app(), false);
		assertTrue(TestPhone.waitFor(10, () -> PreferenceManager.getDefaultSharedPreferences(app()).getLong("user_score", 0) == 60));

		GoogleMap map = ((SupportMapFragment) hostMapFragment().getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(TestPhone.waitFor(10, () -> map.getPolygons().size() == 1));
		double top = -90;
		for (LatLng corner : map.getPolygons().get(0).getPoints())
			top = Math.max(top, corner.latitude);
		// The top corner is at 55.0015, that is 55.001 + 0.0005.
		assertEquals(55.001 + 0.0005, top, 1e-9);

		// A 1500 m network fix with no GPS fix yet moves the camera to 55.18, which is 0.12 south
		// of the fix.
		TestPhone.fix(TestPhone.location(LocationManager.NETWORK_PROVIDER, 55.3, -131.6, 1500));
		assertEquals(55.3 - 0.12, map.getCameraPosition().target.latitude, 1e-9);
	}

	/** On a CDMA phone the map opens; a first fix of 1300 m with no GPS fix yet centres the map on itself. */
	@Test
	public void cdmaPhoneAndCoarseFirstFixCentreTheMap() throws Exception {
		TestPhone.setUp();
		TestPhone.cdma();
		GoogleMap map = ((SupportMapFragment) openMap().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled here so its coarse fix is delivered; setUp enabled only
		// GPS.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		TestPhone.fix(TestPhone.location(LocationManager.NETWORK_PROVIDER, 51.52, -0.15, 1300));
		// With 1300 m accuracy the camera lands exactly on the fix.
		assertEquals(51.52, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-0.15, map.getCameraPosition().target.longitude, 1e-9);
	}

	/** A map-tile answer that is not OK shows the connection error dialog. */
	@Test
	public void failedTileFetchShowsError() throws Exception {
		TestPhone.setUp();
		// Port 0 takes any free port on loopback. The thread answers one connection with 503 and
		// an empty body, then reads until the client closes.
		ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = gateway.accept()) {
				s.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				s.shutdownOutput();
				s.getInputStream().readAllBytes();
			} catch (IOException e) {
			}
		}).start();
		ProxySelector direct = ProxySelector.getDefault();
		// Only requests whose path ends in getUserMapTiles go through the busy gateway as an HTTP
		// proxy. The rest connect directly, so the other server calls still work.
		ProxySelector.setDefault(new ProxySelector() {	// the tile request goes through a gateway that is busy
			public List<Proxy> select(URI uri) {
				return List.of(uri.getPath().endsWith("getUserMapTiles")
						? new Proxy(Proxy.Type.HTTP, gateway.getLocalSocketAddress()) : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			openMap();
			// The dialog appears after the tile answer comes back, so the test polls for it.
			assertTrue(TestPhone.waitFor(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
			assertEquals("There was a problem with connecting to our server.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// Restores the default selector and closes the gateway so later tests are unaffected.
			// Closing also ends a pending accept, whose IOException the thread ignores.
			ProxySelector.setDefault(direct);
			gateway.close();
		}
	}
}
