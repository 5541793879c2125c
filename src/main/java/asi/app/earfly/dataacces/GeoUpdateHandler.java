/*
 * Takes position fixes either from Android location updates through onLocationChanged or from
 * another GPS source through the static onLocationChangedGPS, and records them into shared
 * FlyData. Both paths accept a fix only when its time is later than the last accepted fix plus the
 * fix_interval preference. Each accepted fix appends a FlyNetData record numbered by a running
 * packet counter, trims the list to a maximum, adds flight distance, updates min/max horizontal
 * speed and the current location, and resets the GPS watchdog. All state is static and shared by
 * both paths. The static path reads m_context, so an instance must be constructed first.
 */
package asi.app.earfly.dataacces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.Utils;

import java.util.Date;

public class GeoUpdateHandler implements LocationListener {

	/**
	 * Example: 10 m/s times 3.6 is 36 km/h.
	 */
	private static final float SPEED_CONV 	= 3.6f; // for m/s to km/h
	/**
	 * Past this size, the oldest records are dropped from the front of the list.
	 */
	private static final int FLYNETDATA_MAX_SIZE = 50000;
	private static Location m_lastLocation;
	
	private static Context m_context;
	private static long m_lastLocationTime 	= 0;

	private static SharedPreferences m_settings;

    private static boolean m_enable 		= false;
    private static int m_packetCnt = 0;
    public static final int TRACES_MAX_SIZE 	= 150;
    
	public static boolean isLocationManagerEnable(){return m_enable;}

	public GeoUpdateHandler(Context context)
	{
		m_context = context;
	}

	public static void onLocationChangedGPS(double latGPS, double lonGPS, double altGPS, Date timeGPS, float speedGPS, float headingGPS, float dop)
	{
		// The provider string only labels this Location.
		Location locGPS = new Location("FlyNetProvider");
		int lat;
		int lon;
		locGPS.setLatitude(latGPS);
		locGPS.setLongitude(lonGPS);
		locGPS.setTime(timeGPS.getTime());
		locGPS.setAltitude(altGPS);
		locGPS.setSpeed(speedGPS);
		locGPS.setBearing(headingGPS);
		locGPS.setAccuracy(dop);

		// Microdegrees, truncated toward zero: 45.1234567 becomes 45123456.
		lat = (int)(locGPS.getLatitude()*1E6);
		lon = (int)(locGPS.getLongitude()*1E6);
		
		// The preference is read on every fix, so a changed interval applies at once. It is added
		// to a millisecond time, so it acts as milliseconds.
		m_settings =  m_context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
		int geo_update = Utils.getPrefValueInt(m_settings.getInt("fix_interval", 0), R.array.fix_interval_values);

		// The test is strictly greater than, so a fix exactly on the boundary is dropped. Example:
		// last 10000 and interval 1000 reject 11000 and accept 11001. Fixes with older times are
		// dropped too.
		if(locGPS.getTime() > (m_lastLocationTime + geo_update)) 
		{
			m_lastLocationTime = locGPS.getTime();
			int h_spd = (int)(locGPS.getSpeed() * SPEED_CONV);
	   
	        // The first fix serves as its own previous fix, so it adds zero distance.
	        if(m_lastLocation == null)
	        	m_lastLocation = locGPS;

	        float altitudeTmp = 0;
	        // The recorded altitude uses the vario when it is valid; the raw GPS altitude is still
	        // stored as a separate field.
	        if(FlyData.isVarioOk())
	        	altitudeTmp = FlyData.getVarioAlt().getAltitude();
	        else
	        	altitudeTmp = (float)locGPS.getAltitude();
	        
	        FlyData.getFlyNetData().
	            add(new FlyNetData(
	                m_packetCnt++,
	                lon,
	                lat,
	                altitudeTmp,
	                new Date(System.currentTimeMillis()),
	                FlyData.getPressure(),
	                locGPS.getBearing(),
	                (locGPS.getSpeed() * SPEED_CONV),
	                FlyData.getVSpeed(),
	                (float)locGPS.getAltitude(), locGPS.getAccuracy()));	        
	        
			// Removes from the front one record at a time, usually just once per fix.
			while(FlyData.getFlyNetData().size() > FLYNETDATA_MAX_SIZE)
				FlyData.getFlyNetData().remove(0);



            // Distance grows only while flying, but m_lastLocation moves on every accepted fix, so
            // movement on the ground is never added later.
            if(FlyData.isFlying())
                FlyData.setDistance(FlyData.getDistance() + locGPS.distanceTo(m_lastLocation));

            m_lastLocation = locGPS;

            // Min and max use the truncated km/h value.
            if(h_spd < FlyData.getHSpeedMin())
            	FlyData.setHSpeedMin(h_spd);

            if(h_spd > FlyData.getHSpeedMax())
            	FlyData.setHSpeedMax(h_spd);
            
            FlyData.setGpsAltitude((int) locGPS.getAltitude());
            FlyData.setLocation(locGPS);
            Utils.setEnabledButton(ControlActivity.getGpsButton(), Color.GREEN, m_context);
            ControlActivity.resetGPSWD();
		}
	}

	/**
	 * Same steps as onLocationChangedGPS, applied to the Location exactly as the system delivers
	 * it.
	 */
	@Override
	public void onLocationChanged(Location location) {
        int lat;
        int lon;
 
        lat = (int)(location.getLatitude()*1E6);
        lon = (int)(location.getLongitude()*1E6);
        
		m_settings =  m_context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
		int geo_update = Utils.getPrefValueInt(m_settings.getInt("fix_interval", 0), R.array.fix_interval_values);

		if(location.getTime() > (m_lastLocationTime + geo_update)) 
		{
			m_lastLocationTime = location.getTime();
			int h_spd = (int)(location.getSpeed() * SPEED_CONV);
	   
	        if(m_lastLocation == null)
	        	m_lastLocation = location;
	        
	        float altitudeTmp = 0;
	        if(FlyData.isVarioOk())
	        	altitudeTmp = FlyData.getVarioAlt().getAltitude();
	        else
	        	altitudeTmp = (float)location.getAltitude();
	        
	        FlyData.getFlyNetData().
	            add(new FlyNetData(
	                m_packetCnt++,
	                lon,
	                lat,
	                altitudeTmp,
	                new Date(System.currentTimeMillis()),
	                FlyData.getPressure(),
	                location.getBearing(),
	                (location.getSpeed() * SPEED_CONV),
	                FlyData.getVSpeed(),
	                (float)location.getAltitude(), location.getAccuracy()));	        
	        
			while(FlyData.getFlyNetData().size() > FLYNETDATA_MAX_SIZE)
				FlyData.getFlyNetData().remove(0);

		
			

            if(FlyData.isFlying())
                FlyData.setDistance(FlyData.getDistance() + location.distanceTo(m_lastLocation));

            m_lastLocation = location;

            if(h_spd < FlyData.getHSpeedMin())
            	FlyData.setHSpeedMin(h_spd);

            if(h_spd > FlyData.getHSpeedMax())
            	FlyData.setHSpeedMax(h_spd);
            
            FlyData.setGpsAltitude((int) location.getAltitude());
            FlyData.setLocation(location);
            Utils.setEnabledButton(ControlActivity.getGpsButton(), Color.GREEN, m_context);
            ControlActivity.resetGPSWD();
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
		// m_enable follows the last enable or disable event; it starts false, and status changes
		// do not touch it.
		m_enable = false;
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		m_enable = true;
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/**
	 * Resets only the packet counter; the last fix time and location carry over, so the time
	 * throttle still applies across sessions.
	 */
	public static void startNewSession()
	{
		m_packetCnt = 0;
	}
}
