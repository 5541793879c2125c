/*
 * Debug helper whose addThermal appends one fixed ThermicSet, stamped with the current time, to
 * FlyData's shared thermal list.
 */
package asi.app.earfly.utils;

import asi.app.earfly.dataacces.ThermicSet;
import asi.app.earfly.model.FlyData;

import java.util.Date;

public class DebugTool {

	@SuppressWarnings("unused")
	public static void addThermal() {
		ThermicSet tS = new ThermicSet();
		tS.setRadius(11.1f);
		tS.setLongitude(4);
		tS.setLatitude(5);
		tS.setUserid(3);
		tS.setDate(new Date());
		FlyData.getThermicSets().add(tS);
	}

	@SuppressWarnings("unused")
	public static void addTrace() {
		float temp = 30;
		for (int j = (int) (temp + 1); j > 0; j--) {
		}
	}
}
