package com.calrinix.omni.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.ResultListener;
import com.calrinix.omni.controllermanagers.DatabaseManager;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.controllermanagers.ThroughputHTTPTester;
import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.utils.ScanningRejectedExecutionHandeler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the platform LocationListener so it can receive LocationManager updates; the Play
 * services fixes from startLocationRequest are forwarded to the same onLocationChanged.
 */
public class ScanningActivity extends Activity implements LocationListener {

	// class to start the signal and speed tests
	private static final int FIVE_MINUTES = 1000 * 60 * 5;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int TEN_MINUTES = 1000 * 60 * 10;
	private static final int THIRTY_MINUTES = 1000 * 60 * 30;
	/**
	 * Signal readings start at 0, which the rest of the class reads as no reading: a scan only
	 * counts as having signal when rssiValue or rsrpValue is nonzero.
	 */
	private int rssiValue = 0;
	private int rsrqValue = 0;
	private int rsrpValue = 0;
	private int cqiValue = 0;
	private int snrValue = 0;
	/**
	 * ecioValue starts at -200 and errorRate at 99, and they keep these values until a CDMA or GSM
	 * reading replaces them; the -200 start value also steers the weighting in
	 * animateAndCalculateResults.
	 */
	private int ecioValue = -200;
	private int errorRate = 99;
	private int cellPadding;
	/**
	 * Cleared by startThroughputTest so that onSignalStrengthChange starts the throughput test at
	 * most once.
	 */
	private boolean fireonce = true;
	/**
	 * Lets onLocationChanged run the locality lookup only for the first accepted fix better than
	 * 200 m.
	 */
	boolean firstrun = true;
	boolean haveGoodGPSLock = false;
	private final String TAG = "ScanningActivity";
	private long currentTime;
	private String currentLocality;
	private float accuracy;
	private double altitude;
	private float bearing;
	private int cid;
	private int lac;
	private double latitude;
	private double longitude;
	private int networkType;
	private int mcc;
	private int mnc;
	private int networkPreference = 1;
	private String androidVersion;
	private String carrier;
	private String phonetype;
	private String deviceid;
	WifiReceiver receiverWifi;
	List<ScanResult> wifiList;
	private Location lastLocation;
	/**
	 * Start of the MAX_SCAN_TIME window in epoch milliseconds; ScanningResultsListener sets it to
	 * 0 after a latency report, which makes every later window check count as expired.
	 */
	private long scanStartTime;
	private GsmCellLocation location;
	protected LocationClient locationClient;
	private JSONObject jsonobjMapTiles;
	private float speed;
	/**
	 * How many milliseconds to wait for a data connection or a fix better than 100 m before
	 * submitting what was measured.
	 */
	private static final int MAX_SCAN_TIME = 12000;
	protected boolean wifiScanDone;
	GoogleMap googleMap;

	private PhoneStateListener phoneListener;

	private String networkTypeString;
	private TelephonyManager tm;
	private LocationManager lm;
	private Animation.AnimationListener listener;
	/**
	 * Scoring ranges: each measurement maps linearly to 0 at MIN and 100 at MIN + RANGE, so signal
	 * -120 dBm gives 0 and -40 gives 100, and latency 3000 gives 0 and 20 gives 100.
	 */
	private static final int signal_MIN = -120, signal_RANGE = 80;
	private static final int latency_MIN = 3000, latency_RANGE = -2980;
	/**
	 * Download and upload are scored on 8 times the averaged speed samples, so a value of 100
	 * gives 0, and 80000 for download or 40000 for upload gives 100.
	 */
	private static final double download_MIN = 100;
	private static final int download_RANGE = 79900;
	private static final double upload_MIN = 100;
	private static final int upload_RANGE = 39900;
	private static final int ONE_SECOND = 1000;
	private final double HEXWIDTH = 0.001;
	
	/**
	 * True while the dial rotation runs; animateDial ignores new targets until the animation end
	 * clears it.
	 */
	private boolean dialisanimating = false;
	public boolean speedTestInProgress;
	private ImageView arrowtrail1;
	private ImageView arrowtrail2;
	private ImageView arrowtrail3;
	private ImageView arrowtrail4;
	private ImageView arrowtrail5;
	/**
	 * Each list holds one speed sample per reporting interval from ScanningResultsListener;
	 * findDownloadValueToShow and findUploadValueToShow average them for the score.
	 */
	Vector<Double> downloadspeeds = new Vector<Double>();
	Vector<Double> uploadspeeds = new Vector<Double>();
	protected Integer ltedbmValue;
	protected Integer lteasuLevelValue;
	/**
	 * Angle the dial was last sent to, which is 3 times the score; animateDial sets it to the
	 * target as soon as an animation starts.
	 */
	private float dialRotation;
	protected JSONObject signalscanjson;
	private Location lastgoodlocation = null;
	private ConnectivityManager connectionManager;
	public TextView downloadtext = null;
	public TextView uploadtext = null;
	public ImageView scan_dial = null;
	public TextView latencytext = null;
	private TextView signalValueText = null;
	private NetManager nm;
	private DatabaseManager dm;
	public JSONObject wifiJSON = null;
	public JSONObject throughputjson = null;
	public int latency = 0;
	private float signalScore = 0;
	protected boolean firstAnimation = true;
	WifiManager.WifiLock wifiLock = null;
	SignalStrength mSignalStrength;
	protected long mSignalStrengthTime;
	private WifiManager wifiManager;
	/**
	 * Whether wifi was on when the activity started; Back and closeAndGotoResultsPage turn it back
	 * on only in that case.
	 */
	boolean previousWifiWasON = false;
	/**
	 * Set by the listener callbacks when a test ends inside the window while the fix is not yet
	 * better than 100 m. The next signal or location callback then calls gpsLockAttained once the
	 * fix improves or the window runs out.
	 */
	public boolean waitingforGPSLock = false;
	private boolean wifiReceverRegistered = false;
	/**
	 * Starts true, is set false by onFailedLatencyTest and is set true again by any progress
	 * report; isOnline returns it.
	 */
	private boolean phoneIsConnectedToTheInternet = true;
	private boolean useStandardGPS = false;
	protected boolean skipThroughputTest = false;
	/**
	 * Keeps submitSignalRecords to one run, since several callbacks can reach it.
	 */
	private boolean signalRecordsSubmitted = false;
	public boolean finishedThroughput = false;
	/**
	 * Keeps the wifi scan to one start even when several finish paths call startwifiscan.
	 */
	private boolean wifiScanningstarted = false;

	/**
	 * Shared by the throughput test and the reverse geocoding task: eight threads and up to 12
	 * queued tasks, with any further task handed to ScanningRejectedExecutionHandeler.
	 */
	private ThreadPoolExecutor mExecutor;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A stored login token of fewer than three characters, or none at all (the default is
		// empty), sends the user to LoginActivity and finishes this activity.
		String token = prefs.getString("loginToken", "");
		if (token == null || token.length() <= 2) {
			Intent myIntent = new Intent(this, LoginActivity.class);
			startActivity(myIntent);
			finish();
		}
		setContentView(R.layout.activity_scanning);

		// Starts the MAX_SCAN_TIME window used by the timeout checks in the signal and listener
		// callbacks.
		scanStartTime = new Date().getTime();
		fireonce = true;

		wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		// The speed test runs over mobile data: wifi that was on is turned off for the test and
		// turned back on when it ends or is left with Back.
		previousWifiWasON = wifiManager.isWifiEnabled();
		if (previousWifiWasON)
			disableWifi();
		setScanStatusTitleMessage(getString(R.string.scanning_desc_pre_throughput));

		BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<Runnable>(12);
		RejectedExecutionHandler executionHandler = new ScanningRejectedExecutionHandeler();

		mExecutor = new ThreadPoolExecutor(8, 8, 3, TimeUnit.SECONDS,
				worksQueue, executionHandler);
		// Lets even the core threads stop after 3 idle seconds, so the pool keeps no threads
		// between tasks.
		mExecutor.allowCoreThreadTimeOut(true);
		// The throughput test is skipped when the limit is on and the recorded usage has reached
		// the limit. onTestsFinished adds 6 per non-LTE test and 30 per LTE test, so with the
		// default limit of 50, two LTE tests (60) already switch to skipping.
		String limitdatausage = prefs.getString("limitdatausage", "on");
		int dataused = prefs.getInt("dataused", 0);
		int datalimit = prefs.getInt("datalimit", 50);

		Log.d(TAG, "data used: " + dataused + ", data limit: " + datalimit);
		if (limitdatausage.contains("on") && dataused >= datalimit) {
			skipThroughputTest = true;
		}
		
		wifiScanDone = true;
		// Starts location updates and the phone-state listener; if the test does not start below,
		// the signal callbacks can start it later.
		doSignalTest();
		
		connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		Log.d(TAG, "Connected or connecting? " + isConnectedtoDataNetwork());
		// The test starts right away only when wifi is fully disabled and mobile data is
		// connected. A radio that was just told to switch off can still be disabling. In that case
		// the test waits for onSignalStrengthChange, which also needs signal and a fix of 1000 m
		// or better.
		if (!wifiManager.isWifiEnabled() && wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED && isConnectedtoDataNetwork()) {
			startThroughputTest();
		}
		
		// While a stored boost end time lies in the future, the dial and its five trail images use
		// the boosted drawable.
		long boostEndTime = prefs.getLong("boost_ends", 0);
		long timestamp = (new Date().getTime());
		if (boostEndTime>timestamp) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				((ImageView) findViewById(R.id.signal_scan_dial)).setRotation(60);
			}
			((ImageView) findViewById(R.id.signal_scan_dial)).setBackgroundResource(R.drawable.testingboosted_animated);
			((ImageView) findViewById(R.id.signal_scan_dial_animate_bg1)).setBackgroundResource(R.drawable.testingboosted_animated);
			((ImageView) findViewById(R.id.signal_scan_dial_animate_bg2)).setBackgroundResource(R.drawable.testingboosted_animated);
			((ImageView) findViewById(R.id.signal_scan_dial_animate_bg3)).setBackgroundResource(R.drawable.testingboosted_animated);
			((ImageView) findViewById(R.id.signal_scan_dial_animate_bg4)).setBackgroundResource(R.drawable.testingboosted_animated);
			((ImageView) findViewById(R.id.signal_scan_dial_animate_bg5)).setBackgroundResource(R.drawable.testingboosted_animated);
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels the result, restores wifi if it was on at start and stops the phone-state
		// callbacks before finishing.
		setResult(RESULT_CANCELED, new Intent());
		if (previousWifiWasON)
			enableWifi();
		tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy for ScanningActivity called");
		

		// LocationManager updates exist only when useStandardGPS was set in doSignalTest.
		if (useStandardGPS)
			this.lm.removeUpdates(this);
		
		locationClient.disconnect();

		tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		phoneListener = null;
		// WifiReceiver or closeAndGotoResultsPage may already have unregistered the receiver; the
		// flag prevents a second unregister.
		if (wifiReceverRegistered) {
			unregisterReceiver(receiverWifi);
			wifiReceverRegistered = false;
		}

		wifiManager = null;
		connectionManager = null;

		super.onDestroy();
	}

	/**
	 * Reads cell id and area code only when the current cell location is GSM. It then reads the
	 * software version, operator name, network type, phone type name and device id into the fields
	 * that SignalScanRecord is built from.
	 */
	private void setupTelephony() {
		if (tm.getCellLocation() instanceof GsmCellLocation) {
			GsmCellLocation gsmLocation = (GsmCellLocation) tm.getCellLocation();
			cid = gsmLocation.getCid();
			lac = gsmLocation.getLac();
		}
		androidVersion = tm.getDeviceSoftwareVersion();
		carrier = tm.getNetworkOperatorName();
		networkType = tm.getNetworkType();
		phonetype = getPhoneTypeString(tm.getPhoneType());
		deviceid = tm.getDeviceId();

	}

	/**
	 * True only when the mobile network reports a connection; the throughput start conditions
	 * depend on it.
	 */
	public boolean isConnectedtoDataNetwork() {
		if (connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Switches wifi on, registers WifiReceiver for scan results and connectivity changes, and
	 * requests a scan. The receiver ends the activity once usable results arrive. This is called
	 * only through startwifiscan, which limits it to one run.
	 */
	private void startWifiScanning() {
		if (wifiManager == null)
			wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		receiverWifi = new WifiReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		registerReceiver(receiverWifi, filter);
		wifiReceverRegistered = true;
		wifiManager.startScan();
	}

	/**
	 * Drops the current wifi connection and turns the radio off; the return value is whatever
	 * setWifiEnabled(false) reports.
	 */
	private Boolean disableWifi() {
		boolean wifiEnabled = false;
		if (wifiManager != null) {
			wifiManager.disconnect();
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY,
					"MyWifiLock");
		}

		return wifiManager.setWifiEnabled(false);
	}

	/**
	 * Releases the wifi lock if it is held, marks the wifi scan as pending and turns wifi on;
	 * returns false when no WifiManager is left.
	 */
	private Boolean enableWifi() {
		boolean wifiEnabled = false;
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		if (wifiManager != null){
			wifiScanDone=false;
			wifiEnabled = wifiManager.setWifiEnabled(true);
		}
		return wifiEnabled;

	}

	/**
	 * Requests high-accuracy Play services fixes every 100 ms for up to 60 seconds and forwards
	 * each one to onLocationChanged. The location client must already be connected, so
	 * doSignalTest calls this from onConnected.
	 */
	private void startLocationRequest() {
		com.google.android.gms.location.LocationListener locationlistener = new com.google.android.gms.location.LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Location Changed: " + location.getAccuracy());
			ScanningActivity.this.onLocationChanged(location);
		};
	};   
	
	LocationRequest request = new LocationRequest();
	request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	request.setInterval(100); // 0.1 seconds, in milliseconds
    request.setExpirationDuration(60000);
    locationClient.requestLocationUpdates(request, locationlistener);
    // Seeds lastLocation with the last known fix so isBetterLocation has something to compare the
    // first update against; the position fields used in the records stay unset until a fix passes
    // that comparison.
    lastLocation = locationClient.getLastLocation();
	
	}
	
	
	
	/**
	 * Sets up the inputs for the scan: the Play services location client, optional LocationManager
	 * updates, and a PhoneStateListener for signal strength and cell changes. It also takes a
	 * first telephony snapshot.
	 */
	private void doSignalTest() {

		if (tm == null)
			tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

	    GooglePlayServicesClient.ConnectionCallbacks cCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
	        @Override
	        public void onConnected(Bundle connectionHint) {	
	        	startLocationRequest();
	        }

	        @Override
	        public void onDisconnected() {
	        	
	        }
	    };
	    

	    GooglePlayServicesClient.OnConnectionFailedListener cfailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
	        @Override
	        public void onConnectionFailed(ConnectionResult result) {
	        }
	    };
	    
	    
	    // startLocationRequest runs from onConnected once the client connects; a failed connection
	    // is ignored, and then no Play services fixes arrive.
	    locationClient = new LocationClient(this, cCallbacks, cfailedListener);
		if(!locationClient.isConnected())
		locationClient.connect();
		else
		startLocationRequest();
		

		// With useStandardGPS set, both the network and GPS providers report to this activity's
		// onLocationChanged with no time or distance limit.
		if (useStandardGPS){
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					this);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
	    

		// submitSignalRecords uses NetManager to send the records to the server and
		// DatabaseManager to store the signal record locally.
		nm = new NetManager();
		dm = new DatabaseManager(this);

		if (tm.getCellLocation() instanceof GsmCellLocation) {
			GsmCellLocation gsmLocation = (GsmCellLocation) tm.getCellLocation();
			cid = gsmLocation.getCid();
			lac = gsmLocation.getLac();
		}
		androidVersion = tm.getDeviceSoftwareVersion();
		carrier = tm.getNetworkOperatorName();
		networkType = tm.getNetworkType();
		phonetype = getPhoneTypeString(tm.getPhoneType());
		deviceid = tm.getDeviceId();

		phoneListener = new PhoneStateListener() {
			
			public void onCellLocationChanged(CellLocation location) {
				List<NeighboringCellInfo> neighboringList = tm
						.getNeighboringCellInfo();

				androidVersion = tm.getDeviceSoftwareVersion();
				carrier = tm.getNetworkOperatorName();
				networkType = tm.getNetworkType();
				if (location instanceof GsmCellLocation) {
					GsmCellLocation gsmLocation = (GsmCellLocation) location;
					cid = gsmLocation.getCid();
					lac = gsmLocation.getLac();
				}
				// The operator string is split into its first three digits and the rest, so
				// "23415" gives mcc 234 and mnc 15; a string that does not parse leaves the
				// previous values.
				String networkOperator = tm.getNetworkOperator();
				if (networkOperator != null && networkOperator.length() > 0) {
					try {
						mcc = Integer.parseInt(networkOperator.substring(0, 3));
						mnc = Integer.parseInt(networkOperator.substring(3));
					} catch (NumberFormatException e) {
					}
				}

				// cellPadding is 8 on UMTS and 4 otherwise, and it is passed into the
				// SignalScanRecord.
				if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
					cellPadding = 8;
				} else {
					cellPadding = 4;
				}

				String stringNeighboring = "Neighboring List- Lac : Cid : RSSI\n";
				// Lists each neighbouring cell as lac : cid : dBm, with an unknown RSSI written
				// out as text.
				for (int i = 0; neighboringList != null && i < neighboringList.size(); i++) {
					String dBm;
					int rssi = neighboringList.get(i).getRssi();
					// Any known ASU maps to dBm as 2 * asu - 113, so 20 gives -73 dBm.
					if (rssi == NeighboringCellInfo.UNKNOWN_RSSI) {
						dBm = "Unknown RSSI";
					} else {
						dBm = String.valueOf(rssi * 2 - 113) + " dBm";
					}
					stringNeighboring += String.valueOf(neighboringList.get(i)
							.getLac())
							+ " : "
							+ String.valueOf(neighboringList.get(i).getCid())
							+ " : " + dBm + "\n";
				}

			}

			// Signal changes go to onSignalStrengthChange, which holds the scan-progress
			// decisions.
			public void onSignalStrengthsChanged(
					SignalStrength signalStrength) {
				onSignalStrengthChange(signalStrength);
			}

		
		};
		// Only signal strength and cell location events are requested; the listener is removed
		// with LISTEN_NONE on Back, on close and in onDestroy.
		int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
				| PhoneStateListener.LISTEN_CELL_LOCATION;
		tm.listen(phoneListener, events);

	}

    /**
     * Central decision point, also replayed from makeUseOfNewLocation with the last reading. It
     * stores the reading and its time, ends a GPS wait when possible and extracts signal values
     * for the current network type. It then starts the throughput test or refreshes the score.
     * After MAX_SCAN_TIME with no test running, it submits zero speeds and moves on to the wifi
     * scan.
     */
    protected void onSignalStrengthChange(SignalStrength signalStrength) {
    	mSignalStrength = signalStrength;
		mSignalStrengthTime = new Date().getTime();
		// once accuracy is good enough or enough time has elapsed since the
		// beginning, stop waiting for the GPS lock
		if (waitingforGPSLock && (accuracy < 100 || scanStartTime + MAX_SCAN_TIME < (new Date().getTime()))) {
			// accuracy is 0 until the first fix is accepted, and 0 also passes the accuracy < 100
			// test.
			gpsLockAttained();
		} else if (waitingforGPSLock) {
			// While the wait continues, wifi is switched on and the status line shows the GPS wait
			// message.
			wifiManager.setWifiEnabled(true);
			setScanStatusTitleMessage(getString(R.string.scanning_desc_waitingforGPS));
		}
		
		// GSM readings set RSSI through getRssiDbm and the bit error rate; an ASU of 99 becomes 0,
		// meaning no signal.
		if (signalStrength.isGsm()) {
			rssiValue = getRssiDbm(signalStrength.getGsmSignalStrength());
			errorRate = signalStrength.getGsmBitErrorRate();

		}
		// On LTE from API 13 the values are read by method name through reflection. Each matching
		// getter that is found overwrites its field, and reflection failures are printed and
		// skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
				&& tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
			signalStrength.getClass().getDeclaredFields();
			Method[] meth = signalStrength.getClass().getMethods();

			// the LTE values are only reachable through the hidden getters
			for (Method m : meth) {
				try {
					if (m.getReturnType().getName()
							.equalsIgnoreCase("int")) {
						@SuppressWarnings("unused")
						int dbm = (Integer) m.invoke(signalStrength,
								(Object[]) null);

					}
					if (m.getName().equalsIgnoreCase("getLteRssi")) {
						rssiValue = (Integer) m.invoke(signalStrength,
								(Object[]) null);

					}
					if (m.getName().equalsIgnoreCase("getLteDbm")) {
						ltedbmValue = (Integer) m.invoke(signalStrength,
								(Object[]) null);
					}
					if (m.getName().equalsIgnoreCase("getLteAsuLevel")) {
						lteasuLevelValue = (Integer) m.invoke(signalStrength,
								(Object[]) null);

					}
					if (m.getName().equalsIgnoreCase("getLteRsrq")) {
						rsrqValue = (Integer) m.invoke(signalStrength,
								(Object[]) null);

					}
					if (m.getName().equalsIgnoreCase("getLteRsrp")) {
						rsrpValue = (Integer) m.invoke(signalStrength,
								(Object[]) null);

					}
					if (m.getName().equalsIgnoreCase("getLteCqi")) {
						cqiValue = (Integer) m.invoke(signalStrength,
								(Object[]) null);
					}
					if (m.getName().equalsIgnoreCase("getLteSnr")) {
						snrValue = (Integer) m.invoke(signalStrength,
								(Object[]) null);

					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			// If neither LTE RSSI nor RSRP gave a nonzero value, the LTE dBm reading, when
			// present, is used as RSSI so the scan still counts as having signal.
			if (rssiValue == 0 && rsrpValue == 0 && ltedbmValue != null){
				rssiValue = ltedbmValue;
			}

		}

		// On CDMA the dBm reading replaces RSSI and the Ec/Io replaces the -200 start value, which
		// changes the score weighting.
		if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
			rssiValue = signalStrength.getCdmaDbm();
			ecioValue = signalStrength.getCdmaEcio();
		}

		// The test starts here at most once. It needs signal, a fix between 0 and 1000 m, wifi off
		// and mobile data connected. The score is shown first so the dial moves before the test
		// begins.
		if ((rssiValue != 0 || rsrpValue != 0) && fireonce && accuracy != 0
				&& accuracy <= 1000.0 && !wifiManager.isWifiEnabled() && this.isConnectedtoDataNetwork()) {
			showResults();
			Log.d(TAG, "showResults called from signalstrengthchange");
			startThroughputTest();
		} else {
			// Otherwise the score is still refreshed whenever there is any signal.
			if(accuracy == 0 || accuracy > 1000.0)
				Log.d(TAG, "inaccurate gps" + accuracy);
			if (rssiValue == 0 && rsrpValue == 0)
				Log.d(TAG, "no signal: " + rssiValue + "::" + rsrpValue);
			else {
				showResults();
				Log.d(TAG, "showResults called from signalstrengthchange");
			}
			// The outer test is (mobile connected and online) or window over. The timeout path
			// also needs no speed test reporting progress: it records zero speeds with the current
			// latency and score, submits, and starts the wifi scan. While data is down and the
			// window is open, the status shows the wait for data.
			if (this.isConnectedtoDataNetwork() && isOnline() || scanStartTime + MAX_SCAN_TIME <= (new Date().getTime())) {
				if (scanStartTime + MAX_SCAN_TIME < (new Date().getTime()) && !speedTestInProgress) {
					setScanStatusTitleMessage(getString(R.string.scanning_desc_nodata));
					throughputjson = new JSONObject();
					try {
						throughputjson.put("aveup", 0);
						throughputjson.put("avedown", 0);
						throughputjson.put("peakup", 0);
						throughputjson.put("peakdown", 0);
						throughputjson.put("latency", latency);
						throughputjson.put("scoreValue", (int)signalScore);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					submitSignalRecords();
					startwifiscan();
				}
			} else {
				setScanStatusTitleMessage(getString(R.string.scanning_desc_waitingfordata));
			}
		}
    
	}

	/**
	 * Starts one ThroughputHTTPTester, on mExecutor from API 11 or on the default AsyncTask
	 * executor below it. It passes the best fix so far, a ScanningResultsListener for callbacks,
	 * whether the network is LTE, and the skip flag. LTE downloads a different test file; below
	 * API 11 the non-LTE file and false are used.
	 */
	private void startThroughputTest() {
		
		// Cleared first so onSignalStrengthChange cannot start a second test.
		fireonce = false;
		if (tm == null)
			tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Start actual speed tests
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ThroughputHTTPTester test = new ThroughputHTTPTester(
						ScanningActivity.this,
						lastgoodlocation,
						new ScanningResultsListener(),
						tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE,
						skipThroughputTest);
				if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
					test.executeOnExecutor(mExecutor, "http://throughput-files.example/22mrand");
				} else {
					test.executeOnExecutor(mExecutor, "http://throughput-files.example/5mchunk");
				}
			} else {
				ThroughputHTTPTester test = new ThroughputHTTPTester(
						ScanningActivity.this, lastgoodlocation,
						new ScanningResultsListener(), false, skipThroughputTest);
				test.execute("http://throughput-files.example/5mchunk");
			}
		// The status line tells whether a real test runs or the data limit made it skip.
		if (!skipThroughputTest) {
			Log.d("ThroughputHTTPTestDownload", "starting throughputtest");
			setScanStatusTitleMessage(getString(R.string.scanning_desc_throughput));
		} else {
			Log.d("ThroughputHTTPTestDownload", "skipping throughputtest");
			setScanStatusTitleMessage(getString(R.string.scanning_desc_datalimit));
		}
	}

	/**
	 * Ends the GPS wait exactly once: the flag is cleared before the records are submitted and the
	 * wifi scan begins, so later callbacks in the same state do nothing.
	 */
	private void gpsLockAttained() {
		
		if (waitingforGPSLock) {
			waitingforGPSLock = false;
			submitSignalRecords();
			startwifiscan();
		}
	}

	/**
	 * Runs once per activity. It builds a SignalScanRecord from the current signal, cell, device
	 * and location fields and sends it through NetManager, keeping the returned JSON for the
	 * results page. It then stores the record in the database and sends the throughput result with
	 * location added.
	 */
	private void submitSignalRecords() {
		if (ScanningActivity.this != null && !signalRecordsSubmitted) {
			signalRecordsSubmitted = true;
			// Drops tasks still waiting in the executor queue; tasks that are already running
			// continue.
			mExecutor.getQueue().clear();
			SignalScanRecord signalStrengthScan 
			= new SignalScanRecord(rssiValue, rsrqValue,
					rsrpValue, cqiValue, snrValue, 
					ecioValue,
					errorRate, cid, lac,
					mcc, mnc, networkType, cellPadding,
					androidVersion, carrier, phonetype,
					deviceid);

			signalStrengthScan.setGPSLocation(latitude, longitude,
					accuracy, altitude);
			if (nm == null)
				nm = new NetManager();

			// closeAndGotoResultsPage later puts signalscanjson into the result intent, so this
			// must run before the wifi scan finishes.
			signalscanjson = nm.dispatchSignalTestRecord(signalStrengthScan,
					ScanningActivity.this, false);
			dm.addSignalScanToDB(signalStrengthScan);
			// When no throughput result exists but a latency was measured, a zero-speed result
			// with that latency is created so that the latency is still sent.
			if (throughputjson == null && latency!=0) {
				throughputjson = new JSONObject();
				try {
					throughputjson.put("aveup", 0);
					throughputjson.put("avedown", 0);
					throughputjson.put("peakup", 0);
					throughputjson.put("peakdown", 0);
					throughputjson.put("latency", latency);
					throughputjson.put("scoreValue", (int)signalScore);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (throughputjson != null) {
				JSONObject jobj;
				try {
					// The server copy is a separate object parsed from the JSON text, so the
					// throughputjson handed to the results page keeps only the test values,
					// without device id and location.
					jobj = new JSONObject(throughputjson.toString());
					jobj.put("deviceid", tm.getDeviceId());
					jobj.put("longitude", longitude);
					jobj.put("latitude", latitude);
					jobj.put("altitude", altitude);
					jobj.put("gpsaccuracy", accuracy);
					jobj.put("timestamp", signalStrengthScan.getTimestamp());
					nm.dispatchThroughputTestRecord(jobj, ScanningActivity.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Every call site runs submitSignalRecords just before this, which is what
	 * closeAndGotoResultsPage relies on.
	 */
	private void startwifiscan() {
		Log.d(TAG, "starting wifi scan...");
		if (!wifiScanningstarted) {
			wifiScanningstarted = true;
			startWifiScanning();
		}
	
	}

	/**
	 * Puts the wifi, throughput, score and signal JSON into the result intent, restores wifi if it
	 * was on at start, stops the phone and wifi callbacks and finishes. The wifi and throughput
	 * extras are optional, but signalscanjson must already be set by submitSignalRecords.
	 */
	private void closeAndGotoResultsPage() {
		Intent data = new Intent();
		if (wifiJSON != null)
			data.putExtra("wifi", wifiJSON.toString());
		if (throughputjson != null)
			data.putExtra("throughput", throughputjson.toString());
		data.putExtra("signalScore", (int)signalScore);
		data.putExtra("signal", signalscanjson.toString());
		setResult(RESULT_OK, data);
		if (previousWifiWasON)
			enableWifi();
		tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		if (wifiReceverRegistered) {
			unregisterReceiver(receiverWifi);
			wifiReceverRegistered = false;
		}
		finish();
	}

    ////////////////// SIGNAL AND LATENCY SCORE ///////////////////////////////////

            
    /**
     * Calculates the score from the test results and animates the dial to it.
     * 
     * @param signalStrength
     * @param latency
     * @param uploadSpeed
     * @param downloadSpeed
     */
    public void animateAndCalculateResults (int signalStrength, int latency, double uploadSpeed, double downloadSpeed){

		float signal_weight, latency_weight, upload_weight, download_weight;
		
		if (signalValueText == null) signalValueText = (TextView) findViewById(R.id.signal_value);
		
		if (signalStrength == 0) { // No signal, so the score is zero.
			signalScore = 0;
			signalValueText.setText(""+(int)signalScore);
			// Three degrees of dial per score point, so a score of 100 is 300 degrees.
			animateDial(3*signalScore);
		} else {

			// ecioValue keeps its -200 start value unless a CDMA reading replaced it. So only a
			// CDMA Ec/Io of -199..-1 (tenths of a dB) selects the four-way weighting, even when
			// speeds are missing. Otherwise the weight moves toward signal for each measurement
			// that is still zero.
			if (latency <= 0 && downloadSpeed <= 0  && ( uploadSpeed <=0 && (ecioValue <= -200 || ecioValue >= 0) ) ) { // Only signal strength available.

				// With only signal, the score is the signal on its 0..100 scale: -80 gives 50 and
				// -100 gives 25.
				signal_weight = 1;
				latency_weight = 0;
				upload_weight = 0;
				download_weight = 0;

			} else if (downloadSpeed <= 0 && uploadSpeed <=0 && (ecioValue <= -200 || ecioValue >= 0) ) { // If latency available do latency and signal strength
				// Once latency is measured it adds 20 percent of the weight; a latency of 20
				// scores 100 before weighting.
				signal_weight = 0.8f;
				latency_weight = 0.2f;
				upload_weight = 0;
				download_weight = 0;
			} else if (uploadSpeed <=0 && (ecioValue <= -200 || ecioValue >= 0)) {
				signal_weight = 0.55f;
				latency_weight = 0.15f;
				upload_weight = 0;
				download_weight = 0.3f;
			} else if (ecioValue > -200 && ecioValue < 0) {
				signal_weight = 0.4f;
				latency_weight = 0.1f;
				upload_weight = 0.2f;
				download_weight = 0.2f;
			} else {
				signal_weight = 0.44f;
				latency_weight = 0.12f;
				upload_weight = 0.22f;
				download_weight = 0.22f;
			}
				// each value is scaled to 0..100 over its range, then weighted
				signalScore = (float) ((
		signal_weight*(100.0 / signal_RANGE * (signalStrength - signal_MIN) )
		+ latency_weight * ((latency - latency_MIN) * (100.0 / latency_RANGE) )
		+ upload_weight *((8.0 * uploadSpeed - upload_MIN) * (100.0 / upload_RANGE))
		+ download_weight *((8.0 * downloadSpeed - download_MIN) * (100.0 / download_RANGE)) )  );
				
				Log.d(TAG, "score: " + signalScore + "- signalStrength: " + signalStrength + " - latency: " + latency + " - uploadSpeed: "
						+ uploadSpeed + " - downloadSpeed: " + downloadSpeed); 
				Log.d(TAG, "Weights -- score: " + signalScore + "- signalStrength: " + signal_weight + " - latency: " + latency_weight + " - uploadSpeed: "
						+ upload_weight + " - downloadSpeed: " + download_weight);
				  // Negative totals are shown as 0; for example, signal -130 alone gives
				  // 100/80*(-10) = -12.5, which becomes 0.
				  if(signalScore<=0)
					  signalScore=0;

				  signalValueText.setText(""+(int)signalScore);
				  //Find rotation value.
				  animateDial(3*signalScore);
		}
		
}
    
    /** 
     * Function to check if data / signal is being received by the phone so the UI can be updated. 
     * 
     * @return Receiving data or signal
     */
    private boolean isOnline() {
    	// Returns the flag kept by ScanningResultsListener: false after a failed latency test,
    	// true at start and after any progress report.
    	if(phoneIsConnectedToTheInternet)
    		return true;
    	else
    		return false;
	}

	/**
	 * Pieces already in the wanted state are left alone, so repeated calls only act on thresholds
	 * that were crossed; 141 degrees shows pieces 1 and 2 and hides pieces 3 to 5.
	 */
	public void animateTrail(int degrees) {   	
    	
    	// Each trail view is looked up once and cached in its field.
    	if (arrowtrail1 == null) arrowtrail1 = (ImageView) findViewById(R.id.signal_scan_dial_animate_bg1); 
    	if (arrowtrail2 == null) arrowtrail2 = (ImageView)  findViewById(R.id.signal_scan_dial_animate_bg2);
    	if (arrowtrail3 == null) arrowtrail3 = (ImageView)  findViewById(R.id.signal_scan_dial_animate_bg3);
    	if (arrowtrail4 == null) arrowtrail4 = (ImageView)  findViewById(R.id.signal_scan_dial_animate_bg4);
    	if (arrowtrail5 == null) arrowtrail5 = (ImageView)  findViewById(R.id.signal_scan_dial_animate_bg5);
    	
    	// Each trail piece shows once the dial passes a multiple of 60 degrees. Since the dial angle
    	// is 3 * score, that means scores above 20, 40, 60, 80 and 100.
    	if (degrees > 60) {
    		if (arrowtrail1.getVisibility() == View.INVISIBLE) {
	    		arrowtrail1.setVisibility(View.VISIBLE);
    			rotateArrowTrailPeice (arrowtrail1, 60, true);	    		
    		}
    	}else{
    		if (arrowtrail1.getVisibility() == View.VISIBLE) {
    			rotateArrowTrailPeice (arrowtrail1, 60, false);
    			arrowtrail1.setVisibility(View.INVISIBLE);
    		}
    	} 
    	
    	if (degrees > 120) {
    		if (arrowtrail2.getVisibility() == View.INVISIBLE) {
    			arrowtrail2.setVisibility(View.VISIBLE);
    			rotateArrowTrailPeice (arrowtrail2, 120, true);
    		}
    	}else{
    		if (arrowtrail2.getVisibility() == View.VISIBLE) {
	    		rotateArrowTrailPeice (arrowtrail2, 60, false);
	    		arrowtrail2.setVisibility(View.INVISIBLE);
    		}
    	} 
    	
    	if (degrees > 180) {
    		if (arrowtrail3.getVisibility() == View.INVISIBLE) {
	    		arrowtrail3.setVisibility(View.VISIBLE);
	    		rotateArrowTrailPeice (arrowtrail3, 180, true);
    		}
    	}else{
    		if (arrowtrail3.getVisibility() == View.VISIBLE) {
	    		rotateArrowTrailPeice (arrowtrail3, 60, false);
	    		arrowtrail3.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	if (degrees > 240) {
    		if (arrowtrail4.getVisibility() == View.INVISIBLE) {
	    		arrowtrail4.setVisibility(View.VISIBLE);
	    		rotateArrowTrailPeice (arrowtrail4, 240, true);
    		}
    	}else{
    		if (arrowtrail4.getVisibility() == View.VISIBLE) {
	    		rotateArrowTrailPeice (arrowtrail4, 60, false);
	    		arrowtrail4.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	if (degrees > 300) {
    		if (arrowtrail5.getVisibility() == View.INVISIBLE) {
	    		arrowtrail5.setVisibility(View.VISIBLE);
	    		rotateArrowTrailPeice (arrowtrail5, 300, true);
    		}
    	}else{
    		if (arrowtrail5.getVisibility() == View.VISIBLE) {
	    		rotateArrowTrailPeice (arrowtrail5, 60, false);
	    		arrowtrail5.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	return;
    	
    }
    
    /**
     * From API 11 this does nothing. Below it, a 1 ms rotation about the image centre turns the
     * piece to the given angle, and fillafter decides whether the rotated state stays after the
     * animation ends.
     */
    private void rotateArrowTrailPeice(ImageView image, float degreesToRotate, boolean fillafter) {


    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	} else {
	    	RotateAnimation anim = new RotateAnimation(0, degreesToRotate, image.getWidth()/2, image.getHeight()/2);
        anim.setFillEnabled(true);
        anim.setFillAfter(fillafter);
        anim.setDuration(1);
        anim.setRepeatCount(0);
        anim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {

         }

         public void onAnimationRepeat(Animation animation) {	
        	 
         }

         public void onAnimationStart(Animation animation) {

         }
     });
     image.startAnimation(anim);
 }
}
    
    /**
     * sets the animation for the metering dial.  
     * 
     * @param animationRotation - degrees of rotation
     */
public void animateDial(float animationRotation) {

	// A call while an animation runs is dropped; the next showResults after the animation ends
	// brings the dial to the new score.
	if (!dialisanimating) {
			dialisanimating = true;
			final ImageView splash = (ImageView) findViewById(R.id.signal_scan_dial);

			// The listener is created once and reused. When an animation ends, it sets the view
			// rotation to dialRotation from API 11, clears the busy flag and updates the trail;
			// after the first animation only, it calls showResults again.
			if(listener==null)
			listener = new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							splash.setRotation(dialRotation);
						}
						Log.d(TAG, "Post Animation Rotation:"+dialRotation);
						dialisanimating = false;
						animateTrail((int)dialRotation);
						if (firstAnimation) {
							firstAnimation = false;
							showResults();
							Log.d(TAG, "showResults called from animateDial");

						}
						 
					}

					public void onAnimationRepeat(Animation animation) {								
					 
					}

					public void onAnimationStart(Animation animation) {
					
					 
					}
				};
				
				// When the dial is about to move down, the trail is refreshed for its current
				// angle before the rotation starts.
				if (dialRotation > animationRotation) {
					animateTrail((int)dialRotation);
				}
				RotateAnimation anim = null;
				
				// From API 11 the view already sits at dialRotation through setRotation, so the
				// animation turns only by the difference and is not kept after it ends. Below API
				// 11 the view has no rotation of its own, so the animation runs from the old angle
				// to the new one and fillAfter holds it there. For example, going from 90 to 141
				// degrees turns by 51 in the first case and runs from 90 to 141 in the second.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					anim = new RotateAnimation(0, animationRotation - dialRotation, splash.getWidth()/2, splash.getHeight()/2);
					
					
					anim.setFillEnabled(true);
					anim.setDuration(250);

				} else {
					anim = new RotateAnimation(dialRotation, animationRotation, splash.getWidth()/2, splash.getHeight()/2);
					anim.setFillEnabled(true);
					anim.setFillAfter(true);
					anim.setDuration(250);
				}
				anim.setInterpolator(new AnticipateOvershootInterpolator());
				anim.setRepeatCount(0);
				
				anim.setAnimationListener(listener);

				splash.startAnimation(anim);

				// Stored before the animation ends so that onAnimationEnd applies the new angle.
				dialRotation = animationRotation;		
		}
}
  
/**  
 *  Recalculates the score from the current signal, latency and speed values.
 */
public void showResults() {	

	// Called from the signal, location and throughput-progress callbacks and after the first dial
	// animation; it uses the latency field and the averaged speed samples.
	animateAndCalculateResults(findSignalStrengthValueToShow(), latency, findUploadValueToShow(), findDownloadValueToShow());	
	
}

/**
 * Returns the value of the signal strength attained by the test in order to calculate it's significance.
 * 
 * 
 * @return
 */
private int findSignalStrengthValueToShow() {

	int valuetoshow;
	// RSRP is used only when it is nonzero and the network is LTE; otherwise RSSI is used. For
	// example, on LTE with rsrp -95 and rssi -70, -95 is scored.
	if (rsrpValue == 0) {
		valuetoshow = rssiValue;
	} else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
		valuetoshow = rsrpValue;
	} else {
		valuetoshow = rssiValue;
	}
	Log.d(TAG, "showResults: value "+valuetoshow);
	
	return valuetoshow; 
}

/**
 * Returns the value of the download speed attained by the test in order to calculate it's significance. 
 * 
 * 
 * @return
 */
private double findDownloadValueToShow() {
	
	// The mean is built by adding each sample divided by the count, so samples 1000 and 2000 give
	// 500 + 1000 = 1500. With no samples the result is 0, which selects the weightings that lean
	// more on signal.
	double averagedownloadSpeed = 0;
	int lengthofvector = downloadspeeds.size();
	for (int i = 0; i < lengthofvector; i++) {
		double speed = downloadspeeds.elementAt(i);
		averagedownloadSpeed = averagedownloadSpeed + speed / lengthofvector;
	}
	
	return averagedownloadSpeed;
}

/**
 * Returns the value of the upload speed attained by the test 
 * in order to calculate it's significance. 
 * 
 * @return
 */
private double findUploadValueToShow() {
	
	
	// Same averaging as for download; with no upload samples the result is 0, which keeps upload
	// out of most weightings.
	double averageuploadSpeed = 0;
	int lengthofvector = uploadspeeds.size();
	for (int i = 0; i < lengthofvector; i++) {
		double speed = uploadspeeds.elementAt(i);
		averageuploadSpeed = averageuploadSpeed + speed / lengthofvector;
	}
	
	return averageuploadSpeed;
}

/////////////////// END SIGNAL AND LATENCY SCORE ///////////////////////////////// 

	@Override
	public void onLocationChanged(Location location) {

		// Fixes worse than 1500 m are ignored entirely.
		if (location == null || location.getAccuracy() > 1500) {
			return;
		}

		// Only a fix that isBetterLocation prefers over lastLocation updates the stored position.
		if (isBetterLocation(location, lastLocation)) {
			lastLocation = location;
			currentTime = location.getTime();
			// The locality lookup runs once, for the first accepted fix under 200 m, and only on
			// API 11 or higher with a Geocoder present.
			if (firstrun && location.getAccuracy() < 200) {

				firstrun = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Geocoder.isPresent()) {

					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(this);
					// The saved geocode time defaults to ten minutes ago, so with no saved value
					// the five-minute test passes and a lookup runs. Within five minutes of a
					// saved lookup, the saved locality name is shown instead.
					float lastGeoLocateTime = prefs.getFloat(
							"lastgeolocatetime", new Date().getTime()
									- TEN_MINUTES);

					if (FIVE_MINUTES + lastGeoLocateTime < new Date().getTime()) {

						ReverseGeocodingTask asyncTask = new ReverseGeocodingTask(
								this);
						asyncTask.executeOnExecutor(mExecutor,
								lastLocation);
					} else {
						String locality = prefs.getString("lastgeolocation",
								"Unknown");
						((TextView) findViewById(R.id.scanning_local))
								.setText(locality);

					}
				}

			}
			makeUseOfNewLocation(lastLocation);
		}

		// Once there is any signal reading, every fix of 1500 m or better refreshes the score and
		// dial, whether or not the fix was accepted.
		if (rssiValue == 0 && rsrpValue == 0) {
		} else {
			showResults();
			Log.d(TAG, "showResults called from onLocationChanged");

		}

	}

	/**
	 * Copies the accepted fix into the fields used by the records and the wifi JSON, and keeps it
	 * as lastgoodlocation for the next throughput test.
	 */
	private void makeUseOfNewLocation(Location location) {
		lastgoodlocation = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		altitude = location.getAltitude();
		bearing = location.getBearing();
		speed = location.getSpeed();
		// If the last signal reading is more than a second old, it is replayed through
		// onSignalStrengthChange so the start and timeout decisions there see the new accuracy
		// without waiting for the next signal event.
		if (mSignalStrength != null && mSignalStrengthTime + ONE_SECOND < (new Date().getTime())){
		onSignalStrengthChange(mSignalStrength);
		}
		// once accuracy is good enough or enough time has elapsed since the
		// beginning, stop waiting for the GPS lock
		if (waitingforGPSLock && (accuracy < 100 || scanStartTime + MAX_SCAN_TIME < (new Date().getTime()))) {
			gpsLockAttained();
		} else if (waitingforGPSLock) {
			wifiManager.setWifiEnabled(true);
			setScanStatusTitleMessage(getString(R.string.scanning_desc_waitingforGPS));
		}

	}

	/**
	 * Called by LocationManager when a provider this activity listens to is turned off. The dialog
	 * cannot be dismissed with Back, and it either opens the location settings or just closes.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		AlertDialog.Builder gpsdialog;
		gpsdialog = new AlertDialog.Builder(this);
		gpsdialog.setTitle("GPS is Disabled");
		gpsdialog.setCancelable(false);
		gpsdialog.setPositiveButton("Enable GPS",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent startGps = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(startGps);
					}

				});
		gpsdialog.setNegativeButton("Leave GPS off",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});
		AlertDialog alert = gpsdialog.create();
		alert.show();
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Only GSM gets its own name; no phone and every other type, CDMA included, become UNKNOWN.
	 */
	private String getPhoneTypeString(int i) {
		String ps;
		switch (i) {
		case (TelephonyManager.PHONE_TYPE_NONE):
			ps = "UNKNOWN";
			break;
		case (TelephonyManager.PHONE_TYPE_GSM):
			ps = "GSM";
			break;
		default:
			ps = "UNKNOWN";
			break;
		}
		return ps;
	}

	/**
	 * Converts a GSM ASU value to dBm as 2 * asu - 113, so 15 becomes -83; 99 means unknown and
	 * becomes 0, the no-signal value used throughout.
	 */
	public int getRssiDbm(int gsmSignalStrength) {
		int rssiDbm = 0;
		if (gsmSignalStrength == 99)
			rssiDbm = 0;
		else
			rssiDbm = gsmSignalStrength * 2 - 113;
		return rssiDbm;
	}

	
	/**
	 * Writes the status line under the dial, looking the view up on each call.
	 */
	public void setScanStatusTitleMessage(String h) {
		((TextView) ScanningActivity.this
				.findViewById(R.id.scanning_description_label)).setText(h);
	}
	
	/**
	 * Decides whether a new fix replaces the current best. A fix more than five minutes newer
	 * always wins and one more than five minutes older always loses. Otherwise a more accurate fix
	 * wins, a newer fix wins if it is not less accurate, and a newer fix from the same provider
	 * wins if it is at most 100 m less accurate. For example, a fix two minutes newer at 50 m
	 * against one at 30 m is accepted, but at 150 m it is rejected.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// The accuracy difference is truncated to whole metres before the comparisons.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 100;

		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Two null providers count as the same; a null and a non-null provider do not.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}


/**
 * AsyncTask Geocoder function
 *
 */
private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
    /**
     * Context for the Geocoder; the activity passes itself.
     */
    Context mContext;
    private Address address = null;

    public ReverseGeocodingTask(Context context) {
        super();
        mContext = context;
    }

    /**
     * Runs on the main thread after the lookup, so updateLocality can update views; a null address
     * changes nothing.
     */
    @Override
    protected void onPostExecute(Void params) {
    	updateLocality(address);
        
    }

    /**
     * Runs on an executor thread and asks the Geocoder for one address at the fix's coordinates,
     * keeping it for onPostExecute. An IOException or an empty answer leaves address null. The
     * formatted address text is only logged.
     */
    @Override
    protected Void doInBackground(Location... params) {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

        Location loc = params[0];
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e) {
        	e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {

            address = addresses.get(0);

            String addressText = String.format(
                    "%s, %s, %s, %s, %s",
                    // If there's a street address, add it
                    address.getMaxAddressLineIndex() > 0 ?
                            address.getAddressLine(0) : "",
                    address.getSubLocality(),
                    address.getAdminArea(),
                    address.getLocality(),
                    address.getCountryName());
            Log.d(TAG, addressText);
        }
        return null;
    }
}

/**
 * Picks the most specific name available (sub-locality, then locality, then admin area), skipping
 * null names and names containing "unknown". A name that differs from the current one, ignoring
 * case, is saved with the current time as the last geocode and shown. When nothing usable was
 * found, the single-space default is too short to be saved.
 */
public void updateLocality(Address address) {
	String locality = " ";
	if (address != null) {

		if (address.getSubLocality() != null
				&& !(address.getSubLocality().contains("unknown"))) {
			locality = address.getSubLocality();
		} else if (address.getLocality() != null
				&& !(address.getLocality().contains("unknown"))) {
			locality = address.getLocality();

		} else if (address.getAdminArea() != null
				&& !(address.getAdminArea().contains("unknown"))) {
			locality = address.getAdminArea();

		}
		if ((currentLocality == null || !currentLocality
				.equalsIgnoreCase(locality)) && locality.length() > 1) {
			currentLocality = locality;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();

			edit.putFloat("lastgeolocatetime", new Date().getTime());
			edit.putString("lastgeolocation", currentLocality);
			edit.commit();

			((TextView) findViewById(R.id.scanning_local)).setText(locality);

		}
	}

}

/**
 * Receives the wifi scan results and connectivity changes registered in startWifiScanning; once a
 * usable scan is in, it sends the scan and ends the activity.
 */
class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context c, Intent intent) {

		// The sticky broadcast delivered on registration carries an earlier state, so it is
		// skipped.
		if (isInitialStickyBroadcast())
			return;
		wifiList = wifiManager.getScanResults();

		// Only use the results once at least two networks were found or wifi is enabled
		if (wifiList != null && (wifiList.size() >= 2 || (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED))) {

			// Unregistered first so later broadcasts cannot build and send a second wifi record.
			if (wifiReceverRegistered) {
				unregisterReceiver(receiverWifi);
				wifiReceverRegistered = false;
				Log.d(TAG, "unregistering receiver");
			}
			// The wifi record carries the current position and time, one entry per scanned
			// network, and the connected network's details when getBSSID is non-null.
			wifiJSON = new JSONObject();
			JSONObject connectedwifiJSON = new JSONObject();
			try {
				wifiJSON.put("longitude", longitude);
				wifiJSON.put("latitude", latitude);
				wifiJSON.put("altitude", altitude);
				wifiJSON.put("gpsaccuracy", accuracy);
                wifiJSON.put("timestamp", new Date().getTime());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		    JSONArray jArray = new JSONArray();
			for (int i = 0; i < wifiList.size(); i++) {
                JSONObject jObj = new JSONObject();
				try {
                    jObj.put("bssid", wifiList.get(i).BSSID);
                    jObj.put("capabilities", wifiList.get(i).capabilities);
                    jObj.put("frequency", wifiList.get(i).frequency);
                    jObj.put("level", wifiList.get(i).level);
                    jObj.put("ssid", wifiList.get(i).SSID);
                    jArray.put(jObj);
                    } catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				if (wifiManager.getConnectionInfo().getBSSID() == null) {
					connectedwifiJSON.put("connected", false);
				} else {
                    connectedwifiJSON.put("connected", true);
                    connectedwifiJSON.put("bssid",
                            wifiManager.getConnectionInfo().getBSSID());
                    connectedwifiJSON.put("ipaddress", wifiManager
                            .getConnectionInfo().getIpAddress());
                    connectedwifiJSON.put("macaddress", wifiManager
                            .getConnectionInfo().getMacAddress());
                    connectedwifiJSON.put("rssi", wifiManager.getConnectionInfo()
                            .getRssi());
                    connectedwifiJSON.put("ssid", wifiManager.getConnectionInfo()
                            .getSSID());
                }
                wifiJSON.put("connectedwifi", connectedwifiJSON);
                wifiJSON.put("scannedwifi",jArray);

                nm.dispatchWifiScanToServer(wifiJSON, getApplicationContext());

            } catch (JSONException e) {

                e.printStackTrace();
            }

			// Ends the session: the results go back to the caller and the activity finishes.
			wifiScanDone = true;
			closeAndGotoResultsPage();
			
		}
	}
}


/**
 * 
 * This class implements what we want to do with our ResultListener 
 */
class ScanningResultsListener extends ResultListener {
	
	/**
	 * Bytes and time deltas are summed across progress reports until the time total exceeds
	 * 250000000; they are then turned into one speed sample and reset.
	 */
	private long totalbytes = 0;
	private int totalbytesUP = 0;
	private int totalbytesDOWN = 0;
	private double deltatime = 0;

	/**
	 * Handles each progress report from the throughput test. progress[0] is the value (latency or
	 * a byte count), progress[1] is a time delta added to deltatime, and progress[2] names the
	 * phase (latency, upload or download).
	 */
	@Override
	public void onResultsReady(final String... progress) {
		if (downloadtext == null){
			downloadtext = (TextView) findViewById(R.id.download_value);
			}
		
			if (uploadtext == null) {
				uploadtext = (TextView) findViewById(R.id.upload_value);
			}
		
			if (scan_dial == null){
				scan_dial = (ImageView) findViewById(R.id.signal_scan_dial);
			}

			if (latencytext == null)
				latencytext = (TextView) findViewById(R.id.latency_value);
		
		// An empty report only performs the view lookups above.
		if (progress.length == 0)
			return;
		
		if (!phoneIsConnectedToTheInternet)
			phoneIsConnectedToTheInternet = true;
		
		// Any report marks the test as running, which keeps onSignalStrengthChange off its timeout
		// path.
		if (!speedTestInProgress)
			speedTestInProgress = true;

		
		double delta = Double.parseDouble (progress [1]);
		deltatime += delta;
		ProgressBar pbar = (ProgressBar) findViewById(R.id.progressBar11);
		
		pbar.setMax (100);
		// A latency report shows the value and sets latency for scoring. It also zeroes
		// scanStartTime, so every later window check in this class treats the window as over.
		if (progress [2].contains("latency")) {
			pbar.setProgress(10);
			latency = Double.valueOf(progress[0]).intValue();
			latencytext.setText(progress[0]);
			scanStartTime = 0;
		} else {
			
			totalbytes += Long.parseLong (progress[0]);
			// Example: 500000 bytes over a delta total of 300000000 give a speed of 500000 *
			// 1000000 / 300000000 = 1666.67, which is shown as 8 * 1666.67 / 1000 = 13.33.
			if (deltatime > 250000000) {
				double speed = (double) totalbytes * 1000000 / deltatime;
				if (progress[2].contains("upload")) {
					totalbytesUP += totalbytes;
					// The bar reaches 100 at 1048576 uploaded bytes, since the divisor is 1024 *
					// 10.24.
					pbar.setProgress((int) (totalbytesUP / (1024 * 10.24)));
					DecimalFormat myFormat = new DecimalFormat("0.00");
					String speedString = myFormat.format(8 * speed / 1000); // speed in mbps
					uploadtext.setText(speedString);
					uploadspeeds.add(speed);
				}
				
				if (progress[2].contains("download")) {
					totalbytesDOWN += totalbytes;
					// The bar reaches 100 at 22600000 downloaded bytes on LTE and at about 5162360
					// bytes otherwise.
					if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
						pbar.setProgress((int) (totalbytesDOWN / (226000)));
					} else {
						pbar.setProgress((int) (totalbytesDOWN / 51623.6));
					}	
					DecimalFormat myFormat = new DecimalFormat("0.00");

					String speedString = myFormat.format(8 * speed / 1000);// speed in mbps
					downloadtext.setText(speedString);
					downloadspeeds.add(speed);
				}			

				ScanningActivity.this.showResults(); // Pass the new values to the score and the dial.
				Log.d(TAG, "showResults called from ScanningResultsListener");
				totalbytes = 0;
				deltatime = 0;
			}			

		}
	}

	/**
	 * No latency means no data path, so the flag goes false. If the window is still open and no
	 * fix better than 100 m exists, the scan waits for GPS; otherwise it submits what it has and
	 * starts the wifi scan.
	 */
	@Override
	public void onFailedLatencyTest() {
		phoneIsConnectedToTheInternet = false;
	 	if (scanStartTime + MAX_SCAN_TIME >= (new Date().getTime()) && !(accuracy < 100)) { //We are now waiting for GPS.
			waitingforGPSLock = true;
		}else {
			submitSignalRecords();
			startwifiscan();
		}		
	}
	
	/**
	 * Makes the same wait-or-submit decision as onFailedLatencyTest but leaves the connection flag
	 * unchanged.
	 */
	public void onTestsFinishedThroughputSkipped () {
		if (scanStartTime + MAX_SCAN_TIME >= (new Date().getTime()) && !(accuracy < 100)) { //We are now waiting for GPS.
			waitingforGPSLock = true;
		}else {
			submitSignalRecords();
			startwifiscan();
		}	
		
	}

	/**
	 * Adds the data cost of a finished test (6 for non-LTE, 30 for LTE) to the usage that onCreate
	 * checks against the limit. It stores the average and peak speeds, truncated to int, with the
	 * latency and current score as throughputjson. It then makes the same wait-or-submit decision
	 * as the other callbacks.
	 */
	@Override
	public void onTestsFinished(double averageUploadSpeed,
			double peakUploadSpeed, double averageDownloadSpeed,
			double peakDownloadSpeed, boolean usingLTE) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScanningActivity.this);
		int dataused = prefs.getInt("dataused", 0);
		SharedPreferences.Editor edit = prefs.edit();
		int   testData = 6; //3G
		if (usingLTE) {
			testData = 30;} // LTE
		edit.putInt("dataused", dataused+testData);
		edit.commit();
		throughputjson = new JSONObject();
		try {

			throughputjson.put("aveup", (int)averageUploadSpeed);
			throughputjson.put("avedown", (int)averageDownloadSpeed);
			throughputjson.put("peakup", (int)peakUploadSpeed);
			throughputjson.put("peakdown", (int)peakDownloadSpeed);
			throughputjson.put("latency", latency);
			throughputjson.put("scoreValue", (int)signalScore);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finishedThroughput = true;
		// If a latency report came in, scanStartTime is 0 and this goes straight to the submit
		// branch.
		if (scanStartTime + MAX_SCAN_TIME >= (new Date().getTime()) && !(accuracy < 100)) { //We are now waiting for GPS.
			waitingforGPSLock = true;
		}else {
			submitSignalRecords();
			startwifiscan();
		}	
	}

}

}
