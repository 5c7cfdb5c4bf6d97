/*
 * Shows network test results in an expandable list with four groups: a map, mobile signal fields,
 * scanned Wi-Fi networks and speed-test figures. onCreateView reads the throughput, Wi-Fi and
 * signal JSON strings from the fragment arguments, and updateData reads them from a Bundle. Both
 * parse them into fields, strip three signal keys, and then build a new inner adapter whose
 * setupData copies the fields into parallel key and value arrays. The list view must exist before
 * updateData is called, because updateData sets a new adapter on it. Group 0 holds a single cached
 * map view and is expanded again whenever it collapses.
 */
package com.calrinix.omni.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedResultsFragment extends Fragment{
	
	public static final String TAG = "AdvancedResultsFragment";
	
	/**
	 * Parsed results shared with the inner adapter. setupData reads them when it runs, so they
	 * must be assigned before a new adapter is built.
	 */
	private JSONObject throughputjson = null;
	private JSONObject wifijson = null;
	private JSONObject signaljson = null;
	/**
	 * Appended to the locale label in the group 0 header. It is a single space when the argument
	 * is absent, and only onCreateView sets it.
	 */
	private String locality;

	/**
	 * These three are set the first time the map row is built and reused afterwards, so the map
	 * setup in getChildView runs once per fragment instance.
	 */
	public GoogleMap map;
	public SupportMapFragment mMapFragment;
	public View mapView;
	
	/**
	 * Set in onViewCreated from the activity's inflater service. The adapter inflates through its
	 * own inflater instead.
	 */
	private LayoutInflater mInflater;
	
	private ExpandableListView elv;

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A JSONException from any parse is printed and skipped. Fields parsed before it keep
		// their new values, and later ones stay at their old values, which are null on the first
		// call.
		try {
			// From Honeycomb on, the two-argument getString supplies the defaults. On older
			// versions each null is replaced by hand with "{}" for the JSON and a space for
			// locality.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				throughputjson = new JSONObject(getArguments().getString("throughput", "{}"));
				wifijson = new JSONObject(getArguments().getString("wifi", "{}"));
				signaljson = new JSONObject(getArguments().getString("signal", "{}"));
				locality = getArguments().getString("locality", " ");
			} else {
				String throughputstring = getArguments().getString("throughput");
				String wifistring = getArguments().getString("wifi");
				String signalstring = getArguments().getString("signal");
				
				throughputjson = new JSONObject(throughputstring == null ? "{}" : throughputstring);
				wifijson = new JSONObject(wifistring == null ? "{}" : wifistring);
				signaljson = new JSONObject(signalstring == null ? "{}" : signalstring);
				locality = getArguments().getString("locality");
				locality = (locality == null ? " " : locality);
			}
			
			Log.d(TAG, "throughput: " + throughputjson.toString(2));
			
			// These keys are dropped before the object is logged or shown, so they never reach the
			// list rows.
			signaljson.remove("authtoken");
			signaljson.remove("timestamp");
			signaljson.remove("deviceid");			
			
			Log.d(TAG, "signaljson: " + signaljson.toString(2));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		View view = inflater.inflate(R.layout.activity_advanced_results, container, false);
		
		elv = (ExpandableListView) view.findViewById(R.id.expandableListView_advancedresults);
		elv.setCacheColorHint(Color.TRANSPARENT);
		elv.setScrollingCacheEnabled(false); 
		
		// If setupData throws, groups filled before the failure keep their new rows. For example,
		// Wi-Fi JSON without "scannedwifi" leaves the speed and mobile groups filled and Wi-Fi at
		// its placeholder.
		MyELAdapter adaptor = new MyELAdapter();
		try {
			adaptor.setupData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		elv.setAdapter(adaptor);
		// Group 0 is expanded as soon as the adapter is set, and the collapse listener below keeps
		// it open.
		elv.expandGroup(0);

		ColorDrawable dividerColor = new ColorDrawable(Color.parseColor("#017fc8"));
		
		elv.setDivider(dividerColor);
		// With a height of zero, the divider takes no space between rows.
		elv.setDividerHeight(0);
		
		// Replaces the transparent cache hint set above with the app background color.
		elv.setCacheColorHint(getResources().getColor(R.color.app_bg_color));

		// The map group stays expanded
		elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {

				// Only a collapse of group 0 is undone. The other groups collapse normally.
				if (groupPosition == 0) {
					elv.expandGroup(0);
				}
			}
		});
		return view;
	}
	
	/**
	 * Rebuilds the list from a new Bundle without touching locality. It uses the two-argument
	 * getString on every version and relies on elv having been set by onCreateView.
	 */
	@SuppressLint("NewApi")
	public void updateData(Bundle extras) {
		try {
			throughputjson = new JSONObject(extras.getString("throughput", "{}"));
			wifijson = new JSONObject(extras.getString("wifi", "{}"));
			signaljson = new JSONObject(extras.getString("signal", "{}"));
			
			Log.d(TAG, "throughput: " + throughputjson.toString(2));
				
			signaljson.remove("authtoken");
			signaljson.remove("timestamp");
			signaljson.remove("deviceid");
			
			Log.d(TAG, "signaljson: " + signaljson.toString(2));
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MyELAdapter adaptor = new MyELAdapter();
		try {
			adaptor.setupData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		elv.setAdapter(adaptor);
		elv.expandGroup(0);
	}
	
	

	/**
	 * Groups are indexed 0 to 3. children_keys and children_values are parallel per group, so row
	 * i of group g shows keys[g][i] beside values[g][i]. Each group starts with one "Unavailable"
	 * entry until setupData replaces it.
	 */
	private class MyELAdapter extends BaseExpandableListAdapter {

		private String[] groups = { "Locations", "Mobile Results", "Wifi Results", "Network Speed"};
		private String[][] children_values = { { "Unavailable" },{ "Unavailable" }, { "Unavailable" }, { "Unavailable" } };
		private String[][] children_keys = { { "Google Maps" }, {"Radio" },{ "Wifi" }, { "Speed test" }};

		private LayoutInflater inflater;

		public MyELAdapter() {

			inflater = LayoutInflater.from(getActivity());
		}

		public void setupData() throws JSONException {
			
			// The object needs more than one key, so an object with a single key keeps the
			// placeholder. getString and getInt throw on a missing key, which ends setupData
			// before the mobile and Wi-Fi groups are filled.
			if((throughputjson != null) && (throughputjson.length() > 1)) {
				children_values[3] = new String[6];
				children_keys[3] = new String[6];
				children_values[3][0] = throughputjson.getString("latency");
				children_values[3][1] = throughputjson.getString("scoreValue");
				
				
				int avedown = throughputjson.getInt("avedown");
				int peakdown = throughputjson.getInt("peakdown");
				int aveup = throughputjson.getInt("aveup");
				int peakup = throughputjson.getInt("peakup");
				

				String downAveSpeedString = "N/A";
				
				// Each speed is multiplied by 8, divided by 1000 and shown with two decimals. For
				// example, avedown 1500 gives 12000 / 1000 = "12.00". Zero or negative values show
				// "N/A".
				DecimalFormat dformat = new DecimalFormat("0.00");
				if (avedown > 0){
					downAveSpeedString = dformat.format((avedown*8.0f)/1000);
				}
				
				String downPeakSpeedString = "N/A";
				if (peakdown > 0){
					downPeakSpeedString = dformat.format((peakdown*8.0f)/1000);
				}
				
				String upAveSpeedString = "N/A"; 
				if (aveup > 0){
					upAveSpeedString = dformat.format((aveup*8.0f)/1000);
				}
				String upPeakSpeedString = "N/A";
				if (peakup > 0){
					upPeakSpeedString = dformat.format((peakup*8.0f)/1000);
				}
				
				children_values[3][2] = downAveSpeedString;
				children_values[3][3] = downPeakSpeedString;
				children_values[3][4] = upAveSpeedString;
				children_values[3][5] = upPeakSpeedString;
				
				
				children_keys[3][0] = "Latency:";
				children_keys[3][1] = "Signal Score:";
				children_keys[3][2] = "Average Download Speed:";
				children_keys[3][3] = "Peak Download Speed:";
				children_keys[3][4] = "Average Upload Speed:";
				children_keys[3][5] = "Peak Upload Speed:";
			}

			// Before a test the signal is "{}": the mobile group keeps its default, as the speed
			// group does. A missing key shows as an empty value.
			if (signaljson != null && signaljson.length() > 0) {
				children_values[1] = new String[15];
				children_keys[1] = new String[15];
				children_values[1][0] = signaljson.optString("rssi");
				children_values[1][1] = signaljson.optString("errorRate");
				children_values[1][2] = signaljson.optString("phonetype");
				children_values[1][3] = signaljson.optString("roaming");
				// Joined as "longitude, latitude" in that order. If both keys are missing the
				// value shows as ", ".
				children_values[1][4] = signaljson.optString("longitude") + ", " + signaljson.optString("latitude");
				
				children_values[1][5] = signaljson.optString("lac");
				children_values[1][6] = signaljson.optString("cid");
				children_values[1][7] = signaljson.optString("carrier");
				// Reads the same rssi key as index 0, so both rows show the same value under
				// different labels.
				children_values[1][8] = signaljson.optString("rssi");
				children_values[1][9] = signaljson.optString("ecio");
				children_values[1][10] = signaljson.optString("rsrq");
				children_values[1][11] = signaljson.optString("rsrp");
				children_values[1][12] = signaljson.optString("cqi");
				children_values[1][13] = signaljson.optString("mcc");
				children_values[1][14] = signaljson.optString("mnc");
			
				children_keys[1][0] = "Signal Strength:";
				children_keys[1][1] = "Error Rate:";
				children_keys[1][2] = "Phone Type:";
				children_keys[1][3] = "Roaming State:";
				children_keys[1][4] = "GPS Location:";
				children_keys[1][5] = "LAC:";
				children_keys[1][6] = "Cell Tower ID:";
				children_keys[1][7] = "Network Operator:";
				children_keys[1][8] = "RSSI:";
				children_keys[1][9] = "EC/IO:";
				children_keys[1][10] = "RSRQ:";
				children_keys[1][11] = "RSQP:";
				children_keys[1][12] = "CQI:";
				children_keys[1][13] = "MCC:";
				children_keys[1][14] = "MNC:";
			
			}
			
			// getJSONArray throws when "scannedwifi" is missing, as with the "{}" default, so the
			// Wi-Fi arrays stay at their placeholder. Three networks give arrays of 12 entries.
			if (wifijson != null) {
				JSONArray scannedwifi = wifijson.getJSONArray("scannedwifi");

				// four entries per scanned network: ssid, level, frequency, capabilities
				children_values[2] = new String[scannedwifi.length() * 4];
				children_keys[2] = new String[scannedwifi.length() * 4];

				// Network i fills indices 4i to 4i+3. For example, i = 2 occupies 8 to 11, with
				// its capabilities at 11.
				for (int i = 0; i < scannedwifi.length(); i++) {
					children_values[2][(i * 4)] = scannedwifi.getJSONObject(i)
							.getString("ssid");
					children_values[2][(i * 4) + 1] = scannedwifi
							.getJSONObject(i).getString("level");
					children_values[2][(i * 4) + 2] = scannedwifi
							.getJSONObject(i).getString("frequency");
					children_values[2][(i * 4) + 3] = scannedwifi
							.getJSONObject(i).getString("capabilities");

					children_keys[2][(i * 4)] = "SSID:";
					children_keys[2][(i * 4) + 1] = "RSSI:";
					children_keys[2][(i * 4) + 2] = "Frequency:";
					children_keys[2][(i * 4) + 3] = "Encryption;";
				}
			}
		}


		public String formatMobileResultsString() {
			
			return null;
		}

		public int getGroupCount() {
			return groups.length;
		}

		public int getChildrenCount(int groupPosition) {
			// Group 0 has one child, the map, from Honeycomb on and none before. Group 2 has a
			// summary row plus one row per network: 12 entries give 12/4+1 = 4 rows, and the
			// one-entry placeholder gives 1/4+1 = 1. The other groups have one row per entry, for
			// example 15 mobile or 6 speed.
			return groupPosition == 0 ? (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? 1 : 0)
					:(groupPosition == 2 ? children_values[groupPosition].length/4 + 1 : children_values[groupPosition].length);
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		/**
		 * Returns the same value as getChildValue.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return children_values[groupPosition][childPosition];
		}

		public Object getChildKey(int groupPosition, int childPosition) {
			return children_keys[groupPosition][childPosition];
		}

		public Object getChildValue(int groupPosition, int childPosition) {
			return children_values[groupPosition][childPosition];
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The child id is the position within its group, so the same id appears in every group.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View view, ViewGroup viewGroup) {

			View v;
			
			// A new header view is inflated on each call, and the passed view is not reused. Group
			// 0 uses the top header, which shows the locality.
			if(groupPosition == 0) {
				v = inflater.inflate(R.layout.advanced_results_topheader, viewGroup, false);
				((TextView)v.findViewById(R.id.header_name)).setText(getString(R.string.locale_label) + locality);
			}
			else {
				v = inflater.inflate(R.layout.advanced_results_headers, viewGroup, false);
	
				switch (groupPosition) {
				case 1:
					((TextView)v.findViewById(R.id.header_name)).setText(getString(R.string.mobile_header_label));
					((ImageView)v.findViewById(R.id.header_icon)).setImageResource(R.drawable.icon_mobileresults);
					break;
				case 2:
					((TextView)v.findViewById(R.id.header_name)).setText(getString(R.string.wifi_header_label));
					((ImageView)v.findViewById(R.id.header_icon)).setImageResource(R.drawable.icon_wifiresults);
					break;
				case 3:
					((TextView)v.findViewById(R.id.header_name)).setText(getString(R.string.network_header_label));
					((ImageView)v.findViewById(R.id.header_icon)).setImageResource(R.drawable.icon_networkspeed);
					break;
				}
			}
			return v;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup viewGroup) {

			View v = view;
			
			// Below Honeycomb, group 0 has no children, so this branch only builds a view from
			// Honeycomb on. Otherwise v stays as the passed view.
			if(groupPosition ==  0) {
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					if(mapView == null) {
						mapView = inflater.inflate(R.layout.map_view, viewGroup, false);
						mapView.setMinimumHeight(460);
						mapView.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										// With two or more pointers the listener returns true and
										// consumes the event at the map view. Single-finger events
										// return false and are handled as usual.
										return (event.getPointerCount() > 1);
									}
								});
						
						// The map fragment is looked up by id in the activity's fragment manager,
						// so it must be present there when this row is first built.
						mMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
						map = mMapFragment.getMap();
						map.setMyLocationEnabled(true);
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						
						// Uses the last saved coordinates from the default preferences, with fixed
						// fallback values when none are stored. The camera then centers there at
						// zoom 14.
						float lastlat = prefs.getFloat("lastlat", 40.0f);
						float lastlong = prefs.getFloat("lastlong", -100.0f);
						
						//Center on the last saved location
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
								lastlat, lastlong), 14);
						map.moveCamera(cameraUpdate);
					}
					v = mapView;
				}
				
				
			}else
			{
			
				switch (groupPosition) {
				
				case 1:
					v = inflater.inflate(R.layout.advanced_results_data_item, viewGroup, false);
					((TextView)v.findViewById(R.id.advanced_result_key)).setText(getChildKey(groupPosition, childPosition).toString());
					((TextView)v.findViewById(R.id.advanced_result_value)).setText(getChildValue(groupPosition, childPosition).toString());
					break;
				case 2:
					// Row 0 is the summary. It walks the capabilities at indices 3, 7, 11 and so
					// on: a value containing WEP, PSK or WPA counts as closed, anything else as
					// open. For example, "[WPA2-PSK-CCMP]" is closed and "[ESS]" is open. The
					// placeholder gives a total of 1/4 = 0 and the loop does not run.
					if(childPosition == 0) {
						v = inflater.inflate(R.layout.advanced_results_data_item_wifi_summery, viewGroup, false);
						int numberOfClosedNetworks = 0;
						int numberOfOpenNetworks = 0;
						for(int i = 3; i < children_values[2].length; i+=4) {
							String encrypt = children_values[2][i];
							if(encrypt.contains("WEP") || encrypt.contains("PSK") || encrypt.contains("WPA")) {
								numberOfClosedNetworks++;
							} else {
								numberOfOpenNetworks++;
							}
						}
						
						((TextView)v.findViewById(R.id.ssid_total_key)).setText("Networks Detected:");
						((TextView)v.findViewById(R.id.ssid_total_value)).setText(" " + (children_values[2].length/4));
						((TextView)v.findViewById(R.id.open_wifi_key)).setText("Open Networks Detected: ");
						((TextView)v.findViewById(R.id.open_wifi_value)).setText(" " + numberOfOpenNetworks);
						((TextView)v.findViewById(R.id.closed_wifi_key)).setText("Closed Networks Detected: ");
						((TextView)v.findViewById(R.id.closed_wifi_value)).setText(" " + numberOfClosedNetworks);
						
					} else {
	
						// Network rows are shifted by one because row 0 is the summary.
						// childPosition 2 reads indices 4 to 7, which is the second network.
						v = inflater.inflate(R.layout.advanced_results_data_item_wifi, viewGroup, false);
						
						((TextView)v.findViewById(R.id.ssid_key)).setText(getChildKey(groupPosition, 4*(childPosition-1)).toString());
						((TextView)v.findViewById(R.id.ssid_value)).setText(getChildValue(groupPosition, 4*(childPosition-1)).toString());
	
						((TextView)v.findViewById(R.id.rssi_key)).setText(getChildKey(groupPosition, 4*(childPosition-1)+1).toString());
						((TextView)v.findViewById(R.id.rssi_value)).setText(getChildValue(groupPosition, 4*(childPosition-1)+1).toString());
	
						((TextView)v.findViewById(R.id.freq_key)).setText(getChildKey(groupPosition, 4*(childPosition-1)+2).toString());
						((TextView)v.findViewById(R.id.freq_value)).setText(getChildValue(groupPosition, 4*(childPosition-1)+2).toString());
	
						((TextView)v.findViewById(R.id.encryption_key)).setText(getChildKey(groupPosition, 4*(childPosition-1)+3).toString());
						((TextView)v.findViewById(R.id.encryption_value)).setText(getChildValue(groupPosition, 4*(childPosition-1)+3).toString());
					}
					break;
				case 3:
					v = inflater.inflate(R.layout.advanced_results_data_item, viewGroup, false);
					((TextView)v.findViewById(R.id.advanced_result_key)).setText(getChildKey(groupPosition, childPosition).toString());
					((TextView)v.findViewById(R.id.advanced_result_value)).setText(getChildValue(groupPosition, childPosition).toString());
					break;
				}
			}
			return v;
		}

		/**
		 * Every row, including the map and the Wi-Fi summary, reports itself as selectable.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Only caches an inflater. The list is already built in onCreateView.
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public void updateScoreList(JSONArray jsonArray) {
		
		
	}
	
}
