/*
 * Checks the vario sound path: arming sends the beep-off command to the device, a climb makes the
 * sound manager fill a tone buffer, and vario preference 2 adds vibration. With vario_beep set,
 * arming sends beep-on and mutes the phone's own sound. The sound manager is reached by reflection
 * through the Bluetooth handler's pressure manager, so these private field names must stay as they
 * are.
 */
package asi.app.earfly.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import asi.app.earfly.AppRun;
import asi.app.earfly.utils.CommonInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class VarioSoundTest {

	/**
	 * Reads private fields by name: the handler's m_pressureManager, then that manager's
	 * m_soundManager.
	 */
	private static Object soundManager() {
		return AppRun.field(AppRun.field(CommonInit.m_bluetoothHandler, "m_pressureManager"), "m_soundManager");
	}

	@Test
	public void climbPlaysToneVibratesInMode2AndDeviceBeepSilencesPhone() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.connect(vario);
		run.fix(46.5, 6.67, 500, 0, 0, 5);
		run.control().findViewById(asi.app.earfly.R.id.bt_start).performClick();
		// vario_beep is off here, so arming tells the device not to beep.
		assertTrue(vario.commands().contains("_BIP_OFF"));

		run.lines(vario, AppRun.climb(40, 3.0));
		// the tone written to the AudioTrack it plays
		AppRun.waitFor(() -> (Integer) AppRun.field(soundManager(), "m_old_numSamples") > 0);
		short[] tone = (short[]) AppRun.field(soundManager(), "m_generatedSnd");
		// A sample a third of the way into the buffer is non-zero, so the buffer holds a tone and
		// not silence.
		assertTrue(tone.length > 0 && tone[tone.length / 3] != 0);

		SoundManager.setVarioPref(2);
		Vibrator vibrator = (Vibrator) run.app.getSystemService(Context.VIBRATOR_SERVICE);
		// Sending one line, the 41st of a 41-line climb, is enough for a vibration longer than 175
		// ms.
		run.lines(vario, AppRun.climb(41, 3.0)[40]);
		AppRun.waitFor(() -> shadowOf(vibrator).getMilliseconds() > 175);

		run.control().findViewById(asi.app.earfly.R.id.bt_start).performClick(); // disarm
		run.app.getSharedPreferences("earfly_pref", 0).edit().putBoolean("vario_beep", true).commit();
		run.control().findViewById(asi.app.earfly.R.id.bt_start).performClick();
		assertTrue(vario.commands().contains("_BIP_ON"));
		assertFalse((Boolean) AppRun.field(SoundManager.class, "m_enable"));
		// One _BIP_ command is sent for each arming, and none on disarm.
		assertEquals(2, vario.commands().stream().filter(c -> c.startsWith("_BIP_")).count());
	}
}
