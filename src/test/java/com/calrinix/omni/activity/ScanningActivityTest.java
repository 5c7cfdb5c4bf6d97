/*
 * Runs the scanning screen end to end against the test server. The test starts the activity, feeds
 * in the phone's simulated signal and location, then waits for records at the server, the returned
 * result intent and the local database. Each endpoint's record count is taken first because the
 * server keeps what earlier tests sent, and the new record is then read at that index.
 */
package com.calrinix.omni.activity;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.calrinix.omni.TestPhone;
import com.calrinix.omni.controllermanagers.DatabaseHandler;
import com.calrinix.omni.server.AppServer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanningActivityTest {

	/**
	 * A minimal wifi scan result with a fixed level and frequency; only the SSID and capabilities
	 * differ between the networks used.
	 */
	static ScanResult network(String ssid, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = "00:11:22:33:44:" + ssid.length();
		result.capabilities = capabilities;
		result.level = -60;
		result.frequency = 2412;
		return result;
	}

	/** The signal and speed test, started as the hub starts it, with wifi on: it measures over mobile data. */
	@Test
	public void signalAndSpeedTestReachesServerDatabaseAndResult() throws Exception {
		String token = TestPhone.setUp();
		List<JSONObject> signals = AppServer.received("insertSignalRecord");
		List<JSONObject> throughputs = AppServer.received("insertThroughputRecord");
		List<JSONObject> wifiScans = AppServer.received("wifiScanRecord");
		int signalsBefore = signals.size(), throughputsBefore = throughputs.size(), wifiBefore = wifiScans.size();
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Wifi is on at the start, and the check near the end that it is still on shows the speed
		// test leaves it as it found it.
		wifi.setWifiEnabled(true);

		Activity activity = Robolectric.buildActivity(ScanningActivity.class, new Intent(app(), ScanningActivity.class)).setup().get();
		// Lets the activity's start-up work run before the signal and location arrive.
		TestPhone.idle();
		TestPhone.signal(-73);
		TestPhone.fix(51.5012, -0.1419, 5f);

		// The speed test is awaited before any scan results exist, so the wifi scan is the last
		// step before the activity finishes.
		assertTrue(TestPhone.waitFor(60, () -> AppServer.received("insertThroughputRecord").size() > throughputsBefore));
		shadowOf(wifi).setScanResults(Arrays.asList(network("open", "[ESS]"), network("home", "[WPA2-PSK-CCMP][ESS]")));
		// The broadcast is what announces the results; setting them on the shadow does not by
		// itself notify the activity.
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Finishing and the wifi record are awaited together, so the result intent read below is
		// the final one.
		assertTrue(TestPhone.waitFor(10, () -> activity.isFinishing()
				&& AppServer.received("wifiScanRecord").size() > wifiBefore));

		JSONObject signal = AppServer.received("insertSignalRecord").get(signalsBefore);
		assertEquals(token, signal.getString("authtoken"));
		assertEquals(-73, signal.getInt("rssi"));
		assertEquals(5678, signal.getInt("cid"));
		JSONObject throughput = AppServer.received("insertThroughputRecord").get(throughputsBefore);
		assertTrue(throughput.getInt("avedown") > 0);
		// The peak download can never be below the average.
		assertTrue(throughput.getInt("peakdown") >= throughput.getInt("avedown"));
		// The upload leg is checked by the bytes the server took in, not by fields of the
		// throughput record.
		assertTrue(TestPhone.waitFor(5, () -> AppServer.uploadedBytes() > 100000));
		assertEquals(2, AppServer.received("wifiScanRecord").get(wifiBefore).getJSONArray("scannedwifi").length());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(-73, new JSONObject(result.getStringExtra("signal")).getInt("rssi"));
		assertTrue(new JSONObject(result.getStringExtra("throughput")).getInt("avedown") > 0);
		assertEquals(2, new JSONObject(result.getStringExtra("wifi")).getJSONArray("scannedwifi").length());
		assertTrue(result.getIntExtra("signalScore", 0) > 0);
		assertTrue(wifi.isWifiEnabled());

		long timestamp = signal.getLong("timestamp");
		// The local row is polled for, matched on the timestamp the server received, which ties
		// the stored and the posted record to the same test.
		assertTrue(TestPhone.waitFor(10, () -> {
			Cursor rows = new DatabaseHandler(app()).getReadableDatabase().rawQuery(
					"SELECT rssiValue FROM SignalTest WHERE timestamp = ?", new String[] { "" + timestamp });
			boolean stored = rows.moveToFirst() && rows.getInt(0) == -73;
			rows.close();
			return stored;
		}));
	}

	/** On a CDMA phone, with the first fix before any signal reading, the test runs and posts the reading. */
	@Test
	public void cdmaPhoneWithFixBeforeSignalPostsReading() throws Exception {
		String token = TestPhone.setUp();
		TestPhone.cdma();
		// Here the location arrives before any signal reading, the reverse of the order above; the
		// reading must still be posted under the user's token.
		Robolectric.buildActivity(ScanningActivity.class).setup();
		TestPhone.fix(51.5012, -0.1419, 5f);
		TestPhone.signal(-73);
		assertTrue(TestPhone.waitFor(60, () -> AppServer.received("insertSignalRecord").stream()
				.anyMatch(r -> token.equals(r.optString("authtoken")) && r.optInt("rssi") == -73)));
	}
}
