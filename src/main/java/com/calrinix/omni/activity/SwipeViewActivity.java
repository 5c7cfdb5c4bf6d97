/*
 * Builds five fragment pages once per activity and serves those same instances through a
 * FragmentPagerAdapter, so the activity can call into them directly. Scan results arrive through
 * onActivityResult and go to the two results pages, and the leaderboard refreshes whenever it is
 * selected. The shared preferences supply the locality, the credits and points in the top bar, and
 * the settings the dialogs write. Dialogs are picked by numeric id in onCreateDialog, which also
 * holds the send actions for complaints and feedback.
 */
package com.calrinix.omni.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinix.omni.R;
import com.calrinix.omni.adapters.StoreListAdapter;
import com.calrinix.omni.controllermanagers.DatabaseManager;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.fragment.AdvancedResultsFragment;
import com.calrinix.omni.fragment.ResultsFragment;
import com.calrinix.omni.fragment.ScoreBoardFragment;
import com.calrinix.omni.fragment.SettingsListFragment;
import com.calrinix.omni.fragment.SignalTestFragment;

/**
 * The hub: swipeable pages for settings, the test, its results, the advanced results and the
 * leaderboard, with the user's credits and points in the top bar.
 */
public class SwipeViewActivity extends FragmentActivity {
	private static final int SCANNING_REQUEST = 1;
	/**
	 * Page indexes into pages and titles; they must follow the order of both arrays.
	 */
	private static final int TEST_PAGE = 1;
	private static final int RESULTS_PAGE = 2;
	private static final int ADVANCED_PAGE = 3;
	private static final int SCOREBOARD_PAGE = 4;
	/**
	 * Parallel to pages: titles[i] names pages[i].
	 */
	private static final String[] titles = { "Settings", "Test", "Results", "Advanced", "Leaderboard" };

	private SettingsListFragment settingsListFragment = new SettingsListFragment();
	private SignalTestFragment signalTestFragment = new SignalTestFragment();
	private ResultsFragment resultsFragment = new ResultsFragment();
	private AdvancedResultsFragment advancedResultsFragment = new AdvancedResultsFragment();
	private ScoreBoardFragment scoreBoardFragment = new ScoreBoardFragment();
	private Fragment[] pages = { settingsListFragment, signalTestFragment, resultsFragment,
			advancedResultsFragment, scoreBoardFragment };
	private ViewPager mViewPager;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swipe_view);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to a single space when no location has been saved.
		String locality = prefs.getString("lastgeolocation", " ");
		// Arguments go on each page before the pager adds it, since setArguments is refused once a
		// fragment is attached.
		for (Fragment page : pages) {
			Bundle args = new Bundle();
			args.putString("locality", locality);
			page.setArguments(args);
		}
		signalTestFragment.updateLocality(locality);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// An offscreen limit of four with five pages keeps every page alive, so the fragment
		// fields this activity calls stay the ones on screen.
		mViewPager.setOffscreenPageLimit(pages.length - 1);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Returns the preset instances rather than new ones, which keeps the fields and
				// the pager in step.
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == SCOREBOARD_PAGE) {
					scoreBoardFragment.updateScores();
				}
			}
		});
		mViewPager.setCurrentItem(TEST_PAGE);

		// resend the scans that did not reach the server
		new DatabaseManager(this).getAndSendUnsentSignalScansFromDB();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUserStateUI();
	}

	/**
	 * Its result comes back to onActivityResult under SCANNING_REQUEST.
	 */
	public void startSignalScanningActivity() {
		startActivityForResult(new Intent(this, ScanningActivity.class), SCANNING_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan, or one with no data, leaves every page as it was.
		if (requestCode == SCANNING_REQUEST && resultCode == RESULT_OK && data != null) {
			resultsFragment.updateData(data.getExtras());
			advancedResultsFragment.updateData(data.getExtras());
			// The locality is read again here rather than reused from onCreate, so a value saved
			// since then reaches both pages.
			String locality = prefs.getString("lastgeolocation", " ");
			resultsFragment.updateLocality(locality);
			signalTestFragment.updateLocality(locality);
			mViewPager.setCurrentItem(RESULTS_PAGE);
		}
	}

	public void gotoAdvancedResults() {
		mViewPager.setCurrentItem(ADVANCED_PAGE);
	}

	/**
	 * Needs prefs, so it must not run before onCreate; onResume calls it on every return to the
	 * screen.
	 */
	public void updateUserStateUI() {
		((TextView) findViewById(R.id.credits_textview)).setText("Credits: " + prefs.getInt("user_credits", 0));
		((TextView) findViewById(R.id.points_textview)).setText("Points: " + prefs.getLong("user_score", 0));
		// Skips the test page until it has been added to the activity.
		if (signalTestFragment.isAdded()) {
			signalTestFragment.updateBoostState();
		}
	}

	/**
	 * These are managed dialogs: the framework builds one per id on its first show and then reuses
	 * it, so state such as typed text carries over between showings.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// Id 12 is a plain warning whose Ok button only closes it.
		case 12:
			builder.setMessage(R.string.noconnection_alert_warning).setPositiveButton("Ok", null);
			break;
		case 17: {
			final View complaintView = getLayoutInflater().inflate(R.layout.complaint_spinner_andtext, null);
			builder.setTitle(R.string.complaint_prompt).setView(complaintView).setNegativeButton("Cancel", null)
					.setPositiveButton("Send", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText complaintText = (EditText) complaintView.findViewById(R.id.complaintText);
							// Sends the free text together with the selected item of each spinner.
							new NetManager().complainAboutSignal(SwipeViewActivity.this, complaintText.getText().toString(),
									((Spinner) complaintView.findViewById(R.id.Spinner01)).getSelectedItem().toString(),
									((Spinner) complaintView.findViewById(R.id.Spinner02)).getSelectedItem().toString());
							// Cleared because the same dialog view is shown again the next time.
							complaintText.setText("");
							Toast.makeText(SwipeViewActivity.this, R.string.complaint_acknowledgement, Toast.LENGTH_SHORT).show();
						}
					});
			break;
		}
		case 23: {
			final View feedbackView = getLayoutInflater().inflate(R.layout.feedback_dialog, null);
			builder.setTitle(R.string.feedback_prompt).setView(feedbackView).setNegativeButton("Cancel", null)
					.setPositiveButton("Send", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The feedback layout reuses the id complaintText for its text field.
							EditText feedbackText = (EditText) feedbackView.findViewById(R.id.complaintText);
							new NetManager().submitFeedback(SwipeViewActivity.this, feedbackText.getText().toString());
							feedbackText.setText("");
							Toast.makeText(SwipeViewActivity.this, R.string.feedback_acknowledgement, Toast.LENGTH_SHORT).show();
						}
					});
			break;
		}
		case 25:
			builder.setTitle(R.string.background_scan_frequency_prompt).setItems(R.array.pref_sync_frequency_titles,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The values array runs parallel to the titles array, so the tapped
							// index picks the minutes. Integer.parseInt throws if an entry is not
							// a whole number.
							String[] minutes = getResources().getStringArray(R.array.pref_sync_frequency_values);
							prefs.edit().putInt("backgroundScanFrequency", Integer.parseInt(minutes[which])).commit();
							settingsListFragment.refreshSettingsView();
						}
					});
			break;
		case 26: {
			// A fresh numeric field, prefilled with the saved limit, or 50 when none is saved.
			final EditText limitText = new EditText(this);
			limitText.setInputType(InputType.TYPE_CLASS_NUMBER);
			limitText.setText("" + prefs.getInt("datalimit", 50));
			builder.setTitle(R.string.data_limit_prompt).setView(limitText).setNegativeButton("Cancel", null)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// An empty field keeps the old limit.
								if (limitText.getText().length() > 0) {
									prefs.edit().putInt("datalimit", Integer.parseInt(limitText.getText().toString())).commit();
									settingsListFragment.refreshSettingsView();
								}
							} catch (NumberFormatException e) {
								// too large for an int: the limit stays as it was
							}
						}
					});
			break;
		}
		// Returns early because the adapter needs the created dialog, which the shared builder
		// path at the end can't give it.
		case 28: {
			StoreListAdapter storeListAdapter = new StoreListAdapter(this);
			AlertDialog storeDialog = builder.setTitle(R.string.use_boost_prompt).setAdapter(storeListAdapter, null).create();
			storeListAdapter.setDialogReference(storeDialog);
			return storeDialog;
		}
		default:
			// Any other id goes to the framework default.
			return super.onCreateDialog(id);
		}
		return builder.create();
	}
}
