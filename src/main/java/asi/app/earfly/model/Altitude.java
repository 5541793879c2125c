/*
 * Holds one vario altitude sample together with the previous sample and its time, and applies a
 * single calibration offset, shared by every instance, to the altitude getters.
 */
package asi.app.earfly.model;

public class Altitude {

	private float m_altitude;
	private float m_lastAltitude;
	private int m_lastSampleMs;

	/**
	 * This is static, so setCalibration changes getAltitude and getLastAltitude on every existing
	 * sample at once, while getPresAltitude stays uncorrected.
	 */
	private static float m_calibration = 0;
	public static void setCalibration(int calibration) {
		Altitude.m_calibration = calibration;
	}

	public Altitude(float alt_tmp, float lastAltitude, int timeMs) {
		m_altitude = alt_tmp;
		m_lastAltitude = lastAltitude;
		m_lastSampleMs = timeMs;
	}

	public float getAltitude() {
		return m_altitude + m_calibration;
	}


	public float getCalibration() {
		return m_calibration;
	}

	public float getLastAltitude() {
		return m_lastAltitude + m_calibration;
	}


	public float getLastSampleMs() {
		return m_lastSampleMs;
	}


	public float getPresAltitude() {
		return m_altitude;
	}
}
