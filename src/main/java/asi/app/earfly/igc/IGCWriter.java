/*
 * Callers write a flight in order: printHeader once, printPosition for each fix, then
 * printComments and printFooter. The fix count kept between these calls ends up in the L record.
 * Output goes through an ASCII PrintWriter, and the pilot and glider names come from the app's
 * shared preferences.
 */
package asi.app.earfly.igc;

import android.content.Context;
import android.content.SharedPreferences;

import asi.app.earfly.activity.PreferencesActivity;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a flight as an IGC file: A and H header records, the I record that declares the fix
 * accuracy extension, one B record per fix, then L comments. Times are UTC, lines end in CRLF.
 */
public class IGCWriter {
	private static final String MANUFACTURER = "XEF";
	private final PrintWriter m_out;
	private final SharedPreferences m_settings;
	private int m_fixes = 0;

	public IGCWriter(OutputStream out, Context context) {
		m_out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
		m_settings = context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
	}

	private void line(String record) {
		m_out.print(record + "\r\n");
	}

	private static String utc(String pattern, long timeMs) {
		// A new formatter is made for each call with its zone set to UTC, so no formatter state is
		// shared between calls.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeMs));
	}

	public void printHeader() {
		line("A" + MANUFACTURER + "001EarFly");
		line("HFDTE" + utc("ddMMyy", System.currentTimeMillis()));
		line("HFFXA035");
		line("HFPLTPILOTINCHARGE:" + m_settings.getString(PreferencesActivity.SETTINGS_VARIO_PILOT, PreferencesActivity.PREF_VARIO_PILOT));
		line("HFGTYGLIDERTYPE:" + m_settings.getString(PreferencesActivity.SETTINGS_VARIO_AIRCRAFT, PreferencesActivity.PREF_VARIO_AIRCRAFT));
		line("HFDTM100GPSDATUM:WGS-1984");
		line("HFFTYFRTYPE:EarFly");
		// With the B layout below, counted from 1: byte 1 is B, 2–7 the time, 8–15 the latitude,
		// 16–24 the longitude, 25 the letter A, 26–30 the pressure altitude and 31–35 the GPS
		// altitude. The accuracy therefore lands at 36–38, as this record declares.
		line("I013638FXA");
	}

	/**
	 * Degrees as DDMMmmm (latitude) or DDDMMmmm (longitude) with the hemisphere letter.
	 */
	private static String angle(double value, int degreeDigits, char positive, char negative) {
		// Rounded to thousandths of a minute: 46.5 gives 2790000, which is 46 degrees and 30000,
		// printed as 4630000N. With three degree digits, 6.67 gives 00640200E.
		long thousandths = Math.round(Math.abs(value) * 60000);
		long degrees = thousandths / 60000;
		return String.format(Locale.US, "%0" + degreeDigits + "d%05d%c", degrees, thousandths % 60000,
				value < 0 ? negative : positive);
	}

	public void printPosition(long timeMs, double latitude, double longitude, int gpsAltitude, int accuracy, float baroAltitude) {
		// Accuracy is clamped to 0–999, so it always fills exactly three digits.
		line("B" + utc("HHmmss", timeMs) + angle(latitude, 2, 'N', 'S') + angle(longitude, 3, 'E', 'W') + "A"
				+ String.format(Locale.US, "%05d%05d%03d", Math.round(baroAltitude), gpsAltitude, Math.min(Math.max(accuracy, 0), 999)));
		m_fixes++;
	}

	public void printComments() {
		line("L" + MANUFACTURER + "FIXES:" + m_fixes);
	}

	public void printFooter() {
		line("L" + MANUFACTURER + "END");
		// Without this flush, buffered records could stay in the writer; the stream itself is not
		// closed.
		m_out.flush();
	}
}
