/*
 * Feeds phone GPS fixes through AppRun and follows the GPS button and the track. Before any fix
 * the button is yellow and waiting; the first fix adds a track point and turns it green with its
 * accuracy; a repeat within 2 s is ignored; 41 s without a fix turns it yellow again; a fix after
 * take-off adds distance; a disabled provider turns it red. Button state is read through its
 * background colour and label.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;

import asi.app.earfly.AppRun;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class PhoneGpsTest {

	private static int gpsColor() {
		// Assumes the button's background is a plain ColorDrawable; any other drawable makes the
		// cast fail.
		return ((ColorDrawable) ControlActivity.getGpsButton().getBackground()).getColor();
	}

	@Test
	public void fixesMakeTrackPointsDistanceAndGpsButtonStates() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		assertEquals(Color.YELLOW, gpsColor());
		assertEquals("Waiting for a fix", ControlActivity.getGpsButton().getText().toString());

		run.fix(46.5, 6.67, 500, 0, 0, 7);
		assertEquals(1, FlyData.getFlyNetData().size());
		assertEquals(Color.GREEN, gpsColor());
		assertEquals("Enabled (~7m)", ControlActivity.getGpsButton().getText().toString());
		run.fix(46.5, 6.67, 500, 0, 0, 7);
		assertEquals("a fix within 2 s is not taken", 1, FlyData.getFlyNetData().size());

		// 41 s with no new fix: the button falls back to the yellow waiting colour.
		run.run(41000);
		assertEquals(Color.YELLOW, gpsColor());

		run.connect(vario);
		run.takeOff(46.5, 6.67);
		float before = FlyData.getDistance();
		// 0.01 degree north of the take-off point; the check accepts 1085 to 1095 m more than
		// before.
		run.fix(46.51, 6.67, 500, 4, 0, 5);
		assertEquals(before + 1090, FlyData.getDistance(), 5);
		assertEquals(14, FlyData.getHSpeedMax());

		// The control tab is left and re-entered after the provider is turned off, and only then
		// is the red Disabled state expected.
		shadowOf(run.control().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		run.tabs.getTabHost().setCurrentTab(2);
		run.tabs.getTabHost().setCurrentTab(0);
		assertEquals(Color.RED, gpsColor());
		assertEquals("Disabled", ControlActivity.getGpsButton().getText().toString());
	}
}
