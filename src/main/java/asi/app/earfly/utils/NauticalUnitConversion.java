package asi.app.earfly.utils;

public class NauticalUnitConversion {

	/**
	 * 1 knot = 0,51444444 m/s 1 knot = 1,852 km/h 1m/s = 196 ft/min 1 ft = 30,48
	 * mm 1 ft/min = 5,08 mm/s
	 **/

	public static float getKnotFromKm(float kilometers) {
		float knot = kilometers / (float) 1.852;
		return knot;
	}

	public static int getFootFromMeters(float meters) {
		float foot = meters / (float) 0.3048;
		return Math.round(foot);
	}

	public static int getFeetMinute(float meterSecond) {
		float feetMinute = meterSecond / (float) 0.00508;

		return Math.round(feetMinute);
	}

}
