/*
 * Runs the app end to end against a FlyNet server stub: a logged-in pilot's flight is opened on
 * the server, track points and thermals are uploaded, a second pilot's position comes back as a
 * friend, and stopping the flight closes the session. One server is created for the class with two
 * accounts written as user:password. The helper call plays the second pilot, bob, by calling that
 * server directly. Order matters: the network must read connected and the vario must be connected
 * before take-off, and points are fed only once the flight has a net id.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;

import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.FlyNetServer;
import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class FlyNetTrackingTest {
	/**
	 * Created once in startService; the test reads its points, thermals and calls collections to
	 * see what the app sent.
	 */
	static FlyNetServer server;

	@BeforeClass
	public static void startService() throws Exception {
		server = AppRun.service("ann:secret", "bob:pw");
	}

	/** Another pilot's client. */
	static Object call(String method, String user, String password, Object... args) throws Exception {
		// Calls method on the server as the given user, passing args as name and value pairs, and
		// asks for the retour result as an Integer.
		return AppRun.soap(server, method, "retour", Integer.class, user, password, args).getResponse();
	}

	@Test
	public void flightIsSharedFriendsAndThermalsComeBackAndSessionEnds() throws Exception {
		// Written before AppRun starts so the app logs in as ann; calib_auto is off so take-off
		// does not recalibrate the altitude, as CalibrationTest shows it would.
		RuntimeEnvironment.getApplication().getSharedPreferences("earfly_pref", 0).edit()
				.putString("user", "ann").putString("password", "secret").putBoolean("calib_auto", false).commit();
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.runUntil(() -> ControlActivity.getNetStat() == ControlActivity.NET_CONNECTED);
		run.connect(vario);
		// 400 pressure lines of a 2 m/s climb, 40 s at 100 ms a line; the first is sent before
		// take-off.
		String[] climb = AppRun.climb(400, 2.0);
		run.lines(vario, climb[0]);
		run.takeOff(46.5, 6.67);
		// A net id other than -1 means the flight has a FlyNet session; it goes back to -1 when
		// the session ends.
		run.runUntil(() -> FlyData.getNetID() != -1);

		// Feeds the climb in batches of 21 lines, each followed by a fix; for example i = 210 puts
		// the fix at 46.5024 and 542 m. The last batch, i = 399, holds only climb[399].
		for (int i = 0; i < climb.length; i += 21) {
			run.lines(vario, java.util.Arrays.copyOfRange(climb, i, Math.min(i + 21, climb.length)));
			run.fix(46.5003 + i * 0.00001, 6.67, 500 + i / 5, 4, 0, 5);
		}
		assertTrue(FlyData.getThermicSets().size() > 0);
		// Tolerates one local point not yet on the server, and needs at least one uploaded
		// thermal.
		run.runUntil(() -> server.points.size() >= FlyData.getFlyNetData().size() - 1 && !server.thermals.isEmpty());

		// bob opens his own session; its id is passed to AddFlyData.
		int bob = (Integer) call("StartFlySession", "bob", "pw", "startdate", new Date(), "wingtype", 0, "private", 0);
		Vector<DataSet> point = new Vector<DataSet>();
		point.add(new DataSet(1, 6680000, 46510000, 1800f, new Date(), 80000, 90f));
		assertEquals(1, call("AddFlyData", "bob", "pw", "sessionid", bob, "datasets", point));

		// bob must be the app's only friend, and thermals must come back from FlyNet as well.
		run.runUntil(() -> FlyData.getFriendDataSets().size() == 1 && FlyData.getFlyNetThermicSets().size() > 0);
		assertEquals("bob", FlyData.getFriendDataSets().get(0).getName());
		assertEquals(46510000, FlyData.getFriendDataSets().get(0).getDataSet().getLatitude());
		run.tabs.getTabHost().setCurrentTab(2);
		run.run(2100);
		assertEquals("1", ((TextView) run.data().findViewById(R.id.flynet_friends)).getText().toString());

		run.tabs.getTabHost().setCurrentTab(0);
		// Clicking bt_start during the flight stops it: the net id returns to -1, a toast confirms
		// it and the server records EndFlySession.
		run.control().findViewById(R.id.bt_start).performClick();
		run.runUntil(() -> FlyData.getNetID() == -1);
		assertEquals("Flight closed on FlyNet", ShadowToast.getTextOfLatestToast());
		assertTrue(server.calls.contains("EndFlySession"));
	}
}
