/*
 * Checks the settings screen reached from the signal test launcher's menu. Its background switch
 * must start and stop the scan service, and its sync frequency list must show and store the chosen
 * period; an extra-large screen must still list both settings. openSettings follows the real menu
 * path and builds the activity from the intent it started. tap clicks rows through the preference
 * list, so the screen's own click handling runs.
 */
package com.calrinix.omni.activity;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;
import com.calrinix.omni.controllermanagers.SignalScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuActivityTest {

	/** Opens the settings screen as the test screen's menu does and returns its fragment. */
	static PreferenceFragment openSettings() throws Exception {
		TestPhone.setUp();
		// The launcher is set up first because the settings intent comes from its menu.
		SignalTestActivity launcher = Robolectric.buildActivity(SignalTestActivity.class).setup().get();
		shadowOf(launcher).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		SettingsMenuActivity activity = Robolectric.buildActivity(SettingsMenuActivity.class, intent).setup().get();
		// The preferences live in a fragment placed in the activity's content view, and the tests
		// work on that fragment.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** A tap on the preference's row in the settings list, as the user makes it. */
	static void tap(PreferenceFragment fragment, Preference preference) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity against the preference object, not by key or title.
			if (list.getAdapter().getItem(i) == preference) {
				// The row view is taken at the same index, which holds only while every row is on
				// screen, as in this short list.
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				// Idles so the click's effects, such as a service start, are in place before the
				// assertions.
				TestPhone.idle();
				return;
			}
		}
		// Fails the test when the preference is missing, so it never passes after tapping nothing.
		throw new AssertionError(preference.getKey() + " is not listed");
	}

	/** The background switch starts and stops the background scan service. */
	@Test
	public void backgroundSwitchStartsAndStopsScanService() throws Exception {
		PreferenceFragment fragment = openSettings();
		SwitchPreference background = (SwitchPreference) fragment.findPreference("BACKGROUND_ENABLED");
		// The switch starts off after TestPhone.setUp().
		assertFalse(background.isChecked());

		tap(fragment, background);
		assertTrue(background.isChecked());
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(SignalScanService.class.getName(), started.getComponent().getClassName());
		// Turning the switch on must not also stop the service.
		assertNull(shadowOf(app()).getNextStoppedService());

		tap(fragment, background);
		assertFalse(background.isChecked());
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(SignalScanService.class.getName(), stopped.getComponent().getClassName());
		// Turning it off must not start the service again.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	/** The sync frequency's summary shows its value; picking "3 hours" sets the service's period. */
	@Test
	public void syncFrequencySummaryFollowsValueAndSetsScanPeriod() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("backgroundScanFrequency", 60).commit();
		PreferenceFragment fragment = openSettings();
		// Opening the screen leaves the stored period untouched, even though the list's summary
		// shows a different value.
		assertEquals(60, PreferenceManager.getDefaultSharedPreferences(app()).getInt("backgroundScanFrequency", 0));
		ListPreference frequency = (ListPreference) fragment.findPreference("sync_frequency");
		// The summary shows the list's own value, 15, not the stored 60.
		assertEquals("15", String.valueOf(frequency.getSummary()));

		tap(fragment, frequency);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Choice 3 is "3 hours"; its value 180 (minutes) must become both the list's value and the
		// stored period.
		choices.performItemClick(choices.getChildAt(3), 3, 3);	// "3 hours"
		TestPhone.idle();
		assertEquals("180", frequency.getValue());
		assertEquals("180", String.valueOf(frequency.getSummary()));
		assertEquals(180, PreferenceManager.getDefaultSharedPreferences(app()).getInt("backgroundScanFrequency", 0));
	}

	/** On an extra-large screen the settings screen lists its settings too. */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge")
	public void extraLargeScreenListsSettings() throws Exception {
		// The xlarge qualifier makes Robolectric load the resources for extra-large screens, which
		// can give the settings screen a different layout.
		PreferenceFragment fragment = openSettings();
		assertTrue(fragment.findPreference("BACKGROUND_ENABLED") instanceof SwitchPreference);
		assertEquals("15", String.valueOf(fragment.findPreference("sync_frequency").getSummary()));
	}
}
