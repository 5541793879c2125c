/*
 * Drives the device settings screen from the control tab's menu, using a Vario object. Before a
 * connection the menu only raises a toast. After a connection and a firmware line it opens
 * PreferencesActivity, filled from the device. The test edits every field, presses OK and checks
 * the stored preferences, the beep offset kept by PressureManager and the exact commands sent to
 * the Vario. Reopening then checks that the saved state is loaded again and that Back asks before
 * leaving.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.business.PressureManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	@Test
	public void menuOpensSettingsThatSaveApplyAndCommandTheVario() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		shadowOf(run.control()).clickMenuItem(R.id.flynet_pref);
		// With no device connected, the settings menu item only raises this toast.
		assertEquals("The vario must be connected", ShadowToast.getTextOfLatestToast());
		run.connect(vario);
		// The text after the _SYS word in this line is what the firmware label shows below.
		run.lines(vario, "_SYS XC1.2");

		shadowOf(run.control()).clickMenuItem(R.id.flynet_pref);
		PreferencesActivity settings = run.next(PreferencesActivity.class);
		assertEquals("XC1.2", ((TextView) settings.findViewById(R.id.label_firmware_version)).getText().toString());
		assertEquals("EarFly XC", ((EditText) settings.findViewById(R.id.et_device_name)).getText().toString());
		assertTrue(settings.findViewById(R.id.pref_txt_vario_gps_rate).isEnabled());
		((Spinner) settings.findViewById(R.id.pref_cb_sens)).setSelection(3);
		((Spinner) settings.findViewById(R.id.pref_spin_vario_sound_lvl)).setSelection(2);
		((CheckBox) settings.findViewById(R.id.pref_chk_vario_beep)).setChecked(true);
		((EditText) settings.findViewById(R.id.pref_txt_vario_gps_rate)).setText("five");
		((EditText) settings.findViewById(R.id.pref_txt_vario_start_speed)).setText("12");
		((EditText) settings.findViewById(R.id.pref_txt_vario_pilot_name)).setText("Ann");
		((EditText) settings.findViewById(R.id.et_device_name)).setText("MyVario");
		settings.findViewById(R.id.bt_device_ok).performClick();

		SharedPreferences prefs = run.app.getSharedPreferences("earfly_pref", 0);
		assertEquals(3, prefs.getInt("sens", 0));
		// The rate field held "five", which is not a number; the stored rate is expected to be 1,
		// and the same 1 is sent as the _GPSRATE command.
		assertEquals(1, prefs.getInt("vario_gps_rate", 0));
		assertEquals(12, prefs.getInt("vario_start_speed", 0));
		assertEquals("Ann", prefs.getString("vario_pilot", ""));
		assertEquals(0.6f, (Float) AppRun.field(PressureManager.class, "m_bipOffset"), 1e-6);
		// The list is the whole command stream in order, starting with the _SYS query sent on
		// connecting; the double space after _USR is part of the expected text.
		assertEquals(Arrays.asList("_SYS", "_BIP_ON", "_NMEA_OUT_ON", "_SOUND_LVL 2", "_GPSRATE 1", "_START_SPD 12",
				"_PILOT Ann", "_GLIDER Wing", "_BIP_CHG_OFF", "_USR  MyVario"), vario.commands());
		// Renaming the device raises this warning, and the settings screen closes after the save.
		assertEquals("Device renamed: scan the Bluetooth devices again", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());

		shadowOf(run.control()).clickMenuItem(R.id.flynet_pref);
		settings = run.next(PreferencesActivity.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.pref_chk_vario_beep)).isChecked());
		// Back, even with a null event, shows a confirm dialog instead of leaving at once.
		settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}
