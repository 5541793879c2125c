/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

/** Source of the tiles of an overlay; null means no tile there. */
public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}
