/*
 * Checks how stored signal scans travel from the SignalTest table to the server. Rows are inserted
 * through DatabaseHandler or DatabaseManager, become eligible only once unsent and older than two
 * minutes, are posted by the manager in batches, and are flagged sent by the server's answer. The
 * helpers build a fixed scan, collect what AppServer received for one auth token, and count unsent
 * rows. Because the manager delivers its results on the main looper, the tests step that looper by
 * hand through holds, so each batch boundary can be observed.
 */
package com.calrinix.omni.controllermanagers;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.calrinix.omni.TestPhone;
import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.server.AppServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every scan is stored; unsent ones older than two minutes are resent, five at a time. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
	/**
	 * One minute in milliseconds, the unit of System.currentTimeMillis and of the stored
	 * timestamps.
	 */
	private static final long MINUTE = 60000;

	/**
	 * Every field but rssi and timestamp is fixed, so the timestamp is what tells scans apart,
	 * both on the server side and when marking a row sent.
	 */
	static SignalScanRecord scan(int rssi, long timestamp) {
		SignalScanRecord scan = new SignalScanRecord(rssi, 0, 0, 0, 0, -200, 0, 5678, 1234, 0, 0, 2, 4,
				"1", "carrier", "GSM", "351234567890123");
		scan.setGPSLocation(51.5012, -0.1419, 5f, 30.0);
		scan.setTimestamp(timestamp);
		return scan;
	}

	/** Timestamps of this user's signal records that reached the server. */
	static Set<Long> received(String token) throws Exception {
		// A set, so a scan posted twice with the same timestamp counts once; the duplicate check
		// in the last test counts raw bodies instead.
		Set<Long> timestamps = new HashSet<>();
		for (JSONObject body : AppServer.received("insertSignalRecord"))
			if (token.equals(body.getString("authtoken")))
				timestamps.add(body.getLong("timestamp"));
		return timestamps;
	}

	static int unsentRows() {
		// Opens and closes its own handler, so it can be polled repeatedly while the manager works
		// through its own connection.
		DatabaseHandler db = new DatabaseHandler(app());
		Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM SignalTest WHERE sent != 1", null);
		c.moveToFirst();
		int count = c.getInt(0);
		db.close();
		return count;
	}

	@Test
	public void unsentScansOlderThanTwoMinutesAreSelectedUntilMarkedSent() {
		DatabaseHandler db = new DatabaseHandler(app());
		long now = System.currentTimeMillis();
		// Three rows cover the three cases: three minutes old and unsent is selected, the sent row
		// is skipped despite its age, and the 90-second-old row is too young.
		db.addSignalScanRecord(scan(-73, now - 3 * MINUTE), false);
		db.addSignalScanRecord(scan(-80, now - 4 * MINUTE), true);	// sent
		db.addSignalScanRecord(scan(-90, now - MINUTE - MINUTE / 2), false);	// 90 s old: waits

		SignalScanRecord[] unsent = db.getUnsentSignalScanRecords();
		assertEquals(1, unsent.length);
		SignalScanRecord old = unsent[0];
		assertEquals(now - 3 * MINUTE, old.getTimestamp());
		assertEquals(-73, old.getRssiValue());
		assertEquals(51.5012, old.getLatitude(), 1e-9);
		assertEquals(-0.1419, old.getLongitude(), 1e-9);
		assertEquals(5f, old.getAccuracy(), 0f);
		assertEquals(30.0, old.getAltitude(), 0.0);

		// The row is identified by its timestamp, which is why the scans in these tests never
		// share one.
		db.setSignalScanRecordToSent(now - 3 * MINUTE);
		assertEquals(0, db.getUnsentSignalScanRecords().length);
		db.close();
	}

	@Test
	public void unsentScansAreResentFiveAtATimeAndMarkedSentByTheServersAnswer() throws Exception {
		String token = TestPhone.setUp();
		DatabaseHandler db = new DatabaseHandler(app());
		// Five minutes back puts all seven past the two-minute limit; adding i milliseconds keeps
		// their timestamps distinct, so the received set can reach 7.
		long old = System.currentTimeMillis() - 5 * MINUTE;
		for (int i = 0; i < 7; i++)
			db.addSignalScanRecord(scan(-70 - i, old + i), false);

		TestPhone.idle();
		DatabaseManager manager = new DatabaseManager(app());
		// The fetch starts once the manager's warm-up task has posted its result.
		assertTrue(holds(5, false, () -> !shadowOf(Looper.getMainLooper()).isIdle()));
		manager.getAndSendUnsentSignalScansFromDB();
		// One main-looper task at a time: a whole idle could also run the answers' tasks that start the next batch.
		assertTrue(holds(10, true, () -> received(token).size() > 0));
		// Only the main looper starts the next batch; without running it, the first batch is all that comes.
		assertTrue(holds(10, false, () -> received(token).size() == 5));
		// A further second without running any main-looper task shows that no sixth scan leaks
		// through on its own.
		assertFalse(holds(1, false, () -> received(token).size() > 5));

		// The remaining two follow (5 + 2 = 7), and every row ends flagged sent once each answer
		// has been handled.
		assertTrue(TestPhone.waitFor(20, () -> received(token).size() == 7 && unsentRows() == 0));
	}

	/** Scans stored at once through one manager share its connection: each insert is kept. */
	@Test
	public void scansStoredTogetherThroughOneManagerAreAllKept() throws Exception {
		DatabaseManager manager = new DatabaseManager(app());
		// Sixteen inserts issued back to back with distinct timestamps; if any were lost, the
		// count of unsent rows would stop short of 16.
		for (int i = 0; i < 16; i++)
			manager.addSignalScanToDB(scan(-70 - i, System.currentTimeMillis() + i));
		assertTrue(TestPhone.waitFor(10, () -> unsentRows() == 16));
	}

	/** A scan stored while a resend fetch runs does not let a second fetch send the same scans. */
	@Test
	public void scanStoredDuringAFetchDoesNotLetASecondFetchResendTheSameScans() throws Exception {
		String token = TestPhone.setUp();
		new DatabaseHandler(app()).addSignalScanRecord(scan(-73, System.currentTimeMillis() - 5 * MINUTE), false);
		DatabaseManager manager = new DatabaseManager(app());
		// Waits for the warm-up task to be posted; the idle below runs it before the insert and
		// fetches begin.
		assertTrue(holds(5, false, () -> !shadowOf(Looper.getMainLooper()).isIdle()));
		TestPhone.idle();
		// A fresh scan, too young to be selected, whose insert is still pending when the fetches
		// start.
		manager.addSignalScanToDB(scan(-75, System.currentTimeMillis()));
		assertTrue(holds(5, false, () -> !shadowOf(Looper.getMainLooper()).isIdle()));
		synchronized (DatabaseHandler.class) {	// the fetch waits to open the database
			manager.getAndSendUnsentSignalScansFromDB();
			TestPhone.idle();	// the insert's result
			manager.getAndSendUnsentSignalScansFromDB();
		}
		// Gives both fetches time to run once the lock is released.
		Thread.sleep(1000);
		assertTrue(TestPhone.waitFor(10, () -> received(token).size() == 1));
		// Counts raw bodies rather than distinct timestamps, so a second post of the same scan
		// would show up here.
		assertFalse(TestPhone.waitFor(2, () -> AppServer.received("insertSignalRecord").stream()
				.filter(body -> token.equals(body.optString("authtoken"))).count() > 1));
	}

	/** Polls the condition for at most the given seconds, running one main-looper task between checks or none. */
	static boolean holds(int seconds, boolean runOneTask, Callable<Boolean> condition) throws Exception {
		// seconds * 1000L is computed as a long; the loop either runs one pending task or sleeps
		// 20 ms per check.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call() && System.currentTimeMillis() < end)
			if (runOneTask && !shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			else
				Thread.sleep(20);
		// Checks once more, so the result reflects the final state even when the loop ended by
		// timing out.
		return condition.call();
	}
}
