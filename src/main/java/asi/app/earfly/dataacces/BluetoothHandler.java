/*
 * Receives messages from the Bluetooth service and turns them into app state and UI updates.
 * Received bytes are decoded to text and routed by prefix: pressure goes to PressureManager,
 * sensor, battery, revision and GPS values go to FlyData's static setters, and a complete GPRMC
 * sentence is forwarded to GeoUpdateHandler. Connection-state messages recolour and relabel
 * ControlActivity's button, refresh the battery image and set the static connected flag and
 * FlyData's vario flag. Device-name messages keep the name for the button label and save the
 * device MAC in shared preferences.
 */
package asi.app.earfly.dataacces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.business.PressureManager;
import asi.app.earfly.model.BatteryInfo;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.GpsParser;
import asi.app.earfly.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * The default Handler constructor binds it to the looper of the thread that creates it; since
 * handling touches ControlActivity views, it has to be created on the UI thread.
 */
public class BluetoothHandler extends Handler
{
	// Message types handled by this Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * For MESSAGE_READ, obj holds the received bytes; for MESSAGE_DEVICE_NAME, the data Bundle
     * holds the MSG_DEVICE_NAME and MSG_DEVICE_MAC entries.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    // Bluetooth Protocol commands
    static final String BT_CMD_PRS = "_PRS ";
    public static final String BT_CMD_GYR = "_GYR";
    public static final String BT_CMD_MAG = "_MAG";
    public static final String BT_CMD_ACC = "_ACC";
    public static final String BT_CMD_REV = "_SYS ";
    private static final String BT_CMD_BAT = "_BAT ";
    private static final String BT_CMD_TMP = "_TMP ";
    public static final String BT_GPS_GGA = "$GPGGA";
    public static final String BT_GPS_RMC = "$GPRMC";
    
    // Keys of the message data bundle
    public static final String MSG_DEVICE_NAME = "device_name";
    public static final String MSG_DEVICE_MAC = "dev_mac";
    public static final String TOAST = "toast";
    
    /**
     * Static so other classes can read it through getConnected without an instance: 1 after
     * STATE_CONNECTED, 0 after STATE_NONE.
     */
    private static int m_Connected = 0;
    private String m_connectedDeviceName = null;   
    private Context m_context;
 	private static final String TAG = "BluetoothActivity";
	private static final boolean D = false;
    
	private PressureManager m_pressureManager;

	
    public static int getConnected() {
		return m_Connected;
	}

	public static void setConnected(int con) {
		m_Connected = con;
	}
	
	public BluetoothHandler(Context context)
	{
        m_context = context;
        m_pressureManager = new PressureManager(m_context);
	}
	
	/**
	 * The first matching prefix in the if/else chain wins, so each message updates only one group
	 * of values.
	 */
	private void checkBtMessage(Message mMessage)
	{
		float press_tmp;
		int values[];
		
        byte[] readBuf = (byte[]) mMessage.obj;
        // The whole byte array is decoded with the platform default charset.
        String message = new String(readBuf);

        if (message.startsWith(BT_CMD_PRS))
        {
        	press_tmp = Utils.getFloatValue(message, true);
        	m_pressureManager.manageNewPressure(press_tmp, mMessage.arg2);
        	
        } else if (message.startsWith(BT_CMD_TMP))
        {
        	FlyData.setTemperature(Utils.getFloatValue(message, true));
        	
        } else if (message.startsWith(BT_CMD_REV))
        {
        	String rev;
        	try {
        		// For "_SYS 1.2" this gives "1.2"; when there is no token after the space, the
        		// lookup throws and the nested fallback ends with "?".
        		rev = message.split(" ")[1];
        	} catch(Exception ex) {
            	try {
            		rev = message.split(" ")[1];
            	} catch(Exception exx) {
            		rev = "?";
            	}        		
        	}
    		Log.d(TAG, "BT >> rev = " + rev);
    		FlyData.setVarioRev(rev);    		
    		
    	} else if (message.startsWith(BT_CMD_BAT))
        {
        	try
        	{
        		// Index 5 is the first character after the five-character "_BAT " prefix: '*'
        		// marks charging, otherwise the parsed level is added. The catch keeps a malformed
        		// battery line, such as "_BAT " with nothing after it, from stopping the handler.
        		if (message.charAt(5) == '*') {
        			FlyData.getBatInfo().setInCharge(true);
        		} else {
        			FlyData.getBatInfo().addValue((int) Utils.getFloatValue(message, true));
        		}
        		ControlActivity.getBatteryImage().setImageResource(FlyData.getBatInfo().getImage());
        	}
        	catch(Exception e)
        	{
            	e.printStackTrace();
        	}
        } else if (message.startsWith(BT_CMD_GYR)) {
        	// Only the first three entries of the parsed array are used.
        	values = Utils.getSensorValue(message);
        	FlyData.setGyro(values[0], values[1], values[2]);
        } else if (message.startsWith(BT_CMD_ACC)) {
        	values = Utils.getSensorValue(message);
        	FlyData.setAcc(values[0], values[1], values[2]);
        } else if (message.startsWith(BT_CMD_MAG)) {
        	values = Utils.getSensorValue(message);
        	FlyData.setMag(values[0], values[1], values[2]);
        } else if (message.startsWith(BT_GPS_GGA)) {
        	// Under NMEA 0183, GGA field 8 is the horizontal dilution of precision and field 9 the
        	// altitude; field 0 is the "$GPGGA" tag itself, so the indices line up.
        	List<String> myData = Arrays.asList(message.split(","));
        	FlyData.setAltitudeGPS(GpsParser.setAltitudeGPS(myData.get(9)));
        	FlyData.setDOP(GpsParser.setDOP(myData.get(8)));
        } else if (message.startsWith(BT_GPS_RMC)) {
        	List<String> myData = Arrays.asList(message.split(","));
        	// RMC fields: 1 time, 3/4 latitude and hemisphere, 5/6 longitude and hemisphere, 7
        	// speed, 8 course, 9 date. Each plain value is stored before its "true" form, because
        	// the second setter reads it back from FlyData.
        	FlyData.setDateGPS(GpsParser.setDate(myData.get(9)));
        	FlyData.setTrueDateGPS(GpsParser.setTrueDate(FlyData.getDateGPS(), myData.get(1)));
        	FlyData.setLatitudeGPS(GpsParser.setLatitudeGPS(myData.get(3)));
        	FlyData.setTrueLatitudeGPS(GpsParser.setTrueLatitudeGPS(FlyData.getLatitudeGPS(), myData.get(4)));
        	FlyData.setLongitudeGPS(GpsParser.setLongitudeGPS(myData.get(5)));
        	FlyData.setTrueLongitudeGPS(GpsParser.setTrueLongitudeGPS(FlyData.getLongitudeGPS(), myData.get(6)));
        	FlyData.setSpeed(GpsParser.setSpeed(myData.get(7)));
        	FlyData.setHeading(GpsParser.setHeading(myData.get(8)));
        	// Altitude and DOP passed here come from the most recent GGA sentence, not from this
        	// RMC.
        	GeoUpdateHandler.onLocationChangedGPS(FlyData.getTrueLatitudeGPS(), FlyData.getTrueLongitudeGPS(), FlyData.getAltitudeGPS(), FlyData.getTrueDateGPS(), FlyData.getSpeed(), FlyData.getHeading(), FlyData.getDOP());
        } else {
        	// Unrecognised messages are only logged.
        	Log.d(TAG, "BT >> " + message);
        }
	}
	
    public String getDevName() {
		return m_connectedDeviceName;
	}
	
	@Override
    public void handleMessage(Message msg)
    {
        // MESSAGE_WRITE and any code with no case, such as MESSAGE_TOAST, do nothing.
        switch (msg.what)
        {
        case MESSAGE_STATE_CHANGE:
            // arg1 is the BluetoothService state; any other value is ignored.
            switch (msg.arg1)
            {
            case BluetoothService.STATE_CONNECTED:
                Log.d(TAG, "Bluetooth state = STATE_CONNECTED");
                // The label is rebuilt from scratch and then the name from the latest
                // MESSAGE_DEVICE_NAME is appended.
                ControlActivity.getEarFlyButton().setText(R.string.generic_connected_to);
                ControlActivity.getEarFlyButton().setBackgroundColor(Color.GREEN);
                ControlActivity.getEarFlyButton().append(" " + m_connectedDeviceName);
                setConnected(1);
                FlyData.setVarioOk(true);
                
                break;
            case BluetoothService.STATE_CONNECTING:
                Log.d(TAG, "Bluetooth state = STATE_CONNECTING");
                ControlActivity.getEarFlyButton().setBackgroundColor(Color.YELLOW);
                ControlActivity.getEarFlyButton().setText(R.string.generic_connecting);
                break;
            case BluetoothService.STATE_LISTEN:
                Log.d(TAG, "Bluetooth state = STATE_LISTEN");
                break;
            case BluetoothService.STATE_NONE:
                Log.d(TAG, "Bluetooth state = STATE_NONE");
                // NO_VAL marks that there is no battery reading, so the battery image is refreshed
                // from that state.
                FlyData.getBatInfo().setValue(BatteryInfo.NO_VAL);
                ControlActivity.getEarFlyButton().setBackgroundColor(Color.RED);
                ControlActivity.getEarFlyButton().setText(R.string.generic_not_connected);
                FlyData.getBatInfo().setValue(BatteryInfo.NO_VAL);
                ControlActivity.getBatteryImage().setImageResource(FlyData.getBatInfo().getImage());
                FlyData.setVarioOk(false);
                setConnected(0);
                break;
            }
            break;
        case MESSAGE_DEVICE_NAME:
            // save the connected device's name
            m_connectedDeviceName = msg.getData().getString(MSG_DEVICE_NAME);
            // This message also relabels the button, so the name shows even if it arrives after
            // the connected state.
            ControlActivity.getEarFlyButton().setText(R.string.generic_connected_to);
            ControlActivity.getEarFlyButton().append(" " + m_connectedDeviceName);

            String msg_str = msg.getData().getString(MSG_DEVICE_MAC);

            // The MAC is stored only when the bundle carries one; commit writes synchronously on
            // this thread.
            if (msg_str != null)
            {
            	SharedPreferences settings = m_context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
              	SharedPreferences.Editor editor = settings.edit();
              	editor.putString("dev_mac", msg_str);
              	editor.commit();
            }

            break;
        case MESSAGE_READ:
        	checkBtMessage(msg);
            break;
        case MESSAGE_WRITE:
            break;
        }
    }
	
}
