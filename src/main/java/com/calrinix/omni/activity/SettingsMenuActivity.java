/*
 * Shows a SettingsFragment by putting it in place of whatever android.R.id.content holds, so this
 * activity needs no layout of its own.
 */
package com.calrinix.omni.activity;

import android.app.Activity;
import android.os.Bundle;

import com.calrinix.omni.fragment.SettingsFragment;

/**
 * Hosts the settings screen opened from the test screen's menu.
 */
public class SettingsMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
