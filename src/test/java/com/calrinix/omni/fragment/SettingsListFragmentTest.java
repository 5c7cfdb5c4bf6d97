/*
 * Drives the hub's settings list under Robolectric. Each test opens the hub through TestPhone and
 * takes its first page as the SettingsListFragment. It then builds rows straight from the list
 * adapter and checks them against the default shared preferences. Preferences are written before
 * the fragment is refreshed or a row is rebuilt, so every check sees the stored state rather than
 * what was drawn earlier.
 */
package com.calrinix.omni.fragment;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data limit and background scanning rows of the hub's settings list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListFragmentTest {
	private SettingsListFragment settings;
	/**
	 * These are the same default preferences the fragment reads. Writes use commit, which is
	 * synchronous, so each value is stored before the next step reads it.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

	void openSettings() throws Exception {
		TestPhone.setUp();
		settings = (SettingsListFragment) TestPhone.hubPage(0);
	}

	View row(int position) {
		ListView list = settings.getListView();
		// A null convertView makes the adapter build a new row instead of recycling one, so each
		// call reflects the current preferences.
		return list.getAdapter().getView(position, null, list);
	}

	String limitLabel(int megabytes) {
		prefs.edit().putInt("datalimit", megabytes).commit();
		// The label is read only after the refresh, so the row shows the limit just written.
		settings.refreshSettingsView();
		return ((TextView) row(1).findViewById(R.id.subtext)).getText().toString();
	}

	@Test
	public void dataLimitShowsMegabytesBelow1000AndGigabytesFrom1000() throws Exception {
		openSettings();
		// 999 stays in MB, while 1000 becomes 1GB and 1500 becomes 1.5GB, so the switch to
		// gigabytes comes at 1000, not 1024.
		assertEquals("Speed tests pause after 999MB", limitLabel(999));
		assertEquals("Speed tests pause after 1GB", limitLabel(1000));
		assertEquals("Speed tests pause after 1.5GB", limitLabel(1500));
	}

	@Test
	public void switchesSaveTheirStateAndTheLimitSwitchResetsTheCounter() throws Exception {
		openSettings();
		// The counter starts nonzero so that the resets checked below can be seen.
		prefs.edit().putInt("dataused", 40).commit();
		CompoundButton limitSwitch = (CompoundButton) row(1).findViewById(R.id.settingsswitch);
		assertTrue(limitSwitch.isChecked());	// the limit is on by default
		limitSwitch.performClick();
		assertEquals("off", prefs.getString("limitdatausage", ""));
		// A default of -1 makes a missing key fail the check instead of passing as 0.
		assertEquals(0, prefs.getInt("dataused", -1));
		long thirtyDays = 30L * 24 * 60 * 60 * 1000;
		// Turning the limit off stores a reset time about 30 days ahead: 30*24*60*60*1000 =
		// 2,592,000,000 ms, with one minute of slack for the time the test takes.
		assertTrue(Math.abs(prefs.getLong("dataresettime", 0) - System.currentTimeMillis() - thirtyDays) < 60000);
		prefs.edit().putInt("dataused", 12).commit();
		limitSwitch.performClick();
		assertEquals("on", prefs.getString("limitdatausage", ""));
		assertEquals(0, prefs.getInt("dataused", -1));

		CompoundButton backgroundSwitch = (CompoundButton) row(2).findViewById(R.id.settingsswitch);
		assertFalse(backgroundSwitch.isChecked());	// off by default
		backgroundSwitch.performClick();
		assertEquals("on", prefs.getString("backgroundscanning", ""));
		// A newly built row shows the switch checked, which proves the state was saved and not
		// only drawn.
		assertTrue(((CompoundButton) row(2).findViewById(R.id.settingsswitch)).isChecked());
		backgroundSwitch.performClick();
		assertEquals("off", prefs.getString("backgroundscanning", ""));
	}
}
