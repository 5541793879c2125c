/*
 * Thermal record with a user id, integer longitude and latitude, elevation, radius and date, which
 * ksoap2 can serialize through KvmSerializable. Static helpers build instances from a SoapObject
 * reply by reading child properties by position 0 to 5. getProperty, getPropertyInfo and
 * setProperty use the same order. A record that fails to parse is replaced by a zeroed placeholder
 * instead of stopping the whole list.
 */
package asi.app.earfly.dataacces;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.kobjects.isodate.IsoDate;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ThermicSet implements KvmSerializable {
	/**
	 * Class object obtained by building a throwaway instance.
	 */
	public static Class THERMICSET_CLASS = (new ThermicSet()).getClass();
	
	private int userid;
	private int longitude;
	private int latitude;
	private float elevation;
	private float radius;
	private Date date;
	
	/**
	 * Any parse failure, such as a missing property or non-numeric text, yields a record with all
	 * numbers at zero instead of an exception.
	 */
	public static ThermicSet RetrieveThermicSet( SoapObject soap ){
		ThermicSet set;
		try{
			set = new ThermicSet();
			set.setUserid(Integer.parseInt( soap.getProperty(0).toString() ) );
			set.setLongitude(Integer.parseInt( soap.getProperty(1).toString() ) );
			set.setLatitude(Integer.parseInt( soap.getProperty(2).toString() ) );
			set.setElevation(Float.parseFloat( soap.getProperty(3).toString() ) );
			set.setRadius(Float.parseFloat( soap.getProperty(4).toString() ) );
			set.setStringDate( soap.getProperty(5).toString() );
		}
		catch ( Exception e ){
			e.printStackTrace();
			Date dateTmp = new Date();
			// Date is lenient, so at 00:30 this gives 23:30 of the previous day.
			dateTmp.setHours(dateTmp.getHours()-1); // set one hour before NOW
			set = new ThermicSet(0,0,0,0,0,dateTmp);
		}
		
		return ( set );
	}
	/**
	 * Get all Thermic Set from SoapObject
	 * @param soap SoapObject that contains ThermicSet inside
	 * @return Array of ThermicSet
	 */
	public static Vector<ThermicSet> RetrieveThermicsSetFromSoap(SoapObject soap){
		Vector<ThermicSet> dataSets = new Vector<ThermicSet>();
		Object pii;
		// Iterate over Soap Object to retrieve all ThermicSet
		for (int i = 0; i < soap.getPropertyCount(); i++) {
			pii = soap.getProperty(i);
			// The cast throws ClassCastException out of this method if a child property is not a
			// SoapObject; only errors inside RetrieveThermicSet are caught.
			dataSets.add( RetrieveThermicSet( (SoapObject) pii ) );
		}
		return dataSets;
	}
	public ThermicSet(){
	}
	public ThermicSet(int userid, int longitude, int latitude, float elevation, float radius,Date date){
		super();
		this.setUserid(userid);
		this.setLongitude(longitude);
		this.setLatitude(latitude);
		this.setElevation(elevation);
		this.setRadius(radius);
		this.setDate(date);
	}
	public Date getDate() {
		return date;
	}
	public float getElevation() {
		return elevation;
	}
	public int getLatitude() {
		return latitude;
	}
	public int getLongitude() {
		return longitude;
	}
	@Override
	public Object getProperty(int arg0) {
		Object object = null;
		switch( arg0 ){
		case 0 : object = getUserid(); break;
		case 1 : object = getLongitude(); break;
		case 2 : object = getLatitude(); break;
		case 3 : object = getElevation(); break;
		case 4 : object = getRadius(); break;
		case 5 : object = getDate(); break;
		default :
			break;
		}
		return object;
	}
	@Override
	public int getPropertyCount() {
		return 6;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index){
		case 0 : info.type = Integer.class; info.name = "userid"; break; 
		case 1 : info.type = Integer.class; info.name = "longitude"; break; 
		case 2 : info.type = Integer.class; info.name = "latitude"; break; 
		case 3 : info.type = Float.class; info.name = "elevation"; break; 
		case 4 : info.type = Float.class; info.name = "radius"; break; 
		case 5 : info.type = Date.class; info.name = "date"; break; 
		default :
			break;			
		}		
	}
	public float getRadius() {
		return radius;
	}
	public int getUserid() {
		return userid;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setElevation(float elevation) {
		this.elevation = elevation;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
	@Override
	public void setProperty(int index, Object value) {
		switch(index){
		case 0 : userid = Integer.parseInt(value.toString()); break; 
		case 1 : longitude = Integer.parseInt(value.toString()); break; 
		case 2 : latitude = Integer.parseInt(value.toString()); break; 
		case 3 : elevation = Float.parseFloat(value.toString()); break; 
		case 4 : radius = Float.parseFloat(value.toString()); break; 
		case 5 : date = IsoDate.stringToDate(value.toString(), IsoDate.DATE_TIME); break; 
		default :
			break;
		}
		
	}
	public void setRadius(float radius) {
		this.radius = radius;
	}
	/**
	 * Delegates to DataSet.parseFlyNetDate, the format RetrieveThermicSet reads from SOAP replies.
	 */
	public void setStringDate(String date) {
		this.date = DataSet.parseFlyNetDate(date);
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
}
