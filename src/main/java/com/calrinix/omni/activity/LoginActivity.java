/*
 * Checks the two fields on the main thread, then posts them as JSON to the login endpoint from an
 * AsyncTask and handles the reply back on the main thread. A reply with authtoken saves it and
 * screenName to the default shared preferences, opens SignalTestActivity and finishes this
 * activity. Any other reply marks the password field.
 */
package com.calrinix.omni.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.calrinix.omni.R;
import com.calrinix.omni.controllermanagers.NetManager;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with email and password and saves the server's token and screen name.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";
	private EditText emailView;
	private EditText passwordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		emailView = (EditText) findViewById(R.id.email);
		passwordView = (EditText) findViewById(R.id.password);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}

	/**
	 * Email is checked first, so with both fields empty only the email field is marked. A task
	 * starts only when neither field is empty.
	 */
	private void attemptLogin() {
		String email = emailView.getText().toString();
		String password = passwordView.getText().toString();

		if (email.length() == 0) {
			emailView.setError(getString(R.string.error_field_required));
			emailView.requestFocus();
		} else if (password.length() == 0) {
			passwordView.setError(getString(R.string.error_field_required));
			passwordView.requestFocus();
		} else {
			new UserLoginTask().execute(email, password);
		}
	}

	public class UserLoginTask extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Runs off the main thread with params in attemptLogin's order, email then password. An IO
		 * or JSON error is printed and leaves the result null.
		 */
		protected JSONObject doInBackground(String... params) {
			JSONObject results = null;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("username", params[0]);
				jsonObject.put("password", params[1]);
				results = new NetManager().connectToSever(jsonObject, new URL(NetManager.serverAddress + "login"));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return results;
		}

		protected void onPostExecute(JSONObject results) {
			Log.d(TAG, " Post Execute");
			try {
				// A null result, from a failed request, also falls into the wrong-password branch.
				if (results != null && results.has("authtoken")) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("loginToken", results.getString("authtoken"));
					// If screenName is absent, getString throws here before commit, so no
					// preference is saved and no error is shown.
					edit.putString("screenName", results.getString("screenName"));
					edit.commit();

					startActivity(new Intent(LoginActivity.this, SignalTestActivity.class));
					finish();
				} else {
					passwordView.setError(getString(R.string.error_incorrect_password));
					passwordView.requestFocus();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
