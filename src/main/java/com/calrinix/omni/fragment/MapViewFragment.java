/*
 * Shows a map overlaid with coloured hexagon tiles fetched from the server, and can run a one-shot
 * signal test that records the current cell signal together with the GPS position. When the
 * launching intent asks for a test, doSignalTest registers this fragment for location updates and
 * installs a phone-state listener. Location callbacks store the latest fix in fields, and signal
 * callbacks read those fields; once a fix within 80 m and a non-zero reading coexist, they build a
 * SignalScanRecord, send it, store it and show it. initMap sets up the map and starts
 * SetupMapTileTask, which posts the login token, parses the reply into jsonobjMapTiles, and then
 * draws tiles on the UI thread. The map must exist before the first location fix arrives, because
 * onLocationChanged moves its camera.
 */
package com.calrinix.omni.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrinix.omni.R;
import com.calrinix.omni.controllermanagers.DatabaseManager;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.model.SignalScanRecord;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewFragment extends Fragment implements LocationListener
{
    GoogleMap googleMap;
    
    private PhoneStateListener phoneListener;
    private TelephonyManager tm;
    private GsmCellLocation location;  
	private DatabaseManager dm;
	private NetManager nm;
    private LocationManager lm;
    
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    private float bearing;
    private float speed;    
    
    /**
     * Zero in rssiValue and rsrpValue means no usable reading yet, so the signal listener neither
     * records nor shows a scan until one of them changes. ecioValue and errorRate keep these
     * starting values until a CDMA or GSM reading replaces them.
     */
    private int rssiValue = 0;
    private int rsrqValue = 0;
    private int rsrpValue = 0;
    private int cqiValue = 0;
    private int snrValue = 0;
    private int ecioValue = -200;
    private int errorRate = 99;
    /**
     * Set only when the intent requests a test and cleared after the first record is sent, so each
     * test stores at most one scan.
     */
    private boolean fireonce = false;
	
    private int cid;
    private int mnc;
    private int mcc;
    private int lac;
    private int networkType;
    private int cellPadding;
    private String androidVersion;
    private String carrier;
    private String networkTypeString;
    private String phonetype;
    private String deviceid;
    
    private JSONObject jsonobjMapTiles;
    
    private long currentTime;
    
    /**
     * Tile size in degrees; the hexagon vertices are fractions of it, e.g. half of it is 0.0005
     * degrees of latitude.
     */
    private final double HEXWIDTH = 0.001;
    
    /**
     * Lets only the first accepted location fix move the camera; later fixes just update the
     * stored position.
     */
    boolean firstrun = true;
    
    private final String TAG = "MapViewFragment";

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The test starts here when the extra "dosignaltest" is true; without extras, or with it
	    // false, the fragment only shows the map.
	    Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			Boolean doTest=extras.getBoolean("dosignaltest");
			Log.d("MapViewActivity","dosignaltest? "+doTest);
			if(doTest==true) {
				fireonce= true;
				doSignalTest();}}
		View v = inflater.inflate(R.layout.activity_map_view, container, false);
		return v;
	}
	
	public void initMap() 
    {
		
		// Expects a SupportMapFragment with id map in the activity's fragment manager; googleMap
		// is used by onLocationChanged and by the tile drawing, so both need this method to have
		// run first.
		SupportMapFragment smf = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map));
        googleMap = smf.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
            }
        });
        // On the first map tap the listener removes the results box and then unregisters itself,
        // so later taps do nothing.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
            	removeResultsBox();
                googleMap.setOnMapClickListener(null);
            }
        });
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// With no saved position both values default to 0.0, so the camera opens near latitude 0,
		// longitude 0.
		float lastlat = settings.getFloat("lastlat", 0.0f);
        float lastlong = settings.getFloat("lastlong", 0.0f);
		
		// The camera target is 0.12 degrees of latitude south of the saved point at zoom 10; e.g.
		// a saved 40.50 gives a target of 40.38.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
	            new LatLng( lastlat -0.12, lastlong), 10);
	    googleMap.moveCamera(cameraUpdate);
	    
	    SetupMapTileTask setupMapTilesTask = new SetupMapTileTask();
		// The tile request runs off the UI thread; drawing happens later in onPostExecute.
		setupMapTilesTask.execute((Void) null);
	    
	}

	    @Override
	public void onLocationChanged(Location location) {
		// Fixes reported as worse than 2500 m are dropped entirely, so they neither move the
		// camera nor reach the stored position.
		if(location.getAccuracy()>2500) return;
		if(firstrun) {
			CameraUpdate cameraUpdate; 
			LatLng latLng;
			firstrun = false;
			// A first fix better than 1250 m centres the camera on itself. A coarser one falls
			// back to the last GPS fix, or to itself if there is none. lm is non-null here because
			// updates are only requested in doSignalTest, after lm is set.
			if(location.getAccuracy()<1250) {
				latLng = new LatLng(location.getLatitude()-0.12, location.getLongitude());}
			else {
				Location lastloca = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(lastloca == null) lastloca = location;
				latLng = new LatLng(lastloca.getLatitude() - 0.12, lastloca.getLongitude());}
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10); 
		    googleMap.animateCamera(cameraUpdate);}
		makeUseOfNewLocation(location);
	}
	
    /**
     * Copies the fix into fields that the signal listener reads when it builds a record; accuracy
     * stays 0 until the first accepted fix.
     */
    private void makeUseOfNewLocation(Location location) {
		latitude=location.getLatitude();
		longitude=location.getLongitude();
		accuracy=location.getAccuracy();
		altitude=location.getAltitude();
		bearing=location.getBearing();
		speed=location.getSpeed();}
	
	    public void removeResultsBox() {
	}

	    private void doSignalTest() {
			tm = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
			lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			// Both network and GPS updates go to this fragment with no minimum time or distance,
			// so every fix from either provider reaches onLocationChanged.
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);	
			
			nm = new NetManager();
			dm = new DatabaseManager(getActivity());
			
			// Cell id and area code are only read for GSM cell locations; otherwise they keep
			// their previous values, 0 at first.
			if (tm.getCellLocation() instanceof GsmCellLocation) {
			GsmCellLocation gsmLocation = (GsmCellLocation) tm.getCellLocation();
			cid = gsmLocation.getCid();
			lac = gsmLocation.getLac();}
			
			androidVersion = tm.getDeviceSoftwareVersion();
			carrier = tm.getNetworkOperatorName();
			networkType = tm.getNetworkType();
			phonetype = getPhoneTypeString(tm.getPhoneType());
			deviceid = tm.getDeviceId(); 

			  phoneListener = new PhoneStateListener() {
				  private SignalStrength mSignalStrength;

				  public void onCellLocationChanged(CellLocation location) {
					List<NeighboringCellInfo> neighboringList = tm.getNeighboringCellInfo();
					
					androidVersion = tm.getDeviceSoftwareVersion();
					carrier = tm.getNetworkOperatorName();
					networkType = tm.getNetworkType();
					if (location instanceof GsmCellLocation) {
					GsmCellLocation gsmLocation = (GsmCellLocation)location;
					cid = gsmLocation.getCid();
					lac = gsmLocation.getLac();}
					
					String networkOperator = tm.getNetworkOperator();
					// The operator string begins with the three-digit country code and continues
					// with the network code, e.g. "310260" gives mcc 310 and mnc 260. Non-numeric
					// text leaves both fields unchanged.
					if (networkOperator != null && networkOperator.length() > 0) {
					  try {
					    mcc = Integer.parseInt(networkOperator.substring(0, 3));
					    mnc = Integer.parseInt(networkOperator.substring(3));
					  } catch (NumberFormatException ex) {}}
					if(tm.getNetworkType()==TelephonyManager.NETWORK_TYPE_UMTS) cellPadding=8;
					else cellPadding=4;
					String stringNeighboring = "Neighboring List- Lac : Cid : RSSI\n";
					// Each neighbour's reading is converted with -113 + 2 * value, e.g. 10 becomes
					// "-93 dBm"; the unknown marker becomes "Unknown RSSI".
					for(int i=0; neighboringList != null && i<neighboringList.size();i++)
					{
						int rssi = neighboringList.get(i).getRssi();
						String dBm;
						if (rssi == NeighboringCellInfo.UNKNOWN_RSSI) dBm = "Unknown RSSI"; 
						else {dBm = String.valueOf(-113 + 2 * rssi) + " dBm";}

						stringNeighboring = stringNeighboring + String.valueOf(neighboringList.get(i).getLac()) + " : " + String.valueOf(neighboringList.get(i).getCid()) + " : " + dBm + "\n";
						
						}
				  }
				  
				@Override
				public void onSignalStrengthsChanged(
						SignalStrength signalStrength) {
					mSignalStrength = signalStrength;
					
					Log.d("onSignalStrengthsChanged", "network type: "+tm.getNetworkType());
					// For GSM the raw strength goes through getRssiDbm, so the value 99 becomes 0
					// and counts as no reading.
					if (signalStrength.isGsm()) {
						rssiValue = getRssiDbm(signalStrength.getGsmSignalStrength());
						errorRate = signalStrength.getGsmBitErrorRate();}
					
					// The LTE branch needs API level 13 or newer and an LTE network type, and
					// reads the values by method name through reflection.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {				
						if(tm.getNetworkType()==TelephonyManager.NETWORK_TYPE_LTE )
						{
							// LTE values are read through reflection
							Field [] fields = signalStrength.getClass().getDeclaredFields();
							Log.d("onSignalStrengthsChanged", "Class Name: "+signalStrength.getClass().getName());
							Method [] methods = signalStrength.getClass().getMethods();
							//dumping out all the fields
							for (Field field : fields) {
								Log.d("onSignalStrengthsChanged", field.getName());}
							for (Method method : methods) {
								Log.d("onSignalStrengthsChanged",method.getName());
								try {
									// Every public int-returning method is invoked with no
									// arguments only to log its value. Methods that take
									// parameters throw one of the caught exceptions, which just
									// prints a stack trace before moving to the next method.
									if(method.getReturnType().getName().equalsIgnoreCase("int"))
									{
										int ltedbm = (Integer) method.invoke(signalStrength, null);
										Log.d("onSignalStrengthsChanged", "Method found: "+method.getReturnType().getName()+" = "+ltedbm);
									}
									
									// Names are matched case-insensitively; any of these getters
									// not present on the device's class leaves its value from the
									// previous callback, 0 at first.
									if(method.getName().equalsIgnoreCase("getLteRssi")) rssiValue = (Integer)method.invoke(signalStrength, null);
									if(method.getName().equalsIgnoreCase("getLteRsrq")) rsrqValue = (Integer)method.invoke(signalStrength, null);
									if(method.getName().equalsIgnoreCase("getLteRsrp")) rsrpValue = (Integer)method.invoke(signalStrength, null);
									if(method.getName().equalsIgnoreCase("getLteCqi")) cqiValue = (Integer)method.invoke(signalStrength, null);
									if(method.getName().equalsIgnoreCase("getLteSnr")) snrValue = (Integer)method.invoke(signalStrength, null);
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
					// For CDMA the dBm value and Ec/Io come straight from SignalStrength and
					// overwrite whatever the GSM branch set.
					if(tm.getNetworkType()==TelephonyManager.NETWORK_TYPE_CDMA) {
						rssiValue = signalStrength.getCdmaDbm();
						ecioValue = signalStrength.getCdmaEcio();}
					
					// A record is sent and stored only once per test: a non-zero reading, fireonce
					// still set, and a fix with accuracy in (0, 80] m are all required. A zero
					// accuracy means no fix has arrived yet.
					if((rssiValue != 0 || rsrpValue != 0) && fireonce == true && accuracy != 0 && accuracy <= 80)
					{
						SignalScanRecord scan = new SignalScanRecord(rssiValue,rsrqValue,rsrpValue,cqiValue,snrValue,ecioValue,errorRate,cid,lac,mcc,mnc,networkType,cellPadding,androidVersion,carrier,phonetype,deviceid);
						scan.setGPSLocation(latitude, longitude, accuracy, altitude);
						nm.dispatchSignalTestRecord(scan,getActivity(),true);
						dm.addSignalScanToDB(scan);
						showResults(scan);
					    fireonce = false;}
					else if (accuracy == 0 || accuracy > 80) {
						Log.d(TAG, "inaccurate gps"+accuracy);}
					
					// Independently of the stored record, every non-zero reading is shown with the
					// current position, so the display follows the signal while the screen is
					// open.
					if (rssiValue != 0 || rsrpValue !=0)
					{	
						SignalScanRecord scan = new SignalScanRecord(rssiValue,rsrqValue,rsrpValue,cqiValue,snrValue,ecioValue,errorRate,cid,lac,mcc,mnc,networkType,cellPadding,androidVersion,carrier,phonetype,deviceid);
						scan.setGPSLocation(latitude, longitude, accuracy, altitude);
						showResults(scan);
					}
				}};
			// One listener receives both cell-location and signal-strength events; onDestroy
			// unregisters it with LISTEN_NONE.
			tm.listen(phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	
			
	    }	

	@Override
	public void onDestroy() {
		// Both registrations exist only after doSignalTest has run, so each is checked before it
		// is removed; tm is set whenever phoneListener is.
		if(lm != null) lm.removeUpdates(this);
		if(phoneListener != null) tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
    	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    	public void showResults(SignalScanRecord scan) {
	}
    @Override
	public void onProviderDisabled(String provider) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle("GPS is Disabled");   
	    builder.setCancelable(false);
	   
	    // The positive button opens the system location-source settings; the dialog cannot be
	    // dismissed without choosing a button.
	    builder.setPositiveButton("Enable GPS",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            Intent startGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            MapViewFragment.this.startActivity(startGps);
	        }});
	    
	    builder.setNegativeButton("Leave GPS off",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }});
	    
	   AlertDialog alert = builder.create();
	   alert.show();}

	    @Override
	public void onProviderEnabled(String provider) {
	}

	    @Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	public Object connectToSever() throws IOException {
		// Sends a POST whose JSON body holds the stored login token, an empty string if none. A
		// 200 reply is parsed into jsonobjMapTiles. Any other code, or an error while reading, is
		// logged, leaving the field unchanged. The method always returns null.
		URL url = new URL(NetManager.serverAddress + "getUserMapTiles");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		Log.d("UserLoginTask", " connection open");
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", "application/json,text/*,*/*");
		connection.setRequestProperty("Accept-Charset", "utf-8,*");
		connection.setRequestProperty("User-Agent", "ZXing (Android)");
		connection.setRequestProperty("Content-Type", "application/json");
		    
		connection.setRequestMethod("POST");
		    
		JSONObject jsonObject = new JSONObject();
		try {
			SharedPreferences prefs = PreferenceManager
		            .getDefaultSharedPreferences(getActivity());

		    String token=prefs.getString("loginToken", "");
			jsonObject.put("authtoken", token);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The body must be written before the response is read; writing fixes the request as a
		// POST with this JSON payload.
		connection.getOutputStream().write(jsonObject.toString().getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();
		try {
			  connection.connect();
			  Log.d("UserLoginTask", " connected");
			  Log.d("http", connection.getResponseMessage());
			  int responseCode = connection.getResponseCode();
			  if (responseCode == HttpURLConnection.HTTP_OK) {
				  Log.d("MapViewFragment", "consume(connection)" );
				  consume(connection);}
			  else throw new IOException("Bad HTTP response: " + responseCode);} 
		catch(IOException e) {e.printStackTrace();}
			catch(JSONException e) {e.printStackTrace();}
		connection.disconnect();
		return null;

	}
	
	/**
	 * Reads the body in 1024-byte chunks until read returns -1, then parses the whole text as one
	 * JSON object in the finally block. A JSONException there propagates to connectToSever's
	 * catch, and the field stays as it was.
	 */
	private void consume(URLConnection connection) throws IOException, JSONException {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    InputStream in = connection.getInputStream();
	    try {
	      in = connection.getInputStream();
	      byte[] buffer = new byte[1024];
	      int bytesRead;
	      while ((bytesRead = in.read(buffer)) > 0)
	        out.write(buffer, 0, bytesRead);} 
	    finally {
	      try { in.close();
		    jsonobjMapTiles = new JSONObject(out.toString());
			Log.d("http", "map tiles: "+jsonobjMapTiles);}
		  catch (IOException e) {}}
	  }
	
	/**
	 * Converts a GSM strength value to dBm: 0 gives -113, 31 gives -51, and 99 returns 0, which
	 * the signal listener treats as no reading.
	 */
	public int getRssiDbm(int signalStrength) {
		if (signalStrength == 99) return 0;
		int dBm = -113 + 2 * signalStrength;
		return dBm;
	}
	
	/**
	 * Only GSM gets its own label; every other phone type, including CDMA, returns "UNKNOWN".
	 */
	public String getPhoneTypeString(int phonetype) {
		String retval = "UNKNOWN";
		
		switch (phonetype) {
		case TelephonyManager.PHONE_TYPE_GSM:
			retval = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
				retval = "UNKNOWN";
			break;
		}
		return retval;
	}

	public class SetupMapTileTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs the request on AsyncTask's worker thread and always returns true; success is judged
		 * in onPostExecute by whether jsonobjMapTiles was set.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Log.d(TAG, " connecting to server");
				connectToSever();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		private void setupMapTiles(JSONArray jarrMapTiles, int tileColor)
		{
			// Entries missing a numeric latitude or longitude are logged and skipped; the rest
			// each produce one polygon.
			for(int i=0; i<jarrMapTiles.length(); i++) {
				LatLng latlong=null;
				try {
					JSONObject jlatlong = jarrMapTiles.getJSONObject(i);
					latlong = new LatLng(jlatlong.getDouble("latitude"), jlatlong.getDouble("longitude"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(latlong!=null) {
					PolygonOptions rectOptions;
					boolean evenlatlong=false;
					// Columns alternate by the longitude rounded to thousandths: 12.344 gives
					// 12344, even, and 12.345 gives 12345, odd. Odd columns use a hexagon shifted
					// half a tile south, so neighbouring columns interlock. The first vertex is
					// repeated at the end to close the outline.
					if(Math.round(latlong.longitude*1000)%2==0) evenlatlong=true;
					// hexagon around the tile, offset vertically for odd columns
					if(evenlatlong) rectOptions = new PolygonOptions().add(
						new LatLng(latlong.latitude+HEXWIDTH/2, latlong.longitude-HEXWIDTH*3/8), 
						new LatLng(latlong.latitude+HEXWIDTH/2, latlong.longitude+HEXWIDTH*3/8),
						new LatLng(latlong.latitude+0.0, 	    latlong.longitude+HEXWIDTH*5/8),
						new LatLng(latlong.latitude-HEXWIDTH/2, latlong.longitude+HEXWIDTH*3/8),
						new LatLng(latlong.latitude-HEXWIDTH/2, latlong.longitude-HEXWIDTH*3/8),
						new LatLng(latlong.latitude-0.0,        latlong.longitude-HEXWIDTH*5/8),
						new LatLng(latlong.latitude+HEXWIDTH/2, latlong.longitude-HEXWIDTH*3/8));
					else rectOptions = new PolygonOptions().add(
							new LatLng(latlong.latitude+0.0, 	    latlong.longitude-HEXWIDTH*3/8), 
							new LatLng(latlong.latitude+0.0, 	    latlong.longitude+HEXWIDTH*3/8),
						    new LatLng(latlong.latitude-HEXWIDTH/2, latlong.longitude+HEXWIDTH*5/8),
							new LatLng(latlong.latitude-HEXWIDTH,   latlong.longitude+HEXWIDTH*3/8),
							new LatLng(latlong.latitude-HEXWIDTH,   latlong.longitude-HEXWIDTH*3/8),
							new LatLng(latlong.latitude-HEXWIDTH/2, latlong.longitude-HEXWIDTH*5/8),
							new LatLng(latlong.latitude+0.0,        latlong.longitude-HEXWIDTH*3/8));
					// No outline is drawn, so each tile shows only its fill colour.
					rectOptions.strokeColor(Color.TRANSPARENT);
					rectOptions.fillColor(tileColor);
					rectOptions.strokeWidth(0);
					googleMap.addPolygon(rectOptions);
				}
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			Log.d("UserLoginTask", " Post Execute");
			// Stays null when the request failed or the reply was not JSON, and then nothing is
			// drawn.
			if (jsonobjMapTiles == null) return;
			try {
				// Red, yellow and green arrays are drawn in that order with alpha 140 out of 255.
				// A missing array throws and skips every array after it, e.g. no "yellowrows"
				// means green is not drawn either.
				JSONObject maptiles = jsonobjMapTiles.getJSONObject("maptiles");
				setupMapTiles(maptiles.getJSONArray("redrows"),Color.argb(140,200,70,70));
				setupMapTiles(maptiles.getJSONArray("yellowrows"),Color.argb(140,250,250,40));
				setupMapTiles(maptiles.getJSONArray("greenrows"),Color.argb(140,70,200,70));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			
		}
	}
}
