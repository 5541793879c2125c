/*
 * Flies a short session with a connected Vario and reads the drawing back from the map tab's
 * static map: own marker and name label, trace, camera, thermal circles, and friend markers from
 * replies sent through the network handler. It then changes the stored map choice and switches
 * tabs so the map tab applies it again, checking the map type and the tile overlays against a
 * local tile server. Last, it swipes the banner and uses the menu to move between tabs. Each data
 * change is followed by running the clock past the map's update interval before the map is read.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import asi.app.earfly.AppRun;
import asi.app.earfly.R;
import asi.app.earfly.dataacces.FlyNetHandler;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.CommonInit;
import asi.app.earfly.view.CustomOfflineTileProvider;
import asi.app.earfly.view.CustomOnlineTileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import earfly.stubs.TileServer;
import earfly.stubs.Vario;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {


	/**
	 * Formats a time as text in the form of the server replies; 'UTC' is literal text, and the
	 * formatter uses the default time zone.
	 */
	private static String flyNetDate(long ms) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US).format(new Date(ms));
	}

	/**
	 * The map keeps removed items in its lists, so this keeps only those the predicate does not
	 * flag.
	 */
	private static <T> List<T> shown(List<T> items, java.util.function.Predicate<T> removed) {
		return items.stream().filter(removed.negate()).collect(Collectors.toList());
	}

	@Test
	public void mapDrawsMeTraceThermalsFriendsAndFollowsTheMapSetting() throws Exception {
		TileServer tiles = new TileServer();
		Vario vario = new Vario("EarFly XC", "00:11:22:33:44:55");
		AppRun run = new AppRun();
		run.connect(vario);
		run.lines(vario, AppRun.climb(3, 0));
		run.takeOff(46.5, 6.67);
		// Take-off is expected to switch to the map tab.
		assertEquals(1, run.tabs.getTabHost().getCurrentTab());
		// Fixes two seconds apart give the map loop a new position and the heading of 130 that the
		// marker rotation shows.
		run.fix(46.501, 6.671, 900, 5, 120, 5);
		run.run(2000);
		run.fix(46.502, 6.672, 900, 5, 130, 5);
		run.run(2100);

		GoogleMap map = (GoogleMap) AppRun.field(MyMapActivity.class, "m_Map");
		List<Marker> markers = shown(map.markers, m -> m.removed);
		// The first shown marker is the pilot; the second is the name label, drawn as a bitmap.
		Marker me = markers.get(0);
		assertEquals(46.502, me.position.latitude, 1e-6);
		assertEquals(R.drawable.para_blue, me.icon.resourceId);
		assertEquals(130f, me.rotation, 0);
		assertNotNull("name label", markers.get(1).icon.bitmap);
		Polyline trace = shown(map.polylines, p -> p.removed).get(0);
		assertTrue(trace.points.size() >= 2);
		assertEquals(46.502, trace.points.get(trace.points.size() - 1).latitude, 1e-6);
		assertEquals(46.502, map.getCameraPosition().target.latitude, 1e-6);
		// The camera follows the latest fix at zoom 14.
		assertEquals(14f, map.getCameraPosition().zoom, 0);

		long now = System.currentTimeMillis();
		// a thermal 40 min old (inside the 1 h window) and one 2 h old
		CommonInit.m_flyNetHandler.obtainMessage(FlyNetHandler.GET_THERMIC_SOAP, 1, 0, AppRun.reply("thermics",
				AppRun.reply("thermic", 9, 6672000, 46502000, 300, 2, flyNetDate(now - 40 * 60000)),
				AppRun.reply("thermic", 9, 6672000, 46503000, -200, 2, flyNetDate(now - 120 * 60000)))).sendToTarget();
		CommonInit.m_flyNetHandler.obtainMessage(FlyNetHandler.GET_FRIENDDATA_SOAP, 1, 0, AppRun.reply("datasets",
				AppRun.reply("item", "bob", AppRun.reply("dataset", 1, 6673000, 46504000, 1200, flyNetDate(now), 90000, 45)))).sendToTarget();
		// Both replies wait in the handler's queue, so the main looper is idled before the map
		// loop runs.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		run.run(2000);
		List<Circle> circles = shown(map.circles, c -> c.removed);
		assertEquals(1, circles.size());
		// Strength 2 gives radius 30, at 15 per unit.
		assertEquals(30, circles.get(0).radius, 0.01);
		float delta = FlyData.getVarioAlt().getAltitude() - 300;
		int c = Math.min(255, (int) Math.abs(delta));
		// With the pilot above the thermal the colour runs from red to blue; with the pilot below,
		// from red to green; the share is the height difference capped at 255.
		assertEquals(delta > 0 ? Color.argb(60, 255 - c, 0, c) : Color.argb(60, 255 - c, c, 0), circles.get(0).fillColor);
		// The friend has an icon marker and a label marker; the icon is the one with a nonzero
		// resource id.
		Marker bob = shown(map.markers, m -> m.removed).stream().filter(m -> m.position.latitude == 46.504 && m.icon.resourceId != 0).findFirst().get();
		assertEquals("bob more than 100 m above", R.drawable.para_green, bob.icon.resourceId);
		assertEquals(45f, bob.rotation, 0);

		// The map choice is read when the map tab is shown again, hence the switch to tab 0 and
		// back.
		run.app.getSharedPreferences("earfly_pref", 0).edit().putInt("set_maps", 1).commit();
		run.tabs.getTabHost().setCurrentTab(0);
		run.tabs.getTabHost().setCurrentTab(1);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		run.app.getSharedPreferences("earfly_pref", 0).edit().putInt("set_maps", 4).commit();
		run.tabs.getTabHost().setCurrentTab(0);
		run.tabs.getTabHost().setCurrentTab(1);
		// Choice 4 turns off the base map and draws online tiles in an overlay at z-index 50.
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		TileOverlay online = shown(map.tileOverlays, o -> o.removed).get(0);
		assertEquals(50f, online.zIndex, 0);
		assertEquals("http://otile1.mqcdn.com/tiles/1.0.0/sat/5/3/7.jpg", ((CustomOnlineTileProvider) online.tileProvider).getTileUrl(3, 7, 5).toString());
		assertTrue(online.tileProvider.getTile(3, 7, 5).data.length > 100);
		// Getting a tile reaches the local tile server, which records each path it served.
		assertEquals("sat/5/3/7", tiles.served.get(0));
		run.app.getSharedPreferences("earfly_pref", 0).edit().putInt("set_maps", 13).commit();
		run.tabs.getTabHost().setCurrentTab(0);
		run.tabs.getTabHost().setCurrentTab(1);
		// Choice 13 removes the online overlay and adds an offline one, which returns no tile
		// because none has been downloaded.
		assertTrue(online.removed);
		TileOverlay offline = shown(map.tileOverlays, o -> o.removed).get(0);
		assertTrue(offline.tileProvider instanceof CustomOfflineTileProvider);
		assertNull("no tile downloaded", offline.tileProvider.getTile(1, 1, 1));

		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0);
		MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 50, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 50, 0);
		android.view.View banner = run.map().findViewById(R.id.banner_layout);
		// A right-to-left swipe of 200 px on the banner moves from the map tab to the data tab.
		banner.dispatchTouchEvent(down);
		banner.dispatchTouchEvent(move);
		banner.dispatchTouchEvent(up);
		assertEquals(2, run.tabs.getTabHost().getCurrentTab());
		run.tabs.getTabHost().setCurrentTab(1);
		Shadows.shadowOf(run.map()).clickMenuItem(R.id.to_ctrl);
		assertEquals(0, run.tabs.getTabHost().getCurrentTab());
		tiles.stop();
	}
}
