/*
 * Shows a map centred on the device's position, draws coloured hexagon tiles fetched from a
 * server, and, when launched with the boolean extra "dosignaltest", records cellular signal
 * readings tagged with the current location. Location callbacks keep shared fields (latitude,
 * longitude, accuracy) up to date. A PhoneStateListener reads those fields whenever signal
 * strength changes, builds a SignalScanRecord, sends it through NetManager and stores it through
 * DatabaseManager. Map tiles are loaded by an AsyncTask on a private thread pool: the background
 * step posts an auth token and parses the JSON reply into jsonobjMapTiles, and the UI-thread step
 * turns each coordinate into a polygon.
 */
package com.calrinix.omni.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.calrinix.omni.R;
import com.calrinix.omni.controllermanagers.DatabaseManager;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.utils.ScanningRejectedExecutionHandeler;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener for both the network and GPS providers, so both
 * providers feed the same location fields.
 */
@SuppressLint("NewApi")
public class MapViewActivity extends FragmentActivity implements
		LocationListener 
{
	GoogleMap googleMap;

	SignalStrength mSignalStrength;
	
	
	/**
	 * Holds the parsed server reply. It is written on the worker thread by consume and read in
	 * onPostExecute on the UI thread; it stays null if the request fails before parsing.
	 */
	private JSONObject jsonobjMapTiles;
	
	// dialogs
	private static final int TILESETTUPERROR_ALERT = 13;

	// rssi as reported in gsm dbm
	private int rssiValue = 0;
	/**
	 * The LTE values start at zero and change only when the reflective lookup in
	 * onSignalStrengthsChanged finds the matching getter.
	 */
	private int rsrqValue = 0;
	private int rsrpValue = 0;
	private int cqiValue = 0;
	private int snrValue = 0;
	/**
	 * The defaults of -200 and 99 are sent as they are until a CDMA or GSM reading replaces them.
	 */
	private int ecioValue = -200;
	private int errorRate = 99;

	private int cid;
	private int lac;
	private int mcc;
	private int mnc;
	private int networkType;
	private String androidVersion;
	private String networkTypeString;
	private String carrier;
	private TelephonyManager tm;
	private String phonetype;
	private String deviceid;
	private GsmCellLocation location;
	/**
	 * Set to 8 when the network type is UMTS and to 4 otherwise, then copied into each
	 * SignalScanRecord.
	 */
	private int cellPadding;
	private WifiManager wifiManager;
	private NetManager nm;

	// Store the current location
	private float accuracy;
	private double altitude;
	private float bearing;
	private float speed;
	private double latitude;
	private double longitude;

	private Location lastgoodlocation;

	private LocationManager lm;

	private static final int TWO_MINUTES = 1000 * 60 * 2; // milliseconds

	private long currentTime;
	private PhoneStateListener phoneListener;

	private DatabaseManager dm;

	private final String TAG = "MapViewActivity";
	/** How Big is the hex **/
	private final double HEXWIDTH = 0.001;
	private boolean fireonce = false;
	boolean firstrun = true;
	/**
	 * Runs SetupMapTileTask on Honeycomb and later; it is built in onCreate before initMap, which
	 * needs it.
	 */
	private ThreadPoolExecutor mExecutor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		setContentView(R.layout.activity_map_view);
		// The bounded queue holds at most 12 waiting tasks. With 8 threads busy, a 21st concurrent
		// submission goes to ScanningRejectedExecutionHandeler instead of being queued.
		BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<Runnable>(12);
		RejectedExecutionHandler executionHandler = new ScanningRejectedExecutionHandeler();
		// Core and maximum size are both 8, so the pool never grows past 8 threads; the 3-second
		// keep-alive applies to core threads because of the next line.
		mExecutor = new ThreadPoolExecutor(8, 8, 3, TimeUnit.SECONDS, worksQueue, executionHandler);
		
		// Lets idle core threads exit after 3 seconds, so the pool does not keep 8 threads alive
		// once the tile download has finished.
		mExecutor.allowCoreThreadTimeOut(true);
		// initMap starts the tile download, so it must run after mExecutor is assigned above.
		this.initMap();

		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Register the listener with the Location Manager to receive location
		// updates
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// Signal recording is opt-in. Without the extra, tm and phoneListener stay null, which is
		// why onDestroy checks phoneListener first.
		if (extras != null && extras.getBoolean("dosignaltest")) {
			doSignalTest();
		}
	}

	/**
	 * Returns true without adding any items, so the options menu is empty apart from the
	 * action-bar Up button handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			handled = true;
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}
		}

		return handled;
	}

	/**
	 * Unregisters the location listener and, if one was registered, the phone listener, so neither
	 * keeps calling into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		lm.removeUpdates(MapViewActivity.this);
		if (phoneListener != null)
			tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Sets up the telephony, Wi-Fi, network and database helpers that the listener below uses,
	 * takes an initial snapshot of cell id, LAC and device details, then registers for signal and
	 * cell-location changes.
	 */
	private void doSignalTest() {
		tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

		nm = new NetManager();
		dm = new DatabaseManager(MapViewActivity.this);

		/*** GSM Specific ***/
		if (tm.getCellLocation() instanceof GsmCellLocation) {
			GsmCellLocation gsmLocation = (GsmCellLocation) tm.getCellLocation();

			this.cid = gsmLocation.getCid();
			this.lac = gsmLocation.getLac();
		}
		this.androidVersion = tm.getDeviceSoftwareVersion();
		this.carrier = tm.getNetworkOperatorName();
		this.networkType = tm.getNetworkType();
		this.phonetype = this.getPhoneTypeString(tm.getPhoneType());
		this.deviceid = tm.getDeviceId();

		this.phoneListener = new PhoneStateListener() {
			// Refreshes the cell identity fields whenever the serving cell changes, and formats
			// the neighbouring cells into a text list.
			@Override
			public void onCellLocationChanged(CellLocation location) {

				// The neighbour list may be null, in which case the count becomes 0 and the loop
				// below does not run.
				List<NeighboringCellInfo> neighboringList = tm.getNeighboringCellInfo();
				int numberOfCellsinList = neighboringList == null ? 0 : neighboringList.size();
				androidVersion = tm.getDeviceSoftwareVersion();
				carrier = tm.getNetworkOperatorName();
				networkType = tm.getNetworkType();

				if (location instanceof GsmCellLocation) {
					GsmCellLocation gsmLocation = (GsmCellLocation) location;
					cid = gsmLocation.getCid();
					lac = gsmLocation.getLac();
				}

				// The operator string is split after its third character into MCC and MNC; for
				// example "12345" gives mcc 123 and mnc 45. A non-numeric part leaves both fields
				// unchanged because the NumberFormatException is swallowed.
				String networkOperator = tm.getNetworkOperator();
				if (networkOperator != null) {
					if (networkOperator.length() > 0) {
						try {
							MapViewActivity.this.mcc = Integer.parseInt(networkOperator.substring(0, 3));
							MapViewActivity.this.mnc = Integer.parseInt(networkOperator.substring(3));
						} catch (NumberFormatException e) {
						}

					}
				}

				if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
					cellPadding = 8;
				} else
					cellPadding = 4;

				// Probably this is intuitive, but the cellinfo is a list
				String stringNeighboring = "Neighboring List- Lac : Cid : RSSI\n";
				for (int i = 0; i < numberOfCellsinList; i++) {

					int rssi = neighboringList.get(i).getRssi();
					String dBm = null;
					if (rssi == NeighboringCellInfo.UNKNOWN_RSSI) {
						dBm = "Unknown RSSI";
					} else {
						// Neighbour RSSI is in ASU steps of 2 dB above -113, so an ASU of 20 gives
						// 2*20-113 = -73 dBm, the same formula as getRssiDbm.
						dBm = (2 * rssi - 113) + " dBm";
					}

					stringNeighboring = stringNeighboring
							+ neighboringList.get(i).getLac() + " : "
							+ neighboringList.get(i).getCid() + " : " + dBm
							+ "\n";
				}

			}

			// Supposedly this gives us signal strength
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {

				// Runs on every signal update. It fills the rssi/LTE/CDMA fields according to
				// network type and then writes a record only when a usable reading and a good
				// enough location fix are both present.
				mSignalStrength = signalStrength;

				Log.d("onSignalStrengthsChanged", "network type: "
						+ tm.getNetworkType());

				// The GSM reading is converted from ASU to dBm; for an LTE or CDMA network, the
				// blocks below may overwrite rssiValue.
				if (signalStrength.isGsm()) {
					rssiValue = getRssiDbm(signalStrength.getGsmSignalStrength());

					errorRate = signalStrength.getGsmBitErrorRate();
				}
				// The LTE getters are looked up by reflection, which needs API 12 or later. Every
				// public method is scanned; each int-returning method is invoked with no arguments
				// and its value logged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {

						Field[] fields = signalStrength.getClass()
								.getDeclaredFields();

						Log.d("onSignalStrengthsChanged",
								"Class Name: " + signalStrength.getClass()
										.getName());
						Method[] methods = signalStrength.getClass()
								.getMethods();
						for (Field field : fields) {
							Log.d("onSignalStrengthsChanged", field.getName());
						}

						for (Method method : methods) {
							Log.d("onSignalStrengthsChanged", method.getName());

							try {

								// Methods that need arguments throw IllegalArgumentException when
								// invoked with none; the catch below logs this and the loop moves
								// on to the next method.
								if (method.getReturnType().getName()
										.equalsIgnoreCase("int")) {

									int ltedbm = (int) method.invoke(
											signalStrength, null);

									Log.d("onSignalStrengthsChanged",
											"Method found: "
													+ method.getReturnType()
															.getName() + " = "
													+ ltedbm);

								}

								// Method names are matched case-insensitively, and the boxed
								// Integer from invoke is unboxed into the field. A later update
								// without these getters leaves the earlier values in place.
								if (method.getName().equalsIgnoreCase(
										"getLteRssi")) {

									rssiValue = (int) method.invoke(
											signalStrength, null);

								}

								if (method.getName().equalsIgnoreCase(
										"getLteRsrq")) {

									rsrqValue = (int) method.invoke(
											signalStrength, null);

								}

								if (method.getName().equalsIgnoreCase(
										"getLteRsrp")) {

									rsrpValue = (int) method.invoke(
											signalStrength, null);

								}

								if (method.getName().equalsIgnoreCase(
										"getLteCqi")) {

									cqiValue = (int) method.invoke(
											signalStrength, null);

								}

								if (method.getName().equalsIgnoreCase(
										"getLteSnr")) {

									snrValue = (int) method.invoke(
											signalStrength, null);

								}

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}

						}

					}
				}
				// On CDMA networks the CDMA dBm reading replaces any GSM-derived rssiValue, and
				// the Ec/Io value replaces its -200 default.
				if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
					rssiValue = signalStrength.getCdmaDbm();
					ecioValue = signalStrength.getCdmaEcio();
				}
				// A record is kept only if rssi or RSRP is non-zero and the fix accuracy is
				// between just above 0 and 80 metres. For example, rssi -85 with 50 m accuracy is
				// sent and stored, but 120 m falls through to the else branch. Accuracy is 0 until
				// the first location arrives.
				if ((rssiValue != 0 || rsrpValue != 0)
						&& accuracy != 0
						&& accuracy <= 80) {

					SignalScanRecord scan = new SignalScanRecord(rssiValue,
							rsrqValue, rsrpValue, cqiValue, snrValue,
							ecioValue, errorRate, cid, lac, mcc, mnc,
							networkType, cellPadding, androidVersion, carrier,
							phonetype, deviceid);

					// Add current GPS coordinates to record
					scan.setGPSLocation(latitude, longitude, accuracy, altitude);
					// dispatch message to server
					nm.dispatchSignalTestRecord(scan, MapViewActivity.this,
							false);

					// store data off
					dm.addSignalScanToDB(scan);

					Log.d(TAG, "got signal scan record");

				} else {
					// When no record is written, Wi-Fi is switched on if it is off, and an
					// inaccurate fix is logged.
					boolean mWifiEnabled = wifiManager.isWifiEnabled();
					if (!mWifiEnabled) {
						wifiManager.setWifiEnabled(true);
					}
					if (accuracy == 0 || accuracy > 80) {
						Log.d(TAG, "inaccurate gps" + accuracy);

					}
				}

			}
		};

		// Both events are combined into one bit mask so that one listener receives signal and
		// cell-location callbacks.
		tm.listen(this.phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
				| PhoneStateListener.LISTEN_CELL_LOCATION);

	}

	/**
	 * Fixes worse than 1500 m are ignored entirely. The first accepted fix also centres the map
	 * and saves the position for initMap on the next launch.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null && !(location.getAccuracy() > 1500)) {
			// fix the first fix

			if (firstrun) {
				firstrun = false;
				CameraUpdate center;
				// A fix under 1250 m is used directly at zoom 14. For a fix between 1250 and 1500
				// m, the last known GPS location is preferred, falling back to this fix if there
				// is none.
				if (location.getAccuracy() < 1250)
					center = CameraUpdateFactory.newLatLngZoom(new LatLng(
							location.getLatitude(), location.getLongitude()), 14);
				else {
					Location lastloca = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (lastloca == null)
						lastloca = location;
					center = CameraUpdateFactory.newLatLngZoom(new LatLng(
							lastloca.getLatitude(), lastloca.getLongitude()),
							14);
				}
				googleMap.animateCamera(center);

				// put last coordinated into prefrences
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(MapViewActivity.this);
				// The coordinates are stored as floats and read back with getFloat in initMap, so
				// both sides must keep the same keys and type.
				SharedPreferences.Editor edit = prefs.edit();

				edit.putFloat("lastlat", (float) location.getLatitude());
				edit.putFloat("lastlong", (float) location.getLongitude());
				edit.commit();
			}
			// Every accepted fix, including the first, updates the fields that the signal listener
			// stamps onto records.
			makeUseOfNewLocation(location);
		}
	}

	/**
	 * Stores the given location as the current location fix
	 * 
	 * @param location
	 *            The new Location
	 */
	private void makeUseOfNewLocation(Location location) {
		lastgoodlocation = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		altitude = location.getAltitude();
		bearing = location.getBearing();
		speed = location.getSpeed();
	}

	/**
	 * Runs for whichever provider is turned off, network or GPS, and offers to open the system
	 * location settings; the dialog cannot be dismissed with the back button.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("GPS is Disabled");
		builder.setCancelable(false);
		builder.setPositiveButton("Enable GPS",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent startGps = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						MapViewActivity.this.startActivity(startGps);
					}
				});
		builder.setNegativeButton("Leave GPS off",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Must run after setContentView, because it looks up the map fragment from the inflated
	 * layout.
	 */
	public void initMap() {
		

		Log.d(TAG, "initMap - start");
		SupportMapFragment smf = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map));

		// getMap returns the fragment's GoogleMap; everything below and the tile drawing in
		// onPostExecute use this reference.
		googleMap = smf.getMap();
		googleMap.setMyLocationEnabled(true);
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		

		googleMap
				.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
					}
				});

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// get last know coordinates
		float lastlat = prefs.getFloat("lastlat", 40.0f);
		// With no saved fix, the defaults of 40 and -100 are used.
		float lastlong = prefs.getFloat("lastlong", -100.0f);

		// move map to last know cordinates
		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(
				lastlat - 0.12, lastlong), 4);
		// The camera is placed 0.12 degrees south of the saved latitude at the wide zoom 4 without
		// animation; onLocationChanged later animates to zoom 14.
		googleMap.moveCamera(center);
		Log.d(TAG, "initMap - setup map tiles");
		SetupMapTileTask setupMapTilesTask = new SetupMapTileTask();
		// executeOnExecutor exists only from Honeycomb; older versions fall back to AsyncTask's
		// default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setupMapTilesTask.executeOnExecutor(mExecutor, (Void) null);
		} else {
			setupMapTilesTask.execute((Void) null);
		}
	}

	
	// ===========================================================
	// Support Functions
	// ===========================================================
	private String getPhoneTypeString(int type) {

		// Only PHONE_TYPE_GSM maps to "GSM"; every other type, including CDMA, yields "UNKNOWN".
		switch (type) {
		case TelephonyManager.PHONE_TYPE_NONE:
			return "UNKNOWN";
		case TelephonyManager.PHONE_TYPE_GSM:
			return "GSM";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * getRssiDbm Calculates the RSSI in DecibelMiliWatts
	 */
	public int getRssiDbm(int signalStrength) {
		// 99 means unknown and maps to 0, which the record check treats as no reading. Otherwise,
		// for example, 0 gives -113 and 31 gives -51.
		int finalDBM = 0;

		if (signalStrength == 99) // Unknown or undetectable
			finalDBM = 0;
		else
			finalDBM = -113 + (signalStrength * 2); // RSSI range -113 to -51

		return finalDBM;
	}

	// ===========================================================
	// Error Dialogs And Functions
	// ===========================================================
	private final class CancelOnClickListener implements
			DialogInterface.OnClickListener {
		/**
		 * Shows a long toast saying the activity continues; the dialog closes on its own.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Toast.makeText(getApplicationContext(), "Activity will continue",
					Toast.LENGTH_LONG).show();
		}
	}

	private final class OkOnClickListener implements
			DialogInterface.OnClickListener {
		/**
		 * Has an empty body; the alert dialog closes itself when the button is pressed.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	}

	/**
	 * Builds and shows the server-error alert directly inside this method, then returns the base
	 * class result.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {

		case TILESETTUPERROR_ALERT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"There was a problem with connecting to our server.")
					.setCancelable(true).setPositiveButton("Ok",
							new OkOnClickListener());
			AlertDialog alert = builder.create();
			alert.show();

			break;
		}

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Fetches the user's map tiles from the server and draws them on the map.
	 */
	public class SetupMapTileTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs on an executor thread; any IOException from the request, including a wrapped JSON
		 * parse error, becomes false for onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Void... voids) {
			
			try {
				Log.d(TAG, "SetupMapTileTask - connecting to server");
				connectToSever();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * Sets up the map tiles using the jsonarray result stort in
		 * jsonobjMapTiles Assume that every element in the array is valid
		 * 
		 * @param jarrMapTiles
		 * @param tileColor
		 */
		private void setupMapTiles(JSONArray jarrMapTiles, int tileColor) {

			
			// Each element must be an object with numeric "latitude" and "longitude". An element
			// that fails to parse is logged and skipped, and the remaining elements are still
			// drawn.
			for (int i = 0; i < jarrMapTiles.length(); i++) {
				LatLng latlong = null;
				// convert json to latlong
				try {
					JSONObject jlatlong = jarrMapTiles.getJSONObject(i);
					latlong = new LatLng(jlatlong.getDouble("latitude"),
							jlatlong.getDouble("longitude"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Columns alternate by rounding longitude to thousandths and checking parity:
				// -100.002 rounds to -100002, which is even, while -100001 gives a remainder of
				// -1, so it uses the odd branch.
				if (latlong != null) {
					
					/** Draw Hexes **/
					boolean evenlatlong = (Math.round(latlong.longitude * 1000.0) % 2 == 0) ? true
							: false;
					PolygonOptions rectOptions;
					
					// The even-column hexagon is centred on the point. It spans HEXWIDTH/2 north
					// and south, ±0.000375 longitude on its flat edges and ±0.000625 at its side
					// vertices, and repeats the first vertex to close the ring.
					if (evenlatlong) {
						rectOptions = new PolygonOptions()
								.add(new LatLng(latlong.latitude + HEXWIDTH / 2,
										latlong.longitude - 0.000375),
										new LatLng(latlong.latitude + HEXWIDTH
												/ 2, latlong.longitude + 0.000375),
										new LatLng(
												latlong.latitude + 0.0,
												latlong.longitude + 0.000625), new LatLng(
												latlong.latitude - HEXWIDTH / 2,
												latlong.longitude + 0.000375), new LatLng(
												latlong.latitude - HEXWIDTH / 2,
												latlong.longitude - 0.000375), new LatLng(
												latlong.latitude - 0.0,
												latlong.longitude - 0.000625), new LatLng(
												latlong.latitude + HEXWIDTH / 2,
												latlong.longitude - 0.000375));
					} else {
						
						// The odd-column hexagon has the same shape shifted half a width south:
						// its top edge sits on the point's latitude and its bottom edge one
						// HEXWIDTH below, so neighbouring columns interlock.
						rectOptions = new PolygonOptions().add(new LatLng(
								latlong.latitude + 0.0, latlong.longitude
										- 0.000375), new LatLng(
								latlong.latitude + 0.0, latlong.longitude
										+ 0.000375), new LatLng(
								latlong.latitude - HEXWIDTH / 2,
								latlong.longitude + 0.000625),
								new LatLng(latlong.latitude - HEXWIDTH,
										latlong.longitude + 0.000375),
								new LatLng(latlong.latitude - HEXWIDTH,
										latlong.longitude - 0.000375),
								new LatLng(latlong.latitude - HEXWIDTH / 2,
										latlong.longitude - 0.000625),
								new LatLng(latlong.latitude + 0.0,
										latlong.longitude
												- 0.000375));
					}
					
					// A transparent zero-width stroke leaves only the translucent fill visible.
					rectOptions.strokeColor(Color.TRANSPARENT);
					rectOptions.fillColor(tileColor);
					rectOptions.strokeWidth(0);
					googleMap.addPolygon(rectOptions);
			}
		}
		
		}

		/**
		 * Runs on the UI thread after doInBackground. The error dialog is shown on failure, but
		 * drawing still happens if a reply was parsed.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {

			Log.d("UserLoginTask", " Post Execute");

			if (!success)
				showDialog(TILESETTUPERROR_ALERT);

			// Expects {"maptiles": {"redrows": [...], "yellowrows": [...], "greenrows": [...]}}.
			// The arrays are drawn in that order, so a missing array stops that array and the ones
			// after it, while earlier colours stay drawn.
			if (jsonobjMapTiles != null) {
				try {
					JSONObject maptiles = jsonobjMapTiles
							.getJSONObject("maptiles");
					// All three colours use alpha 140 out of 255, so the base map remains visible
					// beneath the tiles.
					setupMapTiles(maptiles.getJSONArray("redrows"),
							Color.argb(140, 200, 70, 70));
					setupMapTiles(maptiles.getJSONArray("yellowrows"),
							Color.argb(140, 250, 250, 40));
					setupMapTiles(maptiles.getJSONArray("greenrows"),
							Color.argb(140, 70, 200, 70));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onCancelled() {
		
		}

	}

	/**
	 * Blocks on the network, so it must run off the UI thread, as it does through
	 * SetupMapTileTask. It always returns null; its result reaches callers only through
	 * jsonobjMapTiles.
	 */
	public Object connectToSever() throws IOException {

		// The endpoint is built by appending the path to NetManager.serverAddress, so that value
		// must end where the path can follow directly.
		URL url = new URL(NetManager.serverAddress + "getUserMapTiles");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		Log.d("UserLoginTask", " connection open");
		connection.setDoOutput(true);
		// we accept JSON content types
		connection.setRequestProperty("Accept",
				"application/json,text/*,*/*");
		connection.setRequestProperty("Accept-Charset", "utf-8,*");
		connection.setRequestProperty("User-Agent", "ZXing (Android)");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestMethod("POST");

		// The body is a single JSON field, the saved login token, which is empty if the user never
		// logged in.
		JSONObject jsonObject = new JSONObject();
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String authtoken = prefs.getString("loginToken", "");
			jsonObject.put("authtoken", authtoken);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Writing to the output stream sends the request, so the headers and method must be set
		// before this line.
		connection.getOutputStream().write(jsonObject.toString().getBytes());
		connection.getOutputStream().flush();
		try {
			connection.connect();
			Log.d("UserLoginTask", " connected");
			Log.d("http", connection.getResponseMessage());

			// Any status other than 200 is turned into an IOException, which doInBackground
			// reports as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Bad HTTP response: "
						+ connection.getResponseCode());
			}

			Log.d(TAG, "consume(connection)");

			consume(connection);

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		// The parsed reply has already been stored in jsonobjMapTiles by consume.
		return null;
	}

	/**
	 * get Json response and puts the results into jsonobjMapTiles
	 * 
	 * @param connection
	 * @throws IOException
	 * @throws JSONException
	 */
	private void consume(URLConnection connection) throws IOException,
			JSONException {
		// Buffers the whole response body in memory before parsing.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();

		try {
			in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			// Reads 1 KB chunks until read returns -1 at end of stream.
			for (;;) {
				int rsz = in.read(buffer, 0, buffer.length);
				if (rsz <= 0)
					break;
				out.write(buffer, 0, rsz);
			}
			// The parse runs in the finally block after this return, so a JSONException from it
			// still reaches connectToSever, which wraps it as an IOException.
			return; // success!
		} finally {
			try {
				in.close();

				// The bytes are converted with the platform default charset and parsed as one JSON
				// object. The field is replaced only if parsing succeeds.
				jsonobjMapTiles = new JSONObject(out.toString());
				Log.d("http", "map tiles: " + jsonobjMapTiles);

			} catch (IOException ignored) {
			}
		}
	}

}
