/*
 * Shows the leaderboard as a list. onCreate checks for a stored login token, then runs
 * GetScoresTask on a private thread pool; the task fetches scores in the background and fills the
 * list on the main thread. The reply is kept in the fields jsonResponse and jsonArrayBuffer, which
 * consume writes on the worker thread and onPostExecute and onViewCreated read. updateScores
 * repeats the fetch at most once every five seconds. A missing token at startup, or an
 * invalid-authentication reply, sends the user to LoginActivity.
 */
package com.calrinix.omni.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.activity.LoginActivity;
import com.calrinix.omni.activity.SwipeViewActivity;
import com.calrinix.omni.controllermanagers.NetManager;
import com.calrinix.omni.utils.ScanningRejectedExecutionHandeler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreBoardFragment extends ListFragment {

    private static final String TAG = "ScoreBoardFragment";

    private String token;

    // List item keys

    private static final String TAG_NAME = "name";
    private static final String TAG_SCORE = "score";
    private static final String TAG_TESTS = "tests";
    private static final String TAG_PLACING = "place";
    private static final int FIVE_SECONDS = 5000;

    /**
     * Holds the last scores array received; it keeps the earlier array when a reply has no scores
     * key.
     */
    JSONArray jsonArrayBuffer;
    JSONObject jsonResponse;



    /**
     * Millisecond timestamp of the last fetch start, used by updateScores to throttle requests.
     */
    private long scoresLastUpdatedTime = 1;

    private ThreadPoolExecutor mExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        token = prefs.getString("loginToken","");

        // A token of two characters or fewer counts as not logged in. consume stores a single
        // space after an invalid-authentication reply, so the next start lands here.
        if((token == null)||(token.length() <= 2)){
            //user has to login, as it appears they were not properly logged in
            Intent myIntent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(myIntent);
            getActivity().finish();
            // Returning here skips building the executor, so mExecutor stays null for this
            // instance.
            return;
        }

        // Up to 8 threads run fetches and 12 more tasks can wait in the queue; anything beyond
        // that goes to the rejection handler.
        BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<Runnable>(12);
        RejectedExecutionHandler executionHandler = new ScanningRejectedExecutionHandeler();
        mExecutor = new ThreadPoolExecutor(8, 8, 3, TimeUnit.SECONDS, worksQueue,executionHandler);
        // Idle threads, core ones included, end after 3 seconds, so the pool holds no threads
        // between fetches.
        mExecutor.allowCoreThreadTimeOut(true);

        // The timestamp is set before the first fetch, so an updateScores call within five seconds
        // of start is skipped.
        scoresLastUpdatedTime = new Date().getTime();
        GetScoresTask asyncTask = new GetScoresTask();

        // Below Honeycomb there is no executeOnExecutor, so the task runs on AsyncTask's default
        // executor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

            asyncTask.executeOnExecutor(mExecutor, new Void[]{null});
        else
            asyncTask.execute(new Void[]{null});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_score_board, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        TextView textV = (TextView) getView().findViewById(R.id.loadingtext);
        ProgressBar progB = (ProgressBar) getView().findViewById(R.id.leaderboardloadingprogressbar);
        // Zero or one entries counts as not loaded yet, so the loading text and spinner stay
        // visible; the fetch started in onCreate may finish before or after this runs.
        if((jsonArrayBuffer == null)||(jsonArrayBuffer.length() <= 1)){
            textV.setVisibility(View.VISIBLE);
            progB.setVisibility(View.VISIBLE);
        }
        else{
            textV.setVisibility(View.GONE);
            progB.setVisibility(View.GONE);
        }

        ListView lv = getListView();
        ColorDrawable dividerColor = new ColorDrawable(Color.parseColor("#017fc8"));

        lv.setDivider(dividerColor);
        // A height of 0 hides the divider even though a color is set.
        lv.setDividerHeight(0);

        getListView().setBackgroundColor(Color.parseColor("#00eeeeee"));

    }

    public void updateScoreList(JSONArray arr){
        ArrayList<HashMap<String, String>> newScoreList = new ArrayList<HashMap<String, String>>();
        // Placing comes from the array index, so the server's order decides rank. A row that
        // raises a JSON error is skipped, but later rows keep their index: a bad second entry
        // shows places 1 and 3.
        for(int i = 0; i < arr.length(); i++){
            HashMap<String, String> hm = new HashMap<String,String>();
            try {
                hm.put(TAG_NAME,arr.getJSONObject(i).getString("displayname"));
                hm.put(TAG_PLACING,""+(i+1));
                hm.put(TAG_SCORE,arr.getJSONObject(i).getString("score"));
                hm.put(TAG_TESTS,arr.getJSONObject(i).getString("testsdone"));
                newScoreList.add(hm);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The key array and the view id array pair up by position, so each key fills the view at
        // the same index.
        ListAdapter adapter = new SimpleAdapter(getActivity(), newScoreList,
                R.layout.score_list_item,
                new String[]{TAG_NAME, TAG_PLACING, TAG_SCORE, TAG_TESTS},
                new int[]{R.id.playername, R.id.placing, R.id.playerscore, R.id.playertests});
        setListAdapter(adapter);


    }
    // Requests the leaderboard from the server, sending the login token and device id
    public boolean connectToSever() throws IOException, JSONException {



        // Runs on a worker thread from GetScoresTask; the endpoint is the shared server address
        // followed by getScores.
        URL url = new URL(NetManager.serverAddress + "getScores");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        Log.d(TAG, " connection open");

        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json,text/*,*/*");
        connection.setRequestProperty("Accept-Charset", "utf-8,*");
        connection.setRequestProperty("User-Agent", "ZXing (Android)");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("GET");

        JSONObject jsonObject = new JSONObject();
        Log.d(TAG, " jsonObject created");
        jsonObject.put("authtoken", token);
        // The body carries the login token and the telephony device id. It is written, flushed and
        // closed before connect is called.
        jsonObject.put("deviceid", ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());

        connection.getOutputStream().write(jsonObject.toString().getBytes());
        connection.getOutputStream().flush();
        connection.getOutputStream().close();


        connection.connect();
        Log.d(TAG, " connected");
        Log.d(TAG, connection.getResponseMessage());
        int responseCode = connection.getResponseCode();
        // Any status other than 200 throws IOException, which doInBackground turns into false.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Bad HTTP response: " + connection.getResponseCode());
        }
        // true is returned only after consume has parsed the reply and stored it in the shared
        // fields.
        consume(connection);
        connection.disconnect();
        return true;
    }

    private void consume(URLConnection connection) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();

        try {
            in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Reads until read returns 0 or -1, collecting the whole body in memory.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }

        } finally {
            // Parsing runs in finally, so it also runs on whatever bytes arrived before a failed
            // read. A body that is not JSON makes the JSONObject constructor throw JSONException.
            in.close();
            Log.d(TAG, "response: " + out);
            jsonResponse = new JSONObject(out.toString());
            if (jsonResponse.has("scores")) {
                jsonArrayBuffer = jsonResponse.getJSONArray("scores");
            }
            // Only an error value containing Invalid Authentication logs the user out; other
            // errors leave the stored token in place.
            if((jsonResponse.has("error"))&&((((String) jsonResponse.get("error")).contains("Invalid Authentication"))))
            {
                Context context  = getActivity();

                // The fragment may be detached by the time the reply arrives; in that case nothing
                // is cleared.
                if(context == null)
                    return;
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                // A single space is length 1, which the check in onCreate treats as logged out.
                edit.putString("loginToken"," ");

                edit.putBoolean("googleAccountLinked",false);
                edit.commit();

                if(getActivity() != null) {
                    //user has to login, as it appears they were not properly logged in
                    Intent myIntent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(myIntent);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Example: after a fetch at t=10000, a call at 14000 fails 10000 < 9000 and is ignored, while
     * a call at 16000 passes 10000 < 11000 and starts a fetch.
     */
    public void updateScores(){
        //trigger the async task to download the new scores from the server
        if (scoresLastUpdatedTime < new Date().getTime() - FIVE_SECONDS) {
            scoresLastUpdatedTime = new Date().getTime();
            GetScoresTask asyncTask = new GetScoresTask();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

                asyncTask.executeOnExecutor(mExecutor, new Void[]{null});
            else
                asyncTask.execute(new Void[]{null});

            // This runs right after the task is queued, so it shows the loading indicator while
            // fewer than two entries are buffered; getView must not be null here.
            if ((jsonArrayBuffer == null) || (jsonArrayBuffer.length() <= 1)) {
                TextView textV = (TextView) getView().findViewById(R.id.loadingtext);
                ProgressBar progB = (ProgressBar) getView().findViewById(R.id.leaderboardloadingprogressbar);

                textV.setVisibility(View.VISIBLE);
                progB.setVisibility(View.VISIBLE);
            }

        }

    }


    /**
     * doInBackground makes the network call off the main thread; onPostExecute then updates the
     * views, preferences and list on the main thread.
     */
    public class GetScoresTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;


            try {
                // connectToSever either returns true or throws, and both exception types map to
                // false.
                result = connectToSever();


            } catch (IOException e) {
                e.printStackTrace();
                result = false;

            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }


            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Log.d(TAG, "onPostExecute success: " + success);
            boolean newCreditVal = false;
            boolean boostEndVal = false;
            boolean scoreVal = false;
            // The view may already be gone when the task finishes, in which case the loading views
            // are left alone.
            if (getView() != null) {
                TextView textV = (TextView) getView().findViewById(R.id.loadingtext);
                ProgressBar progB = (ProgressBar) getView().findViewById(R.id.leaderboardloadingprogressbar);
                if (!success) {
                    //There was a problem with the network connection. Inform the user.
                    textV.setText("An error occured while loading the leaderboard. Please try again later.");
                    progB.setVisibility(View.INVISIBLE);
                } else {
                    //No problem, set the label to not visible
                    textV.setVisibility(View.GONE);
                    progB.setVisibility(View.GONE);
                }
            }


            // Runs whenever any scores array has been received, including one from an earlier
            // fetch when this one failed.
            if (jsonArrayBuffer != null) {
                if(getActivity() != null) {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor edit = prefs.edit();
                    try {
                        // Each optional key in the reply is copied into the default preferences;
                        // the edit is committed only if at least one key was present.
                        if (jsonResponse.has("user_credits")) {
                            newCreditVal = true;
                            edit.putInt("user_credits", jsonResponse.getInt("user_credits"));
                        }
                        if (jsonResponse.has("boost_ends")) {
                            boostEndVal = true;
                            edit.putLong("boost_ends", jsonResponse.getLong("boost_ends"));
                        }
                        if (jsonResponse.has("user_score")) {
                            scoreVal = true;
                            edit.putLong("user_score", jsonResponse.getLong("user_score"));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (newCreditVal || boostEndVal || scoreVal)
                        edit.commit();
                    ((SwipeViewActivity)getActivity()).updateUserStateUI();
                    updateScoreList(jsonArrayBuffer);
                }
            }
        }

        /**
         * Cancellation does nothing, so the loading views stay as they were.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
