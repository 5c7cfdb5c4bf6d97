/*
 * Checks three calculations inside ScanningActivity by calling them on a live activity under
 * Robolectric: the combined score it shows after a test, the rule for taking a new location fix
 * over the current one, and the GSM signal conversion. Each test gets a fresh activity from
 * scanning(), which resets the phone and marks the data allowance as spent. That way the
 * activity's own speed test skips the download while the test calls its methods directly.
 */
package com.calrinix.omni.activity;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Rules of the signal and speed test: the score, the choice of fix and the GSM dBm conversion. */
@RunWith(RobolectricTestRunner.class)
public class ScanningActivityRulesTest {
	private static final long MINUTE = 60000;

	/** The scanning screen over its data limit, so its speed test skips the download. */
	static ScanningActivity scanning() throws Exception {
		TestPhone.setUp();
		// The usage counter is written before the activity is built, so the activity starts
		// already over its limit.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("dataused", 1000).commit();
		return Robolectric.buildActivity(ScanningActivity.class).setup().get();
	}

	static String score(ScanningActivity activity, int signal, int latency, double upload, double download) {
		// Scores through the activity itself and reads back the text it writes, so what is checked
		// is the displayed value.
		activity.animateAndCalculateResults(signal, latency, upload, download);
		return ((TextView) activity.findViewById(R.id.signal_value)).getText().toString();
	}

	static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void scoreWeightsFollowTheMeasurementsTakenAndClampAtZero() throws Exception {
		ScanningActivity activity = scanning();
		// -80 dBm scores 50, latency 100 ms 97.3, upload 2500 49.9, download 5000 49.9 on their own
		assertEquals("50", score(activity, -80, 0, 0, 0));	// signal 1
		// 0.8 × 50 + 0.2 × 97.3 = 59.46, shown as 59.
		assertEquals("59", score(activity, -80, 100, 0, 0));	// signal 0.8, latency 0.2
		assertEquals("57", score(activity, -80, 100, 0, 5000));	// 0.55, 0.15, download 0.3
		// 0.44 × 50 + 0.12 × 97.3 + 0.22 × 49.9 × 2 = 55.63, shown as 55, so the displayed score
		// is cut off rather than rounded.
		assertEquals("55", score(activity, -80, 100, 2500, 5000));	// 0.44, 0.12, 0.22, 0.22
		// The signal part falls by 1.25 per dBm here: -80 gives 50 and -130 gives -12.5, which is
		// shown as 0.
		assertEquals("0", score(activity, -130, 0, 0, 0));	// -12.5 clamped
		// A signal of 0 counts as no reading and gives 0 however well the other measures score.
		assertEquals("0", score(activity, 0, 100, 2500, 5000));	// no signal

		// a CDMA reading with Ec/Io in -199..-1 tenths of a dB selects 0.4, 0.1, 0.2, 0.2, even without speeds
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// Both the network type and a CDMA cell reading are set, so the activity sees a CDMA phone
		// with an Ec/Io of -10, inside the range that selects the CDMA weights.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.singletonList(new CellSignalStrengthCdma(-80, -10, -80, -10, 5))).build());
		// 0.4 × 50 + 0.1 × 97.3 + 0.2 × 49.9 × 2 = 49.69, shown as 49.
		assertEquals("49", score(activity, -80, 100, 2500, 5000));
		// With no speeds the weights do not fall back to signal alone, so the same -80 dBm now
		// yields 29 instead of 50.
		assertEquals("29", score(activity, -80, 0, 0, 0));
	}

	@Test
	public void betterLocationWeighsAgeAccuracyAndProvider() throws Exception {
		ScanningActivity activity = scanning();
		long now = System.currentTimeMillis();
		String gps = LocationManager.GPS_PROVIDER, network = LocationManager.NETWORK_PROVIDER;
		Location current = fix(gps, now, 50);

		// With no current fix, any new fix is taken.
		assertTrue(activity.isBetterLocation(current, null));
		// Six minutes newer wins even at 900 m accuracy against 50 m, so enough age overrides
		// accuracy.
		assertTrue(activity.isBetterLocation(fix(network, now + 6 * MINUTE, 900), current));	// significantly newer
		assertFalse(activity.isBetterLocation(fix(gps, now - 6 * MINUTE, 5), current));	// significantly older
		assertTrue(activity.isBetterLocation(fix(network, now - MINUTE, 10), current));	// more accurate
		assertFalse(activity.isBetterLocation(fix(gps, now - MINUTE, 50), current));	// older, no better
		assertTrue(activity.isBetterLocation(fix(network, now + MINUTE, 50), current));	// newer, as accurate
		// A newer fix exactly 100 m less accurate is kept only when it comes from the same
		// provider. The next check refuses it from the network provider, and at 151 m (101 m
		// worse) it is refused from either.
		assertTrue(activity.isBetterLocation(fix(gps, now + MINUTE, 150), current));	// newer, same provider, 100 m worse
		assertFalse(activity.isBetterLocation(fix(network, now + MINUTE, 150), current));	// other provider
		assertFalse(activity.isBetterLocation(fix(gps, now + MINUTE, 151), current));	// significantly less accurate
	}

	@Test
	public void gsmAsuConvertsToDbmAndUnknownToZero() throws Exception {
		ScanningActivity activity = scanning();
		// 99 marks an unknown GSM strength and maps to 0, the value the score treats as no signal.
		assertEquals(0, activity.getRssiDbm(99));
		// The known values fit dBm = 2 × asu − 113: 0 gives -113, 20 gives -73 and 31 gives -51.
		assertEquals(-113, activity.getRssiDbm(0));
		assertEquals(-73, activity.getRssiDbm(20));
		assertEquals(-51, activity.getRssiDbm(31));
	}
}
