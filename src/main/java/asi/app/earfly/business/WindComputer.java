package asi.app.earfly.business;

import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;

import java.util.ArrayList;
import java.util.Vector;

/**
 * WindComputer class.
 */

public class WindComputer {
	
	public static final int LIST_LIMIT = 30;
	private static final int CHECK_ANGLE_LIMIT = 4;
	private Vector <FlyNetData> m_FlyNetData;
	private ArrayList<WindDirItem> m_windDirList;
	
	/**
	 * Runs only with at least 30 samples and uses the last 29 consecutive pairs. Each item is the
	 * change in horizontal speed along the heading.
	 */
	public void checkWind() {
		
		m_FlyNetData = FlyData.getFlyNetData();
		
		if(m_FlyNetData.size() >= LIST_LIMIT) {
					
			m_windDirList = new ArrayList<WindDirItem>();
									
			try {
				for(int i = (m_FlyNetData.size()-1); i > (m_FlyNetData.size()-LIST_LIMIT); i--) {
					float gpsSpeed = m_FlyNetData.get(i).getHSpeed() - 
							m_FlyNetData.get(i-1).getHSpeed();

					float degree = (float) (m_FlyNetData.get(i).getDirection() * Math.PI / 180);
					m_windDirList.add(new WindDirItem(degree, gpsSpeed, true));
				}
			}
			catch(Exception e) {
				// If the data changes while being read, this run leaves the wind unchanged.
				return;
			}
			

			
			int angleCheck = 0;
			double angleLimit = (Math.PI/2);
			//travel all wind direction
			for(WindDirItem windSpeed : m_windDirList) {
				
				//check the angle for each data
				for(int i = 0; i < CHECK_ANGLE_LIMIT; i++) {
					// Adding pi maps the angle into the range 0 to 2 pi. Each quarter sets one bit
					// from 0 to 3.
					if((windSpeed.getAngle()+Math.PI) > (i*angleLimit) && 
							(windSpeed.getAngle()+Math.PI) <= ((i+1)*angleLimit)) {
							angleCheck |= 1 << i;
					}
				}						

			}
			
			//if all quadrant present, compute wind
			if(angleCheck == 15) {
				ComputeWind(m_windDirList);				
			}

		}
	}
	
	/**
	 * Given the arraylist of wind direction,
	 * compute the wind from the sum of the components,
	 * then send it to FlyData class.
	 */
	private void ComputeWind(ArrayList<WindDirItem> winDirList) {
		
		float dx = 0;
		float dy = 0;
		
		for(WindDirItem wind : winDirList) {
			// Vector sum of all items. Its angle and length become the wind.
			dx += wind.getDx();
			dy += wind.getDy();
		}
		
		WindDirItem windDir = new WindDirItem(dx, dy, false);
		
		FlyData.setWindDirection(windDir);
		
	}
	
}
