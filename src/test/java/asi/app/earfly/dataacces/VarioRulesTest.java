/*
 * Checks the rules behind the vario screens directly, without AppRun: pressure to altitude and
 * climb in PressureManager, hex values after a command in Utils, battery icon choice in
 * BatteryInfo, NMEA fields in GpsParser, and how BluetoothService.LineSplitter cuts a byte stream
 * into timed line messages. Each test builds its own objects, while results are read through the
 * static FlyData, so each assertion sees what the calls before it left there.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import asi.app.earfly.R;
import asi.app.earfly.business.PressureManager;
import asi.app.earfly.model.BatteryInfo;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.GpsParser;
import asi.app.earfly.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VarioRulesTest {

	@Test
	public void pressureGivesAltitudeAndClimbOfTheRightSignAndSize() {
		PressureManager manager = new PressureManager(RuntimeEnvironment.getApplication());
		// 101325 Pa is standard sea-level pressure, so the expected altitude is 0.
		manager.manageNewPressure(101325, 100);
		assertEquals(0f, FlyData.getVarioAlt().getAltitude(), 0.01f);
		// sinking 1.5 m/s: 0.15 m more pressure altitude lost every 100 ms
		for (int i = 1; i <= 100; i++)
			manager.manageNewPressure((float) asi.app.earfly.AppRun.pressure(-0.15 * i), 100);
		// The pressure now stands for -15 m; -14.9 within 0.2 is accepted, and climb between -1.55
		// and -1.25 m/s.
		assertEquals(-14.9f, FlyData.getVarioAlt().getAltitude(), 0.2f);
		assertEquals(-1.4f, FlyData.getVSpeed(), 0.15f);
		// outside -1000..9000 m the sample is dropped, the pressure kept
		manager.manageNewPressure(20000, 100);
		assertEquals(-14.9f, FlyData.getVarioAlt().getAltitude(), 0.2f);
		assertEquals(20000, FlyData.getPressure());
	}

	@Test
	public void hexValuesAreReadAfterTheCommand() {
		// 18BCD hex is 101325 and 0001A is 26; text that is not hex, as zz, gives 0 rather than an
		// exception.
		assertEquals(101325f, Utils.getFloatValue("_PRS 18BCD", true), 0);
		assertEquals(26f, Utils.getFloatValue("_TMP 0001A", true), 0);
		assertEquals(7f, Utils.getFloatValue("_BAT 7", true), 0);
		assertEquals(0f, Utils.getFloatValue("_PRS zz", true), 0);
	}

	@Test
	public void batteryIconFollowsLevelAndCharging() {
		BatteryInfo battery = new BatteryInfo();
		assertEquals(R.drawable.stat_sys_battery_unknown, battery.getImage());
		// Expected icon for each level 0 to 10: 3 and 4 share 40, 5 and 6 share 60, 7 and 8 share
		// 80, 9 and 10 share 100.
		int[] icons = { R.drawable.stat_sys_battery_0, R.drawable.stat_sys_battery_10, R.drawable.stat_sys_battery_20,
				R.drawable.stat_sys_battery_40, R.drawable.stat_sys_battery_40, R.drawable.stat_sys_battery_60,
				R.drawable.stat_sys_battery_60, R.drawable.stat_sys_battery_80, R.drawable.stat_sys_battery_80,
				R.drawable.stat_sys_battery_100, R.drawable.stat_sys_battery_100 };
		for (int level = 0; level <= 10; level++) {
			battery.addValue(level);
			assertEquals("level " + level, icons[level], battery.getImage());
		}
		// 11 is past the table and gives the unknown icon.
		battery.addValue(11);
		assertEquals(R.drawable.stat_sys_battery_unknown, battery.getImage());
		battery.addValue(3);
		battery.setInCharge(true);
		// Level 3 while charging gives the charge animation of the 40 icon; after nine
		// updateChargeFilter calls the plain 40 icon is expected again.
		assertEquals(R.drawable.stat_sys_battery_charge_anim40, battery.getImage());
		for (int i = 0; i < 9; i++)
			battery.updateChargeFilter();
		assertEquals(R.drawable.stat_sys_battery_40, battery.getImage());
	}

	@Test
	public void rmcFieldsGivePositionSpeedAndTime() {
		// Degrees are the digits before the minutes: 46 + 30.250 / 60 = 46.504166; S negates, as W
		// does for 6 + 40.400 / 60.
		assertEquals(46.50416, GpsParser.setLatitudeGPS("4630.250"), 1e-5);
		assertEquals(-46.50416, GpsParser.setTrueLatitudeGPS(46.50416, "S"), 1e-5);
		assertEquals(-6.67333, GpsParser.setTrueLongitudeGPS(GpsParser.setLongitudeGPS("00640.400"), "W"), 1e-5);
		// Knots to m/s: 10.0 × 0.5144 = 5.144.
		assertEquals(5.144f, GpsParser.setSpeed("010.0"), 0.001f);
		Calendar time = Calendar.getInstance();
		// ddmmyy: 160526 is 16 May 2026, to which the hhmmss time is added.
		time.setTime(GpsParser.setTrueDate(GpsParser.setDate("160526"), "123520.000"));
		assertEquals(2026, time.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, time.get(Calendar.MONTH));
		assertEquals(16, time.get(Calendar.DAY_OF_MONTH));
		assertEquals(35, time.get(Calendar.MINUTE));
		// NMEA time is UTC: 2026-05-16 12:35:20 UTC, whatever the phone's zone
		assertEquals(1778934920000L, time.getTimeInMillis());
	}

	@Test
	public void linesAreCutAcrossReadsWithoutTheirEndingAndTimed() {
		List<Message> read = new ArrayList<Message>();
		BluetoothHandler handler = new BluetoothHandler(RuntimeEnvironment.getApplication()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because Android recycles a message once it has been handled.
				read.add(Message.obtain(msg));
			}
		};
		// LineSplitter is an inner class, so it is created through a BluetoothService instance.
		BluetoothService.LineSplitter splitter = new BluetoothService(RuntimeEnvironment.getApplication(), handler).new LineSplitter();
		byte[] first = "_PRS 18B".getBytes();
		// The partial _PRS 18B is held and joined with CD from the next read.
		splitter.add(first, first.length);
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(250));
		// CRLF and LF both end a line, the empty line between the two LFs gives no message, and
		// _TM without an ending is held back.
		byte[] rest = "CD\r\n_BAT 7\n\n_TM".getBytes();
		splitter.add(rest, rest.length);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, read.size());
		assertEquals("_PRS 18BCD", new String((byte[]) read.get(0).obj));
		assertEquals(BluetoothHandler.MESSAGE_READ, read.get(0).what);
		// 250, the time the clock advanced before the first pressure line was complete.
		assertEquals(250, read.get(0).arg2);
		assertEquals("_BAT 7", new String((byte[]) read.get(1).obj));
		assertTrue(read.stream().noneMatch(m -> new String((byte[]) m.obj).contains("_TM")));
		// pressure lines are timed from the previous pressure line: 200 ms shared by two in one read,
		// and one read in the same millisecond keeps the last interval
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(200));
		// P 1A completes the held _TM into _TMP 1A; the two pressure lines share the 200 ms since
		// the last one, 100 ms each.
		byte[] two = "P 1A\r\n_PRS 18BCC\r\n_PRS 18BCB\r\n".getBytes();
		splitter.add(two, two.length);
		byte[] same = "_PRS 18BCA\r\n".getBytes();
		splitter.add(same, same.length);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("_TMP 1A", new String((byte[]) read.get(2).obj));
		// Messages 3 and 4 are the two pressure lines of that read, 5 the line of the later read.
		assertEquals(100, read.get(3).arg2);
		assertEquals(100, read.get(4).arg2);
		assertEquals(100, read.get(5).arg2);
	}
}
