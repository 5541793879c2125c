/*
 * Mutable holder of a latitude/longitude pair as longs plus two float offsets; the constructor
 * delegates to updateData, so creation and later updates set all four fields the same way.
 */
package asi.app.earfly.business;

public class GpsData {
	private long lat;
	private long lon;
	private float latOffset;
	private float lonOffset;
	
	public GpsData(long lat, long lon, float latOffset, float lonOffset) {
		updateData(lat, lon, latOffset, lonOffset);
	}

	public long getLat() {
		return lat;
	}

	public float getLatOffset() {
		return latOffset;
	}

	public long getLon() {
		return lon;
	}

	public float getLonOffset() {
		return lonOffset;
	}
	
	public void updateData(long lat, long lon, float latOffset, float lonOffset) {
		this.lat = lat;
		this.lon = lon;
		this.latOffset = latOffset;
		this.lonOffset = lonOffset;
	}

}
