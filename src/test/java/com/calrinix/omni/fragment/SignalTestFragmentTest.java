package com.calrinix.omni.fragment;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;
import com.calrinix.omni.activity.SwipeViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	/** Job 13: the boost countdown shows h:mm:ss, under an hour m:ss, and "Boost me" once over. */
	@Test
	public void boostCountdownFormatsHoursMinutesAndSecondsAndEnds() throws Exception {
		TestPhone.setUp();
		SwipeViewActivity hub = Robolectric.buildActivity(SwipeViewActivity.class).setup().get();
		TestPhone.idle();
		SignalTestFragment test = (SignalTestFragment) ((FragmentPagerAdapter)
				((ViewPager) hub.findViewById(R.id.pager)).getAdapter()).getItem(1);

		long second = 1000, minute = 60 * second, hour = 60 * minute;
		assertEquals("Boosted for 2:05:07", boostButton(test, 2 * hour + 5 * minute + 7 * second));
		assertEquals("Boosted for 7:05", boostButton(test, 7 * minute + 5 * second));
		assertEquals(hub.getString(R.string.boostme), boostButton(test, -2 * second));
	}
}
