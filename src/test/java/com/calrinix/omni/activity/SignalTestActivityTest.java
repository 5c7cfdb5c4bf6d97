/*
 * Drives the signal test launcher as a user would: clicks on its scan button and menu, and finger
 * strokes on its gesture overlay for the recognizer to classify. stroke synthesizes a whole touch
 * sequence and waits out the overlay's fade, so several strokes in one test stay independent.
 * swipe holds the stroke to a horizontal line. Each test reads the started intents in order, so an
 * unexpected extra start shows up as a wrong next intent.
 */
package com.calrinix.omni.activity;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalTestActivityTest {

	/**
	 * A finger stroke on the gesture overlay between two points given as fractions of its width and
	 * height, with the small wobble of a real finger (a perfectly straight line makes the
	 * recognizer's cosine distance NaN).
	 */
	static void stroke(SignalTestActivity activity, float x1, float y1, float x2, float y2) {
		View overlay = activity.findViewById(R.id.gestures);
		// Points scale with the overlay's laid-out size, so a stroke covers the same share of it
		// whatever the screen.
		int w = overlay.getWidth(), h = overlay.getHeight();
		long down = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
		// Twenty moves 15 ms apart spread the stroke over 300 ms, with the lift at 320 ms; each
		// move advances 1/20 of the way.
		for (int i = 1; i <= 20; i++) {
			// sin(i) × 3 adds up to 3 px of offset, applied to both axes.
			float wobble = (float) Math.sin(i) * 3;
			overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 15, MotionEvent.ACTION_MOVE,
					(x1 + (x2 - x1) * i / 20) * w + wobble, (y1 + (y2 - y1) * i / 20) * h + wobble, 0));
		}
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + 320, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));	// the overlay's fade-out
	}

	static void swipe(SignalTestActivity activity, float fromX, float toX) {
		// Every swipe runs at 30% of the height; only x changes.
		stroke(activity, fromX, 0.3f, toX, 0.3f);
	}

	/** The launcher's scan button, menu and swipe open the map, the settings and the hub. */
	@Test
	public void testScreenOpensMapSettingsAndHub() throws Exception {
		TestPhone.setUp();
		SignalTestActivity activity = Robolectric.buildActivity(SignalTestActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.boost_btn));

		activity.findViewById(R.id.signal_scan_btn).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
		// The map is asked to run a signal test, not only to show the map.
		assertTrue(map.getBooleanExtra("dosignaltest", false));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		assertEquals(SettingsMenuActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		swipe(activity, 0.1f, 0.9f);
		Intent hub = shadowOf(activity).getNextStartedActivity();
		assertNotNull("a left-to-right swipe opens the hub", hub);
		assertEquals(SwipeViewActivity.class.getName(), hub.getComponent().getClassName());
		// Opening the hub leaves the launcher running.
		assertFalse(activity.isFinishing());
	}

	/** The recognizer's rules: a right-to-left swipe opens the hub too, a vertical stroke nothing. */
	@Test
	public void leftSwipeOpensHubAndVerticalStrokeNothing() throws Exception {
		TestPhone.setUp();
		SignalTestActivity activity = Robolectric.buildActivity(SignalTestActivity.class).setup().get();
		stroke(activity, 0.5f, 0.1f, 0.5f, 0.9f);
		// A vertical stroke starts nothing, so the swipe after it gives the first started intent.
		assertNull(shadowOf(activity).getNextStartedActivity());
		swipe(activity, 0.9f, 0.1f);
		assertEquals(SwipeViewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Without a saved login the launcher opens the login screen and closes. */
	@Test
	public void withoutLoginOpensLoginAndFinishes() throws Exception {
		TestPhone.setUp();
		// The token is removed after set-up, so the missing login is the only difference from the
		// other tests.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("loginToken").commit();
		SignalTestActivity activity = Robolectric.buildActivity(SignalTestActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Nothing but the login screen is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
