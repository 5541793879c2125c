/*
 * Checks calibration of the vario altitude from the FlyNet elevation service. The button first
 * requires a connected vario, then a GPS fix, and once both are present it sets the altitude to
 * the ground elevation plus 1.5 m. Credentials are stored before the app starts so it logs in by
 * itself, and automatic calibration is off so that only the button calibrates.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.FlyNetServer;
import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class FlyNetCalibrationTest {
	static FlyNetServer server;

	@BeforeClass
	public static void startService() throws Exception {
		server = AppRun.service("ann:secret");
	}

	@Test
	public void serviceCalibrationSetsGroundPlusOneAndHalfMetre() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("earfly_pref", 0).edit()
				.putString("user", "ann").putString("password", "secret").putBoolean("calib_auto", false).commit();
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		// With no vario connected yet, that check fails first.
		run.control().findViewById(R.id.bt_flynet_calib).performClick();
		assertEquals("The vario must be connected", ShadowToast.getTextOfLatestToast());
		run.connect(vario);
		run.runUntil(() -> ControlActivity.getNetStat() == ControlActivity.NET_CONNECTED);
		run.control().findViewById(R.id.bt_flynet_calib).performClick();
		// The vario and FlyNet are now connected, but there is no GPS fix yet.
		assertEquals("GPS position not available", ShadowToast.getTextOfLatestToast());

		run.lines(vario, AppRun.climb(3, 0));
		run.fix(46.5, 6.67, 500, 0, 0, 5);
		run.control().findViewById(R.id.bt_flynet_calib).performClick();
		run.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Calibrated with FlyNet"));
		double ground = server.elevation(6670000, 46500000);
		// Both sides are cut to whole metres; for example, a ground of 400.7 m gives 402.2, read
		// as 402.
		assertEquals((int) (ground + 1.5), (int) FlyData.getVarioAlt().getAltitude());
		assertEquals("Calibrated with FlyNet altitude : " + (int) (ground + 1.5) + " m", ShadowToast.getTextOfLatestToast());
	}
}
