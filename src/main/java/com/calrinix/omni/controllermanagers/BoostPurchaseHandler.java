/*
 * Buys and applies a boost item by posting the item sku, the stored login token and the device id
 * as JSON to the server's purchaseAndUseItem path on a background task. The constructor reads the
 * token and, when it looks valid, builds the thread pool the task runs on; otherwise it opens
 * login and finishes the activity. When the reply arrives, inventory counts, boost end time and
 * credit balance are written to default shared preferences, the hosting activity refreshes its
 * user state, and the server's status or error text is shown as a toast.
 */
package com.calrinix.omni.controllermanagers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calrinix.omni.activity.LoginActivity;
import com.calrinix.omni.activity.SwipeViewActivity;
import com.calrinix.omni.utils.ScanningRejectedExecutionHandeler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoostPurchaseHandler {
	private static final String TAG = "BoostPurchaseHandler";
	/**
	 * Read from NetManager once, when the class loads; each request URL is this prefix followed by
	 * the path given to the task.
	 */
	private static String serverAddress = NetManager.serverAddress;
	private String token;
	private Activity context;
	private ThreadPoolExecutor mExecutor;

	@SuppressLint("NewApi")
	public BoostPurchaseHandler(Activity context) {
		this.context = context;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		token = prefs.getString("loginToken", "");
		
		// Tokens of three or more characters count as valid; the empty default or a two-character
		// value leads to the login screen.
		if(token != null && token.length() > 2){
			// valid login token
	        BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<Runnable>(12);
	        RejectedExecutionHandler executionHandler = new ScanningRejectedExecutionHandeler();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	// Up to 8 purchases run at once and 12 more wait in the queue, so a 21st
	        	// outstanding task goes to the rejection handler. allowCoreThreadTimeOut lets even
	        	// core threads exit after 3 idle seconds.
	        	mExecutor = new ThreadPoolExecutor(8, 8, 3, TimeUnit.SECONDS,
	                    worksQueue, executionHandler);
	            mExecutor.allowCoreThreadTimeOut(true);
	        }
		}else{
			// invalid token -- log user off
			Intent myIntent = new Intent(context, LoginActivity.class);
			context.startActivity(myIntent);
			context.finish();
		}
	}
	
	public void buyBoost(String sku){
		boolean canPurchaseItem = true;
		
		if(canPurchaseItem){
			UseOrBuyItemTask authTask = new UseOrBuyItemTask("purchaseAndUseItem");
			// The pool from the constructor is used on Honeycomb and later; older releases run the
			// task with plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				authTask.executeOnExecutor(mExecutor, sku );
			} else {
				authTask.execute(sku);
			}
		}
		
	}
	
	/**
	 *  Network Connection Stuff
	 */
	public class UseOrBuyItemTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Set to 3 only when an IOException escapes connectToSever; otherwise it stays 0.
		 */
		int errorType = 0;
		String urlpath;
    	
		/**
		 * The argument is a path appended to serverAddress, not a full URL.
		 */
		public UseOrBuyItemTask(String url){
			this.urlpath = url;
		}
    	
	    protected JSONObject doInBackground(String... params) {
	    	
			JSONObject results = null;
			try {
				Log.d(TAG, " connecting to server");
				// params[0] is the sku passed to execute; a null result means the request failed
				// or the reply could not be used.
				results = connectToSever(urlpath, params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "Dont crash!");
				errorType = 3;
			}
	    	
	        return results;
	    }
	    
	    
	    @Override
		protected void onCancelled(){
	    	
	    }
	    
	    protected void onPostExecute(JSONObject params) {
	    	Log.d(TAG, " Post Execute");
	    	String message = null;
	    	
	    	// A null result skips every preference update and shows no toast.
	    	if(params != null){
	    		try {
	    			// "status" wins over "error" when both are present; if neither exists no toast
	    			// appears, but the preferences below are still updated.
	    			if(params.has("status")){
		    			message = params.getString("status");
	    			}else if(params.has("error")){
	    				message = params.getString("error");
	    			}
	    			
	    			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    			SharedPreferences.Editor edit = prefs.edit();
	    			
					if(params.has("user_inventory")){
						JSONArray inventory = params.getJSONArray("user_inventory");
						for (int i = 0; i < inventory.length(); i++) {
	    					JSONObject inventoryItem = inventory.getJSONObject(i);
	    					// Each inventory entry is stored as an int under its own sku, so
	    					// {"sku":"boost.hours.3","quantity":2} saves 2 under "boost.hours.3".
	    					edit.putInt(inventoryItem.getString("sku"), inventoryItem.getInt("quantity"));
						}
	    			}
					
					if(params.has("boost_ends")){
	    				edit.putLong("boost_ends", params.getLong("boost_ends"));
					}
					
					if(params.has("user_credits")){
	    				edit.putInt("user_credits", params.getInt("user_credits"));
					}
					
					// commit writes synchronously, so the values are saved before the activity
					// reads them to refresh its UI. A JSONException from any malformed field jumps
					// past this line, so none of the edits from that reply are saved.
					edit.commit();
					((SwipeViewActivity)context).updateUserStateUI();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	if(message != null){
	    		CharSequence text = message;
	    		int duration = Toast.LENGTH_SHORT;
	    		Toast toast = Toast.makeText(context, text, duration);
	    		toast.show();
	    	}
	    	
	    }
	    
	    /**
	     * Sends a POST with the JSON body and returns the parsed reply. A non-200 status, a read
	     * failure or unparseable JSON is caught here and yields null; only failures while building
	     * the URL, opening the connection or writing the body reach the caller as IOException.
	     */
	    private JSONObject connectToSever(String urlpath, String sku) throws IOException {
			
	    	JSONObject returnObject = null;
			URL url = null;
			
			url = new URL(serverAddress+urlpath);
			Log.d(TAG, "url path: " + url.getPath());
			
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept",
					"application/json,text/*,*/*");
			connection.setRequestProperty("Accept-Charset", "utf-8,*");
			connection.setRequestProperty("User-Agent", "ZXing (Android)");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestMethod("POST");

	        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        String deviceid = tm.getDeviceId();
 
			// The request body has the form {"deviceid":..., "authtoken":..., "itemsku":...}.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("deviceid", deviceid);
				jsonObject.put("authtoken", token);
				jsonObject.put("itemsku", sku);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// getOutputStream already opens the connection, so the body can be written before
			// connect(), which then adds nothing.
			connection.getOutputStream().write(jsonObject.toString().getBytes());
			connection.getOutputStream().flush();
			
			try {
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Bad HTTP response: "
							+ connection.getResponseCode()
							+ connection.getResponseMessage());
				}
				
				Log.d("netmanager", "consume(connection)");
				returnObject = consume(connection);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike, after consume has read the whole body.
				connection.disconnect();
			}
			
			return returnObject;
		}
		
	    /**
	     * Reads the body in 1024-byte chunks until read returns -1, then parses it as a single
	     * JSON object, decoding the bytes with the platform default charset. A body that is not
	     * valid JSON throws JSONException to the caller.
	     */
	    private JSONObject consume(URLConnection connection) throws IOException, JSONException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			connection.getInputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesread;
			while((bytesread = in.read(buffer)) > 0){
				out.write(buffer, 0, bytesread);
			}
			
			JSONObject jsonObject = null;
			
			try {
				in.close();
				jsonObject = new JSONObject(out.toString());
				Log.d(TAG, jsonObject.toString(2));
				
				if(jsonObject.has("error")){
					String errormessage = jsonObject.getString("error");
					if(errormessage.contains("Insufficiant Credits")){
						
						
					}
				}
			} catch (IOException e) {
				jsonObject = null;
			}
			
			return jsonObject;
		}
	    
	}
}
