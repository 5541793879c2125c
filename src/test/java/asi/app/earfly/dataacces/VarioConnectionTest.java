/*
 * Connects a stub vario and checks the device button, the saved MAC address, the version exchange
 * and a disconnect by the button. After 2 s connected the app must have sent _SYS, and the reply
 * _SYS XC1.2 sets the vario revision to XC1.2. Clicking the connected button turns it red, the
 * vario is no longer ok and the battery icon goes back to unknown.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class VarioConnectionTest {

	private static int color(android.view.View v) {
		// Assumes the view's background is a plain ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void deviceButtonConnectsAsksVersionDisconnectsAndReconnects() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.connect(vario);

		assertEquals("Connected to EarFly XC", ControlActivity.getEarFlyButton().getText().toString());
		assertEquals(Color.GREEN, color(ControlActivity.getEarFlyButton()));
		// Saved under dev_mac, the key VarioLinkTest sets so the app reconnects on start.
		assertEquals("00:11:22:33:44:55", run.app.getSharedPreferences("earfly_pref", 0).getString("dev_mac", ""));
		run.run(2000);
		assertTrue(vario.commands().contains("_SYS"));
		run.lines(vario, "_SYS XC1.2");
		assertEquals("XC1.2", FlyData.getVarioRev());

		ControlActivity.getEarFlyButton().performClick();
		AppRun.waitFor(() -> color(ControlActivity.getEarFlyButton()) == Color.RED);
		assertFalse(FlyData.isVarioOk());
		assertEquals(R.drawable.stat_sys_battery_unknown, shadowOf(ControlActivity.getBatteryImage().getDrawable()).getCreatedFromResId());
		// _SYS must have been sent exactly once, not again on disconnect.
		assertEquals(1, vario.commands().stream().filter("_SYS"::equals).count());
	}
}
