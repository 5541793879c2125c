/*
 * Stand-in for the Bluetooth vario (a device, not rebuilt here): a paired device on Robolectric's
 * Bluetooth adapter. Once the app connects, it writes the protocol lines it is given into the
 * socket the app reads, and keeps every command line the app sends.
 */
package earfly.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Vario {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public final BluetoothDevice device;
	private final BluetoothSocket socket;
	private final List<String> commands = new ArrayList<String>();
	private final StringBuilder partial = new StringBuilder();

	/** Pairs the vario with the phone's adapter and turns Bluetooth on. */
	public Vario(String name, String mac) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
	}

	/** Sends protocol lines (pressure, battery, NMEA...) to the app, each ended by CR LF. */
	public void send(String... lines) throws IOException {
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		for (String line : lines)
			out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** True once the app has read everything sent. */
	public boolean delivered() {
		try {
			return socket.getInputStream().available() == 0;
		} catch (IOException e) {
			return true;
		}
	}

	/** Every whole command line the app has sent so far. */
	public List<String> commands() throws IOException {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		while (in.available() > 0) {
			char c = (char) in.read();
			if (c == '\n') {
				commands.add(partial.toString());
				partial.setLength(0);
			} else
				partial.append(c);
		}
		return commands;
	}
}
