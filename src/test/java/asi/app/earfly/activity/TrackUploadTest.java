/*
 * Checks three ways a track reaches the FlyNetServer: the send button on the detail screen, a tap
 * on the list's first row, and the auto_send_igc preference. Sending needs a FlyNet login, made
 * through the net button dialog with the one login the server accepts. Uploads finish off the main
 * thread, so each step waits on a toast or on the server's file count.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.dataacces.FilesManager;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.FlyNetServer;

@RunWith(RobolectricTestRunner.class)
public class TrackUploadTest {
	/**
	 * Started once for the class; it keeps each uploaded file under the track's name in its files
	 * map.
	 */
	static FlyNetServer server;

	@BeforeClass
	public static void startService() throws Exception {
		server = AppRun.service("ann:secret");
	}


	@Test
	public void trackIsSentByHandByHeaderAndAutomatically() throws Exception {
		// Automatic sending is turned off before the app starts, so saved tracks stay pending
		// until someone sends them.
		RuntimeEnvironment.getApplication().getSharedPreferences("earfly_pref", 0).edit()
				.putBoolean("auto_send_igc", false).commit();
		AppRun run = new AppRun();
		AppRun.saveTrack();
		shadowOf(run.control()).clickMenuItem(R.id.track);
		TrackActivity tracks = run.next(TrackActivity.class);
		AppRun.tapRow(tracks.getListView(), 1);
		SingleListItem item = run.next(SingleListItem.class);
		String name = ((TextView) item.findViewById(R.id.flight_label)).getText().toString();
		item.findViewById(R.id.bt_send_flight).performClick();
		// Without a FlyNet connection the send is refused with a toast, and nothing reaches the
		// server.
		assertEquals("FlyNet must be connected", ShadowToast.getTextOfLatestToast());

		ControlActivity.getNetButton().performClick();
		android.app.Dialog account = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) account.findViewById(R.id.et_user)).setText("ann");
		((android.widget.EditText) account.findViewById(R.id.et_password)).setText("secret");
		account.findViewById(R.id.bt_flynet_ok).performClick();
		run.runUntil(() -> ControlActivity.getNetStat() == ControlActivity.NET_CONNECTED);
		item.findViewById(R.id.bt_send_flight).performClick();
		// The send button is hidden as soon as the upload starts, before any reply arrives.
		assertEquals(View.GONE, item.findViewById(R.id.bt_send_flight).getVisibility());
		run.runUntil(() -> "IGC file uploaded".equals(ShadowToast.getTextOfLatestToast()));
		// The upload is stored under the track's name, and its body holds at least one B record
		// after a CRLF line end.
		assertTrue(new String(server.files.get(name)).contains("\r\nB"));
		assertTrue(FilesManager.getInstance().isSynchronized(name));

		AppRun.saveTrack();
		tracks = org.robolectric.Robolectric.buildActivity(TrackActivity.class).setup().get();
		// A list that is built fresh and tapped on row 0, which is not a file row, queues every
		// pending file; only the new track is pending, so the toast counts 1.
		AppRun.tapRow(tracks.getListView(), 0);
		run.run(100);
		assertEquals("1 files to synchronize", ShadowToast.getTextOfLatestToast());
		run.runUntil(() -> server.files.size() == 2);

		AppRun.saveTrack();
		// The preference is switched on after the third track was saved, and that track is still
		// uploaded without any tap.
		run.app.getSharedPreferences("earfly_pref", 0).edit().putBoolean("auto_send_igc", true).commit();
		run.runUntil(() -> server.files.size() == 3);
	}
}
