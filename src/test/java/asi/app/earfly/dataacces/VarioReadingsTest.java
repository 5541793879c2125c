/*
 * Sends vario lines to the app and checks where they show: pressure lines become altitude and
 * climb on the map and data tabs and in the calibration label, gyro and magnetometer lines fill
 * FlyData, battery lines choose the battery icon, and NMEA GGA and RMC lines add a track point and
 * set the GPS accuracy label. Each read is handed to the app through run.lines, with the tab
 * switched and run time given before a screen is read.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class VarioReadingsTest {

	private static int icon() {
		return shadowOf(ControlActivity.getBatteryImage().getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pressureBatteryAndNmeaLinesReachTheScreens() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.connect(vario);

		// 80 pressure lines at 2 m/s every 100 ms, two to a read with a temperature line between
		// the pairs: the last is 15.8 m above 1013.25 hPa
		String[] climb = AppRun.climb(80, 2.0);
		// Steps by two over 80 lines, so climb[i + 1] always exists; each read carries two
		// pressure lines joined by CRLF and a temperature line.
		for (int i = 0; i < climb.length; i += 2)
			run.lines(vario, climb[i] + "\r\n" + climb[i + 1], "_TMP 0001A");
		run.tabs.getTabHost().setCurrentTab(1);
		run.run(1000);
		int altitude = Integer.parseInt(((TextView) run.map().findViewById(R.id.altitude)).getText().toString());
		// 15.8 m may show as 15 or 16; the tolerance of 1 around 15.7 accepts both and rejects 14
		// and 17.
		assertTrue("altitude " + altitude, Math.abs(altitude - 15.7) <= 1);
		// Accepts 1.75 to 2.05 m/s for the 2 m/s climb.
		assertEquals(1.9f, Float.parseFloat(((TextView) run.map().findViewById(R.id.v_speed)).getText().toString()), 0.15f);
		run.tabs.getTabHost().setCurrentTab(2);
		run.run(1000);
		assertEquals(String.valueOf(altitude), ((TextView) run.data().findViewById(R.id.altitude)).getText().toString());
		run.tabs.getTabHost().setCurrentTab(0);
		run.run(2000);
		// Same altitude in the label, as 15 or 16 m.
		assertTrue(((TextView) run.control().findViewById(R.id.lbl_calib)).getText().toString().matches("Calibration \\(1[56]m\\)"));

		// These fields are signed decimal, unlike the hex pressure values: +00300 gives 300 and
		// -00150 gives -150; gyro Z is the third field, 33.
		run.lines(vario, "_GYR +00011 +00022 +00033", "_MAG +00300 -00150 +00420");
		assertEquals(33, FlyData.getGyroZ());
		assertEquals(300, FlyData.getMagX());
		assertEquals(-150, FlyData.getMagY());
		assertEquals(420, FlyData.getMagZ());

		run.lines(vario, "_BAT 7");
		assertEquals(R.drawable.stat_sys_battery_80, icon());
		// * is expected to mean charging: the icon becomes the charge animation at the same 80
		// level that 7 gave.
		run.lines(vario, "_BAT *");
		assertEquals(R.drawable.stat_sys_battery_charge_anim80, icon());

		run.lines(vario, "$GPGGA,123519.000,4630.250,N,00640.400,E,1,08,2.0,545.4,M,46.9,M,,",
				"$GPRMC,123520.000,A,4630.250,N,00640.400,E,010.0,084.4,160526,003.1,W");
		FlyNetData point = FlyData.getFlyNetData().lastElement();
		// 4630.250 is 46 degrees 30.250 minutes, 46.504166 degrees, kept as millionths; 00640.400
		// gives 6.673333, kept as 6673333.
		assertEquals(46504166, point.getLatitude());
		assertEquals(6673333, point.getLongitude());
		assertEquals(545.4f, point.getGpsAltitude(), 0.01f);
		assertEquals("Enabled (~2m)", ControlActivity.getGpsButton().getText().toString());
	}
}
