/*
 * Flies a circling climb along a drifting track and checks three results: the vario climb yields a
 * thermal with the expected radius, the spread of ground speeds yields a wind, and the data tab
 * shows both. Each loop step pairs one GPS fix with 20 vario lines, so the climb array must hold
 * at least 1 + 32 * 20 lines.
 */
package asi.app.earfly.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.model.FlyData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class ThermalWindTest {

	@Test
	public void circlingClimbRecordsAThermalAndDriftGivesTheWind() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.connect(vario);
		// 660 lines cover the one line sent before take-off plus the 640 sent during the circles.
		String[] climb = AppRun.climb(660, 2.0);
		run.lines(vario, climb[0]);
		run.takeOff(46.5, 6.67);
		for (int i = 0; i < 32; i++) {
			// Steps of 30 degrees give twelve fixes a turn, so 32 steps make about two and
			// two-thirds turns.
			double bearing = i * 30;
			// 10 m/s through the air, 3 m/s of wind from the west
			float speed = (float) (10 + 3 * Math.sin(Math.toRadians(bearing)));
			// The circle's offsets ride on a longitude shift of 0.0003 degree per step, so the
			// track drifts east.
			run.fix(46.501 + 0.0002 * Math.cos(Math.toRadians(bearing)), 6.67 + 0.0003 * (i + Math.sin(Math.toRadians(bearing))), 600, speed, (float) bearing, 5);
			run.lines(vario, Arrays.copyOfRange(climb, 1 + i * 20, 21 + i * 20));
		}
		assertTrue(FlyData.getThermicSets().size() > 0);
		// 40 m gained over 20 s: radius 40 / 2500 * 175
		assertEquals(2.8f, FlyData.getThermicSets().get(0).getRadius(), 0.15f);
		assertTrue(FlyData.getWindDirection() != null && FlyData.getWindDirection().getValue() > 0);

		run.tabs.getTabHost().setCurrentTab(2);
		// Runs just over 2 s so that the data tab has updated before it is read.
		run.run(2100);
		String wind = ((TextView) run.data().findViewById(R.id.wind)).getText().toString();
		// The wind is shown as the integer part of its value.
		assertEquals(String.valueOf((int) FlyData.getWindDirection().getValue()), wind);
		assertEquals(String.valueOf(FlyData.getThermicSets().size()), ((TextView) run.data().findViewById(R.id.flynet_thermics)).getText().toString());
	}
}
