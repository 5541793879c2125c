/*
 * Keeps the last battery level and a charging flag, and maps the two to a status drawable for a
 * level on a 0 to 10 scale. setInCharge(true) starts the charging display, and repeated
 * updateChargeFilter calls end it unless setInCharge(true) comes again.
 */
package asi.app.earfly.model;

import asi.app.earfly.R;

public class BatteryInfo {

	public static final int NO_VAL = -1;
	public static final int LOW_BAT_VAL = 10;
	public static final int MED_BAT_VAL = 30;
	private static final float FILTER_DURATION_S = 4.0f;


	/**
	 * Stays at NO_VAL (-1) until a value is set; -1 matches no case in getImage, so the unknown
	 * icon is shown.
	 */
	int m_value = NO_VAL;

	private int m_chargeFilter = 0;
	private boolean m_inCharge = false;

	public BatteryInfo() {
	}

	public void addValue( int voltageValue) {
		m_value = voltageValue;
	}
	
	public int getImage() {
		int image = R.drawable.stat_sys_battery_unknown;

		// Any level outside 0 to 10 falls through both switches and keeps the unknown image; while
		// charging, level 0 maps to the 10 percent animation.
		if ( !m_inCharge)
		switch ( m_value) {
		case 0:
			image = R.drawable.stat_sys_battery_0;
			break;
		case 1:
			image = R.drawable.stat_sys_battery_10;
			break;
		case 2:
			image = R.drawable.stat_sys_battery_20;
			break;
		case 3:
		case 4:
			image = R.drawable.stat_sys_battery_40;
			break;
		case 5:
		case 6:
			image = R.drawable.stat_sys_battery_60;
			break;
		case 7:
		case 8:
			image = R.drawable.stat_sys_battery_80;
			break;
		case 9:
		case 10:
			image = R.drawable.stat_sys_battery_100;
			break;
		}
		else {
			switch ( m_value)
			{
			case 0: image = R.drawable.stat_sys_battery_charge_anim10;break;
			case 1:
			case 2: image = R.drawable.stat_sys_battery_charge_anim20;break;
			case 3:
			case 4: image = R.drawable.stat_sys_battery_charge_anim40;break;
			case 5:
			case 6: image = R.drawable.stat_sys_battery_charge_anim60;	break;
			case 7:
			case 8: image = R.drawable.stat_sys_battery_charge_anim80;	break;
			case 9:
			case 10: image = R.drawable.stat_sys_battery_charge_anim100;break;
			}
		}

		return image;
	}

	public int getValue() {
		return m_value;
	}

	public void setInCharge(boolean b) {
		m_inCharge = b;
		if (b)
			m_chargeFilter = 0;
	}

	public void setValue(int value) {
		this.m_value = value;
	}

	/**
	 * Each call while charging counts up, and the ninth call (counter 9 > 8) clears the flag, so
	 * the plain level icon returns.
	 */
	public void updateChargeFilter() {
		if (m_inCharge) {
			m_chargeFilter++;
			if (m_chargeFilter > 8) {
				m_inCharge = false;
			}
		}
	}
}
