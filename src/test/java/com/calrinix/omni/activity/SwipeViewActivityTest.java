/*
 * Exercises the hub, a pager whose pages 0 to 4 are the settings list, test, results, advanced
 * results and leaderboard. Test results arrive as the scanning screen's result intent, delivered
 * with receiveResult, so the hub's own result handling fills the pages without a real scan. Other
 * tests open dialogs from page buttons or settings rows and then look for the records at the test
 * server. The server and the preferences outlive each test, so counts are taken before an action
 * and only later records are checked. Where server-side scores or credits are needed, NetManager
 * is called directly the way ScanningActivity posts a finished test.
 */
package com.calrinix.omni.activity;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;
import com.calrinix.omni.controllermanagers.DatabaseHandler;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.controllermanagers.SignalScanService;
import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.server.AppServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SwipeViewActivityTest {

	static SwipeViewActivity openHub() {
		SwipeViewActivity hub = Robolectric.buildActivity(SwipeViewActivity.class).setup().get();
		// Idles so the hub's start-up calls and page loads settle before anything is checked.
		TestPhone.idle();
		return hub;
	}

	static ViewPager pager(SwipeViewActivity hub) {
		return (ViewPager) hub.findViewById(R.id.pager);
	}

	static Fragment page(SwipeViewActivity hub, int position) {
		return ((FragmentPagerAdapter) pager(hub).getAdapter()).getItem(position);
	}

	/** A settings row as the settings list builds it; its own click listeners do the work. */
	static View settingsRow(SwipeViewActivity hub, int row) {
		ListView list = ((ListFragment) page(hub, 0)).getListView();
		// A null convertView makes the adapter build a fresh row from the current settings, which
		// is how the data-limit subtext check sees the new limit.
		return list.getAdapter().getView(row, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static SignalScanRecord record(int rssi, double latitude, long timestamp) {
		// Only rssi, latitude and timestamp vary between records; every other field is the same
		// for all of them.
		SignalScanRecord r = new SignalScanRecord(rssi, 0, 0, 0, 0, 0, 0, 5678, 1234, 234, 15, 2, 0, "35",
				"Omni", "GSM", "351234567890123");
		r.setGPSLocation(latitude, -0.1419, 5f, 10);
		r.setTimestamp(timestamp);
		return r;
	}

	static boolean sentWith(String endpoint, int from, String key, Object value) throws Exception {
		List<JSONObject> bodies = AppServer.received(endpoint);
		// Searches only bodies after the given index, so records from earlier tests cannot match.
		// Values are compared as strings, so a long timestamp matches the JSON number the server
		// received.
		for (JSONObject body : bodies.subList(from, bodies.size()))
			if (String.valueOf(value).equals(body.optString(key)))
				return true;
		return false;
	}

	/** The test page starts the scan; its result fills the results and advanced pages. */
	@Test
	public void scanResultFillsResultsAndAdvancedPages() throws Exception {
		String token = TestPhone.setUp();
		SwipeViewActivity hub = openHub();
		JSONObject signal = new JSONObject().put("rssi", -73).put("errorRate", 0).put("phonetype", "GSM")
				.put("roaming", false).put("longitude", -0.1419).put("latitude", 51.5012).put("lac", 1234)
				.put("cid", 5678).put("carrier", "Omni").put("ecio", 0).put("rsrq", 0).put("rsrp", 0).put("cqi", 0)
				.put("mcc", 234).put("mnc", 15).put("authtoken", token).put("timestamp", 1L);

		// without a throughput record only the signal score is known
		page(hub, 1).getView().findViewById(R.id.signal_scan_btn).performClick();
		// The scan button starts ScanningActivity for a result, and the test answers in its place
		// with receiveResult.
		Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
		assertEquals(ScanningActivity.class.getName(), started.getComponent().getClassName());
		shadowOf(hub).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("signal", signal.toString()).putExtra("signalScore", 55));
		TestPhone.idle();
		View results = page(hub, 2).getView();
		// A result moves the pager to the results page.
		assertEquals(2, pager(hub).getCurrentItem());
		assertEquals("55", text(results, R.id.results_signal_value));
		// No throughput extra, so the download shows N/A.
		assertEquals("N/A", text(results, R.id.results_download_value));

		// a new test from the results page, this time with a speed test and a wifi scan
		results.findViewById(R.id.newtest_btn).performClick();
		started = shadowOf(hub).getNextStartedActivityForResult().intent;
		JSONObject throughput = new JSONObject().put("aveup", 0).put("avedown", 1250).put("peakup", 0)
				.put("peakdown", 1500).put("latency", 42).put("scoreValue", 77);
		JSONArray networks = new JSONArray();
		for (String[] n : new String[][] { { "cafe", "[ESS]" }, { "home", "[WPA2-PSK-CCMP][ESS]" }, { "old", "[WEP][ESS]" } })
			networks.put(new JSONObject().put("ssid", n[0]).put("level", -60).put("frequency", 2412).put("capabilities", n[1]));
		Intent data = new Intent().putExtra("signal", signal.toString()).putExtra("throughput", throughput.toString())
				.putExtra("wifi", new JSONObject().put("scannedwifi", networks).toString()).putExtra("signalScore", 77);
		// The pager goes back to the test page so the jump to the results page is seen again.
		pager(hub).setCurrentItem(1);
		shadowOf(hub).receiveResult(started, Activity.RESULT_OK, data);
		TestPhone.idle();
		assertEquals(2, pager(hub).getCurrentItem());
		assertEquals("77", text(results, R.id.results_signal_value));
		assertEquals("42", text(results, R.id.results_latency_value));
		// An avedown of 1250 shows as 10.00, which fits 1250 × 8 / 1000.
		assertEquals("10.00", text(results, R.id.results_download_value));
		// An aveup of 0 shows as N/A, the same as a missing value.
		assertEquals("N/A", text(results, R.id.results_upload_value));

		results.findViewById(R.id.advancedBtn).performClick();
		TestPhone.idle();
		assertEquals(3, pager(hub).getCurrentItem());
		ExpandableListView list = (ExpandableListView) page(hub, 3).getView()
				.findViewById(R.id.expandableListView_advancedresults);
		// expandGroup returns true only when the group was collapsed, so both groups start closed.
		assertTrue(list.expandGroup(1));
		assertTrue(list.expandGroup(2));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 1 holds the signal fields: child 0 is the RSSI and child 6 the cell tower ID.
		View cell = adapter.getChildView(1, 6, false, null, list);
		assertEquals("Cell Tower ID:", text(cell, R.id.advanced_result_key));
		assertEquals("5678", text(cell, R.id.advanced_result_value));
		assertEquals("-73", text(adapter.getChildView(1, 0, false, null, list), R.id.advanced_result_value));
		// Group 2 has a summary row plus one row per scanned network: 1 + 3.
		assertEquals(4, adapter.getChildrenCount(2));
		View wifi = adapter.getChildView(2, 0, false, null, list);
		assertEquals(" 3", text(wifi, R.id.ssid_total_value));
		// Only "cafe" is open; "home" (WPA2) and "old" (WEP) both count as closed.
		assertEquals(" 1", text(wifi, R.id.open_wifi_value));
		assertEquals(" 2", text(wifi, R.id.closed_wifi_value));
		// Networks follow the summary in the order received, so child 2 is the second network.
		assertEquals("home", text(adapter.getChildView(2, 2, false, null, list), R.id.ssid_value));
		// Group 3 shows the download speed again at child 2.
		assertEquals("10.00", text(adapter.getChildView(3, 2, false, null, list), R.id.advanced_result_value));

		// a later test without a speed test shows none of the earlier one's speeds
		results.findViewById(R.id.newtest_btn).performClick();
		started = shadowOf(hub).getNextStartedActivityForResult().intent;
		shadowOf(hub).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("signal", signal.toString()).putExtra("signalScore", 60));
		TestPhone.idle();
		assertEquals("60", text(results, R.id.results_signal_value));
		// Latency and download are back to N/A, so values from an earlier result are never carried
		// over.
		assertEquals("N/A", text(results, R.id.results_latency_value));
		assertEquals("N/A", text(results, R.id.results_download_value));
	}

	/** Complaint (dialog 17, results page) and feedback (dialog 23, settings row 4) reach the server. */
	@Test
	public void complaintAndFeedbackReachServer() throws Exception {
		String token = TestPhone.setUp();
		SwipeViewActivity hub = openHub();
		// Counts are read before sending, since earlier tests post to the same endpoints.
		int complaints = AppServer.received("insertComplaint").size();
		int feedback = AppServer.received("insertFeedback").size();

		// The complaint button works from the results page before any test has run.
		page(hub, 2).getView().findViewById(R.id.complain_btn).performClick();
		AlertDialog dialog = latestDialog();
		((Spinner) dialog.findViewById(R.id.Spinner01)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.Spinner02)).setSelection(1);
		((EditText) dialog.findViewById(R.id.complaintText)).setText("No bars in the kitchen");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestPhone.waitFor(10, () -> AppServer.received("insertComplaint").size() > complaints));
		JSONObject complaint = AppServer.received("insertComplaint").get(complaints);
		assertEquals(token, complaint.getString("authtoken"));
		assertEquals("No bars in the kitchen", complaint.getString("message"));
		// Position 2 of the first spinner maps to "Slow data" and position 1 of the second to
		// "Work".
		assertEquals("Slow data", complaint.getString("complaintType"));
		assertEquals("Work", complaint.getString("complaintLocation"));

		// Row 4 of the settings list opens the feedback dialog, which uses the same complaintText
		// field id.
		settingsRow(hub, 4).performClick();
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.complaintText)).setText("Nice app");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestPhone.waitFor(10, () -> AppServer.received("insertFeedback").size() > feedback));
		assertEquals("Nice app", AppServer.received("insertFeedback").get(feedback).getString("message"));
		assertEquals(token, AppServer.received("insertFeedback").get(feedback).getString("authtoken"));
	}

	/** Dialog 26 lowers the data limit; the next test then skips the speed test; the switch resets the counter. */
	@Test
	public void dataLimitSkipsSpeedTestAndSwitchResetsCounter() throws Exception {
		String token = TestPhone.setUp();
		SwipeViewActivity hub = openHub();
		settingsRow(hub, 1).performClick();
		// The dialog's custom view is the EditText itself, as shadowOf(dialog).getView() returns
		// it.
		AlertDialog dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText("99999999999");	// too big for an int: ignored
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhone.idle();
		// Reading with 50 as the default passes whether the key is unset or still 50; either way
		// nothing from the entry was stored.
		assertEquals(50, prefs().getInt("datalimit", 50));
		settingsRow(hub, 1).performClick();
		dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText("5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhone.idle();
		assertEquals(5, prefs().getInt("datalimit", 0));
		// The rebuilt row's subtext shows the new limit.
		assertTrue(text(settingsRow(hub, 1), R.id.subtext).endsWith(" 5MB"));

		// Usage equal to the 5 MB limit counts as reaching it.
		prefs().edit().putInt("dataused", 5).commit();
		int signals = AppServer.received("insertSignalRecord").size();
		Activity scan = Robolectric.buildActivity(ScanningActivity.class, new Intent(app(), ScanningActivity.class))
				.setup().get();
		// The label is checked straight after start, before any signal arrives, so the limit is
		// decided when the activity starts.
		assertEquals(scan.getString(R.string.scanning_desc_datalimit), text(scan.getWindow().getDecorView(),
				R.id.scanning_description_label));
		TestPhone.signal(-73);
		TestPhone.fix(51.5012, -0.1419, 5f);
		// a skipped test posts its signal record as soon as the latency is in; a real one only after the download
		assertTrue(TestPhone.waitFor(20, () -> sentWith("insertSignalRecord", signals, "authtoken", token)));
		// The download field stays empty because no download ran.
		assertEquals("", text(scan.getWindow().getDecorView(), R.id.download_value));

		settingsRow(hub, 1).findViewById(R.id.settingsswitch).performClick();
		// The switch on the data-limit row resets usage to 0; the -1 default shows that the key
		// was actually written.
		assertEquals(0, prefs().getInt("dataused", -1));
	}

	/** Scan frequency (dialog 25), background scanning switch, log off. */
	@Test
	public void settingsListSetsFrequencyTogglesServiceAndLogsOff() throws Exception {
		TestPhone.setUp();
		SwipeViewActivity hub = openHub();
		settingsRow(hub, 2).performClick();
		// Choice 2 of the frequency dialog stores 60.
		shadowOf(latestDialog()).clickOnItem(2);
		assertEquals(60, prefs().getInt("backgroundScanFrequency", -1));

		View backgroundSwitch = settingsRow(hub, 2).findViewById(R.id.settingsswitch);
		backgroundSwitch.performClick();
		assertEquals(SignalScanService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		backgroundSwitch.performClick();
		assertEquals(SignalScanService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		settingsRow(hub, 3).performClick();
		// Logging off replaces the token with a single space rather than removing it, and the
		// leaderboard test relies on the same marker.
		assertEquals(" ", prefs().getString("loginToken", null));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		assertTrue(hub.isFinishing());
	}

	/** A boost needs credits from a speed test; bought, it counts down on the test page. */
	@Test
	public void boostIsBoughtWithSpeedTestCreditsAndCountsDown() throws Exception {
		TestPhone.setUp();
		SwipeViewActivity hub = openHub();
		TextView boost = (TextView) page(hub, 1).getView().findViewById(R.id.boost_btn);

		boost.performClick();
		ListView store = latestDialog().getListView();
		// The store lists six items, and both purchase attempts buy the first.
		assertEquals(6, store.getAdapter().getCount());
		int purchases = AppServer.received("purchaseAndUseItem").size();
		store.getAdapter().getView(0, null, store).findViewById(R.id.buy_button).performClick();
		// Without credits the server refuses the purchase and the hub shows its message as a
		// toast; it is polled because the answer arrives later.
		assertTrue(TestPhone.waitFor(10, () -> "Insufficiant Credits".equals(ShadowToast.getTextOfLatestToast())));
		// The refused request still reached the server, with the first item's SKU.
		assertEquals("boost.hours.1", AppServer.received("purchaseAndUseItem").get(purchases).getString("itemsku"));
		// A refused purchase leaves no boost end time.
		assertEquals(0, prefs().getLong("boost_ends", 0));

		// as ScanningActivity posts a finished test: its signal record, then its speed test on the same NetManager
		int throughputs = AppServer.received("insertThroughputRecord").size();
		NetManager net = new NetManager();
		net.dispatchSignalTestRecord(record(-73, 51.5012, System.currentTimeMillis()), hub, false);
		net.dispatchThroughputTestRecord(new JSONObject().put("aveup", 200).put("avedown", 1250)
				.put("peakup", 250).put("peakdown", 1500).put("latency", 1).put("scoreValue", 70), hub);
		// Waiting for the throughput record ensures the credits are earned before the second
		// attempt.
		assertTrue(TestPhone.waitFor(10, () -> AppServer.received("insertThroughputRecord").size() > throughputs));

		boost.performClick();
		store = latestDialog().getListView();
		store.getAdapter().getView(0, null, store).findViewById(R.id.buy_button).performClick();
		assertTrue(TestPhone.waitFor(10, () -> prefs().getLong("boost_ends", 0) > 0));
		long left = prefs().getLong("boost_ends", 0) - System.currentTimeMillis();
		// The boost ends 59 to 60 minutes from now: 3540000 to 3600000 ms.
		assertTrue(left > 3540000 && left <= 3600000);
		// The purchase used up all the credits earned by that one test.
		assertEquals(0, prefs().getInt("user_credits", -1));
		String shown = boost.getText().toString();
		// The label shows the boosted text followed by the time left as minutes and seconds,
		// starting at 59.
		assertTrue(shown, shown.matches(hub.getString(R.string.boost_btn_boosted) + " 59:\\d\\d"));
		// The label must change within the wait, so the countdown keeps updating on its own.
		assertTrue(TestPhone.waitFor(5, () -> !boost.getText().toString().equals(shown)));
	}

	/** The leaderboard lists the server's scores and fills the top bar; an unknown token logs off. */
	@Test
	public void leaderboardListsScoresAndLogsOffUnknownToken() throws Exception {
		TestPhone.setUp();
		// A unique name keeps this user's row apart from users left on the shared server by
		// earlier runs.
		String name = "leader" + System.nanoTime();
		prefs().edit().putString("loginToken", TestPhone.login(name + "@example.com", "secret")).commit();
		int signals = AppServer.received("insertSignalRecord").size();
		NetManager net = new NetManager();
		long now = System.currentTimeMillis();
		// one at a time: each dispatch opens the database through its own DatabaseManager
		net.dispatchSignalTestRecord(record(-70, 51.5012, now - 2), app(), false);
		// The first record alone brings the stored score to 60.
		assertTrue(TestPhone.waitFor(10, () -> prefs().getLong("user_score", 0) == 60));
		net.dispatchSignalTestRecord(record(-80, 51.5123, now - 1), app(), false);
		net.dispatchThroughputTestRecord(new JSONObject().put("avedown", 1250).put("latency", 1), app());
		// After the second record and its throughput test the score reaches 120.
		assertTrue(TestPhone.waitFor(10, () -> AppServer.received("insertSignalRecord").size() >= signals + 2
				&& prefs().getLong("user_score", 0) == 120));

		SwipeViewActivity hub = openHub();
		pager(hub).setCurrentItem(4);
		ListView list = ((ListFragment) page(hub, 4)).getListView();
		// The leaderboard fills in after a server call, so its adapter is polled.
		assertTrue(TestPhone.waitFor(10, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		boolean listed = false;
		long previous = Long.MAX_VALUE;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			long score = Long.parseLong(text(row, R.id.playerscore));
			// Scores must never rise going down the list.
			assertTrue(score <= previous);
			previous = score;
			// Placings run 1, 2, 3 in list order.
			assertEquals("" + (i + 1), text(row, R.id.placing));
			if (text(row, R.id.playername).equals(name)) {
				listed = true;
				assertEquals("120", text(row, R.id.playerscore));
				// Both of the player's tests are counted.
				assertEquals("2", text(row, R.id.playertests));
			}
		}
		assertTrue(listed);
		assertEquals("Credits: 100", text(hub.getWindow().getDecorView(), R.id.credits_textview));
		assertEquals("Points: 120", text(hub.getWindow().getDecorView(), R.id.points_textview));

		// A token the server does not know.
		prefs().edit().putString("loginToken", "not-a-known-token").commit();
		SwipeViewActivity stranger = openHub();
		// Once the server rejects the token, the hub resets it to a single space; the login screen
		// is opened after that.
		assertTrue(TestPhone.waitFor(10, () -> " ".equals(prefs().getString("loginToken", null))));
		TestPhone.idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(stranger).getNextStartedActivity().getComponent().getClassName());
		assertTrue(stranger.isFinishing());
	}

	/** The hub resends a scan left unsent for more than two minutes and marks it sent. */
	@Test
	public void hubResendsOldUnsentScanAndMarksItSent() throws Exception {
		TestPhone.setUp();
		// One record three minutes old and one 30 seconds old, on either side of the two-minute
		// cut-off.
		long old = System.currentTimeMillis() - 3 * 60 * 1000, recent = System.currentTimeMillis() - 30 * 1000;
		DatabaseHandler db = new DatabaseHandler(app());
		db.addSignalScanRecord(record(-88, 51.5012, old), false);
		db.addSignalScanRecord(record(-90, 51.5012, recent), false);
		int signals = AppServer.received("insertSignalRecord").size();

		openHub();
		assertTrue(TestPhone.waitFor(10, () -> sentWith("insertSignalRecord", signals, "timestamp", old)));
		assertTrue(TestPhone.waitFor(10, () -> {
			// The sent flag is polled because the hub sets it only after the server has answered.
			Cursor rows = db.getReadableDatabase().rawQuery("SELECT sent FROM SignalTest WHERE timestamp = ?",
					new String[] { "" + old });
			boolean sent = rows.moveToFirst() && rows.getInt(0) == 1;
			rows.close();
			return sent;
		}));
		// Checked only after the old record is confirmed sent, so the hub has already made its
		// pass and left the recent one alone.
		assertFalse(sentWith("insertSignalRecord", signals, "timestamp", recent));
	}
}
