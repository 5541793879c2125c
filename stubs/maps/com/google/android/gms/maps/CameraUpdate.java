/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition from) {
		return new CameraPosition(target, zoom != null ? zoom : from.zoom);
	}
}
