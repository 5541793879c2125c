package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.model.FlyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class DataTabTest {

	/**
	 * Helpers that read a data-tab view by id, either as text or as its current text colour.
	 */
	private static String text(DataActivity data, int id) {
		return ((TextView) data.findViewById(id)).getText().toString();
	}

	private static int color(DataActivity data, int id) {
		return ((TextView) data.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void dataTabShowsTheFlightInMetricOrNauticalAndStatistics() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.tabs.getTabHost().setCurrentTab(2);
		DataActivity data = run.data();
		// Before the vario is connected, the statistics button only shows a toast.
		data.findViewById(R.id.bt_show_stat).performClick();
		assertEquals("The vario must be connected", ShadowToast.getTextOfLatestToast());
		run.connect(vario);
		// Sixty pressure lines for a 1.5 m/s sink: the first is sent before take-off and the other
		// 59 after it, 100 ms apart.
		String[] sink = AppRun.climb(60, -1.5);
		run.lines(vario, sink[0]);
		run.takeOff(46.5, 6.67);
		run.tabs.getTabHost().setCurrentTab(2);
		run.lines(vario, java.util.Arrays.copyOfRange(sink, 1, 60));
		// About 1.1 km north of the take-off point, at 8 m/s.
		run.fix(46.51, 6.67, 500, 8, 0, 5);
		run.run(2100);

		int altitude = (int) FlyData.getVarioAlt().getAltitude();
		assertEquals(String.valueOf(altitude), text(data, R.id.altitude));
		assertTrue(text(data, R.id.v_speed).startsWith("-1."));
		assertEquals(Color.RED, color(data, R.id.v_speed));
		// 8 m/s is 28.8 km/h, shown truncated as 28.
		assertEquals("28", text(data, R.id.h_speed));
		assertEquals("glide ratio 8 m/s over 1.5 m/s", 8 / 1.5, Integer.parseInt(text(data, R.id.finest_label)), 1);
		assertEquals(altitude - FlyData.getStartAlt(), Integer.parseInt(text(data, R.id.alt2_label)), 1.5);
		assertEquals(Color.RED, color(data, R.id.alt2_label));
		assertTrue(text(data, R.id.flight_time).matches("00:00:\\d\\d"));
		assertTrue(text(data, R.id.current_time).matches("\\d\\d:\\d\\d"));
		// 0.01 degree of latitude is about 1.11 km, shown with one decimal.
		assertEquals("1.1", text(data, R.id.distance));
		// Pressure starts at 1013.25 hPa and rises as the vario sinks about 9 m, so it reads
		// 1,013.x or 1,014.x with a grouping comma.
		assertTrue("hPa", text(data, R.id.pressure).matches("1,01[34]\\.\\d"));
		assertEquals("0", text(data, R.id.flynet_friends));
		assertEquals("46.51000", text(data, R.id.latitude));
		assertEquals("6.67000", text(data, R.id.longitude));
		assertEquals(Color.GREEN, color(data, R.id.altitude));
		assertEquals(Color.BLACK, ((ColorDrawable) data.findViewById(R.id.datatabview).getBackground()).getColor());

		// Moving the start one minute back makes the average speed the flown distance over 60 s.
		FlyData.setFlightStart(System.currentTimeMillis() - 60000);
		data.findViewById(R.id.bt_show_stat).performClick();
		Dialog stats = ShadowDialog.getLatestDialog();
		assertEquals(" " + FlyData.getAltitudeMin(), ((TextView) stats.findViewById(R.id.altitude_min)).getText().toString());
		assertEquals(" 28", ((TextView) stats.findViewById(R.id.h_speed_max)).getText().toString());
		assertEquals("km/h over one minute, truncated", FlyData.getDistance() * 3.6 / 60, Integer.parseInt(((TextView) stats.findViewById(R.id.h_speed_avg)).getText().toString().trim()), 1.5);
		stats.findViewById(R.id.bt_stat_reset).performClick();
		assertEquals(" 0", ((TextView) stats.findViewById(R.id.h_speed_max)).getText().toString());
		// 10 m/s is 36 km/h, and the open dialog shows the new maximum without being reopened.
		run.fix(46.52, 6.67, 500, 10, 0, 5);
		run.run(2100);
		assertEquals("refreshed while open", " 36", ((TextView) stats.findViewById(R.id.h_speed_max)).getText().toString());
		stats.findViewById(R.id.bt_stat_cancel).performClick();

		run.app.getSharedPreferences("earfly_pref", 0).edit().putBoolean("use_nautical_unit", true).putInt("text_color", 1).putInt("bg_color", 3).commit();
		// Leaving and re-entering the tab makes it pick up the changed preferences.
		run.tabs.getTabHost().setCurrentTab(1);
		run.tabs.getTabHost().setCurrentTab(2);
		run.run(2100);
		assertEquals("Altitude (ft)", text(data, R.id.label_altitude));
		// Feet are the integer metres divided by 0.3048, then rounded.
		assertEquals(String.valueOf(Math.round((int) FlyData.getVarioAlt().getAltitude() / 0.3048f)), text(data, R.id.altitude));
		assertEquals("kt", text(data, R.id.wind_unit));
		// From 46.5 to 46.52 is about 2.22 km, which divided by 1.852 gives 1.2.
		assertEquals("2.2 km in nautical miles", "1.2", text(data, R.id.distance));
		FlyData.setFlightStart(System.currentTimeMillis() - 60000);
		data.findViewById(R.id.bt_show_stat).performClick();
		assertEquals("knots over one minute, truncated", FlyData.getDistance() * 3.6 / 60 / 1.852, Integer.parseInt(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.h_speed_avg)).getText().toString().trim()), 1.5);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(Color.WHITE, color(data, R.id.h_speed));
		assertEquals(Color.BLACK, color(data, R.id.pressure_label));
		assertEquals(Color.GRAY, ((ColorDrawable) data.findViewById(R.id.datatabview).getBackground()).getColor());

		data.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, run.tabs.getTabHost().getCurrentTab());
		run.tabs.getTabHost().setCurrentTab(2);
		long t = SystemClock.uptimeMillis();
		android.view.View banner = data.findViewById(R.id.banner_layout);
		// A leftward drag of 200 px in 20 ms across the banner counts as a fling, which switches
		// to tab 1.
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 50, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 50, 0));
		assertEquals(1, run.tabs.getTabHost().getCurrentTab());
		run.tabs.getTabHost().setCurrentTab(2);
		// The menu item returns to the control tab.
		shadowOf(data).clickMenuItem(R.id.to_ctrl);
		assertEquals(0, run.tabs.getTabHost().getCurrentTab());
		// The fixes made during the flight leave FlyNet track points behind.
		assertNotEquals(0, FlyData.getFlyNetData().size());
	}
}
