/*
 * Converts single NMEA field strings into numbers and dates. Every method catches any exception,
 * logs it and returns a default (0 or null), so a failed parse cannot be told apart from a real
 * zero. Coordinates take two calls: setLatitudeGPS/setLongitudeGPS turn degree-minute text into
 * decimal degrees, then setTrue* applies the hemisphere sign. Dates also take two calls: setDate
 * yields UTC midnight, then setTrueDate adds the time of day.
 */
package asi.app.earfly.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GpsParser {

	/************************************
	 * Set functions
	 * 
	 *************************************/

	public static float setHeading(String message) {
		float heading = 0;
		try {
			heading = Float.parseFloat(message);
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return heading;
	}

	public static float setSpeed(String message) {
		float speed = 0;
		try {
			// Converts knots to metres per second, so 10 knots gives about 5.144.
			speed = (float) (Float.parseFloat(message) * 0.51444444444);
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return speed;
	}

	public static float setDOP(String message) {
		float DOP = 0;
		try {
			DOP = Float.parseFloat(message);
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return DOP;
	}

	public static double setAltitudeGPS(String message) {
		double altitudeGPS = 0;
		try {
			altitudeGPS = Double.parseDouble(message);
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return altitudeGPS;
	}

	public static double setLatitudeGPS(String message) {
		double latitudeGPS = 0;
		try {
			// The first two characters are whole degrees and the rest are minutes, so "4807.038"
			// gives 48 + 7.038/60 = 48.1173.
			latitudeGPS = Double.parseDouble(message.substring(0, 2)) + Double.parseDouble(message.substring(2)) / 60;
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return latitudeGPS;
	}

	public static double setLongitudeGPS(String message) {
		double longitudeGPS = 0;
		try {
			// Longitude has three degree digits, so "01131.000" gives 11 + 31/60 = 11.5167.
			longitudeGPS = Double.parseDouble(message.substring(0, 3)) + Double.parseDouble(message.substring(3)) / 60;
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return longitudeGPS;
	}

	public static double setTrueLatitudeGPS(double lat, String message) {
		double trueLatitudeGPS = 0;
		try {
			// Any letter other than N or S yields 0, not the unsigned value; an empty string
			// throws, is logged, and also yields 0.
			char orient = message.charAt(0);
			if (orient == 'N') {
				trueLatitudeGPS = lat;
			} else if (orient == 'S') {
				trueLatitudeGPS = -lat;
			} else {
				trueLatitudeGPS = 0;
			}
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return trueLatitudeGPS;
	}

	public static double setTrueLongitudeGPS(double lon, String message) {
		double trueLongitudeGPS = 0;
		try {
			char orient = message.charAt(0);
			if (orient == 'E') {
				trueLongitudeGPS = lon;
			} else if (orient == 'W') {
				trueLongitudeGPS = -lon;
			} else {
				trueLongitudeGPS = 0;
			}
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return trueLongitudeGPS;
	}

	@SuppressLint("SimpleDateFormat")
	public static Date setDate(String message) {
		// A two-digit year is placed by SimpleDateFormat within 80 years before and 20 years after
		// the moment the formatter was created.
		SimpleDateFormat ft = new SimpleDateFormat("ddMMyy");
		// NMEA dates and times are UTC
		ft.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateGPS = null;

		try {
			dateGPS = ft.parse(message);
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return dateGPS;
	}

	@SuppressLint("SimpleDateFormat")
	public static Date setTrueDate(Date dateGPS, String message)

	{
		Date trueDateGPS = null;
		SimpleDateFormat ft = new SimpleDateFormat("HHmmss.SSS");
		ft.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			// the time of day on the UTC midnight of the fix's date
			trueDateGPS = ft.parse(message);
			// Parsed alone, the time is milliseconds since the epoch day, i.e. the time of day:
			// "123519.000" gives 45319000. If dateGPS is null, this line throws after the parse
			// has already run, so the returned Date holds only the time of day on the epoch day.
			trueDateGPS.setTime(dateGPS.getTime() + trueDateGPS.getTime());
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return trueDateGPS;
	}
}
