/*
 * Shows the outcome of one network test. onViewCreated takes latency, upload, download, score and
 * locality from the fragment arguments, writes them into the results layout and wires up four
 * buttons. updateData later replaces the same public int fields from a JSON string in a Bundle and
 * redraws the same views, so it must only run while the view exists. Throughput values of zero or
 * less show as N/A; any other value is multiplied by 8, divided by 1000 and shown with two
 * decimals. The buttons hand control to the hosting SwipeViewActivity, which the fragment casts
 * its activity to, or open a share chooser.
 */
package com.calrinix.omni.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.activity.SwipeViewActivity;
import com.calrinix.omni.controllermanagers.NetManager;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultsFragment extends Fragment{

    private final String TAG = "ResultsFragment";
    private Context context;
    private String locality;

    private WifiManager wifiManager;


    private NetManager nm;
    private JSONObject throughputjson = null;
    /**
     * Controls whether the complaint dialog may open; updateData sets it back to false for each
     * new result.
     */
    private boolean complaintHasBeenMade = false;

    /**
     * Public so the host can read the current figures; arguments fill them first and updateData
     * overwrites them.
     */
    public int downloadValue;
    public int latancyValue;
    public int uploadValue;
    public int scoreValue;
    public int rssiValue;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_results, container, false);
        return view;


    }

    @Override
    @SuppressLint("NewApi")
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // Missing keys default to 0, which the checks below display as N/A; latency is read from
        // the key latencyValue.
        downloadValue = getArguments().getInt("downloadValue",0);
        latancyValue = getArguments().getInt("latencyValue",0);
        uploadValue = getArguments().getInt("uploadValue",0);
        scoreValue = getArguments().getInt("scoreValue",0);
        // Below Honeycomb the locality label gets a single space; otherwise a missing key yields
        // unknown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            locality = getArguments().getString("locality","unknown");
        else
            locality = " ";
        Log.d(TAG,"onViewCreated: scoreValue: "+scoreValue
                +"downloadValue: "+downloadValue
                +"latancyValue: "+latancyValue
                +"uploadValue: "+uploadValue);

        // The view already exists here because this runs after onCreateView, so updateLocality
        // sets the label.
        updateLocality(locality);

        DecimalFormat dformat = new DecimalFormat("0.00");

        String upSpeedString;
        if(uploadValue > 0) {
            // Example: uploadValue 1500 gives 1500 * 8 / 1000 = 12.0, which the 0.00 pattern
            // formats as 12.00.
            float upSpeed = uploadValue * 8f / 1000f;
            upSpeedString = dformat.format(upSpeed);
        }
        else
            upSpeedString = "N/A";
        String downSpeedString;
        if(downloadValue > 0) {
            float downSpeed = downloadValue * 8f / 1000f;
            downSpeedString = dformat.format(downSpeed);
        }
        else
            downSpeedString = "N/A";

        TextView textV = (TextView) getView().findViewById(R.id.results_latency_value);
        // append receives either the int or the string N/A, so a latency of 0 or below shows as
        // N/A.
        StringBuilder sb = new StringBuilder().append(latancyValue>0?latancyValue:"N/A");
        textV.setText(sb.toString());
        textV = (TextView) getView().findViewById(R.id.results_upload_value);
        textV.setText(upSpeedString);
        textV = (TextView) getView().findViewById(R.id.results_download_value);
        textV.setText(downSpeedString);
        textV = (TextView) getView().findViewById(R.id.results_signal_value);
        // The score is shown as it is, including 0, with no N/A substitution.
        textV.setText("" + scoreValue);

        Button complaintBtn = (Button) getView().findViewById(R.id.complain_btn);

        complaintBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the dialog only while no complaint is flagged for the current result;
                // SwipeViewActivity decides what the id passed means.
                if(!complaintHasBeenMade)
                    ((SwipeViewActivity) getActivity()).showDialog(17);
            }

        });

        Button newtestBtn = (Button) getView().findViewById(R.id.newtest_btn);


        newtestBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A tap is ignored without notice while airplane mode is on.
                if (!isAirplaneModeOn(getActivity())) {
                    startSignalScanningActivity();
                }
            }

        });

        Button shareBtn = (Button) getView().findViewById(R.id.share_btn);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The stored share id is appended to the message only when it is longer than two
                // characters; otherwise the message just ends with a period.
                String share_url = prefs.getString("sharetesturl","");
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = getString(R.string.share_body1)+" "+ scoreValue+" "+ getString(R.string.share_body2);
                shareBody += (share_url.length()>2?": http://results.example/sharedtest.php"+share_url:".");

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.share_subject));
                sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }

        });


        Button advancedBtn = (Button) getView().findViewById(R.id.advancedBtn);
        advancedBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((SwipeViewActivity) getActivity()).gotoAdvancedResults();
            }
        });

    }


    @SuppressLint("NewApi")
    public void updateData(Bundle extras)
    {
        complaintHasBeenMade = false;


        try {
            // A missing throughput key parses as an empty object, whose length 0 takes the else
            // branch.
            throughputjson = new JSONObject(extras.getString("throughput", "{}"));
            // More than one key is required; each of the four fields is read as a string and
            // parsed to int, so it must hold integer text such as 1500.
            if(throughputjson.length() > 1)
            {
                latancyValue = Integer.parseInt(throughputjson.getString("latency"));
                scoreValue = Integer.parseInt(throughputjson.getString("scoreValue"));
                downloadValue = Integer.parseInt(throughputjson.getString("avedown"));
                uploadValue = Integer.parseInt(throughputjson.getString("aveup"));
            }
            else
            {
                // Without throughput data only the signal score is kept, so latency, upload and
                // download show as N/A.
                latancyValue = downloadValue = uploadValue = 0;
                scoreValue = extras.getInt("signalScore", 0);
            }
        } catch (JSONException e) {
            // On a JSON error the fields keep whatever values they already had, and those are
            // redrawn below.
            e.printStackTrace();
        }



        Log.d(TAG, extras.toString());

        Log.d(TAG,"updateData: scoreValue: "+scoreValue
                +"downloadValue: "+downloadValue
                +"latancyValue: "+latancyValue
                +"uploadValue: "+uploadValue);

        DecimalFormat dformat = new DecimalFormat("0.00");

        String upSpeedString;
        if(uploadValue > 0) {
            float upSpeed = uploadValue * 8f / 1000f;
            upSpeedString = dformat.format(upSpeed);
        }
        else
            upSpeedString = "N/A";


        String downSpeedString;
        if(downloadValue > 0) {
            float downSpeed = downloadValue * 8f / 1000f;
            downSpeedString = dformat.format(downSpeed);
        }
        else
            downSpeedString = "N/A";


        // getView is used without a null check, so callers must invoke updateData only while the
        // fragment's view exists.
        TextView textV = (TextView) getView().findViewById(R.id.results_latency_value);
        StringBuilder sb = new StringBuilder().append(latancyValue>0?latancyValue:"N/A");
        textV.setText(sb.toString());
        textV = (TextView) getView().findViewById(R.id.results_upload_value);
        textV.setText(upSpeedString);
        textV = (TextView) getView().findViewById(R.id.results_download_value);
        textV.setText(downSpeedString);
        textV = (TextView) getView().findViewById(R.id.results_signal_value);
        textV.setText(scoreValue+"");

    }

    public void updateLocality(String localString){
        // Does nothing before the view is created or when the layout has no locality label.
        if((getView() != null) && (getView().findViewById(R.id.results_local_label) != null)){
            TextView textV = (TextView) getView().findViewById(R.id.results_local_label);
            textV.setText(localString);
        }

    }

    /**
     * Any non-zero value of the system airplane-mode setting counts as on; a missing setting reads
     * as 0, meaning off.
     */
    private boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 0)
                return false;
            else
                return true;
        }
        else {
            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 0)
                return false;
            else
                return true;
        }

    }

    /**
     * Delegates to the host activity, which must be a SwipeViewActivity.
     */
    private void startSignalScanningActivity(){
        ((SwipeViewActivity) getActivity()).startSignalScanningActivity();
    }

}
