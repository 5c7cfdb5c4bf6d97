/*
 * Screen for starting a signal test. It first sends the user to login when no stored token is
 * found, then loads a gesture set from a raw resource and listens for gestures drawn on the
 * overlay view. A recognized left or right swipe opens the swipe view, the scan button opens the
 * map view flagged to run a signal test, and the options menu leads to settings.
 */
package com.calrinix.omni.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calrinix.omni.R;

import java.util.ArrayList;

public class SignalTestActivity extends Activity implements OnGesturePerformedListener {
	private static final String TAG = "SignalTestActivity";
	GestureLibrary mLibrary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signal_test);
		
    	final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
    	// A missing token reads as the empty default, so any stored token shorter than two
    	// characters sends the user to login.
    	String token = prefs.getString("loginToken", "");
		if(token == null || token.length() <= 1){
			// launch login activity
			Intent myIntent = new Intent(this, LoginActivity.class);
			startActivity(myIntent);
			finish();
		}
		
	    // onGesturePerformed recognizes input against mLibrary, so the activity finishes if the
	    // gesture set cannot be loaded.
	    mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
	    if (!mLibrary.load()) {
	        finish();
	    }

	    GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
	    gestures.addOnGesturePerformedListener(this);
	    
	    // The extra "dosignaltest" set to true tells the map view to run a signal test when it
	    // opens.
	    findViewById(R.id.signal_scan_btn).setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View view){
	    		Intent myIntent = new Intent(SignalTestActivity.this, MapViewActivity.class);
	    		myIntent.putExtra("dosignaltest", true);
	    		SignalTestActivity.this.startActivity(myIntent);
	    	}
	    });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_signal_test, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    boolean result;
	    
	    switch(item.getItemId()){
	        // Settings is the only item handled here; any other id goes to the superclass, and its
	        // result is returned unchanged.
	        case R.id.menu_settings:
	            Intent intent = new Intent(this, SettingsMenuActivity.class);
	            startActivity(intent);
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}	

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		Log.d(TAG, "onGesturePerformed.");
		// recognize compares the drawn stroke against every gesture in the loaded set and returns
		// named predictions, best match first.
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		// We want at least one prediction
	    if (predictions.size() > 0) {
	        Prediction prediction = predictions.get(0);

	        // We want at least some confidence in the result
	        if (prediction.score > 1.0) {
	        	
	            // Only a best match scoring above 1.0 gets here, so a best score of 0.8 drops the
	            // gesture silently. Names are compared ignoring case, and both directions open the
	            // same swipe view.
	            String result = prediction.name;
	            if("swiperight".equalsIgnoreCase(result)){
		    		Log.d(TAG, "Right swipe detected.");
		    		Intent myIntent = new Intent(SignalTestActivity.this, SwipeViewActivity.class);
		    		SignalTestActivity.this.startActivity(myIntent);
	            }else if("swipeleft".equalsIgnoreCase(result)){
		    		Log.d(TAG, "Left swipe detected.");
		    		Intent myIntent = new Intent(SignalTestActivity.this, SwipeViewActivity.class);
		    		SignalTestActivity.this.startActivity(myIntent);
	            }
	        }
	    }
	}
	
}
