/*
 * Starts the app with Bluetooth off and a vario MAC already saved, and checks the enable request
 * and the reconnection. Start-up asks Android to enable Bluetooth. Refusing shows an alert whose
 * positive button asks again. Once Bluetooth is on and the result is reported OK, the saved vario
 * is connected without the device button being clicked.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;

import asi.app.earfly.AppRun;
import asi.app.earfly.activity.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class VarioLinkTest {

	@Test
	public void bluetoothOffAsksToEnableAndSavedVarioIsReconnected() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Saved before AppRun starts so the app has a vario to reconnect to.
		RuntimeEnvironment.getApplication().getSharedPreferences("earfly_pref", 0).edit().putString("dev_mac", "00:11:22:33:44:55").commit();
		AppRun run = new AppRun();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(run.app).getNextStartedActivity().getAction());

		// Reports that the user refused the enable request.
		run.control().onActivityResult(2, Activity.RESULT_CANCELED, null);
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bluetooth is not enabled", shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the next started activity is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(run.app).getNextStartedActivity().getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		run.control().onActivityResult(2, Activity.RESULT_OK, null);
		// 5 s of run time, then waits until the button shows the connection.
		run.run(5000);
		AppRun.waitFor(() -> ControlActivity.getEarFlyButton().getText().toString().equals("Connected to EarFly XC"));
		assertEquals(3, asi.app.earfly.utils.CommonInit.m_bluetoothService.getState());
	}
}
