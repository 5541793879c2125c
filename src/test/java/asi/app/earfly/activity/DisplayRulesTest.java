/*
 * Checks display rules, first alone and then inside the running app: nautical unit conversions,
 * the colour table behind the colour preferences, the order of the tab swap, the flight-time label
 * and the glide-ratio label on the data tab. The data tab reads static FlyData values on its
 * update loop, so each change is followed by run.run to let the loop redraw before the label is
 * read.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.EarFlyTabActivity;
import asi.app.earfly.R;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.NauticalUnitConversion;
import asi.app.earfly.utils.Utils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

	@Test
	public void nauticalUnitsAndPreferenceColours() {
		assertEquals(1f, NauticalUnitConversion.getKnotFromKm(1.852f), 1e-5);
		assertEquals(328, NauticalUnitConversion.getFootFromMeters(100));
		// 1 m/s is 196.85 ft/min, rounded to 197; -1.5 m/s is -295.3, giving -295.
		assertEquals(197, NauticalUnitConversion.getFeetMinute(1));
		assertEquals(-295, NauticalUnitConversion.getFeetMinute(-1.5f));
		// Index 4 is past the defined colours and yields 0.
		int[] colours = { Color.BLACK, Color.WHITE, Color.GREEN, Color.GRAY, 0 };
		for (int i = 0; i < colours.length; i++)
			assertEquals(colours[i], Utils.getPrefColor(i));
	}

	@Test
	public void flightTimeGlideRatioAndTabSwapOnTheDataTab() {
		AppRun run = new AppRun();
		// From the control tab the first swap goes to the map tab, and later swaps alternate
		// between map and data.
		EarFlyTabActivity.swapTab();
		assertEquals(1, run.tabs.getTabHost().getCurrentTab());
		EarFlyTabActivity.swapTab();
		assertEquals(2, run.tabs.getTabHost().getCurrentTab());
		EarFlyTabActivity.swapTab();
		assertEquals(1, run.tabs.getTabHost().getCurrentTab());
		run.tabs.getTabHost().setCurrentTab(2);
		TextView time = (TextView) run.data().findViewById(R.id.flight_time);
		TextView ratio = (TextView) run.data().findViewById(R.id.finest_label);

		FlyData.setFlightStart(1000000);
		// 3,725,000 ms is 1 h 2 min 5 s.
		FlyData.setFlightStop(1000000 + 3725000);
		run.run(200);
		assertEquals("01:02:05", time.getText().toString());
		// 25 h 1 min elapsed shows as 01:01:00; whole days are dropped.
		FlyData.setFlightStop(1000000 + 25 * 3600000L + 60000);
		run.run(200);
		assertEquals("hours wrap at 24", "01:01:00", time.getText().toString());

		FlyData.setVarioOk(true);
		FlyData.getFlyNetData().add(new FlyNetData(0, 6670000, 46500000, 900, new Date(), 90000, 0, 36, 0, 900, 5));
		FlyData.setVSpeed(-2f);
		run.run(700);
		// 36 km/h (10 m/s) over -2 m/s gives -5; smoothed from 0: (0 - 15) / 4 = -3.75
		assertEquals("3", ratio.getText().toString());
		FlyData.setVSpeed(3.6f);
		run.run(2800);
		assertEquals("climbing shows no ratio", "--", ratio.getText().toString());
	}
}
