/*
 * Hosts the control, map and data screens as tabs, shaped by preferences stored under earfly_pref:
 * orientation, full screen, keep-screen-on and proximity switching. onCreate first locks the
 * orientation and returns early if the current one differs, leaving the work to the pass that runs
 * once the activity is recreated in the requested orientation. Only that full pass builds the
 * tabs, registers with the application and starts listening to the proximity sensor. The tab host
 * sits in a static field so other screens can change tabs through setTab and swapTab, and covering
 * the proximity sensor flips between the map and data tabs.
 */
package asi.app.earfly;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.activity.DataActivity;
import asi.app.earfly.activity.MyMapActivity;
import asi.app.earfly.utils.Utils;

import java.util.Locale;

public class EarFlyTabActivity extends TabActivity implements SensorEventListener {

	/**
	 * Set from the proximity_en preference at the end of onCreate; while it is false, the sensor
	 * callback ignores every event.
	 */
	public static boolean m_proximityEn;
	/**
	 * Static so the static tab helpers work without an instance; it holds the host of the last
	 * activity that completed a full onCreate.
	 */
	static TabHost m_tabHost;
	public static final int TAB_CTRL = 0;
	public static final int TAB_MAP = 1;
	public static final int TAB_DATA = 2;
	private SharedPreferences m_settings;
	public static boolean m_landscapeEn;
	private EarFlyApp m_eA;

	/**
	 * Lets other screens turn proximity switching on or off without changing the stored
	 * preference.
	 */
	public static void setPref(boolean proxi) {
		m_proximityEn = proxi;
	}
	
	public static void setTab(int index) {
		m_tabHost.setCurrentTab(index);

	}

	/**
	 * Toggles between map and data: 1 % 2 + 1 = 2 and 2 % 2 + 1 = 1, while control gives 0 % 2 + 1
	 * = 1, the map tab.
	 */
	public static void swapTab() {
		m_tabHost.setCurrentTab(((m_tabHost.getCurrentTab() % 2) + 1));

	}

	/**
	 * Adds a tab at runtime whose content is another instance of this activity, then reshapes its
	 * indicator. The casts assume the indicator is a RelativeLayout: its first child is removed,
	 * the view that moves to index 0 is treated as a TextView and set 30 pixels high, and the tab
	 * is given the requested layout height.
	 */
	public void addNewTab(Context fromActivity,String tabName, int height) {

		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost tabHost = getTabHost();
		Intent intent = new Intent().setClass(fromActivity, EarFlyTabActivity.class);
		 
        // The tag is the name lower-cased in the default locale, so names that differ only in case
        // get the same tag.
        TabHost.TabSpec spec = tabHost.newTabSpec(tabName.toLowerCase(Locale.getDefault())).setIndicator(tabName).setContent(intent);
                tabHost.addTab(spec);

                // The new tab is the last child, so totalTabs - 1 is its index.
                int totalTabs = tabHost.getTabWidget().getChildCount();
                
				((RelativeLayout)tabHost.getTabWidget().getChildTabViewAt(totalTabs-1)).removeViewAt(0);
				((TextView)(((RelativeLayout)tabHost.getTabWidget().getChildTabViewAt(totalTabs-1)).getChildAt(0))).setHeight(30);
				tabHost.getTabWidget().getChildAt(totalTabs-1).getLayoutParams().height = height;
                
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The control tab is excluded, so the proximity sensor never switches away from it.
		if (m_proximityEn && m_tabHost.getCurrentTab() > TAB_CTRL) {
			// Any exception while reading the value or switching tabs is swallowed, so a bad event
			// never crashes the activity.
			try {
				// Only a reading of exactly 0 counts as covered; any nonzero distance leaves the
				// tab unchanged.
				if (event.values[0] == 0) // near
				{
					m_tabHost.setCurrentTab(((m_tabHost.getCurrentTab() % 2) + 1));
					
				}

			} catch (Exception e) {
			}

		}

	}
	
	/**
	 * Matches the registration in onCreate; it also runs after an onCreate that returned early and
	 * registered nothing.
	 */
	@Override
	protected void onDestroy() {
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		super.onDestroy();
	}

	/**
	 * Restarts this activity with its original intent so changed preferences such as orientation
	 * or layout take effect. overridePendingTransition runs around finish and the no-animation
	 * flag is set, so neither the exit nor the new start animates.
	 */
	public void  reloadActivity () {
	      Intent intent = getIntent();
	      overridePendingTransition(0, 0);
	      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	      finish();
	      overridePendingTransition(0, 0);
	      startActivity(intent);
		
	}

	/**
	 * Keyguard dismissal is always requested; keep-screen-on follows screen_en, which counts as
	 * true when it was never saved.
	 */
	public void setScreenCfg() {
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if (m_settings.getBoolean("screen_en", true)) {
			this.getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_settings = getApplicationContext().getSharedPreferences("earfly_pref",  MODE_PRIVATE);
		// Portrait is the default when the preference was never saved.
		m_landscapeEn = m_settings.getBoolean("landscape_en", false);

		if (m_landscapeEn) {
			
			
			// A portrait device only requests landscape here and stops before setting any content,
			// leaving the work to the pass that runs once the activity is recreated in landscape.
			boolean interruptCreate = false;
		    final int orientation =  this.getResources().getConfiguration().orientation;
		    if ( orientation == Configuration.ORIENTATION_PORTRAIT ) interruptCreate = true;

		    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		    if(interruptCreate) return ;  
		    
			// go landscape
			setContentView(R.layout.main_l);

		} else {
			// Mirror of the landscape branch: a start in landscape ends here after requesting
			// portrait.
			boolean interruptCreate = false;
		    final int orientation =  this.getResources().getConfiguration().orientation;
		    if ( orientation == Configuration.ORIENTATION_LANDSCAPE) interruptCreate = true;

		    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		    if(interruptCreate) return ;
			// go portrait
			setContentView(R.layout.main);

		}

		// Registration happens only on a full pass, so the application holds the instance that
		// actually built the tabs.
		m_eA = (EarFlyApp) getApplicationContext();
		m_eA.setEarFlyTab(this);
			
		if(m_settings.getBoolean("fullscreen_en", false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Resources res = getResources(); // Resource object to get Drawables

		m_tabHost = getTabHost(); // The activity TabHost

		Intent intent; // Reusable Intent for each tab

		// Initialize a TabSpec for each tab and add it to the TabHost

		intent = new Intent().setClass(this, ControlActivity.class);

		TabHost.TabSpec spec = m_tabHost.newTabSpec("control")
				.setIndicator("", res.getDrawable(android.R.drawable.ic_menu_manage))
				.setContent(intent);
		m_tabHost.addTab(spec);

		// Do the same for the other tabs

		intent = new Intent().setClass(this, MyMapActivity.class);
		spec = m_tabHost.newTabSpec("map").setIndicator("", res.getDrawable(android.R.drawable.ic_menu_mapmode))
				.setContent(intent);
		m_tabHost.addTab(spec);

		intent = new Intent().setClass(this, DataActivity.class);
		spec = m_tabHost.newTabSpec("data").setIndicator("", res.getDrawable(android.R.drawable.ic_menu_info_details))
				.setContent(intent);
		m_tabHost.addTab(spec);

		// Tabs were added in the order TAB_CTRL, TAB_MAP, TAB_DATA, the indices that setTab,
		// swapTab and the sensor logic rely on.
		m_tabHost.setCurrentTab(TAB_CTRL);


		// Setting all tabs same height
		m_tabHost.getTabWidget().getChildAt(TAB_CTRL).getLayoutParams().height = Utils.getDP(getApplicationContext(), 0);
		m_tabHost.getTabWidget().getChildAt(TAB_MAP).getLayoutParams().height = Utils.getDP(getApplicationContext(), 0);
		m_tabHost.getTabWidget().getChildAt(TAB_DATA).getLayoutParams().height = Utils.getDP(getApplicationContext(), 0);
		setScreenCfg();

		// Any failure while looking up or registering the sensor is ignored, and the tabs then
		// never switch from proximity.
		try {
			SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor mproximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			mSensorManager.registerListener(this, mproximity,
					SensorManager.SENSOR_DELAY_UI);
		} catch (Exception e) {
			
		}

		// Proximity switching is on by default when the preference was never saved.
		setPref(m_settings.getBoolean("proximity_en", true));



	}
}
