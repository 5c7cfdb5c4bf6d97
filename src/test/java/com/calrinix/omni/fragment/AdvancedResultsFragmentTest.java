/*
 * Opens the advanced results page of the hub and feeds it result bundles holding JSON strings
 * under "signal" and "wifi". Each check builds child views through the expandable list's adapter
 * and reads their key and value text. Group 1 lists the mobile signal rows and group 2 the wifi
 * summary.
 */
package com.calrinix.omni.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedResultsFragmentTest {

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Before a test the mobile group shows its default row; the wifi summary counts networks with WEP, PSK or WPA as closed, any other as open. */
	@Test
	public void mobileDefaultBeforeTestAndWifiSummaryCountsOpenAndClosedNetworks() throws Exception {
		TestPhone.setUp();
		AdvancedResultsFragment advanced = (AdvancedResultsFragment) TestPhone.hubPage(3);
		ExpandableListView list = (ExpandableListView) advanced.getView().findViewById(R.id.expandableListView_advancedresults);
		// expandGroup returns true when the group was not already expanded.
		assertTrue(list.expandGroup(1));
		// A null convert view makes the adapter build a fresh view from its current data.
		View mobile = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		assertEquals("Radio", text(mobile, R.id.advanced_result_key));
		assertEquals("Unavailable", text(mobile, R.id.advanced_result_value));

		JSONObject signal = new JSONObject();
		// Every mobile key is present, so the first row switches from "Radio" to the
		// signal-strength row.
		for (String key : new String[] { "rssi", "errorRate", "phonetype", "roaming", "longitude", "latitude",
				"lac", "cid", "carrier", "ecio", "rsrq", "rsrp", "cqi", "mcc", "mnc" })
			signal.put(key, "0");
		JSONArray networks = new JSONArray();
		// Five networks: WPA2-PSK, RSN-PSK and WEP count as closed (3), while "[ESS]" and the
		// empty string count as open (2).
		for (String capabilities : new String[] { "[WPA2-PSK-CCMP][ESS]", "[RSN-PSK-CCMP][ESS]", "[WEP][ESS]", "[ESS]", "" })
			networks.put(new JSONObject().put("ssid", "net").put("level", -60).put("frequency", 2412)
					.put("capabilities", capabilities));
		Bundle result = new Bundle();
		result.putString("signal", signal.toString());
		result.putString("wifi", new JSONObject().put("scannedwifi", networks).toString());
		advanced.updateData(result);

		assertEquals("Signal Strength:", text(list.getExpandableListAdapter().getChildView(1, 0, false, null, list),
				R.id.advanced_result_key));
		View summary = list.getExpandableListAdapter().getChildView(2, 0, false, null, list);
		// The summary values carry a leading space.
		assertEquals(" 5", text(summary, R.id.ssid_total_value));
		assertEquals(" 2", text(summary, R.id.open_wifi_value));
		assertEquals(" 3", text(summary, R.id.closed_wifi_value));
	}

	/** A signal result that lacks some keys (no carrier name, say) still lists every mobile row, a missing value empty. */
	@Test
	public void signalWithoutSomeKeysListsEveryMobileRow() throws Exception {
		TestPhone.setUp();
		AdvancedResultsFragment advanced = (AdvancedResultsFragment) TestPhone.hubPage(3);
		ExpandableListView list = (ExpandableListView) advanced.getView().findViewById(R.id.expandableListView_advancedresults);
		Bundle result = new Bundle();
		result.putString("signal", new JSONObject().put("rssi", -73).put("phonetype", "GSM").toString());
		advanced.updateData(result);

		// Builds all 15 mobile rows first, so a row whose key is absent must still produce a view.
		for (int i = 0; i < 15; i++)
			list.getExpandableListAdapter().getChildView(1, i, false, null, list);
		// Row 7 is the network operator; with no carrier key its value is empty.
		View carrier = list.getExpandableListAdapter().getChildView(1, 7, false, null, list);
		assertEquals("Network Operator:", text(carrier, R.id.advanced_result_key));
		assertEquals("", text(carrier, R.id.advanced_result_value));
		assertEquals("GSM", text(list.getExpandableListAdapter().getChildView(1, 2, false, null, list), R.id.advanced_result_value));
	}
}
