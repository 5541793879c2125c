/* Stand-in for kobjects' IsoDate (shipped with ksoap2, see org.ksoap2.SoapEnvelope): ISO 8601 date-times in UTC. */
package org.kobjects.isodate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IsoDate {
	public static final int DATE_TIME = 3;

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * The type argument is ignored here, always writing date, time and milliseconds; kobjects'
	 * IsoDate uses type to choose the fields written.
	 */
	public static String dateToString(Date date, int type) {
		return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
	}

	/** Reads "yyyy-MM-ddTHH:mm:ss[.SSS][Z|+hh:mm]"; no zone means UTC. */
	public static Date stringToDate(String text, int type) {
		String value = text.trim();
		String pattern = value.indexOf('.') > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX";
		if (!value.endsWith("Z") && !value.matches(".*[+-]\\d\\d:\\d\\d$"))
			value += "Z";
		try {
			return format(pattern).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not an ISO date-time: " + text, e);
		}
	}
}
