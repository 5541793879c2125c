package asi.app.earfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.activity.DataActivity;
import asi.app.earfly.activity.MyMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsControlMapAndDataTabs() {
		EarFlyTabActivity tabs = Robolectric.buildActivity(EarFlyTabActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		assertEquals(3, host.getTabWidget().getTabCount());
		host.setCurrentTab(1);
		host.setCurrentTab(2);
		assertTrue(tabs.getLocalActivityManager().getActivity("control") instanceof ControlActivity);
		assertTrue(tabs.getLocalActivityManager().getActivity("map") instanceof MyMapActivity);
		assertTrue(tabs.getLocalActivityManager().getActivity("data") instanceof DataActivity);
		assertNotNull(((EarFlyApp) tabs.getApplication()).getMyMapActivity());
	}
}
