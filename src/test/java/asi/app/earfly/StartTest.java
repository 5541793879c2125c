/*
 * Launches the app once and checks, in order: the three tab activities, the keep-screen-on flag,
 * the control layout's orientation, the ongoing notification and its return intent, and the
 * start-up help dialog. For the dialog it covers the two links, the show-on-startup box and
 * dismissal. It ends by building a second ControlActivity and comparing the count of shown
 * dialogs.
 */
package asi.app.earfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.activity.DataActivity;
import asi.app.earfly.activity.MyMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTabsNotificationAndHelpOnce() {
		AppRun run = new AppRun();
		TabHost host = run.tabs.getTabHost();
		assertEquals(3, host.getTabWidget().getTabCount());
		assertTrue(run.tabs.getLocalActivityManager().getActivity("control") instanceof ControlActivity);
		assertTrue(run.tabs.getLocalActivityManager().getActivity("map") instanceof MyMapActivity);
		assertTrue(run.tabs.getLocalActivityManager().getActivity("data") instanceof DataActivity);
		// The flag is checked on the tab host's own window.
		assertTrue((run.tabs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) run.control().findViewById(R.id.ctrl_tab_view)).getOrientation());

		Notification running = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(EarFlyApp.NOTIFICATION_ID);
		assertEquals("EarFly is running", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the notification must bring back the tab activity.
		Intent back = shadowOf(running.contentIntent).getSavedIntent();
		assertEquals(EarFlyTabActivity.class.getName(), back.getComponent().getClassName());

		// The help dialog is picked out by its version label, since other dialogs may also have
		// been shown.
		Dialog help = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.lbl_version) != null).findFirst().get();
		assertTrue(help.isShowing());
		assertEquals("Version: 1.0", ((TextView) help.findViewById(R.id.lbl_version)).getText().toString());
		help.findViewById(R.id.label_url_help).performClick();
		// Each link tap starts an activity whose intent data is the page address checked here.
		assertEquals("https://www.flytrack.example/", shadowOf(run.app).getNextStartedActivity().getDataString());
		help.findViewById(R.id.label_url_agree).performClick();
		assertEquals("https://www.flytrack.example/terms", shadowOf(run.app).getNextStartedActivity().getDataString());
		((CheckBox) help.findViewById(R.id.chk_show_on_startup)).setChecked(false);
		// Unchecking the box before agreeing is what stores the start-up setting as false.
		help.findViewById(R.id.bt_help_agree).performClick();
		assertFalse(help.isShowing());
		assertFalse(run.app.getSharedPreferences("earfly_pref", 0).getBoolean("setting_help_startup", true));

		// The shown-dialog count is taken before a fresh ControlActivity is built, and the help
		// must not add one.
		int shown = ShadowDialog.getShownDialogs().size();
		org.robolectric.Robolectric.buildActivity(ControlActivity.class).setup();
		assertEquals("the help shows at the first start in the process only", shown, ShadowDialog.getShownDialogs().size());
	}
}
