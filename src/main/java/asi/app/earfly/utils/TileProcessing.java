/*
 * Maps a latitude/longitude to the Web Mercator tile path "zoom/x/y".
 */
package asi.app.earfly.utils;

public class TileProcessing {

	public static String getTileNumber(final double lat, final double lon, final int zoom) {
		// At lat 0, lon 0, zoom 1: x = floor(180/360*2) = 1 and y = floor((1-0)/2*2) = 1, giving
		// "1/1/1".
		int xtile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
		int ytile = (int) Math.floor(
		 (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (
		  1 << zoom));
		if (xtile < 0)
			xtile = 0;
		// Clamping keeps edge inputs on the grid, such as lon 180 (x = 2^zoom) or latitudes beyond
		// the Mercator limit.
		if (xtile >= (1 << zoom))
			xtile = ((1 << zoom) - 1);
		if (ytile < 0)
			ytile = 0;
		if (ytile >= (1 << zoom))
			ytile = ((1 << zoom) - 1);
		return ("" + zoom + "/" + xtile + "/" + ytile);
	}

}
