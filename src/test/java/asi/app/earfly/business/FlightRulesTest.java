/*
 * Checks flight tracking rules below the screens: when a flight counts as started, when the flight
 * filter reports a stop, when enough points give a wind, how wind items convert between polar and
 * vector form, how IGC files are named, and how B records are written. Several tests share the
 * static FlyData store and the FilesManager singleton, so each test clears or sets the parts it
 * reads.
 */
package asi.app.earfly.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.dataacces.FilesManager;
import asi.app.earfly.igc.IGCWriter;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.FlightFilter;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class FlightRulesTest {

	/**
	 * Builds a point at one fixed position and altitude with the current time, and varies only the
	 * horizontal speed, vertical speed and direction that the tests look at.
	 */
	private static FlyNetData point(float hSpeed, float vSpeed, float direction) {
		return new FlyNetData(0, 6670000, 46500000, 900, new Date(), 90000, direction, hSpeed, vSpeed, 900, 5);
	}

	@Test
	public void startNeedsSpeedOver8AndTwoAccurateFixesAndSlowClimbIsNoThermal() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.connect(vario);
		run.fix(46.5, 6.67, 500, 0, 0, 5);
		run.run(2000);
		run.control().findViewById(R.id.bt_start).performClick();
		// An accuracy of 30 is too coarse. At 5 m/s (18 km/h) the speed is enough, but the start
		// needs both this fix and the one before it to be accurate.
		run.fix(46.5001, 6.67, 500, 5, 0, 30);
		run.run(2000);
		run.fix(46.5002, 6.67, 500, 5, 0, 5);
		run.run(2000);
		assertFalse("the fix before the last is not accurate", FlyData.isFlying());
		run.fix(46.5003, 6.67, 500, 5, 0, 24);
		run.run(2000);
		// An accuracy of 24 passes, and together with the accuracy-5 fix before it the start is
		// taken.
		assertTrue(FlyData.isFlying());

		// 0.8 m/s for 30 s: 16 m over 20 s is under the 18 m a thermal needs
		run.lines(vario, AppRun.climb(300, 0.8));
		assertEquals(0, FlyData.getThermicSets().size());
	}

	@Test
	public void flightFilterStopsAfterTenStillChecksPast150Points() {
		Vector<FlyNetData> points = new Vector<FlyNetData>();
		FlightFilter filter = new FlightFilter(points);
		// With exactly 150 points the filter never reports a stop, however many checks run.
		for (int i = 0; i < 150; i++)
			points.add(point(0, 0, 0));
		for (int i = 0; i < 12; i++)
			assertFalse(filter.checkUpdate());
		// The 151st point is slow enough to count as still (0.5 horizontal, 0.1 vertical), and the
		// eleventh check after it reports the stop.
		points.add(point(0.5f, 0.1f, 0));
		for (int i = 0; i < 10; i++)
			assertFalse(filter.checkUpdate());
		assertTrue(filter.checkUpdate());
		points.add(point(5, 0, 0));
		assertFalse("moving resets the count", filter.checkUpdate());
	}

	@Test
	public void windNeedsThirtyPointsInAllFourQuadrants() {
		FlyData.setWindDirection(null);
		Vector<FlyNetData> points = FlyData.getFlyNetData();
		points.clear();
		for (int i = 0; i < 30; i++)
			points.add(point(30 + (i % 3), 0, (i * 30) % 180));
		new WindComputer().checkWind();
		assertNull("three quadrants only", FlyData.getWindDirection());
		points.clear();
		for (int i = 0; i < 29; i++)
			points.add(point(30 + (i % 3), 0, i * 30));
		new WindComputer().checkWind();
		assertNull("29 points", FlyData.getWindDirection());
		points.add(point(31, 0, 29 * 30));
		new WindComputer().checkWind();
		assertTrue(FlyData.getWindDirection().getValue() > 0);
	}

	@Test
	public void windItemsConvertBetweenPolarAndVector() {
		WindDirItem polar = new WindDirItem((float) (Math.PI / 2), 2, true);
		// An angle of pi/2 puts the whole value on the x component: dx is the value times
		// sin(angle), and dy is the value times cos(angle).
		assertEquals(2, polar.getDx(), 1e-5);
		assertEquals(0, polar.getDy(), 1e-5);
		WindDirItem shifted = new WindDirItem((float) (1.5 * Math.PI), 1, true);
		// Angles above pi come back shifted by 2 pi, so 1.5 pi reads as -pi/2.
		assertEquals(-Math.PI / 2, shifted.getAngle(), 1e-5);
		WindDirItem vector = new WindDirItem(3, 4, false);
		assertEquals(5, vector.getValue(), 1e-5);
		// When the item is built from components, the value is their hypotenuse (3 and 4 give 5)
		// and the angle is atan2(dx, dy).
		assertEquals(Math.atan2(3, 4), vector.getAngle(), 1e-5);
		WindDirItem south = new WindDirItem(new GpsData(0, 0, -1, 0));
		// When the item is built from GPS data, the angle is turned by pi: atan2(-1, 0) is -pi/2,
		// and adding pi gives pi/2.
		assertEquals(Math.atan2(-1, 0) + Math.PI, south.getAngle(), 1e-5);
		assertEquals(1, south.getValue(), 1e-5);
	}

	@Test
	public void igcFilesAreNamedByDayAndNumbered() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FilesManager files = FilesManager.getInstance();
		files.setContext(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 10; i++)
			files.saveFile("0", "B");
		Calendar today = Calendar.getInstance();
		// The day prefix is the last digit of the year, then the month (1 to 12) and the day of
		// the month, each as one character looked up in the digits-then-letters strings, so month
		// 12 gives C.
		String day = (today.get(Calendar.YEAR) % 10) + Character.toString("0123456789ABC".charAt(today.get(Calendar.MONTH) + 1))
				+ Character.toString("0123456789ABCDEFGHIJKLMNOPQRSTUV".charAt(today.get(Calendar.DAY_OF_MONTH)));
		assertEquals(day + "flyn1.igc", files.getFilesList().get(0).getName());
		// The number after flyn is a single character: files 1 to 9 take digits and the tenth file
		// takes A.
		assertEquals(day + "flyn9.igc", files.getFilesList().get(8).getName());
		assertEquals(day + "flynA.igc", files.getFilesList().get(9).getName());
		files.deleteFile(day + "flyn1.igc");
		files.saveFile("0", "B");
		assertEquals("deleted rows still count", day + "flynB.igc", files.getFilesList().get(9).getName());
	}

	@Test
	public void bRecordsCarryTimePositionAltitudesAndAccuracy() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IGCWriter writer = new IGCWriter(out, RuntimeEnvironment.getApplication());
		// 2026-05-16 12:34:56 UTC
		writer.printPosition(1778934896000L, -33.8568, -70.25, -12, 1200, 845.6f);
		writer.printPosition(1778934897000L, 45.99999999, 6.5, 2300, 7, 2301f);
		writer.printFooter();
		String[] lines = out.toString().split("\r\n");
		// After the time, position and A flag come the pressure altitude 845.6 rounded to 00846,
		// the GNSS altitude -12 written as -0012, and the accuracy 1200 capped at 999.
		assertEquals("B1234563351408S07015000WA00846-0012999", lines[0]);
		// 45.99999999 degrees rounds to 60.000 minutes, which carries into 46 degrees 00.000; the
		// accuracy 7 is padded to 007.
		assertEquals("B1234574600000N00630000EA0230102300007", lines[1]);
	}
}
