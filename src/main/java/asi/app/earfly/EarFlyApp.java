/*
 * Application-wide holder that starts before any activity. On start it caches the location service
 * and the allowed-providers setting, builds a geo update handler and a common initializer, and
 * posts a persistent notification whose tap reopens the tab activity. Activities register
 * themselves through the setters so other code can reach the tab, map and control screens through
 * the getters, which return null until the matching setter has run.
 */
package asi.app.earfly;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.activity.MyMapActivity;
import asi.app.earfly.dataacces.GeoUpdateHandler;
import asi.app.earfly.utils.CommonInit;

public class EarFlyApp extends Application {
	/**
	 * Static, so the location service fetched in onCreate is shared through the class and is null
	 * before onCreate runs.
	 */
	private static LocationManager m_locationManager;
	private NotificationCompat.Builder m_Builder;
	private Context m_Context;
	private NotificationManager m_NotifyManager;
	private EarFlyTabActivity m_earFlyTabActivity;
	private MyMapActivity m_mma;
	private ControlActivity m_cA;
	CommonInit ci;
	private GeoUpdateHandler m_geoUpdateHandler;
	public static final int ABOUT_DIALOG_ID = 1;
	/**
	 * Comma-separated list of enabled location providers, read from secure settings in onCreate.
	 */
	static String m_provider;
	public static final int GPS_MAX_UPDATE_METER = 0;
	public static final int GPS_MAX_UPDATE_MS = 2000;
	
    /**
     * Fixed id so the same ongoing notification can later be replaced or cancelled with this
     * value.
     */
    public static final int NOTIFICATION_ID = 46;


	public EarFlyTabActivity getEarFlyTab() {
		return m_earFlyTabActivity;
	}

	public ControlActivity getControlActivity() {
		return m_cA;
	}

	public LocationManager getLocationManager() {
		return m_locationManager;
	}

	public MyMapActivity getMyMapActivity() {
		return m_mma;
	}

	public GeoUpdateHandler getGeoUpdateHandler() {
		return m_geoUpdateHandler;
	}

	public void setControlActivity(ControlActivity cA) {
		m_cA = cA;
	}
	
	public void setEarFlyTab(EarFlyTabActivity eATAB) {
		m_earFlyTabActivity = eATAB;
	}

	public void setMyMapActivity(MyMapActivity mma) {
		m_mma = mma;
	}
	
	@Override
	public void onCreate() {
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	
    	m_geoUpdateHandler = new GeoUpdateHandler(getApplicationContext());
	
    	m_Context = getApplicationContext();
    	m_provider =  Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    	// Ongoing notification that brings the tab activity back
    	int icon = R.drawable.ic_launcher;
        CharSequence contentTitle = getString(R.string.note_running);
        CharSequence contentText = getString(R.string.note_click);
        
    	// ACTION_MAIN with CATEGORY_LAUNCHER matches how the launcher starts the app, so a tap on
    	// the notification resumes the running task the way the app icon does.
    	Intent toLaunch = new Intent(getApplicationContext(), EarFlyTabActivity.class);
        toLaunch.setAction(Intent.ACTION_MAIN);
        toLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its data
        // if one already exists.
        PendingIntent intentBack = PendingIntent.getActivity(getApplicationContext(), 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        
        m_NotifyManager = (NotificationManager) m_Context.getSystemService(NOTIFICATION_SERVICE);
    	m_Builder = new NotificationCompat.Builder(m_Context);
    	m_Builder.setContentTitle(contentTitle)
    	        .setContentText(contentText)
    	        .setSmallIcon(icon)
    	        .setOngoing(true)
    	        .setContentIntent(intentBack);
    	// Because it is ongoing, the user cannot swipe it away; it stays until it is cancelled
    	// with NOTIFICATION_ID.
    	m_NotifyManager.notify(NOTIFICATION_ID, m_Builder.build());


    	ci = new CommonInit(getApplicationContext());
	}
	
	
	@Override
	public void onTerminate() {
		// Only logs: the platform does not call onTerminate on real devices, so no cleanup can
		// depend on it.
		Log.e("EARFLYAPP", "-- ON TERMINATED --");
	}

}
