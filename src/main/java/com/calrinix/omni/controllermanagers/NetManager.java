/*
 * Builds JSON payloads from signal scans, throughput results, wifi scans, complaints and feedback,
 * adds the saved login token to each, and posts them to endpoints under serverAddress in
 * background tasks. Each dispatch method stores the caller's Context in a shared field, creates a
 * SendSignalTestRecordToServer, sets its url, and runs it on the shared pool when the platform
 * allows. The task calls connectToSever, which posts the JSON and hands the connection to consume
 * to read and parse the reply. onPostExecute then marks signal records as sent and shows point or
 * credit toasts.
 */
package com.calrinix.omni.controllermanagers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.utils.ScanningRejectedExecutionHandeler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NetManager{
	/**
	 * Assigned only in dispatchSignalTestRecord. The timestamp-and-rssi branch of onPostExecute
	 * relies on it having been set.
	 */
	private DatabaseManager dm;

	/**
	 * Overwritten by every dispatch call and read later by onPostExecute and consume, so a pending
	 * task uses the most recently stored Context.
	 */
	private Context context;
	private static final String TAG = "NetManager";
	/**
	 * Endpoint names are appended directly to this value, so it must end with a slash.
	 */
	public static final String serverAddress = System.getProperty("serverAddress", "http://203.0.113.10/");


	/**
	 * Posts one JSON object on a worker thread and handles the reply on the main thread. url must
	 * be set before execution.
	 */
	private class SendSignalTestRecordToServer extends AsyncTask<JSONObject, Void, JSONObject> { 
		JSONObject scan; 
		String url;
		protected JSONObject doInBackground(JSONObject... params) { 
			JSONObject j = null;
			Log.d(TAG, "params.length: "+params.length);
			// Kept so that onPostExecute can inspect the payload that was sent.
			scan = params[0];
			try {
				// Any IOException or JSONException leaves j null, and onPostExecute treats that as
				// an unreachable server.
				j = NetManager.this.connectToSever(params[0], new URL(url));
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return j; 
		} 

		protected void onPostExecute(JSONObject j) { 
			try {
				if (this.scan !=null && j!=null ){
					// Only signal payloads carry both keys. Such a record is marked sent in the
					// database by its timestamp.
					if (this.scan.has("timestamp") && this.scan.has("rssi")){
						dm.setSignalScanRecordToSent(this.scan.getLong("timestamp"));
					}
					// Only foreground runs show toasts. Payloads without a backgroundScan key,
					// such as complaints and feedback, show none.
					if (this.scan.has("backgroundScan") && this.scan.getBoolean("backgroundScan") == false){
						if(j.has("points")){
							int points = j.getInt("points");
							String points_description;
							// The server's description is used only if it is longer than one
							// character. Otherwise the score decides: 60 points gives "for
							// fantastic testing" and 50 gives "for additional testing".
							if (j.has("point_desc") && j.getString("point_desc").length() >1){
								points_description = j.getString("point_desc");
							}
							else if (points > 50){
								points_description = "for fantastic testing";
							} 
							else{
								points_description = "for additional testing";
							}
							if (j.has("user_points")){
								SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor se = session.edit();
								se.putLong("user_score", j.getLong("user_points"));
								se.commit();
							}
							if (j.has("sharetesturl")){
								SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor se = session.edit();
								se.putString("sharetesturl", j.getString("sharetesturl"));
								se.commit();
							}

							// For example, points 3 with no usable description gives "You scored 3
							// points, for additional testing!".
							CharSequence text = "You scored "+points+" point" + ((points >=2)? "s" : "") +", "+ points_description + "!";
							int duration = Toast.LENGTH_SHORT;
							Toast toast = Toast.makeText(context, text, duration);
							toast.show();
						}else {
							// Handles replies that carry credits but no points, as expected after
							// a throughput test.
							if (j.has("credits")){
								int points = j.getInt("credits");
								CharSequence text = "You won "+points+" credits for completing a speed test!";
								int duration = Toast.LENGTH_LONG;
								Toast toast = Toast.makeText(context, text, duration);
								toast.show();
							}
						}
					}
				}else if (j == null){
					// When the request failed, only a foreground run tells the user that the test
					// is kept for later sync.
					if (this.scan !=null && this.scan.has("backgroundScan") && this.scan.getBoolean("backgroundScan") == false){
						CharSequence text = "Unable to reach the SignalTest Server, storing signal test for later sync...";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}


	/**
	 * Stays null below Honeycomb, where the dispatch methods call execute instead.
	 */
	private ThreadPoolExecutor mExecutor;

	public NetManager(){
		// Up to 8 threads run and 12 more tasks can wait. Once both are full, further tasks go to
		// ScanningRejectedExecutionHandeler.
		BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<Runnable>(12);
		RejectedExecutionHandler executionHandler = new ScanningRejectedExecutionHandeler();

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			mExecutor = new ThreadPoolExecutor(8, 8, 3L, TimeUnit.SECONDS, worksQueue, executionHandler);
			// Lets even the core threads end after 3 seconds idle, so an unused pool holds no
			// threads.
			mExecutor.allowCoreThreadTimeOut(true);
		}
	}

	/**
	 * Modifies the caller's object in place by adding authtoken and deviceid before it is sent.
	 */
	public void dispatchWifiScanToServer (JSONObject j, Context c) throws JSONException{
		Log.d(TAG, "WifiScan: " + j.toString(3));
		this.context = c;

		// Yields an empty token when no login has been stored.
		String token = PreferenceManager.getDefaultSharedPreferences(c).getString("loginToken", "");
		j.put("authtoken", token);
		TelephonyManager	tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		j.put("deviceid", tm.getDeviceId());

		SendSignalTestRecordToServer s = new SendSignalTestRecordToServer();
		s.url = serverAddress + "wifiScanRecord";
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
			s.executeOnExecutor(mExecutor, j);
		} else{
			s.execute(j);
		}
	}

	public void dispatchThroughputTestRecord(JSONObject j, Context c) throws JSONException{
		this.context = c;
		String token = PreferenceManager.getDefaultSharedPreferences(c).getString("loginToken", "");

		j.put("authtoken", token);
		// Forcing false sends the reply down the foreground toast path in onPostExecute.
		j.put("backgroundScan", false);

		SendSignalTestRecordToServer s = new SendSignalTestRecordToServer();
		s.url = serverAddress + "insertThroughputRecord";
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
			s.executeOnExecutor(mExecutor, j);
		} else{
			s.execute(j);
		}
	}

	/**
	 * Returns the payload at once, before the send finishes. A JSONException leaves it partly
	 * filled but still sent.
	 */
	public JSONObject dispatchSignalTestRecord( SignalScanRecord r, Context c, boolean backgroundscan){

		Log.d(TAG, "dispatchSignalTestRecord");
		this.context = c;
		JSONObject j = new JSONObject();

		// A new DatabaseManager replaces the shared one on every call.
		this.dm = new DatabaseManager(c);

		try {
			String token = PreferenceManager.getDefaultSharedPreferences(c).getString("loginToken", "");

			j.put("authtoken", token);
			j.put("rssi", r.getRssiValue());
			j.put("rsrq", r.getRsrqValue());

			j.put("rsrp", r.getRsrpValue());

			j.put("cqi", r.getCqiValue());
			j.put("snr", r.getSnrValue());
			j.put("errorRate", r.getErrorRate());

			j.put("backgroundScan", backgroundscan);

			j.put("ecio", r.getEcioValue());
			j.put("cid", r.getCid());
			j.put("lac", r.getLac());

			j.put("mcc", r.getMcc());
			j.put("mnc", r.getMnc());

			j.put("networktype", r.getNetworkType());
			j.put("cellpadding", r.getCellPadding());
			j.put("androidVersion", r.getAndroidVersion());

			j.put("carrier", r.getCarrier());
			j.put("phonetype", r.getPhonetype());

			j.put("longitude", r.getLongitude());
			j.put("latitude", r.getLatitude());
			j.put("altitude", r.getAltitude());

			j.put("gpsaccuracy", r.getAccuracy());
			j.put("deviceid", r.getDeviceID());

			j.put("timestamp", r.getTimestamp());

			TelephonyManager	tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

			j.put("roaming", tm.isNetworkRoaming());
			// A device ID from the record is kept only if it is longer than five characters.
			// Otherwise the TelephonyManager value replaces the one put earlier.
			if (r.getDeviceID().length() > 5){
				j.put("deviceid", r.getDeviceID());
			}else{
				j.put("deviceid", tm.getDeviceId());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		SendSignalTestRecordToServer s = new SendSignalTestRecordToServer();
		s.url = serverAddress + "insertSignalRecord";
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
			s.executeOnExecutor(mExecutor, j);
		} else{
			s.execute(j);
		}
		return j;
	}

	/**
	 * Sends the complaint text, type and location together with the token and device ID to the
	 * complaint endpoint.
	 */
	public void complainAboutSignal(Context c, String complain, String complaintType, String complaintLocation){
		Log.d(TAG, "complainAboutSignal");
		this.context = c;
		JSONObject j = new JSONObject();

		try {
			String token = PreferenceManager.getDefaultSharedPreferences(c).getString("loginToken", "");

			j.put("authtoken", token);
			j.put("message", complain);
			j.put("complaintType", complaintType);
			j.put("complaintLocation", complaintLocation);

			TelephonyManager	tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

			j.put("deviceid", tm.getDeviceId());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		SendSignalTestRecordToServer s = new SendSignalTestRecordToServer();
		s.url = serverAddress + "insertComplaint";
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
			s.executeOnExecutor(mExecutor, j);
		} else{
			s.execute(j);
		}
	}
	/**
	 * Same flow as complainAboutSignal but without a type or location, posted to the feedback
	 * endpoint.
	 */
	public void submitFeedback(Context c, String complain){
		Log.d(TAG, "complainAboutSignal");
		this.context = c;
		JSONObject j = new JSONObject();

		try {
			String token = PreferenceManager.getDefaultSharedPreferences(c).getString("loginToken", "");
			j.put("authtoken", token);
			j.put("message", complain);
			TelephonyManager	tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			j.put("deviceid", tm.getDeviceId());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		SendSignalTestRecordToServer s = new SendSignalTestRecordToServer();
		s.url = serverAddress + "insertFeedback";
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
			s.executeOnExecutor(mExecutor, j);
		} else{
			s.execute(j);
		}
	}

	/**
	 * Blocks on network I/O, so it must run off the main thread, as doInBackground does. The body
	 * is written before connect, and getOutputStream already opens the connection.
	 */
	public JSONObject connectToSever(JSONObject data, URL url) throws IOException, JSONException{
		HttpURLConnection connection ;

		// Turns off keep-alive for the whole process, so every request opens a new connection.
		System.setProperty("http.keepAlive", "false");

		connection = (HttpURLConnection) url.openConnection();

		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", "application/json,text/*,*/*");
		connection.setRequestProperty("Accept-Charset", "utf-8,*");
		connection.setRequestProperty("User-Agent", "ZXing (Android)");
		connection.setRequestProperty("Content-Type", "application/json");

		connection.setRequestMethod("POST");
		String postParameters = data.toString();

		// The body is encoded with the platform's default charset.
		connection.getOutputStream().write(postParameters.getBytes());

		connection.connect();
		Log.d(TAG, "consume(connection)");	

		return consume(connection);
	}

	/**
	 * Reads the whole response body, parses it as one JSON object, and clears the stored login
	 * when the server reports invalid authentication.
	 */
	private JSONObject consume(HttpURLConnection connection) throws IOException, JSONException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// An HTTP error status makes getInputStream throw here, before the try block, so the
		// exception propagates and nothing is parsed.
		InputStream input = connection.getInputStream();
		JSONObject j = null;
		try {
			input = connection.getInputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int bytesRead = input.read(buffer);
				// read returns -1 at end of stream, which ends the loop.
				if (bytesRead <= 0){
					break;
				}
				byteArrayOutputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			// the response read so far is parsed even when reading failed
			Log.d(TAG, "response: " +byteArrayOutputStream.toString());
			input.close();
			// An empty or non-JSON body throws JSONException, which reaches doInBackground and
			// becomes a null result.
			j = new JSONObject(byteArrayOutputStream.toString());

			if(j.has("error")){
				// The error value must be a String, or the cast throws. On an authentication
				// failure the token becomes a single space and the account is marked unlinked, so
				// later requests send that token.
				if (((String)(j.get("error"))).contains("Invalid Authentication")){
					SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(this.context);
					SharedPreferences.Editor se = session.edit();
					se.putString("loginToken", " ");
					se.putBoolean("googleAccountLinked", false);

					se.commit();
				}

			}

			byteArrayOutputStream.flush();
			byteArrayOutputStream.close();
			// Releases the connection after the body has been fully read and parsed.
			connection.disconnect();
		}
		return j;
	}
}
