/*
 * Drives the signal-test screen, which holds a scan button, a boost button and a locality label.
 * onViewCreated reads the boost end time from the "boost_ends" preference and, while it lies in
 * the future, shows a countdown. It then starts a chain of one-second Timer ticks. Each tick is
 * posted back through a Handler to updateBoostState, which redraws the countdown and schedules the
 * next tick, until the end time passes. The scan button checks for telephony and airplane mode
 * before asking the activity to start scanning. updateLocality can run before the view exists, so
 * the text is kept in lastLocal and applied once the view is created.
 */
package com.calrinix.omni.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.activity.SwipeViewActivity;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SignalTestFragment extends Fragment {
	private final String TAG = "SignalTestFragment";
	private static final int NOCONNECTION_ALERT = 12;
	/**
	 * Epoch milliseconds when the boost ends, read from "boost_ends"; 0 when none is stored, so it
	 * counts as expired.
	 */
	private long boostEndTime;
	private WifiManager wifiManager;
	/**
	 * Last locality text received, reapplied in onViewCreated when the view is recreated.
	 */
	private String lastLocal = null;
	//handle boost button on this screen
	private SharedPreferences prefs;
	private Timer timer;
	/**
	 * The single pending tick, kept so a new schedule can cancel it.
	 */
	private TimerTask boostTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_signal_test, container, false);
		return v;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(lastLocal!=null) {
			((TextView)getView().findViewById(R.id.test_local_label)).setText(lastLocal);
		}
		if(prefs==null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		boostEndTime = prefs.getLong("boost_ends", 0);
		
		Button boostBtn = (Button)getView().findViewById(R.id.boost_btn);
		Button scanButton = (Button)getView().findViewById(R.id.signal_scan_btn);
		long timestamp = new Date().getTime();
		if(boostEndTime > timestamp) {
			//timer already started
			long boostEndTimeDiff = boostEndTime - timestamp;						
			long hours = TimeUnit.MILLISECONDS.toHours(boostEndTimeDiff);
			// Each unit subtracts the larger ones already counted. A 3,725,000 ms gap gives hours
			// 1, minutes 62 - 60 = 2 and seconds 3725 - 120 - 3600 = 5, shown as "1:02:05";
			// 125,000 ms gives "2:05".
			long minutes = TimeUnit.MILLISECONDS.toMinutes(boostEndTimeDiff) - TimeUnit.HOURS.toMinutes(hours);
			long seconds = TimeUnit.MILLISECONDS.toSeconds(boostEndTimeDiff) -
					TimeUnit.MINUTES.toSeconds(minutes) - 
					TimeUnit.HOURS.toSeconds(hours);
			if(hours>0) {
				boostBtn.setText(getString(R.string.boost_btn_boosted)+" "+hours+":"+(minutes<10?("0"+minutes):minutes)+":"+(seconds<10?("0"+seconds):seconds));
			} else {
				boostBtn.setText(getString(R.string.boost_btn_boosted)+" "+minutes+":"+(seconds<10?("0"+seconds):seconds));
			}
			scanButton.setBackgroundResource(R.drawable.testbutton_boosted);
			startBoostTimer();
		}
		
		boostBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// show the boost dialog
				((SwipeViewActivity)getActivity()).showDialog(28);
			}
		});
		
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check for network
				TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(
						Context.TELEPHONY_SERVICE);
			    // With no telephony service or with airplane mode on the no-connection dialog is shown.
			    if (manager == null || isAirplaneModeOn(getActivity())) {
			    	((SwipeViewActivity)getActivity()).showDialog(SignalTestFragment.NOCONNECTION_ALERT);
			    } else {
					startSignalScanningActivity();
				}
			}
		});
	}
	
	private void startSignalScanningActivity() {
		((SwipeViewActivity)getActivity()).startSignalScanningActivity();
	}
	
	@SuppressWarnings("deprecation")
	private static boolean isAirplaneModeOn(Context context) {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Reads the global setting with a default of 0 when it is absent; any nonzero value
			// means airplane mode is on.
			return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
	  }
	
	public void updateLocality(String localString) {
		Log.d(TAG, (localString));
		// Stored even when there is no view, so onViewCreated can show it later.
		lastLocal = localString;
		View v = getView();
		if(v != null) {
			TextView tv = (TextView)v.findViewById(R.id.test_local_label);
			if(tv != null) {
				tv.setText(localString);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void updateBoostState() {
		if(prefs==null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		// Re-read on every tick, so a new "boost_ends" value saved elsewhere takes effect within a
		// second.
		boostEndTime = prefs.getLong("boost_ends", 0);
		if(getView() == null) {
			// view needs to be initialized first
			return;
		}
		Button boostBtn = (Button)getView().findViewById(R.id.boost_btn);
		Button scanButton = (Button)getView().findViewById(R.id.signal_scan_btn);
		// Returning here schedules no next tick, which ends the countdown chain.
		if(boostBtn == null || scanButton ==null) {
			// these views may be null. Don't go in yet
			return;
		}
		long timestamp = new Date().getTime();
		// adjust button color if needed
		if(boostEndTime > timestamp) {
			//timer already started
			long boostEndTimeDiff = boostEndTime - timestamp;						
			long hours = TimeUnit.MILLISECONDS.toHours(boostEndTimeDiff);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(boostEndTimeDiff) - TimeUnit.HOURS.toMinutes(hours);
			long seconds = TimeUnit.MILLISECONDS.toSeconds(boostEndTimeDiff) -
					TimeUnit.MINUTES.toSeconds(minutes) - 
					TimeUnit.HOURS.toSeconds(hours);
			
			if(hours>0) {
				boostBtn.setText(getString(R.string.boost_btn_boosted)+" "+hours+":"+(minutes<10?("0"+minutes):minutes)+":"+(seconds<10?("0"+seconds):seconds));
			} else {
				boostBtn.setText(getString(R.string.boost_btn_boosted)+" "+minutes+":"+(seconds<10?("0"+seconds):seconds));
			}
			scanButton.setBackgroundResource(R.drawable.testbutton_boosted);
			// Reschedules one more tick, keeping the countdown running once per second.
			startBoostTimer();
		} else {
			// The boost has ended or was never set: normal look is restored and no tick is
			// scheduled, so the chain stops.
			scanButton.setBackgroundResource(R.drawable.testbutton);
			boostBtn.setText(getString(R.string.boostme));
		}
	}	
	
	private void startBoostTimer() {
		if(timer == null) {
			timer = new Timer();
		}
		// The Handler is bound to the thread that calls startBoostTimer. Timer runs tasks on its
		// own background thread, so post moves updateBoostState back to this thread, where it can
		// touch the views.
		final Handler mTimerHandler = new Handler();

		TimerTask timerTask = new TimerTask() {
		    @Override
		    public void run() {
		    	mTimerHandler.post(new Runnable() {
		            @Override
		            public void run() {
		            	// call update state
		            	updateBoostState();		            	
		            }
		        });
		    }
		};

		// A one-shot delay of 1000 ms, not a fixed-rate schedule, so each tick schedules at most
		// one more. A tick still pending is cancelled, so only one chain runs.
		if(boostTask != null) {
			boostTask.cancel();
		}
		boostTask = timerTask;
		timer.schedule(timerTask, 1000);
	}

	@Override
	public void onDestroy() {
		if(timer != null) {
			// Cancels the Timer and discards any pending tick, so no tick updates the fragment
			// after it is destroyed.
			timer.cancel();
		}
		super.onDestroy();
	}
}
