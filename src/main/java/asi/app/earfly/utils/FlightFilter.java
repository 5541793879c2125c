/*
 * Detects when the flight has gone still. Each checkUpdate call looks only at the newest sample in
 * the shared vector.
 */
package asi.app.earfly.utils;

import asi.app.earfly.model.FlyNetData;

import java.util.Vector;

public class FlightFilter {

	private final static int FILTER_SIZE = 150;
	private final static float TOO_LOW_VSPD = 0.2f;
	private final static float TOO_LOW_HSPD = 1;
	private final static int FILTER_LIMIT = 10;

	Vector<FlyNetData> m_flyNetData;
	int m_cpt = 0;

	public FlightFilter(Vector<FlyNetData> flyNetData) {
		m_flyNetData = flyNetData;
	}

	/**
	 * The counter advances per call, not per new sample. With |vSpeed| 0.1 and |hSpeed| 0.5 on 11
	 * calls in a row, m_cpt reaches 11 > 10 and true is returned; it only counts once the vector
	 * holds more than 150 samples.
	 */
	public boolean checkUpdate() {
		boolean ret = false;

		if (m_flyNetData != null)
			if (m_flyNetData.size() > FILTER_SIZE) {
				if ((Math.abs(m_flyNetData.lastElement().getVSpeed()) < TOO_LOW_VSPD) &&
					 (Math.abs(m_flyNetData.lastElement().getHSpeed()) < TOO_LOW_HSPD))
					m_cpt++;
				else
					m_cpt = 0;

				if (m_cpt > FILTER_LIMIT)
					ret = true;
			} else
				m_cpt = 0;

		return ret;
	}
}
