/*
 * Walks the offline map flow. The map configuration screen turns on offline mode and saves it. The
 * custom zone screen takes two corners clicked on its map, shows an estimated size, and downloads
 * each tile of the zone from zoom 0 to the chosen maximum from a local tile server. The
 * downloading flag in Globals is shared between screens, so a second zone screen is refused while
 * it is set. The test then checks the file of the deepest tile and the completion notification,
 * and checks that deleting from the configuration screen removes the whole tile folder.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.utils.Globals;
import asi.app.earfly.utils.TileProcessing;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import earfly.stubs.TileServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

	@Test
	public void settingsChooseOfflineMapsDownloadAZoneAndDeleteTiles() throws Exception {
		TileServer tiles = new TileServer();
		AppRun run = new AppRun();
		shadowOf(run.control()).clickMenuItem(R.id.choose_maps);
		MapConfigActivity config = run.next(MapConfigActivity.class);
		RadioGroup choice = (RadioGroup) config.findViewById(R.id.rgMaps);
		assertEquals(R.id.rb_google_normal, choice.getCheckedRadioButtonId());
		((ToggleButton) config.findViewById(R.id.tb_Offline)).setChecked(true);
		// Offline mode disables the online-only choices and moves the selection to the one radio
		// button that stays usable; it is saved as map choice 13.
		assertFalse(config.findViewById(R.id.rb_google_normal).isEnabled());
		assertEquals(R.id.rb_Mapquest, choice.getCheckedRadioButtonId());
		config.findViewById(R.id.bt_map_save).performClick();
		SharedPreferences prefs = run.app.getSharedPreferences("earfly_pref", 0);
		assertEquals(13, prefs.getInt("set_maps", 0));
		assertTrue(prefs.getBoolean("offline_maps", false));
		assertTrue(config.isFinishing());

		shadowOf(run.control()).clickMenuItem(R.id.choose_maps);
		config = run.next(MapConfigActivity.class);
		assertEquals(R.id.rb_Mapquest, ((RadioGroup) config.findViewById(R.id.rgMaps)).getCheckedRadioButtonId());
		assertFalse(config.findViewById(R.id.rb_google_satellite).isEnabled());
		config.findViewById(R.id.ll_mapconfig_custom).performClick();
		OfflineMapActivity offline = run.next(OfflineMapActivity.class);
		GoogleMap map = ((SupportMapFragment) offline.getSupportFragmentManager().findFragmentById(R.id.mapfragOffline)).getMap();
		LatLng corner1 = new LatLng(46.48, 6.65), corner2 = new LatLng(46.52, 6.60);
		// The first click places a target marker; the download button stays disabled until a
		// second corner is set.
		map.click(corner1);
		assertEquals(R.drawable.target, map.markers.get(0).icon.resourceId);
		assertFalse(offline.findViewById(R.id.btnDownload).isEnabled());
		map.click(corner2);
		// Two corners make a rectangle whose outline has 5 points.
		assertEquals(5, map.polygons.get(0).points.size());
		((android.widget.SeekBar) offline.findViewById(R.id.sbLvlMax)).setProgress(0);
		assertEquals("13", ((TextView) offline.findViewById(R.id.lvlMaxValue)).getText().toString());
		// Expected tile count: for each zoom from 0 to 13, the inclusive column span times the
		// inclusive row span between the north-west corner (46.52, 6.60) and the south-east corner
		// (46.48, 6.65); zoom 0 adds 1.
		int count = 0;
		for (int z = 0; z <= 13; z++) {
			String[] a = TileProcessing.getTileNumber(46.52, 6.60, z).split("/"), b = TileProcessing.getTileNumber(46.48, 6.65, z).split("/");
			count += (Integer.parseInt(b[1]) - Integer.parseInt(a[1]) + 1) * (Integer.parseInt(b[2]) - Integer.parseInt(a[2]) + 1);
		}
		// The estimate is the tile count times 13312 bytes, formatted by humanReadableByteCount
		// with false as its second argument.
		assertEquals("~" + asi.app.earfly.utils.Utils.humanReadableByteCount(count * 13312L, false),
				((TextView) offline.findViewById(R.id.lblDownloadSize)).getText().toString());

		offline.findViewById(R.id.btnDownload).performClick();
		assertTrue(Globals.getInstance().getIsDownloading());
		// A second screen built from the same intent sees the downloading flag that is already
		// set.
		OfflineMapActivity second = Robolectric.buildActivity(OfflineMapActivity.class, offline.getIntent()).setup().get();
		second.findViewById(R.id.btnDownload).performClick();
		assertEquals("A download is already running", ShadowToast.getTextOfLatestToast());
		// Runs the clock until the flag clears; the number of tiles served must then equal the
		// count.
		run.runUntil(() -> !Globals.getInstance().getIsDownloading());
		assertEquals(count, tiles.served.size());
		String[] deepest = TileProcessing.getTileNumber(46.52, 6.60, 13).split("/");
		// Tiles are stored as map/zoom/x/y.jpg under this folder on external storage.
		File base = new File(Environment.getExternalStorageDirectory(), "Android/data/asi.app.earfly/files/FlyNet");
		assertTrue(new File(base, "map/13/" + deepest[1] + "/" + deepest[2] + ".jpg").length() > 100);
		Notification done = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Download complete", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		config.findViewById(R.id.bt_map_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.run(10);
		assertFalse(base.exists());
		tiles.stop();
	}
}
