/*
 * Drives the FlyNet account dialog that the net button opens, against the FlyNetServer. A good
 * login turns the button yellow, then green. A wrong password turns it red with a toast. Cancel
 * still stores the user name, the new-account button opens a web page, and a click while
 * connecting drops the state to red. The button's background colour and text are how the net state
 * is observed.
 */
package asi.app.earfly.dataacces;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.FlyNetServer;

@RunWith(RobolectricTestRunner.class)
public class FlyNetAccountTest {
	static FlyNetServer server;

	@BeforeClass
	public static void startService() throws Exception {
		server = AppRun.service("ann:secret");
	}

	/**
	 * Casts the background to ColorDrawable, so the call throws if the button has any other kind
	 * of background.
	 */
	private static int netColor() {
		return ((ColorDrawable) ControlActivity.getNetButton().getBackground()).getColor();
	}

	/**
	 * Opens the dialog and fills both fields without pressing any button, so the caller chooses
	 * OK, Cancel or New.
	 */
	private static Dialog account(String user, String password) {
		ControlActivity.getNetButton().performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_user)).setText(user);
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		return dialog;
	}

	@Test
	public void accountDialogLogsInReportsLoginErrorsAndKeepsCredentials() throws Exception {
		AppRun run = new AppRun();
		account("ann", "secret").findViewById(R.id.bt_flynet_ok).performClick();
		assertEquals("FlyNet connecting", ControlActivity.getNetButton().getText().toString());
		assertEquals(Color.YELLOW, netColor());
		// The login finishes off the main thread, so the loop runs until the colour changes.
		run.runUntil(() -> netColor() == Color.GREEN);
		assertEquals("FlyNet connected", ControlActivity.getNetButton().getText().toString());

		account("ann", "wrong").findViewById(R.id.bt_flynet_ok).performClick();
		run.runUntil(() -> netColor() == Color.RED);
		assertEquals("FlyNet login error: check user and password", ShadowToast.getTextOfLatestToast());

		Dialog dialog = account("bob", "pw");
		dialog.findViewById(R.id.bt_flynet_cancel).performClick();
		// Cancel still saves the typed user name in the earfly_pref preferences.
		assertEquals("bob", run.app.getSharedPreferences("earfly_pref", 0).getString("user", ""));
		account("bob", "pw").findViewById(R.id.bt_flynet_new).performClick();
		Intent web = shadowOf(run.app).getNextStartedActivity();
		assertEquals("https://www.flytrack.example/register", web.getDataString());

		account("ann", "secret").findViewById(R.id.bt_flynet_ok).performClick();
		assertEquals(Color.YELLOW, netColor());
		ControlActivity.getNetButton().performClick();
		// A click on the net button while connecting drops the state to red at once.
		assertEquals(Color.RED, netColor());
	}
}
