/*
 * Checks moving between tabs with buttons and with the proximity sensor, and both ways of
 * quitting. With a network flight open, quitting first asks whether to end the flight. The final
 * quit reaches System.exit, which quitting intercepts through a SecurityManager so that the state
 * left behind can be checked: zoom saved, notification cancelled, GPS requests removed, sound
 * manager finish flag set, network id reset and control timer handler cleared.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.KeyEvent;

import asi.app.earfly.AppRun;
import asi.app.earfly.EarFlyApp;
import asi.app.earfly.R;
import asi.app.earfly.business.SoundManager;
import asi.app.earfly.dataacces.FlyNetHandler;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.CommonInit;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class QuitNavigationTest {

	/** Quitting ends the process; here the exit is refused so the test keeps its JVM. */
	static class ExitRefused extends SecurityException {
		ExitRefused() {
			super("exit");
		}
	}

	/**
	 * Runs action under a SecurityManager that refuses only exit; the action must reach
	 * System.exit or the test fails, and the previous manager is restored in every case.
	 */
	@SuppressWarnings("removal")
	private static void quitting(Runnable action) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every permission keeps the app and the test runner working while this
			// manager is installed.
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitRefused();
			}
		});
		try {
			action.run();
			fail("the app did not quit");
		} catch (ExitRefused e) {
		} finally {
			System.setSecurityManager(before);
		}
	}

	/**
	 * Sends one proximity reading to every registered listener; 0 is near, and the test uses 5 as
	 * far.
	 */
	private static void proximity(AppRun run, float distance) {
		SensorManager sensors = (SensorManager) run.tabs.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { distance }).build());
	}

	@Test
	public void navigationAndQuitWithOrWithoutAnOpenSession() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		SensorManager phone = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(phone).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		AppRun run = new AppRun();
		// Back on the control tab is consumed and does not close the activity.
		assertTrue(run.control().onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(run.control().isFinishing());
		run.control().findViewById(R.id.bt_go_map).performClick();
		assertEquals(1, run.tabs.getTabHost().getCurrentTab());
		run.tabs.getTabHost().setCurrentTab(0);
		run.control().findViewById(R.id.bt_go_data).performClick();
		assertEquals(2, run.tabs.getTabHost().getCurrentTab());

		// Each near reading from the data tab or the map tab swaps between them; the far reading
		// changes nothing, and the control tab never moves.
		proximity(run, 0);
		assertEquals(1, run.tabs.getTabHost().getCurrentTab());
		proximity(run, 5);
		assertEquals("far is not near", 1, run.tabs.getTabHost().getCurrentTab());
		proximity(run, 0);
		assertEquals(2, run.tabs.getTabHost().getCurrentTab());
		run.tabs.getTabHost().setCurrentTab(0);
		proximity(run, 0);
		assertEquals("never from the control tab", 0, run.tabs.getTabHost().getCurrentTab());

		run.connect(vario);
		run.takeOff(46.5, 6.67);
		run.fix(46.501, 6.67, 500, 5, 0, 5);
		run.run(2000);
		// An id reply of 7 opens a network session, so quit asks about the open flight.
		CommonInit.m_flyNetHandler.obtainMessage(FlyNetHandler.GET_ID_SOAP, 1, 0, 7).sendToTarget();
		run.run(10);
		shadowOf(run.map()).clickMenuItem(R.id.quit);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A FlyNet flight is open. End the flight?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.run(10);
		assertFalse("YES ends the flight", FlyData.isFlying());

		GoogleMap map = (GoogleMap) AppRun.field(MyMapActivity.class, "m_Map");
		// Zoom 11, set just before quitting, is what must be saved as the zoom preference.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.5, 6.67), 11));
		shadowOf(run.data()).clickMenuItem(R.id.quit);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		quitting(() -> {
			// The negative button is expected to lead to System.exit, which quitting refuses.
			again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			run.run(10);
		});
		assertEquals(11, run.app.getSharedPreferences("earfly_pref", 0).getInt("zoom", 0));
		assertNull(shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(EarFlyApp.NOTIFICATION_ID));
		assertTrue(shadowOf(run.app.getSystemService(LocationManager.class)).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue((Boolean) AppRun.field(SoundManager.class, "m_finishThread"));
		assertEquals(-1, FlyData.getNetID());
		assertNull(AppRun.field(ControlActivity.class, "m_timerHandler"));
	}
}
