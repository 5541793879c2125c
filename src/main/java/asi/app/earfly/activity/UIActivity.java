/*
 * Settings screen that shows the app's display, unit and refresh-rate preferences and writes them
 * back to the "earfly_pref" store. onCreate binds the check boxes and spinners. onAttachedToWindow
 * then fills them from stored values, or from the DEF_ constants when a key is absent, and builds
 * the unsaved-changes dialog. The OK button and the dialog's save button both run saveSettings,
 * which commits every widget, pushes colour, screen and proximity settings to other app objects,
 * and reloads the tab activity when fullscreen or landscape changed. The back key opens the dialog
 * instead of leaving directly.
 */
package asi.app.earfly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import asi.app.earfly.EarFlyApp;
import asi.app.earfly.EarFlyTabActivity;
import asi.app.earfly.R;

public class UIActivity extends Activity {
	
	/**
	 * Taken from the application in onCreate. Its context opens the preference store, and it
	 * receives the colour update after saving.
	 */
	private ControlActivity m_cA;
	
	private CheckBox m_chkEnableName;
	private CheckBox m_chkEnableScreen;
	private CheckBox m_chkFullScreen;
	private CheckBox m_chkLandscape;
	private CheckBox m_chkProximity;
	private CheckBox m_chkNauticalUnit;
	private CheckBox m_chkAutoSendIgc;
	
	private Spinner m_spinBgColor;
	private Spinner m_spinTextColor;
	private Spinner m_spinTherm;
	private Spinner m_spinFixInterval;
	private Spinner m_spinPilotsRefRate;
	private Spinner m_spinPilotsArea;
	private Spinner m_spinThermalArea;
	private Spinner m_spinThermRefRate;
	private Spinner m_spinSendDataRefRate;
	
	private SharedPreferences m_settings;
	private AlertDialog m_saveSettingsAlertDialog;
	
	/**
	 * Keys and defaults for the stored settings. Integer values are spinner positions, not the
	 * values shown, so DEF_TEXT_COLOR of 2 selects the third entry. The defaults are also used by
	 * saveSettings when it compares against the stored fullscreen, landscape and proximity values.
	 */
	public static final String SETTING_SCREEN_EN = "screen_en";
	public static final boolean DEF_SCREEN_EN = true;
	public static final String SETTING_NAME_EN = "name_en";
	public static final boolean DEF_NAME_EN = true;
	public static final String SETTING_FULLSCREEN_EN = "fullscreen_en";
	public static final boolean DEF_FULLSCREEN_EN = false;
	public static final String SETTING_LANDSCAPE_EN = "landscape_en";
	public static final boolean DEF_LANDSCAPE_EN = false;
	public static final String SETTING_PROXIMITY_EN = "proximity_en";
	public static final boolean DEF_PROXIMITY_EN = true;
	public static final String SETTING_USE_NAUTICAL_UNIT = "use_nautical_unit";
	public static final boolean DEF_USE_NAUTICAL_UNIT = false;
	public static final String SETTING_BG_COLOR = "bg_color";
	public static final int DEF_BG_COLOR = 0;
	public static final String SETTING_TEXT_COLOR = "text_color";
	public static final int DEF_TEXT_COLOR = 2;
	public static final String SETTING_THERM_TIME ="term_duration";
	public static final int DEF_THERM_TIME =0;
	public static final String SETTING_FIX_INTERVAL = "fix_interval";
	public static final int DEF_FIX_INTERVAL = 0;
	public static final String SETTING_PILOTS_AREA = "pilots_area";
	public static final int DEF_PILOTS_AREA=0;
	public static final String SETTING_PILOTS_REF_RATE = "pilots_ref_ref_rate";
	public static final int DEF_PILOTS_REF_RATE = 1;
	public static final String SETTING_THERMAL_AREA = "thermal_area";
	public static final int DEF_THERMAL_AREA = 0;
	public static final String SETTING_THERMAL_REF_RATE = "thermal_area_ref_rate";
	public static final int DEF_THERMAL_REF_RATE = 1;
	public static final String SETTING_SEND_DATA_REF_RATE = "send_data_ref_rate";
	public static final int DEF_SEND_DATA_REF_RATE = 1;
	public static final String SETTING_AUTO_SEND_IGC = "auto_send_igc";
	public static final boolean DEF_AUTO_SEND_IGC = true;
	
	@Override
	public void onAttachedToWindow() {
        // Runs after onCreate, so every widget field is already bound here. m_settings is first
        // assigned here, and saveSettings relies on it.
        m_settings = m_cA.getSharedPreferences("earfly_pref", MODE_PRIVATE);    	
        
		m_chkEnableScreen.setChecked(m_settings.getBoolean(SETTING_SCREEN_EN, DEF_SCREEN_EN));
		m_chkEnableName.setChecked(m_settings.getBoolean(SETTING_NAME_EN, DEF_NAME_EN));
		m_chkFullScreen.setChecked(m_settings.getBoolean(SETTING_FULLSCREEN_EN, DEF_FULLSCREEN_EN));
		m_chkLandscape.setChecked(m_settings.getBoolean(SETTING_LANDSCAPE_EN, DEF_LANDSCAPE_EN));
		m_chkProximity.setChecked(m_settings.getBoolean(SETTING_PROXIMITY_EN, DEF_PROXIMITY_EN));
		m_chkNauticalUnit.setChecked(m_settings.getBoolean(SETTING_USE_NAUTICAL_UNIT, DEF_USE_NAUTICAL_UNIT));

		// Each spinner is restored by position, and saveSettings writes back
		// getSelectedItemPosition, so the round trip stays in index form.
		m_spinBgColor.setSelection(m_settings.getInt(SETTING_BG_COLOR, DEF_BG_COLOR));
		m_spinTextColor.setSelection(m_settings.getInt(SETTING_TEXT_COLOR, DEF_TEXT_COLOR));
		m_spinTherm.setSelection(m_settings.getInt(SETTING_THERM_TIME, DEF_THERM_TIME));
		m_spinFixInterval.setSelection(m_settings.getInt(SETTING_FIX_INTERVAL, DEF_FIX_INTERVAL));
		m_spinPilotsArea.setSelection(m_settings.getInt(SETTING_PILOTS_AREA, DEF_PILOTS_AREA));
		m_spinPilotsRefRate.setSelection(m_settings.getInt(SETTING_PILOTS_REF_RATE, DEF_PILOTS_REF_RATE));
		m_spinThermalArea.setSelection(m_settings.getInt(SETTING_THERMAL_AREA, DEF_THERMAL_AREA));
		m_spinThermRefRate.setSelection(m_settings.getInt(SETTING_THERMAL_REF_RATE, DEF_THERMAL_REF_RATE));
		m_spinSendDataRefRate.setSelection(m_settings.getInt(SETTING_SEND_DATA_REF_RATE, DEF_SEND_DATA_REF_RATE));
		m_chkAutoSendIgc.setChecked(m_settings.getBoolean(SETTING_AUTO_SEND_IGC, DEF_AUTO_SEND_IGC));
		     
        // Built once and reused each time back is pressed. Because of setCancelable(false) it can
        // only be left through a button: the positive button discards changes and finishes, and
        // the negative button saves.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ui_dialog_didnt_save))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.dont_save_settings), new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(final DialogInterface dialog, final int id) { 
        		onNoClick(); }} )
        .setNegativeButton(getString(R.string.save_settings), new DialogInterface.OnClickListener() { 
           	@Override
			public void onClick(final DialogInterface dialog, final int id) { 
        		saveSettings(); }} );
       
        m_saveSettingsAlertDialog = builder.create();
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_activity);
		
		setTitle(R.string.ui_dialog_text);
		m_cA = ((EarFlyApp) this.getApplication()).getControlActivity();

		// Only the OK button is wired here; both it and the dialog's save button go through
		// saveSettings.
		Button buttonOK = (Button) findViewById(R.id.bt_satellite_ok);		
		buttonOK.setOnClickListener( new OKListener() );
		
		m_chkEnableScreen = (CheckBox) findViewById(R.id.ui_dialog_chk_screen_en);
		m_chkEnableName = (CheckBox) findViewById(R.id.ui_dialog_chk_name);
		m_chkFullScreen = (CheckBox) findViewById(R.id.ui_dialog_fullscreen);
		m_chkLandscape = (CheckBox) findViewById(R.id.ui_dialog_landscape);
		m_chkProximity = (CheckBox) findViewById(R.id.ui_dialog_proximity);
		m_chkNauticalUnit = (CheckBox) findViewById(R.id.ui_dialog_unit);
		
		m_spinBgColor = (Spinner) findViewById(R.id.ui_spin_bg_color);
		m_spinTextColor = (Spinner) findViewById(R.id.ui_spin_text_color);
		m_spinTherm = (Spinner) findViewById(R.id.ui_dialog_spin_therm);
		m_spinFixInterval = (Spinner) findViewById(R.id.ui_spin_fix_interval);
		m_spinPilotsArea = (Spinner) findViewById(R.id.ui_spin_pilots_area);
		m_spinPilotsRefRate = (Spinner) findViewById(R.id.ui_spin_pilots_ref_rate);
		m_spinThermalArea = (Spinner) findViewById(R.id.ui_spin_thermal_area);
		m_spinThermRefRate = (Spinner) findViewById(R.id.ui_spin_therm_ref_rate);
		m_spinSendDataRefRate = (Spinner) findViewById(R.id.ui_spin_send_data_ref_rate);
		
		m_chkAutoSendIgc = (CheckBox) findViewById(R.id.ui_dialog_auto_send_igc);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean fReturn=false;
		// Returning true consumes back, so the default handling that would finish the activity
		// does not run and the user must choose save or discard. Other keys go to the base
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_saveSettingsAlertDialog.show();
			fReturn = true;
		} else {
			fReturn = super.onKeyDown(keyCode, event);
		}
		return fReturn;
	}
	
	
	private class OKListener implements Button.OnClickListener {
		@Override
		public void onClick(View v) { 
			saveSettings(); 
		}
	}
	
	/**
	 * Closes the dialog and finishes without writing anything, so any widget changes are dropped.
	 */
	private void onNoClick() {
		m_saveSettingsAlertDialog.hide();
		finish();
	}

	private void saveSettings() {
		// Computed before the commit below, because afterwards the stored values would equal the
		// widgets and this would always be false. Example: stored landscape is false and the box
		// is now checked, giving true, so the tab activity is reloaded after this screen finishes.
		// Toggling only the name box gives false.
		boolean fRestartActivity = (m_chkFullScreen.isChecked() != m_settings.getBoolean(SETTING_FULLSCREEN_EN, DEF_FULLSCREEN_EN)) || (m_chkLandscape.isChecked() != m_settings.getBoolean(SETTING_LANDSCAPE_EN, DEF_LANDSCAPE_EN));
		
       	SharedPreferences.Editor editor = m_settings.edit();
    	editor.putBoolean(SETTING_NAME_EN, m_chkEnableName.isChecked());
    	editor.putBoolean(SETTING_SCREEN_EN, m_chkEnableScreen.isChecked());
    	editor.putBoolean(SETTING_LANDSCAPE_EN, m_chkLandscape.isChecked());
    	editor.putBoolean(SETTING_FULLSCREEN_EN, m_chkFullScreen.isChecked());
    	editor.putBoolean(SETTING_PROXIMITY_EN, m_chkProximity.isChecked());
    	editor.putBoolean(SETTING_USE_NAUTICAL_UNIT, m_chkNauticalUnit.isChecked());
  
    	editor.putInt(SETTING_BG_COLOR, m_spinBgColor.getSelectedItemPosition());
    	editor.putInt(SETTING_TEXT_COLOR, m_spinTextColor.getSelectedItemPosition());
    	editor.putInt(SETTING_THERM_TIME, m_spinTherm.getSelectedItemPosition());
    	editor.putInt(SETTING_FIX_INTERVAL, m_spinFixInterval.getSelectedItemPosition());
    	editor.putInt(SETTING_PILOTS_AREA, m_spinPilotsArea.getSelectedItemPosition());
    	editor.putInt(SETTING_PILOTS_REF_RATE,  m_spinPilotsRefRate.getSelectedItemPosition());
    	editor.putInt(SETTING_THERMAL_AREA,  m_spinThermalArea.getSelectedItemPosition());
    	editor.putInt(SETTING_THERMAL_REF_RATE, m_spinThermRefRate.getSelectedItemPosition());
    	editor.putInt(SETTING_SEND_DATA_REF_RATE, m_spinSendDataRefRate.getSelectedItemPosition());
    	editor.putBoolean(SETTING_AUTO_SEND_IGC, m_chkAutoSendIgc.isChecked());
    	// Committed before the calls below, so the proximity value read back from m_settings is
    	// the one just chosen.
    	editor.commit(); 
    	
    	// Only the background spinner's position is passed on; the text colour position is stored
    	// but not handed over here.
    	m_cA.setColors(m_spinBgColor.getSelectedItemPosition());
    	
    	EarFlyApp application = (EarFlyApp) m_cA.getApplication();
		application.getEarFlyTab().setScreenCfg();
    	
    	EarFlyTabActivity.setPref(m_settings.getBoolean(SETTING_PROXIMITY_EN, DEF_PROXIMITY_EN));
    	// This activity finishes before the reload is requested.
    	finish();
    	if (fRestartActivity) {
    		application.getEarFlyTab().reloadActivity();
    	}
	}
	
}
