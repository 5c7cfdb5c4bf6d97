/*
 * List adapter for the boost store. Each row is a buy button labeled from names, and a tap buys
 * the matching sku through BoostPurchaseHandler, then dismisses the dialog that shows the list.
 * setDialogReference must be called with that dialog before any tap.
 */
package com.calrinix.omni.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.calrinix.omni.R;
import com.calrinix.omni.controllermanagers.BoostPurchaseHandler;

public class StoreListAdapter extends ArrayAdapter<String> {
	private static final String TAG = "StoreListAdapter";
    /**
     * Row labels shared by all instances; index i here pairs with skus[i], so the two arrays must
     * keep the same length and order.
     */
    private static String[] names = { 
    	"1H Boost - 100 Credits", 
    	"3H Boost - 300 Credits", 
    	"12H Boost - 500 Credits", 
    	"24H Boost - 1000 Credits", 
    	"72H Boost - 3000 Credits",
    	"1 Week Boost - 6000 Credits"
	};

	private AlertDialog alertDialog;
	private Activity activityContext;
	
	
	// mapped to names
    private String[] skus = {
    	"boost.hours.1", 
    	"boost.hours.3", 
    	"boost.hours.12", 
    	"boost.hours.24", 
    	"boost.hours.72",
    	"boost.hours.168"
	};
    
	public StoreListAdapter(Activity context) {
		super(context, R.layout.list_item_item_store, names);
		activityContext = context;
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The listener is attached only when a row is first inflated. It reads the position from
		// the button's tag at tap time, so a recycled row buys whatever item it currently shows.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.list_item_item_store, null);
			Button buybutton = (Button) convertView
					.findViewById(R.id.buy_button);
			buybutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "Buy Boost "+v.getTag()+" Button Tapped");
					BoostPurchaseHandler boostPurchaseHandler = new BoostPurchaseHandler(activityContext);
					// For a button tagged 2 this buys "boost.hours.12", the sku paired with "12H
					// Boost - 500 Credits". Each tap creates a new handler.
					boostPurchaseHandler.buyBoost(skus[(Integer) v.getTag()]);
					alertDialog.dismiss();
				}
			});
		}

		// recycled rows must show and buy this position's item
		Button buybutton = (Button) convertView
				.findViewById(R.id.buy_button);
		buybutton.setTag(Integer.valueOf(position));
		buybutton.setText(names[position]);

		return convertView;
	}
	
	/**
	 * Holds the dialog that the buy listener dismisses after starting a purchase.
	 */
	public void setDialogReference(AlertDialog dialog){
		alertDialog = dialog;
	}

}
