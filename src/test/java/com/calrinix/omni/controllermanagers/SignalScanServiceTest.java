/*
 * Runs SignalScanService under Robolectric, with the phone's location fixes and signal readings
 * fed in by TestPhone, and checks which readings become records. Results are read from two places:
 * the records AppServer received for this user's token, and the SignalTest rows in insert order
 * with their sent flags. The tests cover a good fix, a fix worse than 80 m, a start in airplane
 * mode, and a CDMA phone with a stale or fresh fix.
 */
package com.calrinix.omni.controllermanagers;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.calrinix.omni.TestPhone;
import com.calrinix.omni.server.AppServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SignalScanServiceTest {

	/** The signal records the server received from this user. */
	static List<JSONObject> posted(String token) throws Exception {
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject body : AppServer.received("insertSignalRecord"))
			if (token.equals(body.getString("authtoken")))
				mine.add(body);
		return mine;
	}

	/** Stored scans: rssi and sent flag of each row, in insert order. */
	static String rows() {
		DatabaseHandler db = new DatabaseHandler(app());
		// ORDER BY id gives insert order; one sent row with rssi -73 reads "-73 sent;".
		Cursor c = db.getReadableDatabase().rawQuery("SELECT rssiValue, sent FROM SignalTest ORDER BY id", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getString(0)).append(c.getInt(1) == 1 ? " sent;" : ";");
		db.close();
		return rows.toString();
	}

	/**
	 * A start command arms one record; a reading with a good fix becomes one background record,
	 * posted, stored and marked sent by the server's answer; the next reading makes none; nor does a
	 * reading once the fix is worse than 80 m, even with a new start command. The static timer's first
	 * tick (after 1 s, real time) only replays the last reading: no reading comes before the good fix
	 * and the bad fix comes last, so a tick at any idle here makes no record.
	 */
	@Test
	public void goodFixTurnsOneReadingIntoAPostedAndStoredBackgroundRecord() throws Exception {
		String token = TestPhone.setUp();
		ServiceController<SignalScanService> controller = Robolectric.buildService(SignalScanService.class).create().startCommand(0, 1);
		// Lets the service's start-up tasks run before any fix or reading arrives.
		TestPhone.idle();
		TestPhone.fix(51.5012, -0.1419, 5f);
		TestPhone.signal(-73);
		TestPhone.signal(-80);

		// Waits until the single row is both stored and flagged sent by the server's answer.
		assertTrue(TestPhone.waitFor(10, () -> rows().equals("-73 sent;")));
		assertEquals(1, posted(token).size());
		JSONObject record = posted(token).get(0);
		assertTrue(record.getBoolean("backgroundScan"));
		assertEquals(-73, record.getInt("rssi"));
		assertEquals(51.5012, record.getDouble("latitude"), 1e-9);
		assertEquals(5678, record.getInt("cid"));

		// 90 m replaces the 5 m fix (newer, same provider, not 100 m worse) but is not good enough
		TestPhone.fix(51.5012, -0.1419, 90f);
		// A second start command, which would arm a new record if the fix were good enough.
		controller.startCommand(0, 2);
		TestPhone.signal(-70);
		controller.destroy();
		// The expected result is false: for a full second the rows stay exactly as they were.
		assertFalse(TestPhone.waitFor(1, () -> !rows().equals("-73 sent;")));
		assertEquals(1, posted(token).size());
	}

	/** A service started in airplane mode sets itself up at a timer tick once airplane mode is off. */
	@Test
	public void serviceStartedInAirplaneModeScansOnceItIsOff() throws Exception {
		String token = TestPhone.setUp();
		Settings.System.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		ServiceController<SignalScanService> controller = Robolectric.buildService(SignalScanService.class).create().startCommand(0, 1);
		Settings.System.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// Real time, so the timer's tick one second after the start has come due; the idle below
		// then runs it.
		Thread.sleep(1500);
		TestPhone.idle();	// the timer's first tick, 1 s after the start
		TestPhone.fix(51.5012, -0.1419, 5f);
		TestPhone.signal(-73);
		assertTrue(TestPhone.waitFor(10, () -> posted(token).size() == 1));
		controller.destroy();
	}

	/** On a CDMA phone a fix older than 20 minutes makes no record, a fresh one does (no GSM cell). */
	@Test
	public void cdmaPhoneRecordsWithAFreshFixOnly() throws Exception {
		String token = TestPhone.setUp();
		TestPhone.cdma();
		ServiceController<SignalScanService> controller = Robolectric.buildService(SignalScanService.class).create().startCommand(0, 1);
		TestPhone.idle();
		Location old = TestPhone.location(LocationManager.GPS_PROVIDER, 0, 0, 5f);
		// Thirty minutes old, past the 20-minute limit for a CDMA fix.
		old.setTime(System.currentTimeMillis() - 30 * 60000);
		TestPhone.fix(old);
		TestPhone.signal(-73);
		// Two seconds with no post is the expected outcome for the stale fix.
		assertFalse(TestPhone.waitFor(2, () -> posted(token).size() > 0));
		TestPhone.fix(51.5012, -0.1419, 5f);
		TestPhone.signal(-80);
		assertTrue(TestPhone.waitFor(10, () -> posted(token).size() == 1));
		// cid is 0 because a CDMA phone has no GSM cell.
		assertEquals(0, posted(token).get(0).getInt("cid"));
		controller.destroy();
	}
}
