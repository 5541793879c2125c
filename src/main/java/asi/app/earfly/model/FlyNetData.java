/*
 * A network flier record that adds horizontal and vertical speed, GPS altitude and GPS accuracy to
 * the base DataSet fields. These four are set only by the full constructor; the no-argument
 * constructor leaves them at 0.
 */
package asi.app.earfly.model;

import asi.app.earfly.dataacces.DataSet;

import java.io.Serializable;
import java.util.Date;

public class FlyNetData extends DataSet implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps earlier serialized records readable while the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -8382899451587939588L;
	private float m_hSpeed = 0;
	private float m_vSpeed = 0;
	private float m_gpsAltitude = 0;
	private float m_gpsAccuracy = 0;


	public FlyNetData ()
	{
		super();
	}

	public FlyNetData (
			int id,
			int longitude,
			int latitude,
			float altitude,
			Date time,
			int pressure,
			float direction,
			float hSpeed,
			float vSpeed,
			float gpsAltitude,
			float gpsAccuracy
			)
	{
		super(id, longitude,  latitude, altitude, time, pressure, direction);

		this.m_hSpeed = hSpeed;
		this.m_vSpeed = vSpeed;
		this.m_gpsAltitude = gpsAltitude;
		this.m_gpsAccuracy = gpsAccuracy;
	}

	/**
	 * Returns this same object typed as its base class, not a copy.
	 */
	public DataSet getDataSet()
	{
		return this;
	}

	public float getGpsAccuracy() {
		return m_gpsAccuracy;
	}

	public float getGpsAltitude() {
		return m_gpsAltitude;
	}

	public float getHSpeed() {
		return m_hSpeed;
	}

	public float getVSpeed() {
		return m_vSpeed;
	}

}
