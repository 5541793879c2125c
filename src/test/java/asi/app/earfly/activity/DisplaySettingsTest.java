/*
 * Runs the display settings screen end to end. Before the app starts it registers proximity and
 * orientation sensors and turns off the startup help. It then opens UIActivity from the control
 * tab's menu, checks the defaults it loads, changes several options and saves. Saving is expected
 * to store the preferences, apply the background and screen-on flag at once, clear the proximity
 * switch, and finish both the settings screen and the tab activity so the tabs restart. The test
 * destroys the old tabs to check that sensors and update loops are released, rebuilds the tabs in
 * landscape from the restart intent, and checks that confirming Back leaves without saving.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import asi.app.earfly.EarFlyTabActivity;
import asi.app.earfly.AppRun;
import asi.app.earfly.R;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

	@Test
	public void displaySettingsLoadSaveApplyAndReloadTheTabs() {
		// With the startup help off before the app starts, no help dialog appears in the
		// shown-dialog list checked below.
		RuntimeEnvironment.getApplication().getSharedPreferences("earfly_pref", 0).edit().putBoolean("setting_help_startup", false).commit();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered before the app starts, so that the tab activity and the
		// compass view can find them and listen.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		AppRun run = new AppRun();
		assertTrue("help not shown when unticked", ShadowDialog.getShownDialogs().isEmpty());
		shadowOf(run.control()).clickMenuItem(R.id.ui_pref);
		UIActivity settings = run.next(UIActivity.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.ui_dialog_chk_screen_en)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.ui_dialog_proximity)).isChecked());
		// Loaded defaults: text colour at index 2 and data refresh rate at index 1.
		assertEquals(2, ((Spinner) settings.findViewById(R.id.ui_spin_text_color)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) settings.findViewById(R.id.ui_spin_send_data_ref_rate)).getSelectedItemPosition());

		((Spinner) settings.findViewById(R.id.ui_spin_bg_color)).setSelection(1);
		((Spinner) settings.findViewById(R.id.ui_spin_fix_interval)).setSelection(3);
		((CheckBox) settings.findViewById(R.id.ui_dialog_chk_screen_en)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.ui_dialog_proximity)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.ui_dialog_fullscreen)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.ui_dialog_landscape)).setChecked(true);
		settings.findViewById(R.id.bt_satellite_ok).performClick();

		SharedPreferences prefs = run.app.getSharedPreferences("earfly_pref", 0);
		assertEquals(1, prefs.getInt("bg_color", 0));
		assertEquals(3, prefs.getInt("fix_interval", 0));
		assertTrue(prefs.getBoolean("landscape_en", false));
		// Background index 1 maps to white in the Utils.getPrefColor table, and the control tab
		// gets it at once, without a restart.
		assertEquals(Color.WHITE, ((ColorDrawable) run.control().findViewById(R.id.ctrl_tab_view).getBackground()).getColor());
		// With the screen-on box unticked, the keep-screen-on flag is cleared from the tab window.
		assertEquals(0, run.tabs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertFalse(EarFlyTabActivity.m_proximityEn);
		assertTrue(settings.isFinishing());
		assertTrue("the tabs reload", run.tabs.isFinishing());
		// The restart intent is kept so the tabs can be rebuilt from it below.
		Intent reload = shadowOf(run.app).getNextStartedActivity();
		assertEquals(EarFlyTabActivity.class.getName(), reload.getComponent().getClassName());

		// the old tabs, destroyed, let go of their sensors and loops
		DataActivity data = run.data();
		// The old screens are read before destroy, since they are checked after it.
		MyMapActivity map = run.map();
		SensorEventListener compass = (SensorEventListener) AppRun.field(data.findViewById(R.id.windir), "mListener");
		assertTrue(shadowOf(sensors).hasListener(compass));
		// Destroying the launch controller must unregister the tab activity and the compass from
		// the sensor manager and remove each tab's pending update task from its handler.
		run.launch.destroy();
		assertFalse(shadowOf(sensors).hasListener(run.tabs));
		assertFalse(shadowOf(sensors).hasListener(compass));
		for (Activity screen : new Activity[] { data, map })
			assertFalse(((Handler) AppRun.field(screen, "m_handler")).hasCallbacks((Runnable) AppRun.field(screen, "mUpdateTimeTask")));

		// The landscape qualifier makes the rebuilt tabs run in landscape, where the control
		// layout is expected to be horizontal.
		RuntimeEnvironment.setQualifiers("+land");
		EarFlyTabActivity tabs = Robolectric.buildActivity(EarFlyTabActivity.class, reload).setup().get();
		// the new map tab draws on its own map
		tabs.getTabHost().setCurrentTab(1);
		MyMapActivity newMap = (MyMapActivity) tabs.getLocalActivityManager().getActivity("map");
		// The static m_Map must now be the map of the new tab, not the map of the destroyed one.
		assertEquals(((SupportMapFragment) newMap.getSupportFragmentManager().findFragmentById(R.id.map)).getMap(), AppRun.field(MyMapActivity.class, "m_Map"));
		assertTrue((tabs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		tabs.getTabHost().setCurrentTab(0);
		ControlActivity control = (ControlActivity) tabs.getLocalActivityManager().getActivity("control");
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) control.findViewById(R.id.ctrl_tab_view)).getOrientation());

		shadowOf(control).clickMenuItem(R.id.ui_pref);
		settings = run.next(UIActivity.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.ui_dialog_landscape)).isChecked());
		((CheckBox) settings.findViewById(R.id.ui_dialog_unit)).setChecked(true);
		// Back after an unsaved change shows a confirm dialog; its positive button closes the
		// screen, and the unit option is not stored.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.run(10);
		assertTrue(settings.isFinishing());
		assertFalse("not saved", prefs.getBoolean("use_nautical_unit", false));
	}
}
