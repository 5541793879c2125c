/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

public final class Circle {
	public final LatLng center;
	public final double radius;
	public final float strokeWidth;
	public int fillColor;
	public boolean removed;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeWidth = options.strokeWidth;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public void remove() {
		removed = true;
	}
}
