/*
 * Keeps the app's live flight state in static fields, so every caller in the process reads and
 * writes one shared copy through static getters and setters. That state covers the GPS fix and its
 * time, the vario altitude sample, speeds, accelerometer, magnetometer and gyro triples, battery
 * state, flight statistics, and lists of network fliers, friends and thermals. Setters store the
 * given value or the object reference itself, with two exceptions: temperature is truncated, and
 * getVarioRev hides a null revision. checkVarioRev compares the stored revision against a required
 * number.
 */
package asi.app.earfly.model;

import android.location.Location;
import android.util.Log;

import asi.app.earfly.business.WindDirItem;
import asi.app.earfly.dataacces.FriendDataSet;
import asi.app.earfly.dataacces.ThermicSet;

import java.util.Date;
import java.util.Vector;

public class FlyData {

	/**
	 * These two constants fill the initial vario sample below, so getVarioAlt returns a sample
	 * rather than null before setVarioAlt is first called.
	 */
	public static final int NULL_ALT_TIME = 1000;
	public static float NULL_ALT = -1234;

	private static float m_Heading;
	private static double m_LatitudeGPS;
	private static double m_LongitudeGPS;
	private static double m_AltitudeGPS;
	private static double m_TrueLatitudeGPS;
	private static double m_TrueLongitudeGPS;
	private static Date m_DateGPS;
	private static float m_DOP;
	private static Date m_TrueDateGPS;
	
	private static float m_Speed;
	private static float m_temperature = 0;
	private static float m_gpsAltitude = 0;

	private static boolean m_varioOk = false;

	private static long m_flightStart = 0;
	private static long m_flightStop = 0;

	private static boolean m_flying = false;
	private static boolean m_trackEnable = false;

	/**
	 * The minimum starts at 9000 and the maximum at 0, and both keep these values until
	 * setAltitudeMin or setAltitudeMax is called.
	 */
	private static int m_altitudeMin = 9000;
	private static int m_altitudeMax = 0;
	private static float m_vSpeedMin = 0;
	private static float m_vSpeedMax = 0;
	private static int m_hSpeedMin = 0;
	private static int m_hSpeedMax = 0;
	private static float m_distance = 0;

	/**
	 * For this placeholder, getAltitude returns -1234 plus the calibration, so compare
	 * getPresAltitude with NULL_ALT to recognise it.
	 */
	private static Altitude m_varioAlt = new Altitude(NULL_ALT, NULL_ALT, NULL_ALT_TIME);
	
	/**
	 * The setters store the caller's Vector and the getters return that same object, so changes
	 * made through either reference are seen by every reader.
	 */
	private static Vector<FlyNetData> m_flyNetDataList = new Vector<FlyNetData>();
	private static Vector<FriendDataSet> m_friendDataSet = new Vector<FriendDataSet>();
	private static Vector<ThermicSet> m_thermicSets = new Vector<ThermicSet>();
	private static Vector<ThermicSet> m_flyNetThermicSets = new Vector<ThermicSet>();

	/**
	 * Stays at -1 until setNetID is called.
	 */
	private static int m_NetID = -1;

	private static WindDirItem m_currentWind;

	
	/**
	 * One BatteryInfo serves the whole process; getBatInfo hands out this object, and callers
	 * update it in place.
	 */
	private static BatteryInfo m_batteryInfo = new BatteryInfo(); 

	private static int m_pressure = 0;
	private static int m_duration = 0;

	private static int m_AccX;
	private static int m_AccY;
	private static int m_AccZ;

	private static int m_MagX;
	private static int m_MagY;
	private static int m_MagZ;

	private static int m_GyroX;
	private static int m_GyroY;
	private static int m_GyroZ;

	private static Location m_location;
	private static float m_vSpeed = 0;
	private static float m_vSpeed2 = 0;
	private static float m_startAlt = 0;
	private static float m_instantVSpd = 0;

	/**
	 * Null until setVarioRev is called; getVarioRev turns null into the text "null".
	 */
	private static String m_varioRev;

	public static int getAccX() {
		return FlyData.m_AccX;
	}

	public static int getAccY() {
		return FlyData.m_AccY;
	}

	public static int getAccZ() {
		return FlyData.m_AccZ;
	}

	public static double getAltitudeGPS() {
		return FlyData.m_AltitudeGPS;
	}
	
	public static int getAltitudeMax() {
		return FlyData.m_altitudeMax;
	}

	public static int getAltitudeMin() {
		return FlyData.m_altitudeMin;
	}
	
	public static BatteryInfo getBatInfo() {
		return m_batteryInfo;
	}

	public static Date getDateGPS() {
		return m_DateGPS;
	}

	public static float getDistance() {
		return m_distance;
	}

	
	public static float getDOP() {
		return m_DOP;
	}

	public static long getFlightStart() {
		return m_flightStart;
	}

	public static long getFlightStop() {
		return m_flightStop;
	}
	
	public static Vector<FlyNetData> getFlyNetData() {
		return m_flyNetDataList;
	}	

	public static Vector<ThermicSet> getFlyNetThermicSets() {
		return m_flyNetThermicSets;
	}

	public static Vector<FriendDataSet> getFriendDataSets(){
		return m_friendDataSet;
	}

	public static float getGpsAltitude() {
		return FlyData.m_gpsAltitude;
	}

	public static int getGyroX() {
		return FlyData.m_GyroX;
	}

	public static int getGyroY() {
		return FlyData.m_GyroY;
	}

	public static int getGyroZ() {
		return FlyData.m_GyroZ;
	}
	public static float getHeading() {
		return m_Heading;
	}

	public static int getHSpeedMax() {
		return FlyData.m_hSpeedMax;
	}

	public static int getHSpeedMin() {
		return FlyData.m_hSpeedMin;
	}

	public static float getInstantVSpeed() {
		return m_instantVSpd;
	}

	public static double getLatitudeGPS() {
		return m_LatitudeGPS;
	}
	
	public static Location getLocation() {
		return m_location;
	}

	public static double getLongitudeGPS() {
		return m_LongitudeGPS;
	}

	public static int getMagX() {
		return FlyData.m_MagX;
	}

	public static int getMagY() {
		return FlyData.m_MagY;
	}
	public static int getMagZ() {
		return FlyData.m_MagZ;
	}
	
	public static int getNetID()
	{
		return m_NetID;
	}
	

	public static int getPressure() {
		return FlyData.m_pressure;
	}

	public static float getSpeed() {
		return FlyData.m_Speed;
	}

	public static float getStartAlt() {
		return m_startAlt;
	}

	public static float getTemperature() {
		return FlyData.m_temperature;
	}

	public static int getThermicsDuration() {
		return m_duration;
	}

	public static Vector<ThermicSet> getThermicSets() {
		return m_thermicSets;
	}

	public static Date getTrueDateGPS() {
		return m_TrueDateGPS;
	}

	public static double getTrueLatitudeGPS() {
		return m_TrueLatitudeGPS;
	}

	public static double getTrueLongitudeGPS() {
		return m_TrueLongitudeGPS;
	}

	public static Altitude getVarioAlt() {
		return m_varioAlt;
	}

	/**
	 * Never returns null, so an unset revision reads as the four-letter text "null".
	 */
	public static String getVarioRev() {
		return m_varioRev == null ? "null" : m_varioRev;
	}

	public static float getVSpeed() {
		return m_vSpeed;
	}
	public static float getVSpeed2() {
		return m_vSpeed2;
	}
	
	public static float getVSpeedMax() {
		return FlyData.m_vSpeedMax;
	}

	public static float getVSpeedMin() {
		return FlyData.m_vSpeedMin;
	}

	public static WindDirItem getWindDirection() {
		return m_currentWind;
	}

	public static boolean isFlying() {
		return FlyData.m_flying;
	}

	public static boolean isTrackEnable() {
		return FlyData.m_trackEnable;
	}
	
	public static boolean isVarioOk() {
		return FlyData.m_varioOk;
	}

	public static void setAcc(int x, int y, int z) {
		FlyData.m_AccX = x;
		FlyData.m_AccY = y;
		FlyData.m_AccZ = z;
	}

	public static void setAltitudeGPS(double altitudeGPS) {
		FlyData.m_AltitudeGPS = altitudeGPS;
	}

	public static void setAltitudeMax(int altitudeMax) {
		FlyData.m_altitudeMax = altitudeMax;
	}

	public static void setAltitudeMin(int altitudeMin) {
		FlyData.m_altitudeMin = altitudeMin;
	}

	public static void setDateGPS(Date dateGPS) {
		m_DateGPS = dateGPS;
	}

	public static void setDistance(float distance) {
		FlyData.m_distance = distance;
	}

	public static void setDOP(float dop) {
		m_DOP = dop;
	}

	public static void setFlightStart(long flightStart) {
		FlyData.m_flightStart = flightStart;
	}

	public static void setFlightStop(long flightStop) {
		m_flightStop = flightStop;
	}

	public static void setFlying(boolean b) {
		FlyData.m_flying =  b;
	}

	/**
	 * Replaces the stored reference, so a Vector obtained earlier from getFlyNetData no longer
	 * reflects the store.
	 */
	public static void setFlyNetData(Vector<FlyNetData> flys) {
		m_flyNetDataList = flys;
	}

	public static void setFlyNetThermicSets(Vector<ThermicSet> thermicSets) {
		m_flyNetThermicSets = thermicSets;
	}

	
	public static void setFriendDataSets(Vector<FriendDataSet> dataSets){
		m_friendDataSet = dataSets;
	}

	/**
	 * Takes an int, so GPS altitude is held in whole units even though the getter returns a float.
	 */
	public static void setGpsAltitude(int gpsAltitude) {
		FlyData.m_gpsAltitude =  gpsAltitude;
	}

	public static void setGyro(int x, int y, int z) {
		FlyData.m_GyroX = x;
		FlyData.m_GyroY = y;
		FlyData.m_GyroZ = z;
	}

	public static void setHeading(float f) {
		m_Heading = f;
	}

	public static void setHSpeedMax(int hSpeedMax) {
		FlyData.m_hSpeedMax = hSpeedMax;
	}

	public static void setHSpeedMin(int hSpeedMin) {
		FlyData.m_hSpeedMin = hSpeedMin;
	}

	public static void setInstantVSpeed(float vSpeed) {
		m_instantVSpd = vSpeed;
	}

	public static void setLatitudeGPS(double latitudeGPS) {
		m_LatitudeGPS = latitudeGPS;
	}

	public static void setLocation(Location location) {
		FlyData.m_location = location;
	}

	public static void setLongitudeGPS(double longitudeGPS) {
		m_LongitudeGPS = longitudeGPS;
	}
	public static void setMag(int x, int y, int z) {
		FlyData.m_MagX = x;
		FlyData.m_MagY = y;
		FlyData.m_MagZ = z;
	}

	public static void setNetID(int netID)
	{
		m_NetID = netID;
	}

	public static void setPressure( int i) {
		FlyData.m_pressure = i;
	}

	public static void setSpeed( float i) {
		FlyData.m_Speed = i;
	}

	public static void setStartAlt(float st_alt) {
		FlyData.m_startAlt = st_alt;		
	}

	/**
	 * The cast drops the fraction toward zero before storage, for example 21.8 becomes 21.0 and
	 * -3.7 becomes -3.0.
	 */
	public static void setTemperature(float f) {
		FlyData.m_temperature = (int)f;
	}
	
	public static void setThermicsDuration(int i) {
		m_duration = i;		
	}

	public static void setThermicSets(Vector<ThermicSet> thermicSet) {
		FlyData.m_thermicSets =  thermicSet;
	}

	public static void setTrackEnable(boolean b) {
		m_trackEnable = b;
	}

	public static void setTrueDateGPS(Date trueDateGPS) {
		m_TrueDateGPS = trueDateGPS;
	}

	public static void setTrueLatitudeGPS(double trueLatitudeGPS) {
		m_TrueLatitudeGPS = trueLatitudeGPS;
	}

	public static void setTrueLongitudeGPS(double trueLongitudeGPS) {
		m_TrueLongitudeGPS = trueLongitudeGPS;
	}

	public static void setVarioAlt(Altitude alt) {
		m_varioAlt  = alt;
	}

	public static void setVarioOk(boolean b) {
		FlyData.m_varioOk = b;
	}

	public static void setVarioRev(String version) {
		if ( version == null)
			FlyData.m_varioRev = "null";
		FlyData.m_varioRev = version;
	}

	public static void setVSpeed(float vSpd) {
		m_vSpeed = vSpd;
	}

	public static void setVSpeed2(float vSpd) {
		m_vSpeed2 = vSpd;
	}

	public static void setVSpeedMax(float vSpeedMax) {
		FlyData.m_vSpeedMax = vSpeedMax;
	}

	public static void setVSpeedMin(float vSpeedMin) {
		FlyData.m_vSpeedMin = vSpeedMin;
	}

	public static void setWindDirection(WindDirItem currentWind) {
		FlyData.m_currentWind = currentWind;
	}

	/**
	 * Returns false only when the revision parses as an integer no greater than comparevalue. For
	 * example, "12" against 12 gives false and "13" gives true; an unset revision reads as "null",
	 * fails to parse and keeps true.
	 */
	public static boolean checkVarioRev(int comparevalue)
	{
		// Starts as true, so a parse failure leaves the result true.
		boolean bOK = true;
		String version;
		try {
			version = getVarioRev();
			Log.d("FLY_DEBUG", "version = " + version);
			if (Integer.parseInt(version) <= comparevalue)
				bOK= false;
		} catch (Exception ex) {
			// a non-numeric revision is treated as OK
		}
		return bOK;
	}
}
