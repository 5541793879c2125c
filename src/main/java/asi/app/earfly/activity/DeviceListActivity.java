/*
 * Shows each bonded Bluetooth device as a name-and-address row and returns the address of the
 * tapped row to the caller. If the user leaves without choosing, the caller gets a cancelled
 * result.
 */
package asi.app.earfly.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices; picking one returns its MAC address to the caller.
 */
public class DeviceListActivity extends ListActivity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private final ArrayList<String> m_addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so that leaving with back, or having no adapter, reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		ArrayAdapter<String> devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(device.getName() + "\n" + device.getAddress());
				// Added in step with the adapter rows, so a row's list position indexes its
				// address here.
				m_addresses.add(device.getAddress());
			}
		}
		setListAdapter(devices);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, m_addresses.get(position));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
