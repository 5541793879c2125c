/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
	public final List<LatLng> points;
	public final int strokeColor, fillColor;
	public final float strokeWidth;
	public boolean removed;

	public Polygon(PolygonOptions options) {
		points = options.points;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
	}

	public void remove() {
		removed = true;
	}
}
