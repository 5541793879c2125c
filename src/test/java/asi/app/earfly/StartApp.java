package asi.app.earfly;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import earfly.stubs.FlyNetServer;
import earfly.stubs.TileServer;
import earfly.stubs.Vario;

/**
 * The start (mvn -q -Pstart test): boots the app from its launcher under Robolectric, its host
 * here, with the stand-ins up, and prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@BeforeClass
	public static void standIns() throws Exception {
		FlyNetServer service = new FlyNetServer(0, "pilot:flynet");
		// Set before this class launches the app.
		System.setProperty("tracking.url", service.url());
		new TileServer();
		System.out.println("FlyNet stand-in: " + service.url() + " (account pilot / flynet)");
	}

	private static void print(View view, StringBuilder out) {
		// A hidden view hides its whole subtree, so nothing below it is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void start() throws Exception {
		new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		System.out.println("Vario stand-in paired: EarFly XC 00:11:22:33:44:55, Bluetooth on");
		for (String tab : new String[] { "control", "map", "data" }) {
			run.tabs.getTabHost().setCurrentTabByTag(tab);
			// Advancing the app's clock 2.1 s lets timed work on the newly shown tab run before
			// its text is read.
			run.run(2100);
			Activity activity = run.tabs.getLocalActivityManager().getActivity(tab);
			StringBuilder out = new StringBuilder();
			print(activity.getWindow().getDecorView(), out);
			System.out.println(tab + " tab" + out);
		}
	}
}
