/*
 * Walks the two calibration buttons through refusals and successes. Both refuse while no vario is
 * connected; manual calibration rejects text that is not a number and sets the altitude to a typed
 * value; GPS calibration refuses until a fix gives a GPS altitude, then uses it. With calib_auto
 * on, take-off sets the altitude from its fix, and GPS calibration is refused during the flight.
 * The preference starts off so that only the clicks change the altitude.
 */
package asi.app.earfly.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.model.FlyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

	@Test
	public void manualAndGpsCalibrationSetTheAltitudeOrRefuse() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("earfly_pref", 0).edit().putBoolean("calib_auto", false).commit();
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.control().findViewById(R.id.bt_manual_calib).performClick();
		assertEquals("The vario must be connected", ShadowToast.getTextOfLatestToast());
		run.control().findViewById(R.id.bt_gps_calib).performClick();
		assertEquals("The vario must be connected", ShadowToast.getTextOfLatestToast());

		run.connect(vario);
		// Three pressure lines with no climb give the connected vario readings before calibrating.
		run.lines(vario, AppRun.climb(3, 0));
		run.control().findViewById(R.id.bt_manual_calib).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_calib_value)).setText("abc");
		dialog.findViewById(R.id.bt_dialog_calib).performClick();
		assertEquals("Bad value", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.et_calib_value)).setText("1200");
		dialog.findViewById(R.id.bt_dialog_calib).performClick();
		// The typed 1200 becomes the vario altitude; the int cast drops any fraction.
		assertEquals(1200, (int) FlyData.getVarioAlt().getAltitude());

		run.control().findViewById(R.id.bt_gps_calib).performClick();
		assertEquals("GPS altitude not available", ShadowToast.getTextOfLatestToast());
		// The 845 m fix supplies the GPS altitude the button lacked.
		run.fix(46.5, 6.67, 845, 0, 0, 5);
		run.control().findViewById(R.id.bt_gps_calib).performClick();
		assertEquals(845, (int) FlyData.getVarioAlt().getAltitude());

		// Keeps the take-off fix more than 2 s after the 845 m fix; PhoneGpsTest shows a fix
		// within 2 s is not taken.
		run.run(2000);
		run.app.getSharedPreferences("earfly_pref", 0).edit().putBoolean("calib_auto", true).commit();
		run.takeOff(46.5, 6.67);
		// the take-off fix is at 500 m
		assertEquals("auto calibration on Start by GPS", 500, (int) FlyData.getVarioAlt().getAltitude());
		run.app.getSharedPreferences("earfly_pref", 0).edit().putBoolean("calib_auto", false).commit();
		// calib_auto is off again, and the flight still running makes GPS calibration refuse.
		run.control().findViewById(R.id.bt_gps_calib).performClick();
		assertEquals("No calibration during a flight", ShadowToast.getTextOfLatestToast());
	}
}
