// Stands in for Google Play services, which no served version provides as classes; the real
// service is a device app that cannot run here. Its view is a plain placeholder; no map
// tiles are drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private static final int PLACEHOLDER_COLOR = 0xffcfd8dc;

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View placeholder = new View(inflater.getContext());
		placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
		placeholder.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return placeholder;
	}

	public GoogleMap getMap() {
		// Never null here; the real getMap returns null until the fragment's map view is created.
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
