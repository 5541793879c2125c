/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

public final class Marker {
	public final LatLng position;
	public final float anchorU, anchorV;
	public BitmapDescriptor icon;
	public float rotation;
	public boolean removed;

	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void remove() {
		removed = true;
	}
}
