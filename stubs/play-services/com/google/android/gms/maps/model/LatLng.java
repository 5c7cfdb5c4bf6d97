// Stands in for Google Play services, which no served version provides as classes; the real
// service is a device app that cannot run here.
package com.google.android.gms.maps.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Stored as given; the real class clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
