package asi.app.earfly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.activity.DataActivity;
import asi.app.earfly.activity.DeviceListActivity;
import asi.app.earfly.activity.MyMapActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import earfly.stubs.Vario;

/** The app as a user runs it: launched from its launcher, driven through its screens. */
public class AppRun {
	public final EarFlyTabActivity tabs;
	public final EarFlyApp app;

	public AppRun() {
		app = (EarFlyApp) RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tabs = Robolectric.buildActivity(EarFlyTabActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		tabs.getTabHost().setCurrentTab(1);
		tabs.getTabHost().setCurrentTab(2);
		tabs.getTabHost().setCurrentTab(0);
	}

	public ControlActivity control() {
		return app.getControlActivity();
	}

	public MyMapActivity map() {
		return app.getMyMapActivity();
	}

	public DataActivity data() {
		return (DataActivity) tabs.getLocalActivityManager().getActivity("data");
	}

	/** Runs the main thread for the given time of the app's clock. */
	public void run(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Runs the app's clock 100 ms at a time until the condition holds (20 s of real time at most). */
	public void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			run(100);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's threads work until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, built and shown. */
	public <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A tap on a row of a list, laid out as on screen. */
	public static void tapRow(android.widget.ListView list, int position) {
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Device button, pick the vario from the list, wait until connected. */
	public void connect(Vario vario) {
		ControlActivity.getEarFlyButtom().performClick();
		DeviceListActivity list = next(DeviceListActivity.class);
		shadowOf(list.getListView()).performItemClick(0);
		control().onActivityResult(1, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		waitFor(() -> ControlActivity.getEarFlyButtom().getText().toString().startsWith("Connected to"));
	}

	/** Vario lines, each handled before the next one and 100 ms of the app's clock apart. */
	public void lines(Vario vario, String... lines) throws java.io.IOException {
		for (String line : lines) {
			shadowOf(Looper.getMainLooper()).idle();
			vario.send(line);
			// the main thread must not run meanwhile, or it could take the line's message unseen
			long end = System.currentTimeMillis() + 10000;
			while (!vario.delivered() || shadowOf(Looper.getMainLooper()).isIdle()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("line not received: " + line);
				Thread.yield();
			}
			shadowOf(Looper.getMainLooper()).idle();
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/** A phone GPS fix (the app asks for one every 2 s at most). */
	public void fix(double lat, double lon, double alt, float speedMs, float bearing, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setSpeed(speedMs);
		location.setBearing(bearing);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis() + SystemClock.uptimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Start armed with the vario and a fix, then two fixes at 14 km/h: the flight starts. */
	public void takeOff(double lat, double lon) {
		fix(lat, lon, 500, 0, 0, 5);
		run(2000);
		control().findViewById(R.id.bt_start).performClick();
		for (int i = 1; i <= 2; i++) {
			fix(lat + i * 0.0001, lon, 500, 4, 0, 5);
			run(2000);
		}
		if (!asi.app.earfly.model.FlyData.isFlying())
			throw new AssertionError("not flying " + asi.app.earfly.model.FlyData.getFlyNetData().size() + " " + field(control().getClass(), "m_startPending") + " " + ((android.widget.Button) control().findViewById(R.id.bt_start)).getText() + asi.app.earfly.model.FlyData.isVarioOk());
	}

	/** The FlyNet stand-in with these accounts ("user:password"), the app pointed at it. */
	public static earfly.stubs.FlyNetServer service(String... accounts) throws java.io.IOException {
		earfly.stubs.FlyNetServer server = new earfly.stubs.FlyNetServer(0, accounts);
		System.setProperty("tracking.url", server.url());
		return server;
	}

	/** A three-point track saved as the end of a flight saves it. */
	public static void saveTrack() {
		java.util.ArrayList<asi.app.earfly.model.FlyNetData> points = new java.util.ArrayList<asi.app.earfly.model.FlyNetData>();
		for (int i = 0; i < 3; i++)
			points.add(new asi.app.earfly.model.FlyNetData(i, 6670000, 46500000 + i * 100, 900 + i, new java.util.Date(), 90000, 0, 20, 1, 905 + i, 4));
		asi.app.earfly.utils.CommonInit.tm.saveCurrentTrackWithName("0", points);
	}

	/** A private field of the app's own objects, for what no view shows. */
	public static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Pressure lines for a steady climb (m/s) from 1013.25 hPa, one every 100 ms. */
	public static String[] climb(int count, double climbMs) {
		String[] lines = new String[count];
		for (int i = 0; i < count; i++)
			lines[i] = "_PRS " + Integer.toHexString((int) Math.round(pressure(i * climbMs / 10)));
		return lines;
	}

	/** Standard atmosphere pressure (Pa) at an altitude (m). */
	public static double pressure(double altitude) {
		return 101325 * Math.pow(1 - altitude / 44330.8, 5.2559);
	}
}
