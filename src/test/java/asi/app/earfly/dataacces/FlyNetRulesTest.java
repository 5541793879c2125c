/*
 * Exercises the FlyNet client's rules directly: ping replies setting the net state, the refused
 * session end with its save and retry dialog, and the resending of point and thermal batches until
 * the server acknowledges them. It also covers the HTTP track upload's reply handling, the parsing
 * of SOAP reply shapes, and typed SOAP calls to the FlyNetServer. Private steps of FlyNetRunnable
 * are reached by reflection, and replies are injected into the shared FlyNetHandler with the main
 * looper drained, so each reply is handled before the next assertion.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.dialog.EndFailedDialog;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.CommonInit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.FlyNetServer;

@RunWith(RobolectricTestRunner.class)
public class FlyNetRulesTest {
	static FlyNetServer server;

	@BeforeClass
	public static void startService() throws Exception {
		server = AppRun.service("ann:secret");
	}

	/**
	 * Posts a reply with arg1 set to 1 and the given object, then drains the main looper so the
	 * handler has acted before the caller checks the state.
	 */
	private static void reply(int what, Object obj) {
		CommonInit.m_flyNetHandler.obtainMessage(what, 1, 0, obj).sendToTarget();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pingRepliesSetTheNetState() {
		new AppRun();
		// A reply of 2 connects and logs in, 3 disconnects with the update toast, and -1 is a
		// login error that clears the logged flag.
		reply(FlyNetHandler.PING_SOAP, 2);
		assertEquals(ControlActivity.NET_CONNECTED, ControlActivity.getNetStat());
		assertTrue(CommonInit.m_flyNetHandler.isLogged());
		reply(FlyNetHandler.PING_SOAP, 3);
		assertEquals(ControlActivity.NET_NOT_CONNECTED, ControlActivity.getNetStat());
		assertEquals("FlyNet version error: please update the app", ShadowToast.getTextOfLatestToast());
		reply(FlyNetHandler.PING_SOAP, -1);
		assertEquals("FlyNet login error: check user and password", ShadowToast.getTextOfLatestToast());
		assertFalse(CommonInit.m_flyNetHandler.isLogged());
		// last: no reply (connecting) starts the service, whose own ping would answer the steps above
		reply(FlyNetHandler.PING_SOAP, null);
		assertEquals(ControlActivity.NET_CONNECTING, ControlActivity.getNetStat());
	}

	/**
	 * Runs the private step that queues the next batch of unsent points, on the runnable the app
	 * shares through CommonInit.
	 */
	private static void buildBatch() throws ReflectiveOperationException {
		Method build = FlyNetRunnable.class.getDeclaredMethod("executeAddFlyDataSOAP");
		build.setAccessible(true);
		build.invoke(CommonInit.m_flyNetRunnable);
	}

	/**
	 * Opens the FlyNet wait dialog, then answers the session end request with 0.
	 */
	private static void endRefused() {
		asi.app.earfly.utils.Utils.showWaitFlyNet(ControlActivity.getContext());
		reply(FlyNetHandler.GET_STOP_SOAP, 0);
	}

	@Test
	public void refusedSessionEndOffersSaveAndRetryWhilePointsAreUnsentElseTellsOfIt() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("earfly_pref", 0).edit()
				.putString("user", "ann").putString("password", "secret").commit();
		AppRun run = new AppRun();
		run.runUntil(() -> ControlActivity.getNetStat() == ControlActivity.NET_CONNECTED);
		// Only the first point goes into a batch; the other two are never built, so points are
		// still unsent when the end is refused.
		for (int i = 0; i < 3; i++) {
			FlyData.getFlyNetData().add(new FlyNetData(i, 6670000, 46500000 + i, 900, new Date(), 90000, 0, 20, 1, 905, 4));
			if (i == 0)
				buildBatch();
		}
		FlyNetHandler.enSaveOption(true);
		endRefused();
		EndFailedDialog dialog = ControlActivity.m_sendFailedDialog;
		assertTrue(dialog.isShowing());
		int saved = FilesManager.getInstance().getFilesList().size();
		dialog.findViewById(R.id.bt_send_failed_save).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(saved + 1, FilesManager.getInstance().getFilesList().size());
		// never sent: the whole track, its last point too
		String name = FilesManager.getInstance().getFilesList().get(saved).getName();
		assertEquals(3, Files.readAllLines(new File(FilesManager.getInstance().getFilesDirectory(), name).toPath()).stream()
				.filter(l -> l.startsWith("B")).count());

		endRefused();
		// A session is opened on the FlyNetServer so that the retry has a real session to close.
		FlyData.setNetID((Integer) AppRun.soap(server, "StartFlySession", "retour", Integer.class, "ann", "secret",
				"startdate", new Date(), "wingtype", 0, "private", 0).getResponse());
		dialog.findViewById(R.id.bt_send_failed_retry).performClick();
		assertFalse(dialog.isShowing());
		// The retry closes the session and resets the net ID to -1.
		run.runUntil(() -> FlyData.getNetID() == -1);
		assertEquals("Flight closed on FlyNet", ShadowToast.getTextOfLatestToast());

		// Once a batch has been built for every point, a further refusal shows only an alert and
		// not the dialog.
		buildBatch();
		endRefused();
		assertFalse(dialog.isShowing());
		assertEquals("Sending the flight failed", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** How many points or thermals the last queued request carries in its given property. */
	private static int carried(LinkedList<SoapObjectIn> queue, int property) {
		return ((java.util.Vector<?>) queue.getLast().piArrayOut.get(property).value).size();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void flyDataBatchIsResentUntilAcknowledgedAndRestartsWhenTheListShrank() throws Exception {
		new AppRun();
		FlyNetRunnable runnable = CommonInit.m_flyNetRunnable;
		Method acknowledge = FlyNetRunnable.class.getDeclaredMethod("updatePtrs", int.class, String.class, int.class);
		acknowledge.setAccessible(true);
		LinkedList<SoapObjectIn> queue = (LinkedList<SoapObjectIn>) AppRun.field(runnable, "soapQueue");
		// The queue and the point list are emptied first so that the counts below start from zero.
		queue.clear();
		FlyData.getFlyNetData().clear();
		for (int i = 0; i < 5; i++)
			FlyData.getFlyNetData().add(new FlyNetData(i, 6670000, 46500000 + i, 900, new Date(), 90000, 0, 20, 1, 905, 4));

		buildBatch();
		// arg is the end index the batch reaches: 5 for points 0 to 4.
		assertEquals(5, queue.getLast().arg);
		// A reply of "0" does not accept the batch, so the next build starts again from point 0.
		acknowledge.invoke(runnable, FlyNetHandler.ADD_DATASET_SOAP, "0", 5);
		FlyData.getFlyNetData().add(new FlyNetData(5, 6670000, 46500005, 900, new Date(), 90000, 0, 20, 1, 905, 4));
		buildBatch();
		// The new batch replaces the queued one, leaving a single request that carries all six
		// points.
		assertEquals(1, queue.size());
		assertEquals(6, queue.getLast().arg);
		assertEquals(6, carried(queue, 1));
		// "1" accepts the batch up to 6, so with no new point the next build queues nothing.
		acknowledge.invoke(runnable, FlyNetHandler.ADD_DATASET_SOAP, "1", 6);
		queue.clear();
		buildBatch();
		assertTrue(queue.isEmpty());
		FlyData.getFlyNetData().add(new FlyNetData(6, 6670000, 46500006, 900, new Date(), 90000, 0, 20, 1, 905, 4));
		buildBatch();
		// After the seventh point is added, only that point is carried, reaching index 7.
		assertEquals(7, queue.getLast().arg);
		assertEquals(1, carried(queue, 1));

		// the batch to 7 is on its way when one to 8 is built; the first is accepted, the second lost
		queue.clear();
		FlyData.getFlyNetData().add(new FlyNetData(7, 6670000, 46500007, 900, new Date(), 90000, 0, 20, 1, 905, 4));
		buildBatch();
		acknowledge.invoke(runnable, FlyNetHandler.ADD_DATASET_SOAP, "1", 7);
		queue.clear();
		// Acknowledging 7 while the batch to 8 was dropped from the queue leaves point 7 unsent,
		// so the rebuild carries it alone.
		buildBatch();
		assertEquals("point 7 is sent again", 1, carried(queue, 1));

		acknowledge.invoke(runnable, FlyNetHandler.ADD_DATASET_SOAP, "1", 8);
		// Removing six points leaves two, fewer than the acknowledged 8, so the build starts over
		// and reaches 2.
		FlyData.getFlyNetData().subList(2, 8).clear();
		buildBatch();
		assertEquals(2, queue.getLast().arg);

		// thermals alike
		Method thermals = FlyNetRunnable.class.getDeclaredMethod("executeAddThermicSOAP");
		thermals.setAccessible(true);
		queue.clear();
		FlyData.getThermicSets().clear();
		FlyData.getThermicSets().add(new ThermicSet(1, 6670000, 46500000, 1000, 2, new Date()));
		thermals.invoke(runnable);
		FlyData.getThermicSets().add(new ThermicSet(1, 6670000, 46500001, 1000, 2, new Date()));
		thermals.invoke(runnable);
		// Acknowledges one of the two thermals, so the rebuild carries only the second and reaches
		// 2.
		acknowledge.invoke(runnable, 3, "1", 1);
		queue.clear();
		thermals.invoke(runnable);
		assertEquals(2, queue.getLast().arg);
		// Thermals are in property 0 of the request, and points are in property 1.
		assertEquals(1, carried(queue, 0));
	}


	@Test
	public void uploadReplyIsReadTrimmedAndAnErrorPageLeavesTheFilePending() throws Exception {
		new AppRun();
		AppRun.saveTrack();
		String name = FilesManager.getInstance().getFilesList().get(0).getName();
		File file = new File(FilesManager.getInstance().getFilesDirectory(), name);
		// Kept in an array so that the handler lambda can see the test change the reply.
		String[] reply = { "1\n" };
		// Port 0 lets the system pick a free port, which is read back for the URL.
		com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			// The request body is read in full before the reply is sent.
			exchange.getRequestBody().readAllBytes();
			byte[] body = reply[0].getBytes();
			// A body starting with < is sent with status 500, and any other body with 200.
			exchange.sendResponseHeaders(reply[0].startsWith("<") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/track/receivefile";
		try {
			// The reply "1\n" is trimmed and read as 1, and the file is marked synchronized.
			assertEquals(1, new HttpFileUpload(url, "ann", "x", null).Send(file));
			assertTrue(FilesManager.getInstance().isSynchronized(name));
			reply[0] = "<html>Internal Server Error</html>";
			assertEquals(0, new HttpFileUpload(url, "ann", "x", null).Send(file));
			// The error page gives 0, and the file goes back to not synchronized.
			assertFalse(FilesManager.getInstance().isSynchronized(name));
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void replyShapesAreParsed() {
		String when = "Sat May 16 14:05:09 UTC 2026";
		Calendar date = Calendar.getInstance();
		// A FlyNet date string parses to the date whose year, month, hour and second are checked
		// here.
		date.setTime(DataSet.parseFlyNetDate(when));
		assertEquals(2026, date.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, date.get(Calendar.MONTH));
		assertEquals(14, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(9, date.get(Calendar.SECOND));
		// Text that does not parse gives the current time, within a minute.
		assertTrue(Math.abs(DataSet.parseFlyNetDate("garbage").getTime() - System.currentTimeMillis()) < 60000);

		// A dataset reply holding id 7, a position whose second number is read as the latitude,
		// elevation 1800.5, the date, and the direction 90.5 last.
		SoapObject point = AppRun.reply("dataset", 7, 6680000, 46510000, 1800.5, when, 80000, 90.5);
		// A friends reply nests one item made of a name and that dataset.
		SoapObject friends = AppRun.reply("datasets", AppRun.reply("item", "bob", point));
		FriendDataSet friend = FriendDataSet.RetrieveFDataSetFromSoap(friends).get(0);
		assertEquals("bob", friend.getName());
		assertEquals(46510000, friend.getDataSet().getLatitude());
		assertEquals(1800.5f, friend.getDataSet().getElevation(), 0);
		assertEquals(90.5f, friend.getDataSet().getDirection(), 0);
		assertEquals(DataSet.parseFlyNetDate(when), friend.getDataSet().getDate());
		assertEquals(7, DataSet.RetrieveDataSetFromSoap(AppRun.reply("list", point)).get(0).getFlyDataid());

		ThermicSet thermal = ThermicSet.RetrieveThermicsSetFromSoap(AppRun.reply("thermics", AppRun.reply("thermic", 3, 6670000, 46500000, 1200, 2.8, when))).get(0);
		assertEquals(3, thermal.getUserid());
		assertEquals(2.8f, thermal.getRadius(), 1e-6);
		assertEquals(1200f, thermal.getElevation(), 0);
		// A thermic reply with one unreadable value still yields a set, with radius 0 and a date
		// more than 3,500,000 ms in the past.
		ThermicSet broken = ThermicSet.RetrieveThermicSet(AppRun.reply("thermic", "x"));
		assertEquals(0f, broken.getRadius(), 0);
		assertTrue(broken.getDate().getTime() < System.currentTimeMillis() - 3500000);
	}

	/**
	 * Calls a FlyNetServer method with the fixed user name, and reads the reply from the property
	 * retour.
	 */
	private static SoapSerializationEnvelope call(String method, Class<?> type, String password, Object... args) throws IOException {
		return call(method, "retour", type, password, args);
	}

	/**
	 * Works like the shorter overload, but the reply property is named by held, as GetThermic's
	 * reply is read from thermics.
	 */
	private static SoapSerializationEnvelope call(String method, String held, Class<?> type, String password, Object... args) throws IOException {
		return AppRun.soap(server, method, held, type, "ann", password, args);
	}

	@Test
	public void soapRepliesAreTypedAndFaultsThrow() throws Exception {
		// Ping answers 2 for the right password and -1 for a wrong one.
		assertEquals(2, call("Ping", Integer.class, "secret").getResponse());
		assertEquals(-1, call("Ping", Integer.class, "wrong").getResponse());
		Object ground = call("GetElevation", Float.class, "secret", "longitude", 6670000, "latitude", 46500000).getResponse();
		assertEquals((float) server.elevation(6670000, 46500000), (Float) ground, 0.01f);
		// An elevation away from the server's known ground is 0.
		assertEquals(0f, (Float) call("GetElevation", Float.class, "secret", "longitude", 1, "latitude", 1).getResponse(), 0);
		SoapSerializationEnvelope thermals = call("GetThermic", "thermics", java.util.Vector.class, "secret", "longitude", 1, "latitude", 1, "zoom", 0);
		// With no thermals near that point, the reply object is empty.
		assertEquals(0, ((SoapObject) thermals.getResponse()).getPropertyCount());
		try {
			call("EndFlySession", Integer.class, "wrong", "sessionid", 1);
			fail("a fault must throw");
		} catch (IOException e) {
			// A SOAP fault surfaces as an IOException whose message starts with SOAP fault.
			assertTrue(e.getMessage().startsWith("SOAP fault"));
		}
		assertEquals(0, call("EndFlySession", Integer.class, "secret", "sessionid", 1).getResponse());
	}
}
