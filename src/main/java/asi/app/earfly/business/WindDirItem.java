/*
 * Holds one planar vector both as an angle in radians with a magnitude and as components dx and
 * dy, with each constructor deriving one form from the other. WindComputer sums the components of
 * angle-mode items and wraps the total in component mode.
 */
package asi.app.earfly.business;

/**
 * WindDirItem class.
 */
public class WindDirItem {
	
	private float m_angle;
	private float m_value;
	private float m_dx;
	private float m_dy;

	/**
	 * 
	 * @param angleOrDx
	 * @param valueOrDy
	 * @param angleMode if true: angleOrDx="angle", valueOrDy="radius"; 
	 */
	public WindDirItem(float angleOrDx, float valueOrDy, boolean angleMode) {
		
		if(!angleMode) {
			m_dx = angleOrDx;
			m_dy = valueOrDy;
			// For dx 1 and dy 1, atan2(dx, dy) gives π/4 and the value is about 1.414.
			m_angle = (float) Math.atan2(m_dx, m_dy);
			
			m_value = (float) Math.sqrt((float)(Math.pow(m_dx, 2) + (Math.pow(m_dy, 2)))); 
		}
		else {				
			// Angles above π are shifted into (-π, π]: 3π/2 becomes -π/2, so a radius of 2 gives
			// dx -2 and dy near 0.
			m_angle = (angleOrDx > Math.PI) ? (angleOrDx-((float)(2*Math.PI))) : (angleOrDx);		
			m_value = valueOrDy;

			try {
				m_dx = (float)(m_value * Math.sin(m_angle));
				m_dy = (float)(m_value * Math.cos(m_angle));
			}
			catch (Exception e) {
				m_dx = 0;
				m_dy = 0;
			}

			
		}				
		
	}

	public WindDirItem(GpsData gpsPoint) {
		// Only the angle and value are set here, so getDx and getDy return 0.
		m_angle = (float) Math.atan2(gpsPoint.getLatOffset(), gpsPoint.getLonOffset());

		if(gpsPoint.getLatOffset() < 0)
			m_angle += (float) Math.PI;

		m_value = (float) Math.sqrt((float)(Math.pow(gpsPoint.getLatOffset(), 2) + (Math.pow(gpsPoint.getLonOffset(), 2)))); 
	}

	public float getAngle() {
		return m_angle;
	}
	
	public float getDx() {
		return m_dx;
	}
	
	public float getDy() {
		return m_dy;
	}

	/**
	 * Return value of wind direction 
	 * @return Return value of wind direction .
	 */
	public float getValue() {
		return m_value;
	}
	
}
