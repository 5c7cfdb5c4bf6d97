/*
 * Static helpers that fake the device through Robolectric shadows and talk to the server
 * replacement. setUp must run first in each test: it starts the server, grants the permissions,
 * sets the cell, device id and network type, turns wifi off and GPS on, then logs in a new user
 * and stores its token where the app looks for it. The other helpers push signal readings and
 * fixes to the listeners, open the hub, and pump the main looper until a condition holds.
 */
package com.calrinix.omni;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.calrinix.omni.activity.SwipeViewActivity;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.server.AppServer;

import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Plays the phone and the user for the tests, as the Android host would: a GSM cell, mobile data
 * connected with wifi off, GPS on, the permissions granted and a user logged in to the server
 * replacement.
 */
public class TestPhone {
	/**
	 * Counts setUp calls; together with nanoTime it makes each login name unique.
	 */
	private static int users = 0;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets up the phone and logs a new user in; returns its token. */
	public static String setUp() throws Exception {
		AppServer.start();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// LAC 1234 and CID 5678, the same values the map tests put into their records.
		cell.setLacAndCid(1234, 5678);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setDeviceId("351234567890123");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A name never used before, so each test gets its own user.
		String token = login("user" + System.nanoTime() + "-" + (++users) + "@example.com", "secret");
		// Saved under loginToken, the key LoginActivity writes.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("loginToken", token).commit();
		return token;
	}

	/**
	 * Throws a JSONException from getString when the reply has no authtoken.
	 */
	public static String login(String name, String password) throws Exception {
		JSONObject request = new JSONObject().put("username", name).put("password", password);
		return new NetManager().connectToSever(request, new URL(NetManager.serverAddress + "login"))
				.getString("authtoken");
	}

	/** A GSM reading of the given dBm, given to every registered phone state listener. */
	public static void signal(int dbm) {
		// The bit error rate is fixed at 0, so only the dBm varies between readings.
		CellSignalStrengthGsm gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).setBer(0).build();
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(gsm)).build());
	}

	/** Makes the phone a CDMA one: a CDMA cell location and phone type. */
	public static void cdma() {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		CdmaCellLocation cell = new CdmaCellLocation();
		// Base station 4321, latitude and longitude 0, system 11 and network 22, in the order
		// setCellLocationData takes them.
		cell.setCellLocationData(4321, 0, 0, 11, 22);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
	}

	/** A GPS fix, delivered to the location listeners. */
	public static void fix(double latitude, double longitude, float accuracy) {
		fix(location(LocationManager.GPS_PROVIDER, latitude, longitude, accuracy));
	}

	/** A fix from the given provider, taken now. */
	public static Location location(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		// Both clocks are set to now, so code that judges a fix by its age treats it as fresh.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** Delivers the fix to the location listeners. */
	public static void fix(Location location) {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Draining the main looper makes the listener calls happen before this returns.
		idle();
	}

	/** Opens the hub as the launcher's swipe does and returns its page at that position. */
	public static Fragment hubPage(int position) {
		// Builds a new hub on each call; the item returned is the instance the adapter holds, not
		// a copy.
		SwipeViewActivity hub = Robolectric.buildActivity(SwipeViewActivity.class).setup().get();
		idle();
		return ((FragmentPagerAdapter) ((ViewPager) hub.findViewById(R.id.pager)).getAdapter()).getItem(position);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline; the loop polls every 20 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Work that background threads post to the main looper runs only when the test drains
			// it, so each pass drains before checking.
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		// One last drain and check after the deadline, so a condition met during the final sleep
		// still counts.
		idle();
		return condition.call();
	}
}
