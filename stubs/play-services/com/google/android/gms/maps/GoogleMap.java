// Stands in for Google Play services, which no served version provides as classes; the real
// service is a device app that cannot run here. It draws nothing and keeps what the app hands
// it, so a test can read it back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;

	GoogleMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(cameraPosition);
	}

	// No animation here: the camera lands at once.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Returns nothing, where the real map returns a Polygon. The options are only stored for
	 * getPolygons.
	 */
	public void addPolygon(PolygonOptions options) {
		polygons.add(options);
	}

	public int getMapType() {
		return mapType;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public List<PolygonOptions> getPolygons() {
		return polygons;
	}
}
