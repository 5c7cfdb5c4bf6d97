/*
 * Drives the login screen through its views against the server replacement. Each test sets up the
 * phone, removes the stored token so nobody is logged in, and opens a fresh LoginActivity.
 * Requests the server received are counted before an action and read after it, since earlier
 * logins, including setUp's own, are already on record.
 */
package com.calrinix.omni.activity;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;
import com.calrinix.omni.server.AppServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private SharedPreferences prefs;
	private LoginActivity activity;
	private EditText email, password;

	@Before
	public void openLoginScreen() throws Exception {
		TestPhone.setUp();
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
		prefs.edit().remove("loginToken").commit();	// nobody is logged in on this screen
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		email = activity.findViewById(R.id.email);
		password = activity.findViewById(R.id.password);
	}

	void signIn(String name, String secret) {
		email.setText(name);
		password.setText(secret);
		// The click runs attemptLogin, which starts the background task only when both fields are
		// filled.
		activity.findViewById(R.id.sign_in_button).performClick();
	}

	/** A new user signs in; token and screen name are saved and the launcher opens. */
	@Test
	public void signInSavesTokenAndOpensTestScreen() throws Exception {
		// setUp's own login is already recorded, so this test's request is the one at index
		// logins.
		int logins = AppServer.received("login").size();
		String name = "ann" + System.nanoTime();
		signIn(name + "@example.com", "pass1234");

		// finish() is the success signal: the activity closes itself only after saving the token.
		assertTrue(TestPhone.waitFor(10, () -> activity.isFinishing()));
		JSONObject posted = AppServer.received("login").get(logins);
		assertEquals(name + "@example.com", posted.getString("username"));
		assertEquals("pass1234", posted.getString("password"));
		assertFalse(prefs.getString("loginToken", "").trim().isEmpty());
		// The test expects the screen name to be the part of the address before the '@'.
		assertEquals(name, prefs.getString("screenName", null));
		assertEquals(SignalTestActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A known name with the wrong password: the password field shows the error, nothing is saved. */
	@Test
	public void wrongPasswordShowsErrorAndSavesNothing() throws Exception {
		String name = "bob" + System.nanoTime() + "@example.com";
		// Logs the name in once with the right password, so it is known before the wrong one is
		// tried.
		TestPhone.login(name, "right-one");
		signIn(name, "wrong-one");

		String incorrect = activity.getString(R.string.error_incorrect_password);
		// Waits for the background reply, which sets the error on the main thread.
		assertTrue(TestPhone.waitFor(10, () -> password.getError() != null));
		assertEquals(incorrect, password.getError().toString());
		// @Before removed the token, so any loginToken here would have come from this failed
		// sign-in.
		assertFalse(prefs.contains("loginToken"));
		assertFalse(prefs.contains("screenName"));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** An empty email or password marks that field as required and posts nothing. */
	@Test
	public void emptyFieldIsRequiredAndNothingIsPosted() throws Exception {
		int logins = AppServer.received("login").size();
		String required = activity.getString(R.string.error_field_required);

		signIn("", "pass1234");
		assertEquals(required, String.valueOf(email.getError()));
		assertNull(password.getError());

		// Cleared so the next assertion sees only the second click's result.
		email.setError(null);
		signIn("cy" + System.nanoTime() + "@example.com", "");
		assertEquals(required, String.valueOf(password.getError()));
		assertNull(email.getError());

		CountDownLatch drained = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so when this one runs, any login
		// task queued earlier has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);	// runs after any login task the clicks started
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		assertEquals(logins, AppServer.received("login").size());
		assertFalse(prefs.contains("loginToken"));
	}
}
