/*
 * Builds a six-row settings list. Row content is chosen by list position in the adapter's getView,
 * not by the adapter's items. The rows read and write the default SharedPreferences through the
 * shared prefs field, which is loaded in onCreateView or lazily in getView. Switch rows save
 * "on"/"off" strings when toggled. Other rows call the hosting SwipeViewActivity's showDialog with
 * a numeric id, start the scan service, or log out and open LoginActivity. refreshSettingsView
 * swaps in a fresh adapter so every row is rebuilt from the current preference values.
 */
package com.calrinix.omni.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.activity.LoginActivity;
import com.calrinix.omni.activity.SwipeViewActivity;
import com.calrinix.omni.controllermanagers.SignalScanService;
import com.calrinix.omni.widgets.MySwitch;

import java.text.DecimalFormat;
import java.util.Date;

public class SettingsListFragment extends ListFragment {
	private final String TAG = "SettingsListFragment";
	/**
	 * Dialog id that the feedback row (position 4) passes to the hosting activity's showDialog.
	 */
	private static final int FEEDBACK_DIALOG = 23;
	private Spinner mThemeSpinner;
	/**
	 * 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which is above the int maximum of
	 * 2,147,483,647, so the leading 30L keeps the product in long arithmetic.
	 */
	private static final long THIRTY_DAYS = 30L * 24 * 60 * 60 * 1000;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v  = inflater.inflate(R.layout.list, null);
		setupThemeSelector(v);
		
		//load preferences
		if(prefs == null) {
			// Loaded here so prefs is set before any row is built; getView repeats the same null
			// check in case it runs first.
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // The six items only set the row count, which gives getView positions 0 to 5; getView
	    // never reads their tag or icon.
	    SampleAdapter adapter = new SampleAdapter(getActivity());
	    for (int i = 0; i < 6; i++) {
	        adapter.add(new SampleItem("List", android.R.drawable.ic_menu_search));
	    }

	    setListAdapter(adapter);
	}
	
	private void setupThemeSelector(View v) {
		//faking a click for now
		Log.d(TAG, "theme picker row tapped");
	}
	
	@SuppressWarnings("deprecation")
	public void refreshSettingsView() {  
		// A new adapter makes the list rebuild every visible row, so switches and subtexts re-read
		// the current preference values.
		SampleAdapter adapter = new SampleAdapter(this.getActivity());
	    for (int i = 0; i < 6; i++) {
	        adapter.add(new SampleItem("List", android.R.drawable.ic_menu_search));
	    }

	    setListAdapter(adapter);	    
	}

	
	
	public class SampleAdapter extends ArrayAdapter<SampleItem> {
		
	    public SampleAdapter(Context context) {
	        // Resource id 0 is never used for inflation, because getView inflates its own layout
	        // for every position.
	        super(context, 0);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	if(prefs == null) {
	    		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	}
	    	TextView main;
	    	TextView subtext;
	    	// Each case below overwrites vs with a freshly inflated view, so convertView is never
	    	// reused.
	    	View vs = convertView;
	    	switch(position) {
	    	case 0:
	    		vs = LayoutInflater.from(getContext()).inflate(R.layout.list_header, null);
	    		TextView tv = (TextView) vs.findViewById(R.id.header_title);
	    		tv.setText("settings");
	    		break;
	    	case 1:
	    		// limit data transfer usage
	    		vs = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_with_switch, null);
	    		final MySwitch sw = (MySwitch)vs.findViewById(R.id.settingsswitch);
	    		// A checked switch means the limit is on; the "on" default checks it.
	    		String limitdatausage = prefs.getString("limitdatausage", "on");
	    		int dataLimit = prefs.getInt("datalimit", 50); 
	    		// This is a substring test, so any stored value containing "on" counts as checked.
	    		if(limitdatausage.contains("on")) {
	    			sw.setChecked(true);
	    		} else {
	    			sw.setChecked(false);
	    		}
	    		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    			@Override
	    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    				// Every toggle also zeroes the "dataused" counter and moves
	    				// "dataresettime" to now plus THIRTY_DAYS.
	    				SharedPreferences.Editor edit = prefs.edit();
	    				edit.putString("limitdatausage", (isChecked?"on":"off"));
	    				//also set "dataused" to 0 - reset the counter
	    				edit.putInt("dataused", 0);
		    			//set next reset time out 30days from now
		    			edit.putLong("dataresettime", (new Date().getTime()+SettingsListFragment.THIRTY_DAYS));
	    				// commit writes synchronously on the calling thread before the listener
	    				// returns.
	    				edit.commit();
	    			}
	    		});
	    		vs.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				((SwipeViewActivity)getActivity()).showDialog(26);
	    			}
	    		});
	    		main = (TextView)vs.findViewById(R.id.tablerow);
	    		main.setText(getString(R.string.settings_limitdata_label));
	    		subtext = (TextView)vs.findViewById(R.id.subtext);
	    		// dataLimit is in MB; 1000 and above is shown in GB, so 1500 shows "1.5GB" and the
	    		// default 50 shows "50MB".
	    		if(dataLimit < 1000) {
	    			subtext.setText(getString(R.string.settings_limitdata_label2)+" "+dataLimit+"MB");
	    		} else {
	    			// The "0.###" pattern drops trailing zeros, so 2000 shows "2GB" and 1234 shows
	    			// "1.234GB".
	    			subtext.setText(getString(R.string.settings_limitdata_label2)+" "+new DecimalFormat("0.###").format(dataLimit/1000.0)+"GB");
	    		}
	    		// Only below Honeycomb, the row text is set explicitly to 18 and 12 units.
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    			main.setTextSize(18.0f);
	    			subtext.setTextSize(12.0f);
	    		}
	    		break;
	    	case 2:
	    		//background scan interval / perform tests in the background
	    		vs = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_with_switch, null);
	    		final MySwitch bgswitch = (MySwitch)vs.findViewById(R.id.settingsswitch);
	    		// Checked means background scanning is on. When it is on, the service is started
	    		// each time this row is built.
	    		String backgroundscanning = prefs.getString("backgroundscanning", "off");
	    		// Default "off" leaves the switch unchecked; any value containing "off" counts as
	    		// off, and anything else starts the service.
	    		if(backgroundscanning.contains("off")) {
	    			bgswitch.setChecked(false);
	    		} else {
	    			bgswitch.setChecked(true);
	    			Intent service = new Intent(getActivity(), SignalScanService.class);
	    			getActivity().startService(service);	
	    		}
	    		bgswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    			@Override
	    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    				// Checked means scanning is on; the service is started or stopped before
	    				// the matching pref value is saved.
	    				if(isChecked) {
	    					Intent service = new Intent(getActivity(), SignalScanService.class);
		    				getActivity().startService(service);	    					
	    				} else {
	    					Intent service = new Intent(getActivity(), SignalScanService.class);
	    					getActivity().stopService(service);
	    				}
	    				SharedPreferences.Editor edit = prefs.edit();
	    				edit.putString("backgroundscanning", (isChecked?"on":"off"));
	    				edit.commit();
	    			}
	    		});
	    		vs.setOnClickListener(new View.OnClickListener() {
	    			
	    			@SuppressWarnings("deprecation")
					@Override
	    			public void onClick(View v) {
	    				((SwipeViewActivity)getActivity()).showDialog(25);
	    			}
	    		});
	    		main = (TextView)vs.findViewById(R.id.tablerow);
	    		main.setText(getString(R.string.settings_backgroundscan_label));
	    		subtext = (TextView)vs.findViewById(R.id.subtext);
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    			main.setTextSize(18.0f);
	    			subtext.setTextSize(12.0f);
	    			subtext.setLines(2);
		    		// Below Honeycomb the subtext is hardcoded over two lines instead of taken
		    		// from the string resource.
		    		subtext.setText("Perform tests in \r\nthe background");
	    		} else {
	    			subtext.setText(getString(R.string.settings_backgroundscan_label2));
	    		}
	    		break;
	    	case 3:
	    		vs = LayoutInflater.from(getContext()).inflate(R.layout.settings_item, null);
	    		main = (TextView)vs.findViewById(R.id.tablerow);
	    		main.setText(getString(R.string.settings_logoff_label));
	    		//load user name
	    		String screenName = PreferenceManager.getDefaultSharedPreferences(
	    		        getActivity()).getString("screenName", " ");
	    		subtext = (TextView)vs.findViewById(R.id.subtext);
	    		subtext.setText(getString(R.string.settings_logoff_label2) + " "+screenName);
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    			main.setTextSize(18.0f);
	    			subtext.setTextSize(12.0f);
	    		}
	    		vs.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Logging off overwrites loginToken with a single space and clears
	    				// googleAccountLinked, then opens LoginActivity. The hosting activity is
	    				// finished, so it leaves the back stack.
	    				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    				SharedPreferences.Editor edit = preferences.edit();
	    				edit.putString("loginToken", " ");
	    				edit.putBoolean("googleAccountLinked", false);
	    				edit.commit();
	    				//open up login activity
	    				Intent myIntent = new Intent(getActivity(), LoginActivity.class);
	    			    getActivity().startActivity(myIntent);
	    			    getActivity().finish();
	    			}
	    		});
	    		break;
	    	
	    	case 4:
	    		vs = LayoutInflater.from(getContext()).inflate(R.layout.settings_item, null);
	    		main = (TextView)vs.findViewById(R.id.tablerow);
	    		main.setText(getString(R.string.settings_feedback_label));
	    		subtext = (TextView)vs.findViewById(R.id.subtext);
	    		subtext.setText(getString(R.string.settings_feedback_label2));
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    			main.setTextSize(18.0f);
	    			subtext.setTextSize(12.0f);
	    		}
	    		//bring up a feedback form when they click on this item
	    		vs.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				// start up the feedback dialog
	    				((SwipeViewActivity)getActivity()).showDialog(FEEDBACK_DIALOG);
	    			}
	    		});
	    		break;
	    	case 5:
	    		vs = LayoutInflater.from(getContext()).inflate(R.layout.settings_item, null);
	    		main = (TextView)vs.findViewById(R.id.tablerow);
	    		main.setText(getString(R.string.settings_version_label));
	    		//get version number from android
	    		String version = "";
	    		try {
	    	        // Flag 0 requests only the basic PackageInfo for this app, whose versionName
	    	        // becomes the subtext.
	    	        PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
	    	        version = pInfo.versionName;
	    	    } catch (PackageManager.NameNotFoundException e) {
	    	        e.printStackTrace();
	    	        // Combined with the "v" prefix added below, this shows "version unknown".
	    	        version = "ersion unknown";
	    	    }
	    		subtext = (TextView)vs.findViewById(R.id.subtext);
	    		subtext.setText("v"+version);
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    			main.setTextSize(18.0f);
	    			subtext.setTextSize(12.0f);
	    		}
	    		break;
	    	case 6:
	    		// place holder for now
	    		vs = LayoutInflater.from(getContext()).inflate(R.layout.settings_item, null);
	    		break;
	    	}
	    	    	
	        return vs;
	    }

	}

	private class SampleItem {
	    public String tag;
	    public int iconRes;
	    public SampleItem(String tag, int iconRes) {
	        this.tag = tag; 
	        this.iconRes = iconRes;
	    }
	}
	
	/**
	 * Shared by the fragment, the adapter and the switch listeners; the listeners assume it was
	 * set before any row was built.
	 */
	public SharedPreferences prefs;
}
