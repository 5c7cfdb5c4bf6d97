/*
 * Checks the text of the signal test page's boost button. It writes a boost end time into the
 * default preferences, calls updateBoostState, and reads the button's label back.
 */
package com.calrinix.omni.fragment;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalTestFragmentTest {

	/** The boost button's text with the boost ending this many ms from now (half a second spare). */
	static String boostButton(SignalTestFragment test, long remaining) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong("boost_ends", System.currentTimeMillis() + remaining + 500).commit();
		test.updateBoostState();
		return ((TextView) test.getView().findViewById(R.id.boost_btn)).getText().toString();
	}

	/** The boost countdown shows h:mm:ss, under an hour m:ss, and "Boost me" once over. */
	@Test
	public void boostCountdownFormatsHoursMinutesAndSecondsAndEnds() throws Exception {
		TestPhone.setUp();
		SignalTestFragment test = (SignalTestFragment) TestPhone.hubPage(1);

		long second = 1000, minute = 60 * second, hour = 60 * minute;
		assertEquals("Boosted for 2:05:07", boostButton(test, 2 * hour + 5 * minute + 7 * second));
		assertEquals("Boosted for 7:05", boostButton(test, 7 * minute + 5 * second));
		// An end time two seconds in the past must give the plain boost string, not a negative
		// countdown.
		assertEquals(app().getString(R.string.boostme), boostButton(test, -2 * second));
	}
}
