package asi.app.earfly.utils;

public class NauticalUnitConversion {

	/**
	 * 1 knot = 0,51444444 m/s 1 knot = 1,852 km/h 1m/s = 196 ft/min 1 ft = 30,48
	 * mm 1 ft/min = 5,08 mm/s
	 **/

	public static float getKnotFromKm(float kilometers) {
		return kilometers / 1.852f;
	}

	public static int getFootFromMeters(float meters) {
		return Math.round(meters / 0.3048f);
	}

	public static int getFeetMinute(float meterSecond) {
		return Math.round(meterSecond / 0.00508f);
	}

}
