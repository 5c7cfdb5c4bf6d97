/*
 * Background Android service that periodically records a cellular signal reading paired with a
 * location fix. onStartCommand schedules a shared static Timer whose mainTask posts doSignalTest
 * to a Handler; doSignalTest arms the sendRecord flag, then either replays a signal callback seen
 * in the last 24 seconds or, with the screen off, takes a wake lock while waiting for the next
 * PhoneStateListener callback. SignalStrengthChanged handles each callback: once gpsIsGood accepts
 * lastLocation it builds a SignalScanRecord, dispatches it through NetManager, stores it through
 * DatabaseManager, releases the wake lock and clears sendRecord. Location fixes arrive from a Play
 * Services LocationClient, and from LocationManager providers when enabled, through
 * updateLastLocation, which keeps the better of the new and current fix.
 */
package com.calrinix.omni.controllermanagers;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.calrinix.omni.model.SignalScanRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("Wakelock")
public class SignalScanService extends Service implements LocationListener {

    private static final String TAG = "SignalScanService";
    private DatabaseManager databaseManager;
    private PhoneStateListener mPhoneStateListener;
    private TelephonyManager mTelephonyManager;
    /**
     * The most recent signal callback and its wall-clock time in milliseconds; doSignalTest
     * replays the callback when it is under 24 seconds old.
     */
    private SignalStrength lastSignalStrength;
    private NetManager netManager;
    private String networkTypeString;
    private long lastSStime;
    /**
     * Taken by doSignalTest while the screen is off, and released when a record is sent or when a
     * callback arrives with sendRecord false.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Created on the thread that runs onCreate; mainTask creates one on the main looper if
     * onCreate skipped setup in airplane mode.
     */
    private Handler handler;

    /**
     * cid and lac are filled only from a GsmCellLocation; mcc and mnc are assigned nowhere else in
     * the class, so records carry 0 for them.
     */
    private int cid = 0;
    private int lac = 0;
    private int mcc = 0;
    private int mnc = 0;

    private int networkType = 0;

    private int cellPadding = 0;

    /**
     * Radio readings are kept between callbacks and never reset, so a value not refreshed by the
     * current callback (for example rsrpValue on a non-LTE network) is reused from an earlier one.
     * An errorRate of 99 is the GSM "unknown" value.
     */
    private int rssiValue;
    private int ecioValue = -200;
    private int errorRate = 99;
    private int rsrqValue = 0;
    private int rsrpValue = 0;
    private int cqiValue = 0;
    private int snrValue = 0;

    private long currentTime;

    private String androidVersion;
    private String carrier;
    private String phonetype;
    private String deviceid;

    private WifiManager wifiManager;

    /**
     * Null until the first fix; written by updateLastLocation, and directly by
     * startLocationRequest and gpsIsGood without the isBetterLocation check.
     */
    private Location lastLocation = null;
    private LocationClient locationClient;
    private LocationManager locationManager;

    /**
     * True means the next accepted callback should produce a record; onStartCommand and
     * startSignalScanning set it, and a written record clears it.
     */
    private boolean sendRecord = false;
    /**
     * Lets gpsIsGood restart location updates once per tick before it falls back to polling the
     * client's last location.
     */
    private boolean gpsResetResently = false;
    /**
     * When true, startGPS also registers the network and GPS providers of LocationManager, which
     * deliver to onLocationChanged.
     */
    private boolean useStandardGPS = false;

    /**
     * Set by the LocationClient connection callbacks; while true, startGPS builds a fresh client
     * instead of reusing the old one.
     */
    protected boolean GPSisDisconnected = false;

    /**
     * Static so that repeated onStartCommand calls, even on a new service instance, schedule only
     * one timer; onDestroy cancels it and sets it back to null.
     */
    private static Timer timer = null;
    /**
     * Durations in milliseconds; ONE_MINUTE converts the scan frequency and bounds the location
     * request, and FIVE_MINUTES is the threshold in isBetterLocation.
     */
    private static int THIRTY_MINUTES = 1800000;
    private static int TEN_MINUTES = 600000;
    private static int FIVE_MINUTES = 300000;
    private static int TWO_MINUTES = 120000;
    private static int ONE_MINUTE = 60000;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onStartCommand");
        return null;
    }

    @Override
    public void onCreate() {
        // In airplane mode nothing is set up. handler and mTelephonyManager stay null; mainTask
        // creates the handler, and doSignalTest runs this again once airplane mode is off.
        if (!isAirplaneModeOn(this)) {
            handler = new Handler();

            Log.d(TAG, "Starting the Service");
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            netManager = new NetManager();
            databaseManager = new DatabaseManager(this);

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            Bugsnag.register(this, "YOUR_BUGSNAG_API_KEY");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String screenName = prefs.getString("screenName", "unknown");
            Bugsnag.addToTab("User", "Name", screenName);
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {

                    SignalStrengthChanged(signalStrength);
                    super.onSignalStrengthsChanged(signalStrength);
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    super.onServiceStateChanged(serviceState);
                }

            };
            startGPS();

            if (mTelephonyManager != null) {
                // null on a CDMA phone, as when there is no cell location
                GsmCellLocation gcl = mTelephonyManager.getCellLocation() instanceof GsmCellLocation ? (GsmCellLocation) mTelephonyManager.getCellLocation() : null;

                if (gcl != null) {
                    cid = gcl.getCid();
                    lac = gcl.getLac();
                }

                androidVersion = mTelephonyManager.getDeviceSoftwareVersion();
                carrier = mTelephonyManager.getNetworkOperatorName();
                networkType = mTelephonyManager.getNetworkType();
                phonetype = getPhoneTypeString(mTelephonyManager.getPhoneType());
                deviceid = mTelephonyManager.getDeviceId();

                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
            }
            super.onCreate();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        sendRecord = true;

        if (timer == null) {
            timer = new Timer();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int backgroundScanFrequency = prefs.getInt("backgroundScanFrequency", 15); // 15 minutes
            int scanFrequenceMilliseconds = backgroundScanFrequency * ONE_MINUTE; // switch it to milliseconds
            timer.scheduleAtFixedRate(new mainTask(), 1000, scanFrequenceMilliseconds);
        }
        Log.d(TAG, "onStartCommand finished");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * From API 17 the flag is read with the Settings.Global key, before that with the
     * Settings.System key; a missing setting counts as 0, meaning off.
     */
    private static boolean isAirplaneModeOn(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Repeats onCreate's telephony setup for when the manager is obtained later. It needs a
     * non-null mTelephonyManager and relies on mPhoneStateListener, which onCreate creates
     * whenever it runs outside airplane mode.
     */
    private void setupTelephony() {
        Log.d(TAG, "settings up telephony: " + mTelephonyManager.getDataState());
        GsmCellLocation gcl = mTelephonyManager.getCellLocation() instanceof GsmCellLocation ? (GsmCellLocation) mTelephonyManager.getCellLocation() : null;
        if (gcl != null) {
            cid = gcl.getCid();
            lac = gcl.getLac();
        }
        androidVersion = mTelephonyManager.getDeviceSoftwareVersion();
        carrier = mTelephonyManager.getNetworkOperatorName();
        networkType = mTelephonyManager.getNetworkType();
        phonetype = getPhoneTypeString(mTelephonyManager.getPhoneType());
        deviceid = mTelephonyManager.getDeviceId();

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * Runs on the handler's looper thread once per timer tick.
     */
    private void doSignalTest() {
        Log.d(TAG, "doSignalTest: ");

        // Nothing was set up if onCreate ran in airplane mode: set up now, or wait for a later tick.
        if (netManager == null) {
            onCreate();
            if (netManager == null) {
                return;
            }
        }

        // Telephony may not be set up if onCreate found no telephony service. If it is still
        // unavailable, a placeholder record with rssi -135 and "unknown" strings is stored
        // instead.
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager == null) {
                SignalScanRecord sr = new SignalScanRecord(-135, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (androidVersion == null) ? "unknown" : androidVersion, (carrier == null) ? "unknown" : carrier, (phonetype == null) ? "unknown" : phonetype, (deviceid == null) ? "unknown" : deviceid);
                sr.setGPSLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastLocation.getAltitude());
                databaseManager.addSignalScanToDB(sr);
                Log.d(TAG, "telephony unreachable ");
                return;
            } else {
                setupTelephony();
            }
        }

        // Cleared each tick so that gpsIsGood may restart location updates once more during this
        // tick.
        gpsResetResently = false;
        // Armed before the replay below, so a record that the replay sends is this tick's only one.
        startSignalScanning();
        // lastSStime starts at 0, so before the first callback this branch is never taken and a
        // null lastSignalStrength is never replayed. For example, a callback 10 seconds old is
        // replayed now, while one 30 seconds old leads to waiting for a fresh callback.
        if (lastSStime > new Date().getTime() - 24000) {
            SignalStrengthChanged(lastSignalStrength);
        } else {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = powerManager.isScreenOn();
            if (!isScreenOn) {
                // A lock that an earlier tick took and no callback released yet is let go first.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wakeLock.acquire();
            }
        }
    }

    /**
     * Only acts on the main thread with a connected client. It registers a new listener with a
     * no-power request at a 10 second interval, which receives only fixes that other apps cause,
     * and forwards them to onLocationChanged.
     */
    private void stopGPS() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (locationClient.isConnected()) {
                com.google.android.gms.location.LocationListener ll = new com.google.android.gms.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.d(TAG, "Location Changed: " + location.getAccuracy());
                        SignalScanService.this.onLocationChanged(location);
                    }
                };
                LocationRequest lr = new LocationRequest();
                lr.setPriority(LocationRequest.PRIORITY_NO_POWER);
                lr.setInterval(10000);
                locationClient.requestLocationUpdates(lr, ll);
            }
        }
    }

    /**
     * Leaves sendRecord unchanged while airplane mode is on, so no record is produced for that
     * tick.
     */
    private void startSignalScanning() {
        if (!sendRecord && !isAirplaneModeOn(this)) {
            sendRecord = true;
        }
    }

    /**
     * When it returns false, no record is written and sendRecord stays set, so a later callback in
     * the same tick retries. A stale fix that is not null just waits for updates, while a null fix
     * triggers one GPS restart per tick and afterwards polling of the client's last location. For
     * example, a recent fix with 35 m accuracy passes, but 120 m fails.
     */
    private boolean gpsIsGood() {
        // The fix must exist, have a timestamp no more than 20 minutes (1200000 ms) from the
        // current clock either way, so a fix from the previous 15-minute tick still serves, and
        // have an accuracy in (0, 80] metres. A zero accuracy means the fix reports none and is
        // rejected.
        if (lastLocation != null && Math.abs(lastLocation.getTime() - new Date().getTime()) <= 1200000) {
            if (lastLocation.getAccuracy() <= 0 || lastLocation.getAccuracy() > 80) {
                Log.d("onSignalStrengthsChanged", "accurcy: " + lastLocation.getAccuracy());
                return false;
            }
        } else {
            if (lastLocation == null) {
                if (!gpsResetResently) {
                    gpsResetResently = true;
                    Log.d("onSignalStrengthsChanged", "resetting gps");
                    startGPS();
                } else {
                    if (locationClient != null)
                        lastLocation = locationClient.getLastLocation();
                    else
                        startGPS();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Builds a new LocationClient when there is none or the last one disconnected; a successful
     * connection reaches startLocationRequest through onConnected. Connection failures are
     * ignored, leaving lastLocation as it was.
     */
    private void startGPS() {
        wifiManager.isWifiEnabled();
        if (locationClient == null || GPSisDisconnected) {
            GooglePlayServicesClient.ConnectionCallbacks cCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    GPSisDisconnected = false;
                    startLocationRequest();
                }

                @Override
                public void onDisconnected() {
                    GPSisDisconnected = true;
                }
            };
            GooglePlayServicesClient.OnConnectionFailedListener cfailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                }
            };
            locationClient = new LocationClient(this, cCallbacks, cfailedListener);
            if (!locationClient.isConnected()) {
                locationClient.connect();
            } else {
                this.startLocationRequest();
            }
        } else {
            // An existing client that is merely unconnected is reconnected, and its onConnected
            // callback then issues the location request again.
            if (!locationClient.isConnected()) {
                locationClient.connect();
            }
        }

        if (useStandardGPS) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    /**
     * Called from onConnected. Besides requesting updates, it copies the client's last known
     * location straight into lastLocation, which may set it to null.
     */
    private void startLocationRequest() {
        com.google.android.gms.location.LocationListener locationlistener = new com.google.android.gms.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "Location Changed: " + location.getAccuracy());
                SignalScanService.this.onLocationChanged(location);
            }
        };
        LocationRequest lr = new LocationRequest();
        // A high-accuracy request every 100 ms that expires after one minute aims for a fresh fix
        // before the next reading, without polling indefinitely.
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        lr.setInterval(100);
        lr.setExpirationDuration(ONE_MINUTE);

        locationClient.requestLocationUpdates(lr, locationlistener);

        if (locationClient.isConnected()) {
            lastLocation = locationClient.getLastLocation();
        }
    }

    private void SignalStrengthChanged(SignalStrength signalStrength) {
        // Recorded before any check, so doSignalTest can replay this callback even when it
        // produces no record.
        lastSignalStrength = signalStrength;
        lastSStime = new Date().getTime();

        // Outside a scan, callbacks only release a wake lock still held from an earlier tick.
        if (!sendRecord) {
            Log.d(TAG, "sendrecord is false");
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else {
            if (gpsIsGood()) {
                if (signalStrength.isGsm()) {
                    // The raw GSM value is in ASU and converted to dBm by getRssiDbm; a raw 99
                    // becomes 0.
                    rssiValue = getRssiDbm(signalStrength.getGsmSignalStrength());
                    errorRate = signalStrength.getGsmBitErrorRate();
                    Log.d(TAG, "NETWORK_TYPE_GSM: rssi: " + rssiValue);
                }
                // For an LTE network, every public method returning int is invoked without
                // arguments and logged, and names matching the LTE getters fill the LTE fields.
                // Methods that need arguments throw IllegalArgumentException, which is caught per
                // method so the loop continues. getMethods returns methods in no fixed order, so
                // whichever of getLteDbm and getLteRssi comes later sets rssiValue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                        Field[] fields = signalStrength.getClass().getDeclaredFields();
                        Method[] methods = signalStrength.getClass().getMethods();

                        for (Field field : fields) {
                        }

                        // LTE values are only reachable through hidden SignalStrength getters
                        for (Method method : methods) {
                            try {
                                if (method.getReturnType().getName().equalsIgnoreCase("int")) {
                                    int rt = (Integer) method.invoke(signalStrength);
                                    Log.d("onSignalStrengthsChanged", "Method found: " + method.getName() + " = " + rt);
                                }
                                if (method.getName().equalsIgnoreCase("getLteDbm")) {
                                    rssiValue  = (Integer) method.invoke(signalStrength);
                                    Log.d(TAG, "NETWORK_TYPE_LTE: rssi: " + rssiValue);
                                }
                                if (method.getName().equalsIgnoreCase("getLteRssi")) {
                                    rssiValue = (Integer) method.invoke(signalStrength);
                                    Log.d(TAG, "NETWORK_TYPE_LTE: rssi: " + rssiValue);
                                }
                                if (method.getName().equalsIgnoreCase("getLteRsrq")) {
                                    rsrqValue = (Integer) method.invoke(signalStrength);
                                    Log.d(TAG, "NETWORK_TYPE_GSM: rssi: " + rsrqValue);
                                }
                                if (method.getName().equalsIgnoreCase("getLteRsrp")) {
                                    rsrpValue = (Integer) method.invoke(signalStrength);
                                }
                                if (method.getName().equalsIgnoreCase("getLteCqi")) {
                                    cqiValue = (Integer) method.invoke(signalStrength);
                                }
                                if (method.getName().equalsIgnoreCase("getLteSnr")) {
                                    snrValue = (Integer) method.invoke(signalStrength);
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

                if (mTelephonyManager == null) {
                    mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (mTelephonyManager == null) {
                        SignalScanRecord sr = new SignalScanRecord(-135, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (androidVersion == null) ? "unknown" : androidVersion, (carrier == null) ? "unknown" : carrier, (phonetype == null) ? "unknown" : phonetype, (deviceid == null) ? "unknown" : deviceid);
                        databaseManager.addSignalScanToDB(sr);
                        return;
                    } else {
                        setupTelephony();
                    }
                }
                // On CDMA, the CDMA dBm and Ec/Io readings replace rssiValue and ecioValue.
                if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
                    rssiValue = signalStrength.getCdmaDbm();
                    ecioValue = signalStrength.getCdmaEcio();
                    Log.d(TAG, "NETWORK_TYPE_CDMA: rssi: " + rssiValue);
                }
                // When both rssiValue and rsrpValue are 0 (for example a GSM raw 99 with no LTE
                // reading), no record is sent here and sendRecord stays true, so the next callback
                // tries again.
                if (rssiValue == 0 && rsrpValue == 0) {
                    Log.d(TAG, "(rssiValue == 0 && rsrpValue == 0)");
                    if (mTelephonyManager == null) {
                        Log.d(TAG, "(mTelephonyManager == null)");
                        SignalScanRecord sr = new SignalScanRecord(-135, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (androidVersion == null) ? "unknown" : androidVersion, (carrier == null) ? "unknown" : carrier, (phonetype == null) ? "unknown" : phonetype, (deviceid == null) ? "unknown" : deviceid);
                        databaseManager.addSignalScanToDB(sr);
                        sendRecord = false;
                    }
                } else {
                    Log.d(TAG, "Sending record to server");
                    // The record is dispatched to the server and also stored locally. stopGPS then
                    // registers the low-power request, and clearing sendRecord makes every further
                    // callback until the next tick only release wake locks.
                    SignalScanRecord sr = new SignalScanRecord(rssiValue, rsrqValue, rsrpValue, cqiValue, snrValue, ecioValue, errorRate, cid, lac, mcc, mnc, networkType, cellPadding, androidVersion, carrier, phonetype, deviceid);
                    sr.setGPSLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastLocation.getAltitude());
                    netManager.dispatchSignalTestRecord(sr, this, true);
                    databaseManager.addSignalScanToDB(sr);
                    stopGPS();
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    sendRecord = false;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Shutting down the Service");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (locationClient != null) {
            locationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLastLocation(location);
    }

    /**
     * Null fixes are ignored. An accepted fix replaces lastLocation, and currentTime takes that
     * fix's timestamp.
     */
    public void updateLastLocation(Location location) {
        if (location != null) {
            if (isBetterLocation(location, this.lastLocation)) {
                this.lastLocation = location;
                this.currentTime = location.getTime();
            } else {
                Log.d(TAG, "isBetterLocation returned false");
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * A fix more than 5 minutes newer always wins and one more than 5 minutes older always loses.
     * Within that window, for example, a fix 2 minutes newer with 50 m accuracy against 30 m has a
     * delta of 20: it wins only if it comes from the same provider, because a delta above 100 or a
     * different provider rejects it. The float difference is truncated, so fixes 0.4 m apart count
     * as equally accurate.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) return true;
        if (isSignificantlyOlder) return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 100;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) return true;
        if (isNewer && !isLessAccurate) return true;
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
        return false;
    }

    /**
     * Two null providers count as the same provider, while one null and one named provider count
     * as different.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Only TelephonyManager.PHONE_TYPE_GSM gets a name; every other type is reported as "UNKNOWN".
     */
    private String getPhoneTypeString(int type) {
        String phoneType;
        switch (type) {
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneType = "UNKNOWN";
                break;
            default:
                phoneType = "UNKNOWN";
                break;
        }
        return phoneType;
    }


    /**
     * Converts a GSM signal strength in ASU (0 to 31, with 99 meaning unknown) to dBm, returning 0
     * for unknown. For example, 15 gives 15 * 2 - 113 = -83, 31 gives -51, and 0 gives -113.
     */
    public int getRssiDbm(int rawRssi) {
        if (rawRssi == 99) return 0;
        return rawRssi * 2 - 113;
    }

    /**
     * Runs on the Timer's own background thread, so it posts doSignalTest to the handler's thread
     * rather than calling it directly.
     */
    private class mainTask extends TimerTask {

        public void run() {
            Log.d(TAG, "starting timer task runnable");
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
                Log.d(TAG, "handler was null");
            }

            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "starting doSignalTest()");
                    doSignalTest();
                    Log.d(TAG, "finished doSignalTest()");

                }
            });
        }
    }
}
