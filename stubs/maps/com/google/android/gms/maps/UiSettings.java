/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps;

public final class UiSettings {
	public boolean myLocationButton, zoomControls, compass, zoomGestures, scrollGestures, tiltGestures, rotateGestures;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		zoomGestures = scrollGestures = tiltGestures = rotateGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}
}
