/*
 * Drives NetManager's posts to AppServer and checks how it reacts to the answers. A token the
 * server does not know draws an "Invalid Authentication" reply, which logs the user off: the
 * stored login token becomes a single space and the account-linked flag turns false. The second
 * test shows that throughput and wifi posts get their answers handled even when no signal record
 * was sent first.
 */
package com.calrinix.omni.controllermanagers;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calrinix.omni.TestPhone;
import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.server.AppServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {

	/** A server answer of "Invalid Authentication" logs the user off. */
	@Test
	public void invalidAuthenticationAnswerClearsTheToken() throws Exception {
		TestPhone.setUp();
		// nanoTime makes the token unique, so the server cannot know it and this run's bodies can
		// be told apart from others.
		String unknown = "unknown-" + System.nanoTime();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		prefs.edit().putString("loginToken", unknown).putBoolean("googleAccountLinked", true).commit();
		SignalScanRecord record = new SignalScanRecord(-73, 0, 0, 0, 0, -200, 0, 5678, 1234, 0, 0, 2, 4,
				"1", "carrier", "GSM", "351234567890123");

		new NetManager().dispatchSignalTestRecord(record, app(), false);

		// The logged-off value is a single space, not the empty default, so the check cannot pass
		// just because the key was removed.
		assertTrue(TestPhone.waitFor(10, () -> " ".equals(prefs.getString("loginToken", ""))));
		assertFalse(prefs.getBoolean("googleAccountLinked", true));
		// Confirms that the rejected post really carried the unknown token, rather than the token
		// being cleared for some other reason.
		boolean sentWithUnknownToken = false;
		for (JSONObject body : AppServer.received("insertSignalRecord"))
			sentWithUnknownToken |= unknown.equals(body.getString("authtoken"));
		assertTrue(sentWithUnknownToken);
	}

	/** A throughput record and a wifi scan posted by a NetManager that has sent no signal record. */
	@Test
	public void throughputAndWifiPostsAnswerWithoutASignalRecordFirst() throws Exception {
		TestPhone.setUp();
		new NetManager().dispatchThroughputTestRecord(new JSONObject().put("avedown", 1250).put("latency", 1), app());
		// The speed-test reward toast shows that the throughput answer was handled.
		assertTrue(TestPhone.waitFor(10, () -> "You won 100 credits for completing a speed test!"
				.equals(ShadowToast.getTextOfLatestToast())));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// Switching to an unknown token makes the wifi post draw the invalid-authentication reply.
		prefs.edit().putString("loginToken", "unknown-" + System.nanoTime()).commit();
		new NetManager().dispatchWifiScanToServer(new JSONObject().put("timestamp", 1L), app());
		assertTrue(TestPhone.waitFor(10, () -> " ".equals(prefs.getString("loginToken", ""))));
	}
}
