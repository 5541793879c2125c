/*
 * Sets up the app's shared services in static fields, so every CommonInit instance sees the same
 * ones. The constructor records the context and builds a new TrackManager each time. The Bluetooth
 * and FlyNet handlers are built only when they are still null. clean() stops the Bluetooth service
 * if one is set and clears the FlyNet fields, so the next construction rebuilds them.
 */
package asi.app.earfly.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.Toast;

import asi.app.earfly.R;
import asi.app.earfly.business.TrackManager;
import asi.app.earfly.dataacces.BluetoothHandler;
import asi.app.earfly.dataacces.BluetoothService;
import asi.app.earfly.dataacces.FlyNetHandler;
import asi.app.earfly.dataacces.FlyNetRunnable;

public class CommonInit {

	public static final boolean D = false;
	public static final boolean D2 = false;
	
	public static Context m_context;

	public static BluetoothAdapter m_bluetoothAdapter;
	public static BluetoothHandler m_bluetoothHandler;
	public static BluetoothService m_bluetoothService;
	public static FlyNetHandler m_flyNetHandler;
	public static FlyNetRunnable m_flyNetRunnable;

	public static TrackManager tm;

	public CommonInit(Context c) {
		// Initialize common blocks
		m_context = c;
		tm = new TrackManager(c);
		// Because this field is static, a handler made by an earlier instance is kept and reused.
		if (m_bluetoothHandler == null)
			m_bluetoothHandler = new BluetoothHandler(c);
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (m_bluetoothAdapter == null) {
			// The toast only informs the user; construction carries on, so later code must handle
			// a null adapter.
			Toast.makeText(c, c.getString(R.string.bt_not_enabled_leaving), Toast.LENGTH_LONG).show();
		}

		if (m_flyNetHandler == null)
			m_flyNetHandler = new FlyNetHandler(c);
		// The runnable is rebuilt on every construction, bound to whichever handler is current.
		m_flyNetRunnable = new FlyNetRunnable(m_flyNetHandler, m_context);
	}

	public void clean() {
		if (m_bluetoothService != null)
			m_bluetoothService.stop();
		m_flyNetHandler = null;
		m_flyNetRunnable = null;
	}
}
