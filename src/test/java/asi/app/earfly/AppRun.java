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
import asi.app.earfly.dataacces.SpecialHttpTransportSE;
import asi.app.earfly.utils.IsoMarshalDate;
import asi.app.earfly.utils.Md5Hasher;

import java.util.function.BooleanSupplier;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import earfly.stubs.Vario;

/** The app as a user runs it: launched from its launcher, driven through its screens. */
public class AppRun {
	public final org.robolectric.android.controller.ActivityController<EarFlyTabActivity> launch;
	public final EarFlyTabActivity tabs;
	public final EarFlyApp app;

	public AppRun() {
		app = (EarFlyApp) RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		launch = Robolectric.buildActivity(EarFlyTabActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		tabs = launch.get();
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
		until(condition, 20000, () -> run(100));
	}

	/** Lets the app's threads work until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		until(condition, 10000, () -> shadowOf(Looper.getMainLooper()).idle());
	}

	private static void until(BooleanSupplier condition, long timeoutMs, Runnable step) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			step.run();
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
		ControlActivity.getEarFlyButton().performClick();
		DeviceListActivity list = next(DeviceListActivity.class);
		shadowOf(list.getListView()).performItemClick(0);
		control().onActivityResult(1, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		waitFor(() -> ControlActivity.getEarFlyButton().getText().toString().startsWith("Connected to"));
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
			throw new AssertionError("not flying");
	}

	/** The FlyNet stand-in with these accounts ("user:password"), the app pointed at it. */
	public static earfly.stubs.FlyNetServer service(String... accounts) throws java.io.IOException {
		earfly.stubs.FlyNetServer server = new earfly.stubs.FlyNetServer(0, accounts);
		System.setProperty("tracking.url", server.url());
		return server;
	}

	/**
	 * A call to the FlyNet stand-in as another client would make it, through the app's own SOAP
	 * transport; the reply is read into a property named held of the given type, as the app does.
	 */
	public static SoapSerializationEnvelope soap(earfly.stubs.FlyNetServer server, String method, String held, Class<?> type,
			String user, String password, Object... args) throws java.io.IOException {
		SoapObject out = new SoapObject("urn:Freefly", method);
		for (int i = 0; i < args.length; i += 2) {
			PropertyInfo info = new PropertyInfo();
			info.name = (String) args[i];
			info.value = args[i + 1];
			if (info.value instanceof java.util.Vector) {
				info.elementType = new PropertyInfo();
				info.elementType.name = "dataset";
			}
			out.addProperty(info);
		}
		SoapObject in = new SoapObject("urn:Freefly", method);
		PropertyInfo reply = new PropertyInfo();
		reply.name = held;
		reply.type = type;
		in.addProperty(reply);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = out;
		envelope.bodyIn = in;
		new IsoMarshalDate().register(envelope);
		new MarshalFloat().register(envelope);
		new SpecialHttpTransportSE(server.url() + "/webservice/Service.php").call("urn:Freefly#FreeflyServer#" + method, envelope, user,
				Md5Hasher.MungPass(password));
		return envelope;
	}

	/** A reply element as the SOAP transport gives it: values in order, texts as primitives. */
	public static SoapObject reply(String name, Object... values) {
		SoapObject object = new SoapObject(null, name);
		for (Object value : values)
			object.addProperty("v", value instanceof SoapObject ? value : new SoapPrimitive(String.valueOf(value)));
		return object;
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
