/*
 * Manages one RFCOMM link at a time. connect cancels any current threads and starts a
 * ConnectThread; on success that thread hands its socket to connected, which starts a
 * ConnectedThread that reads until the stream ends or fails. m_state and the two thread fields are
 * guarded by the service's monitor. A thread reports its end through connectionEnded, which
 * ignores threads that are no longer current. Callers see progress only as handler messages: state
 * changes, device name and address, written buffers and received lines.
 */
package asi.app.earfly.dataacces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial link to the vario over Bluetooth RFCOMM. Connecting and reading run on their own
 * threads; every change and every received line goes to the BluetoothHandler.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States, as BluetoothHandler and ControlActivity read them
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothHandler m_handler;
	private int m_state = STATE_NONE;
	private ConnectThread m_connectThread;
	private ConnectedThread m_connectedThread;

	public BluetoothService(Context context, BluetoothHandler handler) {
		m_handler = handler;
	}

	public synchronized int getState() {
		return m_state;
	}

	private synchronized void setState(int state) {
		m_state = state;
		// arg1 carries the new state; arg2 is unused and set to -1.
		m_handler.obtainMessage(BluetoothHandler.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		m_connectThread = new ConnectThread(device);
		m_connectThread.start();
		// The new thread can only reach connected under this same monitor, so CONNECTING is always
		// reported before CONNECTED.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		m_connectThread = null;
		m_connectedThread = new ConnectedThread(socket);
		m_connectedThread.start();

		Message msg = m_handler.obtainMessage(BluetoothHandler.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothHandler.MSG_DEVICE_NAME, device.getName());
		bundle.putString(BluetoothHandler.MSG_DEVICE_MAC, device.getAddress());
		msg.setData(bundle);
		// The name-and-address message is queued before the CONNECTED state change, so the handler
		// receives them in that order.
		m_handler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/**
	 * Called only from synchronized methods. Closing a socket makes the thread's blocking connect
	 * or read fail so it finishes, and because the fields are nulled here, its later
	 * connectionEnded call reports nothing.
	 */
	private void cancelThreads() {
		if (m_connectThread != null) {
			m_connectThread.cancel();
			m_connectThread = null;
		}
		if (m_connectedThread != null) {
			m_connectedThread.cancel();
			m_connectedThread = null;
		}
	}

	public synchronized void disconnect() {
		cancelThreads();
		setState(STATE_NONE);
	}

	public synchronized void stop() {
		disconnect();
	}

	/**
	 * Writes the text to the vario; nothing is sent while not connected.
	 */
	public void sendBluetoothMessage(String message) {
		ConnectedThread thread;
		synchronized (this) {
			if (m_state != STATE_CONNECTED)
				return;
			// The thread is taken under the lock but written to outside it, so a blocking write
			// does not hold the monitor that connect and connectionEnded need.
			thread = m_connectedThread;
		}
		thread.write(message.getBytes());
	}

	private synchronized void connectionEnded(Thread thread) {
		// A thread cancelled by disconnect or a new connect is no longer current: nothing to report.
		if (thread == m_connectThread || thread == m_connectedThread) {
			m_connectThread = null;
			m_connectedThread = null;
			setState(STATE_NONE);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice m_device;
		private BluetoothSocket m_socket;

		ConnectThread(BluetoothDevice device) {
			m_device = device;
		}

		public void run() {
			try {
				m_socket = m_device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				m_socket.connect();
			} catch (IOException e) {
				Log.d(TAG, "connect failed: " + e.getMessage());
				cancel();
				connectionEnded(this);
				return;
			}
			synchronized (BluetoothService.this) {
				// If a disconnect or a newer connect replaced this thread while its socket was
				// connecting, this link is not reported.
				if (m_connectThread != this)
					return;
				connected(m_socket, m_device);
			}
		}

		void cancel() {
			try {
				if (m_socket != null)
					m_socket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket m_socket;
		private InputStream m_in;
		private OutputStream m_out;

		ConnectedThread(BluetoothSocket socket) {
			m_socket = socket;
			try {
				m_in = socket.getInputStream();
				m_out = socket.getOutputStream();
			} catch (IOException e) {
				Log.d(TAG, "no streams: " + e.getMessage());
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			LineSplitter splitter = new LineSplitter();
			try {
				int count;
				// Ends on end of stream (-1) or on an IOException, which includes the socket being
				// closed by cancel; either way connectionEnded follows.
				while ((count = m_in.read(buffer)) != -1)
					splitter.add(buffer, count);
			} catch (IOException e) {
				Log.d(TAG, "connection lost: " + e.getMessage());
			}
			connectionEnded(this);
		}

		void write(byte[] bytes) {
			try {
				m_out.write(bytes);
				m_out.flush();
				// Reported only after a successful flush; a failed write is only logged and leaves
				// the state unchanged.
				m_handler.obtainMessage(BluetoothHandler.MESSAGE_WRITE, -1, -1, bytes).sendToTarget();
			} catch (IOException e) {
				Log.d(TAG, "write failed: " + e.getMessage());
			}
		}

		void cancel() {
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Cuts the received bytes into lines: each line, without its CR/LF ending, goes to the handler
	 * as one MESSAGE_READ. arg2 is the time in ms since the previous pressure line, shared evenly by
	 * the pressure lines of one read (a read in the same millisecond keeps the last interval).
	 */
	class LineSplitter {
		/**
		 * Keeps a partial line across reads, so a line split between two buffers is joined on a
		 * later add.
		 */
		private final StringBuilder m_line = new StringBuilder();
		private long m_lastPressureTime = SystemClock.uptimeMillis();
		private int m_pressureInterval = 0;

		void add(byte[] bytes, int count) {
			java.util.List<String> lines = new java.util.ArrayList<String>();
			int pressures = 0;
			for (int i = 0; i < count; i++) {
				// Each byte becomes one char from 0 to 255, with no multi-byte decoding.
				char c = (char) (bytes[i] & 0xFF);
				if (c == '\n') {
					int end = m_line.length();
					if (end > 0 && m_line.charAt(end - 1) == '\r')
						m_line.setLength(end - 1);
					// Empty lines, including a lone CRLF, are dropped and not counted.
					if (m_line.length() > 0) {
						String line = m_line.toString();
						lines.add(line);
						if (line.startsWith(BluetoothHandler.BT_CMD_PRS))
							pressures++;
					}
					m_line.setLength(0);
				} else
					m_line.append(c);
			}
			long now = SystemClock.uptimeMillis();
			if (pressures > 0 && now > m_lastPressureTime) {
				// The cast binds before the division: 300 ms since the last pressure read, with 3
				// pressure lines in this read, gives 100 ms each.
				m_pressureInterval = (int) (now - m_lastPressureTime) / pressures;
				m_lastPressureTime = now;
			}
			for (String line : lines)
				m_handler.obtainMessage(BluetoothHandler.MESSAGE_READ, line.length(), m_pressureInterval, line.getBytes()).sendToTarget();
		}
	}
}
