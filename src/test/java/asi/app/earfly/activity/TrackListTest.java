/*
 * Drives the track list screen end to end through the app harness: with no tracks stored it shows
 * only a message dialog, saved tracks appear as rows, tapping a row opens the detail screen, and
 * deleting there removes the file and returns to the list. FilesManager is a shared singleton, so
 * the files saved and marked here are the ones the list and detail screens read.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.dataacces.FilesManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {


	@Test
	public void tracksAreListedOpenedAndDeleted() throws Exception {
		AppRun run = new AppRun();
		shadowOf(run.control()).clickMenuItem(R.id.track);
		run.next(TrackActivity.class);
		assertEquals("No flight stored", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		AppRun.saveTrack();
		AppRun.saveTrack();
		String synced = FilesManager.getInstance().getFilesList().get(1).getName();
		// Marks the second file as synchronized so that its row and its detail screen show the
		// synchronized state checked below.
		FilesManager.getInstance().setSynchronizationStatus(synced, 1);
		shadowOf(run.control()).clickMenuItem(R.id.track);
		TrackActivity tracks = run.next(TrackActivity.class);
		// The list holds one row more than the two files, so row 2 is file index 1, the
		// synchronized one.
		assertEquals(3, tracks.getListView().getCount());
		AppRun.tapRow(tracks.getListView(), 2);
		View row = tracks.getListView().getChildAt(2);
		assertEquals(synced, ((TextView) row.findViewById(R.id.list_txtName)).getText().toString());
		assertEquals(R.drawable.btn_check_buttonless_on, shadowOf(((ImageView) row.findViewById(R.id.list_imgIcon)).getDrawable()).getCreatedFromResId());
		// The date column is written as year-month-day with a 24-hour time to the second.
		assertTrue(((TextView) row.findViewById(R.id.list_txtDate)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		SingleListItem item = run.next(SingleListItem.class);
		assertEquals("Synchronized", ((TextView) item.findViewById(R.id.flight_status)).getText().toString());
		assertEquals(View.GONE, item.findViewById(R.id.bt_send_flight).getVisibility());

		item.findViewById(R.id.bt_delete_flight).performClick();
		// Deleting removes the file from the FlyNet folder on external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "FlyNet/" + synced).exists());
		Intent back = shadowOf(run.app).getNextStartedActivity();
		assertEquals(TrackActivity.class.getName(), back.getComponent().getClassName());
		// The detail screen asks for TrackActivity again, and this intent is handed to the open
		// list so that it reloads, going from 3 rows to 2.
		tracks.onNewIntent(back);
		assertEquals(2, tracks.getListView().getCount());
		assertEquals(1, FilesManager.getInstance().getFilesList().size());
		shadowOf(tracks).clickMenuItem(R.id.open_flynet_track);
		assertEquals("https://www.flytrack.example/track", shadowOf(run.app).getNextStartedActivity().getDataString());
	}
}
