/*
 * Turns raw pressure readings into a filtered altitude and smoothed vertical speeds stored in
 * FlyData, then decides on vario beeps. manageNewPressure converts and filters each reading,
 * derives vertical speed through three moving averages and ends with checkBip. The filters and
 * vario preferences are static, so all instances share them.
 */
package asi.app.earfly.business;

import android.content.Context;
import android.content.SharedPreferences;

import asi.app.earfly.model.Altitude;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.FloatAvg;
import asi.app.earfly.utils.Utils;

public class PressureManager {
	private static final int VSPD_FILTER_SIZE = 22;
	private static final int VSPD_FILTER_SIZE_2 = 15;
	private static final int VSPD_FILTER_SIZE_3 = 10;
	private static final int VSPD_FILTER_P = 3;
	private static final int VSPD_FILTER_P_2 = 1;
	private static final int VSPD_FILTER_P_3 = 1;
	private static final int ALT_FILTER_SIZE = 2;
	private static final int SPD2_AVG_DIVIDER = 10;
	
	public static final float ALT_MAX = 9000;
	private static final float PRS_2_ALT_LIMIT_L = -1000;
	private static final float PRS_2_ALT_LIMIT_H = 12000;
	private static final int VSPD_LIMIT = 30;
	
	private final double P1 = 0.190263;
	private final double P2 = 11880.313915910663;
	private final double VAL_101325 = 1013.25;
	
	private static float m_bipOffset;
	private static int m_down = 0;
	private static int m_avg = 0;	
	private static int m_avg2 = 0;	
	
	private float m_lastAltitude = 0.0f;
	private int m_cptAvg = 0;

	
	private SharedPreferences m_settings;
	private SoundManager m_soundManager;
	
	private static FloatAvg m_altAvg;
	private static FloatAvg m_vSpdAvg = new FloatAvg(0f, VSPD_FILTER_SIZE, VSPD_FILTER_P);
	private static FloatAvg m_vSpd2Avg;
	private static FloatAvg m_vSpd3Avg;
		
	public PressureManager(Context context) {
		m_soundManager = new SoundManager(context);
		m_settings = context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
		
		int sens = m_settings.getInt("sens", 1);
		int down = m_settings.getInt("down", 1);
		int avg = m_settings.getInt("vspeed_avg", 1);
		int avg2 = m_settings.getInt("vspeed_avg2", 1);
		
		setVarioPref(sens, down, avg, avg2);		
	}

	/**
	 * Recreating the two filters drops their history. Example: avg 1 gives a 30-sample filter (2 x
	 * 15), and avg2 1 gives 20 (2 x 10). sens 1 makes the beep step 2 x BIP_OFFSET.
	 */
	public static void setVarioPref(int sens, int down, int avg, int avg2) {
		m_bipOffset = (sens+1) * SoundManager.BIP_OFFSET;
		PressureManager.m_down = down;
		PressureManager.m_avg = avg;
		PressureManager.m_avg2 = avg2;
		m_vSpd2Avg = new FloatAvg(0f, (avg+1)*VSPD_FILTER_SIZE_2, VSPD_FILTER_P_2);
		m_vSpd3Avg = new FloatAvg(0f, (avg2+1)*VSPD_FILTER_SIZE_3, VSPD_FILTER_P_3);	
	}
	
	/**
	 * A climb at or above the threshold beeps. Failing that, sinking below the down threshold
	 * beeps unless m_down is 4. Failing that, moving more than m_bipOffset from the reference
	 * altitude decides: a rise beeps and moves the reference only with non-negative instant speed,
	 * while a drop always moves the reference but beeps only below a threshold 0.5 higher, and not
	 * when m_down is 3.
	 */
	private void checkBip() {
		float currentAlt = FlyData.getVarioAlt().getAltitude();
		if (FlyData.getVSpeed() >= SoundManager.BEEP_VSPD_THRESHOLD) {
			m_soundManager.notifyThread();
		} else if ((FlyData.getVSpeed() < (SoundManager.DOWN_BEEP_BASE + (m_down * SoundManager.DOWN_BEEP_INC))) && (m_down != 4)) {
			m_soundManager.notifyThread();
		} else {
			// Zero means no reference altitude has been set yet.
			if (m_lastAltitude == 0.0f) {
				m_lastAltitude = currentAlt;
			}
			
			if (currentAlt > (m_lastAltitude + m_bipOffset)) {
				if (FlyData.getInstantVSpeed() >= 0.0f) {
					m_soundManager.notifyThread();
					m_lastAltitude = currentAlt;
				}
			} else if (currentAlt < (m_lastAltitude - m_bipOffset)) {
				if ((FlyData.getVSpeed() < (0.5f + (SoundManager.DOWN_BEEP_BASE + (m_down * SoundManager.DOWN_BEEP_INC)))) && (m_down != 3)) {
					m_soundManager.notifyThread();
				}
			
				m_lastAltitude = currentAlt;
			} 
		}		
	}
	
	public void manageNewPressure(final float press_tmp, final int timeMs) {

		float alt_tmp;
		
		FlyData.setPressure((int) press_tmp);
		
		// Dividing by 100 turns 101325 into 1013.25, equal to the reference, which yields altitude
		// 0; lower pressure gives a higher altitude.
		alt_tmp = ((float)((Math.pow(VAL_101325, P1)-(Math.pow(press_tmp/100.0, P1)))*P2));
		
		// ALT_MAX is below the upper limit, so readings outside -1000 to 9000 return here, before
		// anything but the pressure is updated.
		if ((alt_tmp < PRS_2_ALT_LIMIT_L) || (alt_tmp > PRS_2_ALT_LIMIT_H) || (alt_tmp > ALT_MAX)) {
			return;
		}
		
		if (m_altAvg == null) {	
			m_altAvg = new FloatAvg(alt_tmp, ALT_FILTER_SIZE, 1);
		}
		final float altFiltedTmp=m_altAvg.add(alt_tmp);		
				
		// The first reading seeds the altitude so that getPresAltitude returns the first filtered
		// value, which is carried forward on every later call.
		if (FlyData.getVarioAlt().getAltitude() == FlyData.NULL_ALT) {
			FlyData.setVarioAlt(new Altitude(altFiltedTmp, altFiltedTmp, 1000));
		}
		FlyData.setVarioAlt(new Altitude(altFiltedTmp, FlyData.getVarioAlt().getPresAltitude(), timeMs));
		
		float vSpeed = m_vSpdAvg.add(Utils.createVSpeed(FlyData.getVarioAlt()));
		if (Float.isNaN(vSpeed)) {								
			vSpeed = FlyData.getVSpeed();
		}
		
		// Dead band of 0.1 around zero: 0.35 becomes 0.25, -0.3 becomes -0.2, and 0.05 becomes 0.
		if (vSpeed > 0.1f) {
			vSpeed -= 0.1f;
		} else if (vSpeed < -0.1f) {
			vSpeed += 0.1f;
		} else {
			vSpeed = 0.0f;
		}
		
		if ((vSpeed > VSPD_LIMIT) || (vSpeed < -VSPD_LIMIT)) {
			vSpeed = 0f;
		}
		FlyData.setInstantVSpeed(vSpeed);
		FlyData.setVSpeed(m_vSpd2Avg.add(vSpeed));	
		// The counter starts at 0, so the slow average takes the first sample and then every
		// tenth.
		if ((m_cptAvg % SPD2_AVG_DIVIDER) ==0) {
		  FlyData.setVSpeed2(m_vSpd3Avg.add(vSpeed));
		}
		++m_cptAvg;
				
		FlyData.setVarioOk(true);
		checkBip();
	}
	
}
