/*
 * A map-settings screen that lets the user pick one of five map styles from a radio group and
 * toggle offline maps, keeping both in the "earfly_pref" shared preferences. onCreate restores the
 * saved radio id and offline flag and wires the listeners. Turning offline on disables the three
 * rb_google buttons, moves the selection to rb_Mapquest and enables the custom area, which opens
 * OfflineMapActivity. Save turns the checked button into an integer code through
 * getCheckedMapType, adds 10 when offline, writes three keys and closes. Delete asks for
 * confirmation before removing the downloaded tile folder on external storage.
 */
package asi.app.earfly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import asi.app.earfly.EarFlyApp;
import asi.app.earfly.R;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.Utils;

import java.io.File;

public class MapConfigActivity extends Activity {

    /**
     * Preference key for the integer map code written by saveSettings: 0 to 4 for online choices,
     * 10 to 14 when offline maps are on.
     */
    public static final String SETTING_MAPS = "set_maps";
    public static final int DEF_MAP = 0;
    /**
     * Holds the raw view id of the checked radio button rather than the map code, so onCreate can
     * pass it straight to RadioGroup.check.
     */
    public static final String RADIO_BTN_CHECKED = "radio_button_checked";
    public static final String OFFLINE_MAPS = "offline_maps";

    private ControlActivity m_cA;
    private Button m_btnSave, m_btnDelete;
    private RadioGroup m_rgMaps;
    private RadioButton m_rbGoogleNormal, m_rbGoogleSat, m_rbGoogleTerrain, m_rbMapquest;
    private TextView m_lblCustom;
    private LinearLayout m_llCustom;
    private ToggleButton m_tbOffline;
    private ImageView m_imgvCustom;
    private SharedPreferences m_settings;
    /**
     * Map code set by getCheckedMapType; saveSettings may add the offline offset to it.
     */
    private int m_Maps;
    /**
     * Set only by the two rb_Mapquest cases; a Google choice leaves the previous value, which is
     * null until one of those cases runs.
     */
    private String m_MapType;

    /**
     * Maps the checked radio id to a code from 0 to 4. If no case matches, for example when
     * nothing is checked, both fields keep their earlier values.
     */
    private void getCheckedMapType() {
        switch (m_rgMaps.getCheckedRadioButtonId()) {
            case R.id.rb_google_normal:
                m_Maps = 0;
                break;
            case R.id.rb_google_satellite:
                m_Maps = 1;
                break;
            case R.id.rb_google_terrain:
                m_Maps = 2;
                break;
            case R.id.rb_Mapquest:
                m_Maps = 3;
                m_MapType = "map";
                break;
            case R.id.rb_Mapquest_satellite:
                m_Maps = 4;
                m_MapType = "sat";
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapconfigview);
        // This shared ControlActivity handles the quit menu item.
        m_cA = ((EarFlyApp) getApplication()).getControlActivity();

        m_tbOffline = (ToggleButton) findViewById(R.id.tb_Offline);
        m_rgMaps = (RadioGroup) findViewById(R.id.rgMaps);
        m_btnSave = (Button) findViewById(R.id.bt_map_save);
        m_btnDelete = (Button) findViewById(R.id.bt_map_delete);
        m_rbGoogleNormal = (RadioButton) findViewById(R.id.rb_google_normal);
        m_rbGoogleSat = (RadioButton) findViewById(R.id.rb_google_satellite);
        m_rbGoogleTerrain = (RadioButton) findViewById(R.id.rb_google_terrain);
        m_rbMapquest = (RadioButton) findViewById(R.id.rb_Mapquest);
        m_lblCustom = (TextView) findViewById(R.id.Custom);
        m_llCustom = (LinearLayout) findViewById(R.id.ll_mapconfig_custom);
        m_imgvCustom = (ImageView) findViewById(R.id.imgvCustom);

        m_settings = getSharedPreferences(
                "earfly_pref", MODE_PRIVATE);

        // With nothing saved, the normal Google button is checked by default.
        m_rgMaps.check(m_settings.getInt(RADIO_BTN_CHECKED, m_rbGoogleNormal.getId()));
        m_tbOffline.setChecked(m_settings.getBoolean(OFFLINE_MAPS, false));

        // The toggle listener is attached later in onCreate, so restoring the toggle state at the
        // line above does not run it. These lines apply its disabling of the Google buttons by
        // hand.
        m_rbGoogleNormal.setEnabled(!m_settings.getBoolean(OFFLINE_MAPS, false));
        m_rbGoogleSat.setEnabled(!m_settings.getBoolean(OFFLINE_MAPS, false));
        m_rbGoogleTerrain.setEnabled(!m_settings.getBoolean(OFFLINE_MAPS, false));

        // With offline off, the custom-area row and its label start disabled, matching the
        // listener's else branch.
        if (!m_tbOffline.isChecked()) {
            m_llCustom.setEnabled(false);
            m_lblCustom.setEnabled(false);
        }
        // The dialog is built once here and shown again on every press of Delete.
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setTitle(R.string.map_dialog_ad_title);
        ad.setMessage(R.string.map_dialog_ad_message);

        ad.setPositiveButton(R.string.map_dialog_ad_positive, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Recursively deletes the FlyNet tile directory under this app's folder on
                // external storage.
                File sdcard = Environment.getExternalStorageDirectory()
                        .getAbsoluteFile();
                String tileFile = "/Android/data/asi.app.earfly/files/FlyNet/";
                File file = new File(sdcard, tileFile);
                Utils.DeleteRecursive(file);
            }
        });

        // Negative does nothing, so the dialog just closes.
        ad.setNegativeButton(R.string.map_dialog_ad_negative, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.setCancelable(true);

        m_btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The settings are written before finish() so they are stored when the screen
                // closes.
                saveSettings();
                finish();

            }
        });

        m_btnDelete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ad.show();

            }
        });

        m_llCustom.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Refreshes m_MapType from the current selection so the intent carries "map" or
                // "sat" for the selected rb_Mapquest style.
                getCheckedMapType();
               
                Intent MapsOfflineIntent = new Intent(MapConfigActivity.this, OfflineMapActivity.class);
                MapsOfflineIntent.putExtra("custom", true);
                MapsOfflineIntent.putExtra("mapType",m_MapType);
                startActivityForResult(MapsOfflineIntent, 0);
            }
        });

        m_tbOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the toggle itself instead of the isChecked argument; both hold the same
                // state here.
                if (m_tbOffline.isChecked()) {
                    m_rbGoogleNormal.setEnabled(false);
                    m_rbGoogleSat.setEnabled(false);
                    m_rbGoogleTerrain.setEnabled(false);
                    // A Google style cannot stay selected while its button is disabled, so any of
                    // the three is replaced by the first rb_Mapquest button.
                    if (m_rgMaps.getCheckedRadioButtonId() == m_rbGoogleNormal.getId()
                            || m_rgMaps.getCheckedRadioButtonId() == m_rbGoogleSat.getId()
                            || m_rgMaps.getCheckedRadioButtonId() == m_rbGoogleTerrain.getId()) {
                        m_rbMapquest.setChecked(true);
                    }

                    m_llCustom.setEnabled(true);
                    m_lblCustom.setEnabled(true);
                    m_imgvCustom.setEnabled(true);
                } else {
                    m_rbGoogleNormal.setEnabled(true);
                    m_rbGoogleSat.setEnabled(true);
                    m_rbGoogleTerrain.setEnabled(true);
                    m_llCustom.setEnabled(false);
                    m_lblCustom.setEnabled(false);
                    m_imgvCustom.setEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Others go to the superclass result.
        boolean consumed = true;
        switch (item.getItemId()) {

            case R.id.to_ctrl:
                finish();
                break;
            case R.id.quit:
                // If FlyData.getNetID() returns -1 the app quits at once; otherwise the control
                // screen shows its exit confirmation.
                if (FlyData.getNetID() == -1) {
                    m_cA.quit();
                } else {
                    m_cA.showConfirmExit();
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveSettings() {

        SharedPreferences.Editor editor = m_settings.edit();
        // Example: rb_Mapquest_satellite checked with offline on gives 4 + 10 = 14. While offline
        // is on, the listener prevents a Google choice, so only 13 or 14 normally appear.
        getCheckedMapType();
        // offline map types are stored with an offset of 10
        if (m_tbOffline.isChecked()) {
            m_Maps = m_Maps + 10;
        }
        editor.putInt(SETTING_MAPS, m_Maps);
        // Stores the view id itself for onCreate to restore, apart from the numeric code above.
        editor.putInt(RADIO_BTN_CHECKED, m_rgMaps.getCheckedRadioButtonId());
        editor.putBoolean(OFFLINE_MAPS, m_tbOffline.isChecked());
        // commit() writes synchronously, so the values are saved before the caller's finish().
        editor.commit();
    }
}
