/*
 * Static helpers for the UI and for parsing. hideWaitDialog dismisses the dialog stored by
 * showWaitFlyNet, so it needs that call first. The preference lookups read resource arrays through
 * ControlActivity's context. toString1_X reconfigures one shared DecimalFormat on every call.
 */
package asi.app.earfly.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.Altitude;
import asi.app.earfly.model.FlyData;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class Utils {

	private static ProgressDialog m_waitDialog;
	private static DecimalFormat df = new DecimalFormat();

	public static LatLng createGeoPoint(double latitude, double longitude) {
		// LatLng takes degrees
		return new LatLng(latitude, longitude);
	}

	public static float createVSpeed(Altitude currentAlt) {
		// Altitude change over the last sample interval in milliseconds, scaled to per second. Alt
		// 105, last 100 over 500 ms gives 10. A zero interval gives infinity or NaN.
		return (currentAlt.getAltitude() - currentAlt.getLastAltitude()) / currentAlt.getLastSampleMs() * 1000f;
	}

	public static void DeleteRecursive(File fileOrDirectory) {
		// Children are deleted first, because File.delete fails on a non-empty directory.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);
		fileOrDirectory.delete();
	}

	public static int getDP(Context ctx, int dp) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		final float scale = metrics.density;
		// Adding 0.5 before truncating rounds to the nearest pixel: density 2.625 and 10 dp gives
		// 26.75, so 26.
		int pixels = (int) (scale * dp + 0.5f);
		return pixels;
	}

	public static int getElevColor(float delta) {
		// The magnitude is truncated and capped to a single colour channel, so delta -300 gives
		// 255.
		int intColor = (int) Math.abs(delta);
		if (intColor > 255)
			intColor = 255;
		return intColor;
	}

	public static float getFloatValue(String message, boolean hex) {
		float value = 0;
		try {
			String temp = message.substring(5);
			// The fixed five-character prefix is dropped and leading zeros stripped. An all-zero
			// field empties the string, charAt throws, and 0 is returned anyway.
			while (temp.charAt(0) == '0')
				temp = temp.substring(1);
			if (hex)
				value = Integer.parseInt(temp, 16);
			else
				value = Integer.parseInt(temp, 10);
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
		}
		return value;
	}

	public static int getPrefColor(int selected) {
		switch (selected) {
			case 0:
				return Color.BLACK;

			case 1:
				return Color.WHITE;

			case 2:
				return Color.GREEN;

			case 3:
				return Color.GRAY;

			default:
				// An index not listed here returns 0, which is fully transparent in Android's ARGB
				// ints.
				return 0;
		}
	}

	public static int getPrefValueInt(int location, int prefArray) {
		Resources res = ControlActivity.getContext().getResources();
		String[] valuesArray = res.getStringArray(prefArray);
		// An index out of range or a non-numeric entry throws here uncaught.
		return Integer.parseInt(valuesArray[location]);
	}

	public static String getPrefValueString(int location, int prefArray) {
		Resources res = ControlActivity.getContext().getResources();
		String[] valuesArray = res.getStringArray(prefArray);
		return valuesArray[location];
	}

	public static int[] getSensorValue(String message) {
		int[] value = new int[3];
		try {
			// Expects three six-character decimal fields at fixed offsets, each followed by one
			// separator. On failure, the fields parsed so far keep their values and the rest stay
			// 0.
			String tmpx = message.substring(5, 11);
			String tmpy = message.substring(12, 18);
			String tmpz = message.substring(19, 25);
			value[0] = Integer.parseInt(tmpx, 10);
			value[1] = Integer.parseInt(tmpy, 10);
			value[2] = Integer.parseInt(tmpz, 10);
		} catch (Exception e) {
			Log.v("-Utils-", "!!!!!!!!!!!!could not parse : " + new String(message) + e.getMessage());
			e.printStackTrace();
		}
		return value;
	}

	public static void hideWaitDialog() {
		m_waitDialog.dismiss();
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// The exponent picks the prefix: 1536 with si false gives exp 1 and "1.5 kB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("kMGTPE").charAt(exp - 1) + "";
		return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static void resetState() {
		FlyData.setVSpeedMax(0);
		FlyData.setVSpeedMin(0);
		FlyData.setHSpeedMax(0);
		FlyData.setHSpeedMin(0);
		// With a vario, max and min both start at the current altitude. Without one they start
		// inverted, with max 0 and min 9000.
		if (FlyData.isVarioOk()) {
			FlyData.setAltitudeMax((int) FlyData.getVarioAlt().getAltitude());
			FlyData.setAltitudeMin((int) FlyData.getVarioAlt().getAltitude());
		} else {
			FlyData.setAltitudeMax(0);
			FlyData.setAltitudeMin(9000);
		}
	}

	public static void setConnectedButton(Button bt, boolean enabled, int color) {
		if (enabled) {
			bt.setBackgroundColor(color);
			bt.setText(R.string.generic_connected);
		} else {
			bt.setBackgroundColor(Color.RED);
			bt.setText(R.string.generic_not_connected);
		}
	}

	public static void setEnabledButton(Button bt, int color, Context context) {
		try {
			bt.setBackgroundColor(color);
			// Yellow shows waiting and green shows enabled, adding the accuracy truncated to
			// metres (e.g. " (~12m)") when a location is known. Any other colour shows disabled.
			if (color == Color.YELLOW)
				bt.setText(R.string.waiting_location);
			else if (color == Color.GREEN) {
				if (FlyData.getLocation() == null)
					bt.setText(R.string.generic_enabled);
				else
					bt.setText(context.getString(R.string.generic_enabled) + " (~" + (int) FlyData.getLocation()
					 .getAccuracy() + "m)");
			} else
				bt.setText(R.string.generic_disabled);
		} catch (Exception e) {
			// Failures are only printed, so the button may keep its new colour with stale text.
			e.printStackTrace();
		}
	}

	public static void showWaitFlyNet(Context context) {
		m_waitDialog = new ProgressDialog(context);
		m_waitDialog.setCancelable(true);
		m_waitDialog.setMessage(context.getString(R.string.contacting_flynet));
		m_waitDialog.show();
	}

	public static String toString1_X(float value) {
		return toString1_X(value, 1);
	}

	public static String toString1_X(float value, int number) {
		// Forces exactly `number` fraction digits and always a separator, so 3 with number 1 gives
		// "3.0" in the default locale's symbols.
		df.setMaximumFractionDigits(number);
		df.setMinimumFractionDigits(number);
		df.setDecimalSeparatorAlwaysShown(true);
		return df.format(value);
	}
}
