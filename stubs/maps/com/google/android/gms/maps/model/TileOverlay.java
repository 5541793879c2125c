/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

public final class TileOverlay {
	public final TileProvider tileProvider;
	public final float zIndex;
	public boolean removed;
	public int cacheClears;

	public TileOverlay(TileOverlayOptions options) {
		tileProvider = options.tileProvider;
		zIndex = options.zIndex;
	}

	public void remove() {
		removed = true;
	}

	public void clearTileCache() {
		cacheClears++;
	}
}
