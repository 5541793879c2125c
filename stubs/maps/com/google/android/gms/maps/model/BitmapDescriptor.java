/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker: a drawable resource or a bitmap. */
public final class BitmapDescriptor {
	public final int resourceId;
	public final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
