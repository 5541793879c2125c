/*
 * Flies simulated flights through the app harness and checks the start button's arming states and
 * the IGC files written when a flight stops. It covers the files' numbering, headers and B
 * records, and what happens when external storage is unmounted or the FlyNet folder cannot be
 * written. Each call to the flight helper ends with a click on the start button that stops the
 * flight.
 */
package asi.app.earfly.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.dataacces.FilesManager;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.IgcFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class FlightToIgcTest {

	private static String startLabel(AppRun run) {
		return ((Button) run.control().findViewById(R.id.bt_start)).getText().toString();
	}

	/**
	 * Takes off, then sends the given number of fixes, 0.001 degree apart at 5 m/s on heading 45
	 * with 2 s between them, and stops with the start button.
	 */
	private static void flight(AppRun run, int points) {
		run.takeOff(46.5, 6.67);
		for (int i = 0; i < points; i++) {
			run.fix(46.501 + i * 0.001, 6.67 + i * 0.001, 900 + i, 5, 45, 6);
			run.run(2000);
		}
		run.control().findViewById(R.id.bt_start).performClick();
	}

	@Test
	public void startWaitsForSpeedThenStopWritesNumberedIgcFiles() throws Exception {
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.connect(vario);
		run.lines(vario, AppRun.climb(3, 0));
		run.fix(46.5, 6.67, 500, 0, 0, 5);
		run.run(2000);
		run.control().findViewById(R.id.bt_start).performClick();
		// Pressing the button before any movement only arms it, and the label shows the wait until
		// enough speed is seen.
		assertEquals("Waiting for start", startLabel(run));
		run.fix(46.5001, 6.67, 500, 2, 0, 5);
		run.run(2000);
		run.fix(46.5002, 6.67, 500, 2, 0, 5);
		run.run(2000);
		assertFalse("7.2 km/h is not a start", FlyData.isFlying());
		run.control().findViewById(R.id.bt_start).performClick();
		// A second press disarms the button and brings back the Start label.
		assertEquals("Start", startLabel(run));

		run.lines(vario, AppRun.climb(3, 10));
		flight(run, 4);
		assertEquals("Start", startLabel(run));
		// The start altitude is taken from the vario's pressure altitude.
		assertEquals((int) FlyData.getVarioAlt().getAltitude(), (int) FlyData.getStartAlt());
		List<IgcFile> files = FilesManager.getInstance().getFilesList();
		assertEquals(1, files.size());
		String name = files.get(0).getName();
		assertTrue(name.endsWith("flyn1.igc"));
		// A new file is not yet synchronized and shows the off check icon.
		assertEquals(R.drawable.btn_check_buttonless_off, files.get(0).getIcon());
		File igc = new File(Environment.getExternalStorageDirectory(), "FlyNet/" + name);
		List<String> lines = Files.readAllLines(igc.toPath());
		assertTrue(lines.get(0).startsWith("A"));
		assertTrue(lines.contains("HFPLTPILOTINCHARGE:ASI"));
		// the take-off fix and 4 flight fixes
		assertEquals(5, lines.stream().filter(l -> l.startsWith("B")).count());
		// pressure altitude from the vario, then the GNSS altitude from the GPS
		String fix = "4630060N00640200EA" + String.format("%05d", Math.round(FlyData.getVarioAlt().getAltitude())) + "00900";
		// Characters 7 to 35 skip the B and the six time digits. The first fix, at 46.501 and
		// 6.67, gives 46 degrees 30.060 N and 6 degrees 40.200 E.
		assertTrue(String.valueOf(lines), lines.stream().anyMatch(l -> l.startsWith("B") && l.substring(7, 35).equals(fix)));

		flight(run, 2);
		assertTrue(FilesManager.getInstance().getFilesList().get(1).getName().endsWith("flyn2.igc"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		flight(run, 2);
		// With storage unmounted, the stop shows a toast and adds no file, so the list stays at 2.
		assertEquals("External SD card not mounted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, FilesManager.getInstance().getFilesList().size());

		// a file that cannot be written is told of, and takes no number
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "FlyNet");
		File aside = new File(Environment.getExternalStorageDirectory(), "FlyNet.aside");
		// The folder is moved aside and a plain file takes its name, so the next write fails.
		assertTrue(folder.renameTo(aside) && folder.createNewFile());
		flight(run, 2);
		assertEquals("IGC file not saved", ShadowToast.getTextOfLatestToast());
		assertTrue(folder.delete() && aside.renameTo(folder));
		flight(run, 2);
		assertTrue(FilesManager.getInstance().getFilesList().get(2).getName().endsWith("flyn3.igc"));

		run.app.getSharedPreferences("earfly_pref", 0).edit().putBoolean("start_auto", true).commit();
		// start_auto takes effect here once the first tab is selected and 2 s have run.
		run.tabs.getTabHost().setCurrentTab(0);
		run.run(2000);
		// armed by itself; the last fixes are fast, so the flight starts at once
		assertEquals("Stop", startLabel(run));
		run.fix(46.6, 6.7, 900, 5, 45, 6);
		run.control().findViewById(R.id.bt_start).performClick();
		run.run(4000);
		assertEquals("armed once only", "Start", startLabel(run));

		// two fast fixes: Start starts the flight, and Stop before any new fix saves nothing
		for (int i = 1; i <= 2; i++) {
			run.fix(46.6 + i * 0.001, 6.7, 900, 5, 45, 6);
			run.run(2000);
		}
		run.control().findViewById(R.id.bt_start).performClick();
		run.run(1000);
		assertEquals("Stop", startLabel(run));
		run.control().findViewById(R.id.bt_start).performClick();
		assertEquals("Start", startLabel(run));
		assertEquals(3, FilesManager.getInstance().getFilesList().size());
	}
}
