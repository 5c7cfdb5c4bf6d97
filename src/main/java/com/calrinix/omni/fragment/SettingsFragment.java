/*
 * Presents the data-sync settings as one preference list and reacts to changes. One shared
 * listener shows each value as the preference summary, stores a newly picked scan frequency as an
 * int, and starts or stops SignalScanService when the background toggle changes. onCreate captures
 * the activity as context before setupSimplePreferencesScreen loads the XML, so the listener can
 * use it. Below Honeycomb MR2 a separate XML is loaded, and the listener handles the toggle as a
 * CheckBoxPreference instead of a SwitchPreference.
 */
package com.calrinix.omni.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;

import com.calrinix.omni.R;
import com.calrinix.omni.controllermanagers.SignalScanService;

public class SettingsFragment extends PreferenceFragment {

   /**
    * Set in onCreate and used by the listener for preferences and the service intents; it is null
    * before onCreate.
    */
   private Context context;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value, and starts or stops the background scan service
     * when the background switch is toggled.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For the toggle the value is a Boolean, so its summary becomes the text true or
            // false.
            String stringValue = value.toString();
            boolean checked;
            Log.d("onPreferenceChange","Pref touched");
            // A frequency picked here (not the current value, as the summary binding passes it)
            // becomes the period in minutes that SignalScanService reads.
            if (preference instanceof ListPreference && !stringValue.equals(((ListPreference) preference).getValue())) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt("backgroundScanFrequency", Integer.parseInt(stringValue)).commit();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                if (preference instanceof  android.preference.SwitchPreference) {
                    android.preference.SwitchPreference switchPreference =
                            (android.preference.SwitchPreference) preference;
                    // The listener runs before the new value is saved, so isChecked still holds
                    // the old state. Unchecked means the user is turning it on, which starts the
                    // service; checked means turning it off, which stops it.
                    checked = switchPreference.isChecked();
                    if (!checked) {
                        Intent service = new Intent(context, SignalScanService.class);
                        context.startService(service);
                    } else {
                        Intent service = new Intent(context, SignalScanService.class);
                            context.stopService(service);
                    }
                    preference.setSummary(stringValue);
                } else {
                    preference.setSummary(stringValue);
                }
            } else {
                // Older versions use a checkbox for the same toggle, handled with the same
                // inverted isChecked logic.
                if (preference instanceof android.preference.CheckBoxPreference) {
                    android.preference.CheckBoxPreference switchPreference =
                            (android.preference.CheckBoxPreference) preference;
                    checked = switchPreference.isChecked();
                    if (!checked) {
                        Intent service = new Intent(context, SignalScanService.class);
                            context.startService(service);
                    } else {
                        Intent service = new Intent(context, SignalScanService.class);
                        context.stopService(service);
                    }
                    preference.setSummary(stringValue);
                } else {
                    preference.setSummary(stringValue);
                }

            }
            // Returning true lets the new value be saved.
            return true;
        }
    };
    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setupSimplePreferencesScreen();
    }

    /**
     * Shows the simplified, single-pane settings UI. It is always shown, on
     * every screen size, since SettingsMenuActivity has no two-pane headers.
     */
    private void setupSimplePreferencesScreen() {
        // ALWAYS_SIMPLE_PREFS is true, so this early return is never taken.
        if (!isSimplePreferences(this.getActivity())) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // sync_frequency gets the listener plus an immediate call; BACKGROUND_ENABLED gets
            // only the listener, so its summary is set only on its first change.
            addPreferencesFromResource(R.xml.pref_data_sync);
            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.

            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
            findPreference("BACKGROUND_ENABLED").setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        } else

        {

            addPreferencesFromResource(R.xml.pref_data_sync_gb);
            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
            findPreference("BACKGROUND_ENABLED").setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        }

    }

    /**
     * Determines whether the device has an extra-large screen.
     *
     * @param context current context
     * @return true if the screen size is extra-large
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask keeps only the screen-size bits, and XLARGE is compared with >= because it is
        // the largest size value.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * Determines whether the simplified settings UI should be shown.
     *
     * @param context current context
     * @return if simplified pref should be shown
     */

    private static boolean isSimplePreferences(Context context) {
        // Short-circuits on the constant, so the version and screen-size checks never run.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference
                .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getString(preference.getKey(),
                        ""));
    }
}
