/*
 * Checks map rules: slippy-map tile numbering, including points on and past the edges, the zoom
 * range the online tile provider accepts, friend markers drawn before any own fix, and thermal
 * circles filtered by age and coloured by height. The last two tests load data into the static
 * FlyData collections. They then let the map tab's update loop run past two seconds before they
 * read the static map.
 */
package asi.app.earfly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import asi.app.earfly.AppRun;
import asi.app.earfly.dataacces.FriendDataSet;
import asi.app.earfly.dataacces.ThermicSet;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.TileProcessing;
import asi.app.earfly.utils.Utils;
import asi.app.earfly.view.CustomOnlineTileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	@Test
	public void tileNumbersFollowTheSlippyMapGridAndStayInside() {
		assertEquals("0/0/0", TileProcessing.getTileNumber(46.5, 6.67, 0));
		// Zoom 13 has 8192 columns: (6.67 + 180) / 360 * 8192 = 4247.8, floored to 4247; for the
		// row, the Mercator value at 46.5 degrees gives 0.3538 * 8192 = 2897.9, floored to 2897.
		assertEquals("13/4247/2897", TileProcessing.getTileNumber(46.5, 6.67, 13));
		// Points on or beyond the grid edges land in the last row or column: at zoom 2 the grid is
		// 4 by 4, so row 3; at zoom 3 it is 8 by 8, so column 7.
		assertEquals("2/0/3", TileProcessing.getTileNumber(-85.1, -180, 2));
		assertEquals("3/7/0", TileProcessing.getTileNumber(89.9, 180, 3));
	}

	@Test
	public void onlineTilesAreServedForZoom0To19() {
		CustomOnlineTileProvider provider = new CustomOnlineTileProvider(256, 256);
		provider.setUrlProvider("http://tiles.example/%d/%d/%d.jpg");
		assertEquals("http://tiles.example/19/5/6.jpg", provider.getTileUrl(5, 6, 19).toString());
		assertEquals("http://tiles.example/0/0/0.jpg", provider.getTileUrl(0, 0, 0).toString());
		// Zooms outside 0 to 19 yield no URL.
		assertNull(provider.getTileUrl(5, 6, 20));
		assertNull(provider.getTileUrl(5, 6, -1));
	}

	@Test
	public void friendsShowBeforeTheFirstOwnFixAndPointsTakeDegrees() {
		AppRun run = new AppRun();
		// The reply is nested as datasets, item, dataset; the latitude sent as 46504000 appears on
		// the marker as 46.504 degrees.
		FlyData.setFriendDataSets(FriendDataSet.RetrieveFDataSetFromSoap(AppRun.reply("datasets", AppRun.reply("item", "bob",
				AppRun.reply("dataset", 1, 6673000, 46504000, 1200, "Sat May 16 14:05:09 UTC 2026", 90000, 45)))));
		run.tabs.getTabHost().setCurrentTab(1);
		run.run(2100);
		GoogleMap map = (GoogleMap) AppRun.field(MyMapActivity.class, "m_Map");
		assertTrue(map.markers.stream().anyMatch(m -> !m.removed && m.position.latitude == 46.504));
		// createGeoPoint takes plain degrees, unlike the scaled integers of the data sets.
		assertEquals(46.5, Utils.createGeoPoint(46.5, 6.67).latitude, 1e-9);
	}

	@Test
	public void thermalsShowWithinTheChosenWindowColouredByHeight() {
		AppRun run = new AppRun();
		// A term_duration of 2 gives the 15 minute window named in the assertion below.
		run.app.getSharedPreferences("earfly_pref", 0).edit().putInt("term_duration", 2).commit();
		FlyData.setVarioOk(true);
		FlyData.getFlyNetData().add(new FlyNetData(0, 6670000, 46500000, 900, new Date(), 90000, 0, 20, 1, 905, 4));
		run.fix(46.5, 6.67, 900, 0, 0, 4);
		long now = System.currentTimeMillis();
		// Heights are set relative to the vario altitude, so the expected colours do not depend on
		// the altitude of the fix.
		float below = FlyData.getVarioAlt().getAltitude() - 100;
		FlyData.getThermicSets().add(new ThermicSet(1, 6670000, 46500000, below, 2, new Date(now - 10 * 60000)));
		// The 10 minute and 1 minute thermals fall inside the window; this 20 minute one does not.
		FlyData.getThermicSets().add(new ThermicSet(1, 6670000, 46500000, 0, 2, new Date(now - 20 * 60000)));
		FlyData.getFlyNetThermicSets().add(new ThermicSet(2, 6670000, 46500000, below + 1000, 4, new Date(now - 60000)));
		run.tabs.getTabHost().setCurrentTab(1);
		run.run(2100);
		GoogleMap map = (GoogleMap) AppRun.field(MyMapActivity.class, "m_Map");
		List<Circle> circles = map.circles.stream().filter(c -> !c.removed).collect(Collectors.toList());
		assertEquals("15 min window", 2, circles.size());
		// 100 m below the pilot gives argb(60, 255 - 100, 0, 100); the network thermal, 900 m
		// above, caps at 255 in green, and its strength 4 gives radius 60, that is 15 per unit.
		assertEquals(Color.argb(60, 155, 0, 100), circles.get(0).fillColor);
		assertEquals(Color.argb(60, 0, 255, 0), circles.get(1).fillColor);
		assertEquals(60, circles.get(1).radius, 0.01);
		// A large negative difference is capped, so the result stays 255.
		assertEquals(255, Utils.getElevColor(-1000));
	}
}
