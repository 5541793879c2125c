/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	public List<LatLng> points = new ArrayList<LatLng>();
	public int color;
	public float width;
	public float zIndex;
	public boolean removed;

	public Polyline(PolylineOptions options) {
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public void remove() {
		removed = true;
	}
}
