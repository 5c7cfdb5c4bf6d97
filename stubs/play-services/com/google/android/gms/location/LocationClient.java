// Stands in for Google Play services, which no served version provides as classes; the real
// service is a device app that cannot run here. This client hands on to the platform
// LocationManager, which does the work.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private final LocationManager locationManager;
	private final ConnectionCallbacks callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;
	private boolean connecting;

	private final Runnable reportConnected = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = true;
			callbacks.onConnected(null);
		}
	};

	/**
	 * The failure listener is dropped, so no connection failure is ever reported. The real client
	 * calls onConnectionFailed when the service is missing.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	// Like the real service, the connection is reported later on the main thread.
	@Override
	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		mainHandler.post(reportConnected);
	}

	@Override
	public void disconnect() {
		mainHandler.removeCallbacks(reportConnected);
		for (android.location.LocationListener platformListener : listeners.values())
			locationManager.removeUpdates(platformListener);
		listeners.clear();
		connecting = false;
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	// A new request with the same listener replaces the earlier one. A no-power request only
	// hears fixes that others asked for (the passive provider); any other request hears GPS
	// fixes and, when the network provider is enabled, network fixes.
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		// There is no connected check here; the real client throws IllegalStateException when this
		// is called before onConnected.
		android.location.LocationListener old = listeners.remove(listener);
		if (old != null)
			locationManager.removeUpdates(old);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		// Every provider is asked with 0 ms and 0 m, so the request's interval and expiration
		// duration are ignored, unlike the real client, which honours them.
		Looper main = Looper.getMainLooper();
		if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, platformListener, main);
			return;
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, platformListener, main);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, platformListener, main);
	}

	// The freshest last known fix of the platform's providers, or null.
	public Location getLastLocation() {
		Location best = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}
}
