/*
 * Edits the app's stored flight and device settings and pushes them to the running app. onCreate
 * loads each value from the private earfly_pref store into the widgets, using the PREF_ defaults
 * for missing keys, and enables the device-only fields according to the firmware revision from
 * FlyData. saveSettings writes every widget back to the store and applies the values to
 * SoundManager, PressureManager, FlyNetRunnable and the ControlActivity. When the device name
 * changed, it also asks the Bluetooth handler to rescan. The back key goes through a dialog that
 * either saves or discards, and the OK button, the save choice and the discard choice all close
 * the screen.
 */
package asi.app.earfly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import asi.app.earfly.EarFlyApp;
import asi.app.earfly.R;
import asi.app.earfly.business.PressureManager;
import asi.app.earfly.business.SoundManager;
import asi.app.earfly.dataacces.BluetoothHandler;
import asi.app.earfly.dataacces.FlyNetRunnable;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.CommonInit;

public class PreferencesActivity extends Activity
{
    /**
     * Keys and defaults come in pairs: a SETTINGS_ key names an entry in the earfly_pref store,
     * and the PREF_ constant beside it is returned when that entry is absent. Int values shown in
     * spinners are item positions, so a default of 1 selects the second entry.
     */
    public static final String SETTINGS_SOUND_MODE = "sound_mode";
    public static final int    PREF_SOUND_MODE_DEF = 0;
 
    public static final String SETTINGS_SENS = "sens";
    public static final int    PREF_SENS_DEF = 1;

    public static final String SETTINGS_WINGTYPE = "wingtype";
    public static final int    PREF_WINGTYPE_DEF = 0;

    public static final String SETTINGS_DOWN = "down";
    public static final int    PREF_DOWN_DEF = 1;

    public static final String SETTINGS_AVG = "vspeed_avg";
    public static final int    PREF_AVG_DEF = 1;

    public static final String SETTINGS_AVG_2 = "vspeed_avg2";
    public static final int    PREF_AVG_DEF_2 = 1;

    public static final String SETTINGS_START_SND = "start_sound_mode";
    public static final boolean PREF_START_SND_DEF = false; 

    public static final String SETTINGS_AUTO_STOP = "auto_stop";
    public static final boolean PREF_AUTO_STOP_DEF = true; 
    
    public static final String SETTINGS_VARIO_BEEP = "vario_beep";
    public static final boolean PREF_VARIO_BEEP_DEF = false; 

    /**
     * Private, unlike the other keys, so other classes cannot read the charge-beep flag through
     * this constant.
     */
    private static final String SETTINGS_VARIO_BEEP_CHARGING = "vario_beep_charging";
    private static final boolean PREF_VARIO_BEEP_CHARGING_DEF = false;

    public static final String SETTINGS_CALIB_AUTO = "calib_auto";
    public static final boolean PREF_VARIO_CALIB_AUTO = true; 

    public static final String SETTINGS_VARIO_IGC = "vario_igc";
    public static final boolean PREF_VARIO_IGC = true; 

    public static final String SETTINGS_VARIO_PRS_OUT = "vario_prs_out";
    public static final boolean PREF_VARIO_PRS_OUT = true; 

    public static final String SETTINGS_VARIO_ACC = "vario_acc";
    public static final boolean PREF_VARIO_ACC = true; 

    public static final String SETTINGS_START_AUTO = "start_auto";
    public static final boolean PREF_VARIO_START_AUTO = false;

    public static final String SETTINGS_VARIO_NMEA_OUT = "vario_nmea_out";
    public static final boolean PREF_VARIO_NMEA_OUT = true; 

    public static final String SETTINGS_VARIO_SOUND_LEVEL = "vario_sound_level";
    public static final int PREF_VARIO_SOUND_LEVEL = 1;

    public static final String SETTINGS_VARIO_GPS_RATE = "vario_gps_rate";
    public static final int PREF_VARIO_GPS_RATE = 1;

    // "ASI"
    public static final String SETTINGS_VARIO_PILOT = "vario_pilot";
    public static final String PREF_VARIO_PILOT = "ASI";

    // "Wing"
    public static final String SETTINGS_VARIO_AIRCRAFT = "vario_aircraft";
    public static final String PREF_VARIO_AIRCRAFT = "Wing";

    public static final String SETTINGS_VARIO_START_SPEED = "vario_start_speed";
    /**
     * Start speed default; saveSettings stores the typed value as parsed, and clamps it to 1..999
     * only when sending it to the device.
     */
    public static final int PREF_VARIO_START_SPEED = 8;

    /**
     * Built once in onCreate and shown by the back key; its two buttons lead to onNoClick or
     * saveSettings.
     */
    private AlertDialog m_saveSettingsAlertDialog;
    /**
     * Toast text for a changed device name, read from resources in onCreate; it is static, so each
     * new screen overwrites it.
     */
    private static String RESCAN_DEVICES_STR = null;
    /**
     * Receives the settings that must reach the device or the running flight logic; fetched from
     * the application object in onCreate.
     */
    private ControlActivity  m_cA = null;
    private SharedPreferences   m_settings = null;
    private Context   m_context = null;
    /**
     * Device name as it was when the screen opened; saveSettings compares the edited name against
     * it to decide whether a rescan is needed.
     */
    String      m_devName;
    private EditText m_editTextName = null;
    private CheckBox m_chkSoundMode = null;
    private CheckBox m_chkAutoStop = null;
    private CheckBox m_chkVarioBeep = null;
    private CheckBox m_chkVarioBeepCharging = null;
    private CheckBox m_chkCalibAuto = null;
    private CheckBox m_chkStartAuto = null;
    private Spinner  m_spinSoundMode = null;
    private Spinner m_spinSensivity = null;
    private Spinner m_spinWingtype = null;
    private Spinner m_spinDown = null;
    private Spinner m_spinAvg2 = null;
    private CheckBox m_chkVarioNmea = null;
    private Spinner m_spinVarioSoundLvl = null;
    private EditText m_editTextVarioGpsRate = null;
    private EditText m_editTextVarioPilotName = null;
    private EditText m_editTextVarioAircraftName = null;
    private TextView m_txtViewFirmware = null;
    private EditText m_editTextVarioStartSpeed = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_activity);
        setTitle(R.string.device_dialog_text);

        m_context = getApplicationContext();
        m_cA = ((EarFlyApp)getApplication()).getControlActivity();

        RESCAN_DEVICES_STR = m_context.getString(R.string.RESCAN_DEVICES_STR);

        // Keeps the soft keyboard closed on entry, even though the screen has text fields.
        this.getWindow ().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        m_spinSoundMode  = (Spinner)findViewById(R.id.pref_cb_sound_mode);
        m_spinSensivity = (Spinner)findViewById(R.id.pref_cb_sens);
        m_spinWingtype = (Spinner)findViewById(R.id.pref_cb_wingtype);
        m_spinDown = (Spinner)findViewById(R.id.pref_cb_down);
        m_spinAvg2 = (Spinner)findViewById(R.id.pref_cb_avg_2);
        m_editTextName = (EditText)findViewById(R.id.et_device_name);
        Button buttonOK = (Button)findViewById(R.id.bt_device_ok);
        m_chkSoundMode = (CheckBox)findViewById(R.id.chk_sound_mode);
        m_chkAutoStop = (CheckBox)findViewById(R.id.pref_chk_auto_stop);
        m_chkVarioBeep = (CheckBox)findViewById(R.id.pref_chk_vario_beep);
        m_chkVarioBeepCharging = (CheckBox)findViewById(R.id.pref_chk_vario_beep_charging);
        m_chkCalibAuto = (CheckBox)findViewById(R.id.pref_chk_calib_auto);
        m_chkStartAuto = (CheckBox)findViewById(R.id.pref_chk_start_auto);
        m_chkVarioNmea = (CheckBox)findViewById(R.id.pref_chk_vario_nmea);
        m_spinVarioSoundLvl = (Spinner)findViewById(R.id.pref_spin_vario_sound_lvl);
        m_editTextVarioGpsRate = (EditText)findViewById(R.id.pref_txt_vario_gps_rate);
        m_editTextVarioPilotName = (EditText)findViewById(R.id.pref_txt_vario_pilot_name);
        m_editTextVarioAircraftName = (EditText)findViewById(R.id.pref_txt_vario_aircraft_name);
        m_txtViewFirmware = (TextView)findViewById(R.id.label_firmware_version);
        m_editTextVarioStartSpeed = (EditText)findViewById(R.id.pref_txt_vario_start_speed);

        buttonOK.setOnClickListener(new OKListener());

        // Wrapped in a new String so m_devName is a separate object from the value the handler
        // returned.
        m_devName = new String(CommonInit.m_bluetoothHandler.getDevName());
        // Changing the file name or any key makes stored values unreachable, and the defaults
        // come back.
        m_settings = m_context.getSharedPreferences("earfly_pref", MODE_PRIVATE);
 
        // Each widget is filled from its key, falling back to the paired PREF_ default; e.g. with
        // nothing stored, auto stop is checked and the GPS rate field reads 1.
        m_chkSoundMode.setChecked( m_settings.getBoolean( SETTINGS_START_SND, PREF_START_SND_DEF) );
        m_chkAutoStop.setChecked( m_settings.getBoolean( SETTINGS_AUTO_STOP, PREF_AUTO_STOP_DEF ) );
        m_chkVarioBeep.setChecked( m_settings.getBoolean( SETTINGS_VARIO_BEEP, PREF_VARIO_BEEP_DEF) );
        m_chkVarioBeepCharging.setChecked( m_settings.getBoolean( SETTINGS_VARIO_BEEP_CHARGING, PREF_VARIO_BEEP_CHARGING_DEF) );
        m_chkCalibAuto.setChecked( m_settings.getBoolean( SETTINGS_CALIB_AUTO, PREF_VARIO_CALIB_AUTO) );
        m_chkStartAuto.setChecked( m_settings.getBoolean( SETTINGS_START_AUTO, PREF_VARIO_START_AUTO) );
        m_chkVarioNmea.setChecked( m_settings.getBoolean( SETTINGS_VARIO_NMEA_OUT, PREF_VARIO_NMEA_OUT) );
        m_spinVarioSoundLvl.setSelection( m_settings.getInt( SETTINGS_VARIO_SOUND_LEVEL, PREF_VARIO_SOUND_LEVEL) );
        // Ints shown in text fields become strings by concatenation with an empty string;
        // saveSettings parses them back.
        m_editTextVarioGpsRate.setText( ""+m_settings.getInt( SETTINGS_VARIO_GPS_RATE, PREF_VARIO_GPS_RATE) );
        m_editTextVarioPilotName.setText( m_settings.getString( SETTINGS_VARIO_PILOT, PREF_VARIO_PILOT) );
        m_editTextVarioAircraftName.setText( m_settings.getString( SETTINGS_VARIO_AIRCRAFT, PREF_VARIO_AIRCRAFT) );
        m_editTextVarioStartSpeed.setText( ""+m_settings.getInt( SETTINGS_VARIO_START_SPEED, PREF_VARIO_START_SPEED) );

        // Spinners are restored by stored position, so changing the order of a spinner's entries
        // changes what an already stored value selects.
        m_spinAvg2.setSelection( m_settings.getInt( SETTINGS_AVG_2, PREF_AVG_DEF_2) );
        m_spinSensivity.setSelection(    m_settings.getInt( SETTINGS_SENS, PREF_SENS_DEF) );
        m_spinSoundMode.setSelection(    m_settings.getInt( SETTINGS_SOUND_MODE, PREF_SOUND_MODE_DEF) );
        m_spinWingtype.setSelection(    m_settings.getInt( SETTINGS_WINGTYPE, PREF_WINGTYPE_DEF) );
        m_spinDown.setSelection(    m_settings.getInt( SETTINGS_DOWN, PREF_DOWN_DEF) );

        m_editTextName.setText(m_devName);

        // Device fields are enabled by firmware revision: the beep box needs checkVarioRev(210) to
        // be true, the NMEA box and GPS rate need an XC1 revision, and the rest accept XC1 or FN3.
        // Disabled widgets still show their stored values and are still saved.
        m_chkVarioBeep.setEnabled( FlyData.checkVarioRev( 210 ) );
        m_chkVarioNmea.setEnabled( isFlyNetXC() );
        m_spinVarioSoundLvl.setEnabled( isFlyNetXC() || isFlyNet3() );
        m_editTextVarioGpsRate.setEnabled( isFlyNetXC() );
        m_editTextVarioPilotName.setEnabled( isFlyNetXC() || isFlyNet3() );
        m_editTextVarioAircraftName.setEnabled( isFlyNetXC() || isFlyNet3() );
        m_chkVarioBeepCharging.setEnabled( isFlyNetXC() || isFlyNet3() );
        m_editTextVarioStartSpeed.setEnabled( isFlyNetXC() || isFlyNet3() );

        m_txtViewFirmware.setText( FlyData.getVarioRev() );
        
        // dialog - ask for saving!
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a button to leave it. The positive button discards
        // and the negative button saves, the reverse of their usual roles.
        builder.setMessage(getString(R.string.ui_dialog_didnt_save)).setCancelable(false)
            .setPositiveButton(getString(R.string.dont_save_settings), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        onNoClick();
                    }
                })
            .setNegativeButton(getString(R.string.save_settings), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        saveSettings();
                    }
                });
        m_saveSettingsAlertDialog = builder.create();
        // end dialog 
    }

    /**
     * True when the revision starts with XC1 or with the text null, and false when it starts with
     * a question mark; e.g. XC1.2 gives true and FN3.0 gives false. Each call also logs the
     * revision.
     */
    private boolean isFlyNetXC() {
        Log.d("FLY_DEBUG", "version = " + FlyData.getVarioRev());
        boolean result1 = FlyData.getVarioRev().startsWith("XC1");
        boolean result2 = FlyData.getVarioRev().startsWith("null");
        boolean result3 = FlyData.getVarioRev().startsWith("?");
        return ( (result1 || result2) && !(result3) );
    }

    /**
     * Same test as isFlyNetXC with FN3 as the prefix, so a revision starting with null counts as
     * both XC1 and FN3.
     */
    private boolean isFlyNet3() {
        boolean result1 = FlyData.getVarioRev().startsWith("FN3");
        boolean result2 = FlyData.getVarioRev().startsWith("null");
        boolean result3 = FlyData.getVarioRev().startsWith("?");
        return ( (result1 || result2) && !(result3) );
    }

    /**
     * Reads every widget, commits all values through one editor, applies them to the running
     * components, then closes the screen. Called from the OK button and from the save choice of
     * the back-key dialog.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = m_settings.edit();
        boolean sndStart            = false;
        boolean autoStop            = false;
        int sndMode                = 0;
        int sens                    = 0;
        int wingtype                = 0;
        int down                    = 0;
        int avg2                    = 0;

        sens = m_spinSensivity.getSelectedItemPosition();
        sndMode = m_spinSoundMode.getSelectedItemPosition();
        wingtype = m_spinWingtype.getSelectedItemPosition();
        down = m_spinDown.getSelectedItemPosition();

        // A GPS rate that is not an integer, such as empty text or 2.5, keeps the value already
        // stored, or 1 if none was stored.
        int varioGpsRate = 0;
        try {
            varioGpsRate = Integer.parseInt(m_editTextVarioGpsRate.getText().toString());
        } catch(NumberFormatException e) {
            varioGpsRate = m_settings.getInt(SETTINGS_VARIO_GPS_RATE, PREF_VARIO_GPS_RATE);
        }

        int varioStartSpeed = 0;
        try {
            // Catches any exception, not only parse errors; on failure the stored start speed, or
            // 8, is kept.
            varioStartSpeed = Integer.parseInt(m_editTextVarioStartSpeed.getText().toString());
        } catch (Exception e) {
            varioStartSpeed = m_settings.getInt(SETTINGS_VARIO_START_SPEED, PREF_VARIO_START_SPEED);
        }

        avg2 = m_spinAvg2.getSelectedItemPosition();
        sndStart = m_chkSoundMode.isChecked();
        autoStop = m_chkAutoStop.isChecked();

        editor.putInt(    SETTINGS_SENS, sens);
        editor.putInt(    SETTINGS_SOUND_MODE, sndMode);
        editor.putInt(    SETTINGS_WINGTYPE, wingtype);
        editor.putInt(    SETTINGS_DOWN, down);
        editor.putInt(    SETTINGS_AVG_2, avg2);
        editor.putBoolean( SETTINGS_AUTO_STOP, autoStop);
        editor.putBoolean( SETTINGS_VARIO_BEEP, m_chkVarioBeep.isChecked());
        editor.putBoolean( SETTINGS_VARIO_BEEP_CHARGING, m_chkVarioBeepCharging.isChecked());
        editor.putBoolean( SETTINGS_CALIB_AUTO, m_chkCalibAuto.isChecked());
        editor.putBoolean( SETTINGS_START_AUTO, m_chkStartAuto.isChecked());
        editor.putBoolean( SETTINGS_VARIO_NMEA_OUT, m_chkVarioNmea.isChecked());
        editor.putInt(     SETTINGS_VARIO_SOUND_LEVEL, m_spinVarioSoundLvl.getSelectedItemPosition());
        editor.putInt(    SETTINGS_VARIO_GPS_RATE, varioGpsRate);
        editor.putString(    SETTINGS_VARIO_PILOT, m_editTextVarioPilotName.getText().toString());
        editor.putString(    SETTINGS_VARIO_AIRCRAFT, m_editTextVarioAircraftName.getText().toString());

        editor.putBoolean( SETTINGS_START_SND, sndStart );
        editor.putInt(    SETTINGS_VARIO_START_SPEED, varioStartSpeed);
        // commit writes to storage synchronously, so the store holds the new values before any
        // component below is told about them.
        editor.commit();

        // Sound is on when the start-sound box is clear. SoundManager.setOn is called again after
        // the beep settings, and that later call, based on the beep box, sets the value that
        // remains.
        SoundManager.setOn(!sndStart);
        SoundManager.setVarioPref(sndMode);
        // The third argument is fixed at 1; the averaging value comes from the second averaging
        // spinner.
        PressureManager.setVarioPref(sens, down, 1, avg2);

        FlyNetRunnable.m_wingtype = wingtype;

        m_cA.setAutoStop(autoStop);
        m_cA.setBeep(m_chkVarioBeep.isChecked());
        SoundManager.setOn(!m_chkVarioBeep.isChecked());

        // Device-side values are sent only when the revision passes isFlyNetXC; for an FN3
        // revision the enabled fields are stored but not sent here. Numbers are clamped first: a
        // GPS rate of 0 becomes 1, 1500 becomes 999, and the sound level index stays within 0..3.
        if (isFlyNetXC()) {
            m_cA.setGpsNmeaOutput(m_chkVarioNmea.isChecked());
            m_cA.setSoundLevel(clamp(m_spinVarioSoundLvl.getSelectedItemPosition(), 0, 3));
            m_cA.setGpsRate(clamp(varioGpsRate, 1, 999));
            m_cA.setStartSpeed(clamp(varioStartSpeed, 1, 999));
            m_cA.setPilotName(m_editTextVarioPilotName.getText().toString());
            m_cA.setAircraftName(m_editTextVarioAircraftName.getText().toString());
            m_cA.setBeepCharging(m_chkVarioBeepCharging.isChecked());
        }

        String devName = m_editTextName.getText().toString();

        // Compared with the name at screen open, so retyping the same name causes no rescan.
        if( !devName.equals(m_devName) )
        { 
            // The new name goes to the control screen and, below, to the Bluetooth handler as a
            // message, so the rescan runs on the handler's looper.
            m_cA.setDevNameBt(devName);

            Toast.makeText(
                m_context,
                RESCAN_DEVICES_STR,
                Toast.LENGTH_LONG
            ).show();

            // ask the bluetooth handler to rescan devices with the new name
            Message msg2 = CommonInit.m_bluetoothHandler.obtainMessage(BluetoothHandler.MESSAGE_DEVICE_NAME);
            // MESSAGE_DEVICE_NAME carries the new name under MSG_DEVICE_NAME.
            Bundle msgBuf;

            msgBuf = new Bundle();
            msgBuf.putString(BluetoothHandler.MSG_DEVICE_NAME, devName);
            msg2.setData(msgBuf);
            CommonInit.m_bluetoothHandler.sendMessage(msg2);
        }
        
        // Closes the screen on every save, whether or not anything changed.
        finish();
    }

    /**
     * Bounds value to min..max; e.g. clamp(-2, 0, 3) gives 0, clamp(7, 0, 3) gives 3, and clamp(2,
     * 0, 3) gives 2.
     */
    private int clamp(int value, int min, int max) {
        int result = value;
        if (value < min) {
            result = min;
        }
        if (value > max) {
            result = max;
        }
        return result;
    }

    /**
     * Back opens the save dialog instead of closing the screen and reports the key as handled;
     * other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            m_saveSettingsAlertDialog.show();
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Discards the edits: nothing is written to the store, and the dialog is hidden before the
     * screen finishes.
     */
    private void onNoClick()
    {
        m_saveSettingsAlertDialog.hide();
        finish();
    }


    /**
     * OK saves directly, without the confirmation dialog.
     */
    private class OKListener implements android.view.View.OnClickListener 
    {
        public void onClick(View v) 
        {
            saveSettings();
        }
    }
}
