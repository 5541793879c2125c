/*
 * Runs the control tab of a flight app. It wires buttons for the GPS settings, the FlyNet
 * connection, the Bluetooth device, altitude calibration and flight start/stop, and drives a 500
 * ms loop that reposts itself on a Handler. Each pass of the loop refreshes the screen while the
 * activity is visible, tracks min/max vertical speed and altitude, and detects climbing spots. It
 * also retries the device connection, computes wind, starts a pending flight once speed and GPS
 * accuracy allow, and ends the flight through the flight filter. Views, flags, net state and the
 * timer handler are static and shared through getters, FlyData and CommonInit statics, so onCreate
 * must run before setNetState or the static getters are used. Device settings leave as
 * newline-terminated text commands built by sendBluetoothCommand.
 */
package asi.app.earfly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import asi.app.earfly.EarFlyApp;
import asi.app.earfly.EarFlyTabActivity;
import asi.app.earfly.R;
import asi.app.earfly.business.SoundManager;
import asi.app.earfly.business.WindComputer;
import asi.app.earfly.dataacces.BluetoothHandler;
import asi.app.earfly.dataacces.BluetoothService;
import asi.app.earfly.dataacces.DataSet;
import asi.app.earfly.dataacces.FlyNetRunnable;
import asi.app.earfly.dataacces.GeoUpdateHandler;
import asi.app.earfly.dataacces.ThermicSet;
import asi.app.earfly.dialog.CalibDialog;
import asi.app.earfly.dialog.EndFailedDialog;
import asi.app.earfly.dialog.FlyNetDialog;
import asi.app.earfly.dialog.HelpDialog;
import asi.app.earfly.model.Altitude;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.CommonInit;
import asi.app.earfly.utils.FlightFilter;
import asi.app.earfly.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public final class ControlActivity extends Activity {
	private static final int REQUEST_ENABLE_BT = 2;
	private static final String TAG = "ControlActivity";

	public static final String PREF_AGREED = "agreed";
	public static final String PREF_HELP_STARTUP = "setting_help_startup";
	public static final String EARFLY_SETTINGS = "earfly_pref";
	public static final String PREF_DEV_MAC = "dev_mac";
	public static final String PREF_USER = "user";
	public static final String PREF_PWD = "password";

	/**
	 * Constants for findTherms, which computes radius = rise / 2500 * RADIUS_RATIO when the
	 * altitude rise exceeds THERM_THRESHOLD and keeps it only below MAX_RADIUS. For example, a
	 * rise of 20 gives 20 / 2500 * 175 = 1.4, which is kept, while a rise of 80 gives 5.6, which
	 * is dropped.
	 */
	private static final float RADIUS_RATIO = 175f;
	private static final float MAX_RADIUS = 5f;
	private static final float THERM_THRESHOLD = 18f;
	
	/**
	 * Values of m_netState; setNetState shows them on the net button as red, yellow and green.
	 */
	public static final int NET_CONNECTING=1;
	public static final int NET_NOT_CONNECTED=0;
	public static final int NET_CONNECTED=2;
	
	public static final long  NET_HANDLER_UPDATE_TIME = 100;
	public static final long	 NET_UPDATE_TIME =30000;
	public static final long	 NET_EMPTY_QUEUE_TIME_MAX =3000;
	/**
	 * Period of m_updateTimeTask, so every divider below counts 500 ms ticks: 4 ticks is 2 s and
	 * 10 ticks is 5 s.
	 */
	public static final long	 MAIN_LOOP_MS = 500;
	public static final long	 FILE_SEND_TIME = 15000;

	private static final int REQUEST_CONNECT_DEVICE = 1;
	protected static final int DEV_FILTER_DIVIDER = 4;
	private static final int DEV_WIND_DIVIDER = 10;
	private static final int DEV_THERMIC_DIVIDER = 10;
	/**
	 * Counted in screen-refresh passes (every 4th tick, so 2 s each), so 20 passes with the GPS
	 * provider on and no resetGPSWD call turns the GPS button yellow after about 40 s of visible
	 * time.
	 */
	protected static final int GPS_TIMEOUT = 20;

	/**
	 * THERM_MIN_SIZE sets the climbing-detection window, START_SPEED_MIN is compared with the
	 * newest sample's horizontal speed, and UI_REFRESH_DIVIDER spaces the screen refreshes.
	 */
	private static final int THERM_MIN_SIZE = 5;
	private static final int START_SPEED_MIN = 8;
	private static final int UI_REFRESH_DIVIDER = 4;

	/*******************************
	 *									Componants
	 *******************************/
	private static Button m_buttonGps;
	/**
	 * These views are static so that the static getters and setNetState can reach them; each
	 * onCreate reassigns them from the new layout.
	 */
	private static Button m_buttonNet;
	private static Button m_buttonEarFly;
	private static Button m_buttonManualCalib;
	private static Button m_buttonFlyNetCalib;
	private static Button m_buttonGpsCalib;
	private static Button m_buttonStart;
	private static ImageButton m_buttonGoData;
	private static ImageButton m_buttonGoMap;
	private static TextView m_lblCalib;
	private static ImageView m_imgBattery;
	private static AlertDialog m_bluetoothAlertDialog;
	private static View m_layout;
	/**
	 * Holds the labels and divider views that setTextColor2 recolors when the background color
	 * changes.
	 */
	private ArrayList<TextView> mTextViewList = new ArrayList<TextView>();
	private ArrayList<View> mViewList = new ArrayList<View>();

	// dialogs
	public static EndFailedDialog m_sendFailedDialog;
	private static CalibDialog m_calibDialog;
	private static FlyNetDialog m_flyNetDialog;
	private static HelpDialog m_helpDialog;

	// preference
	private static SharedPreferences m_settings;
	private static Context mContext;

	/**
	 * Set to 1 after the first _SYS query and never reset in this class, so the query is sent once
	 * per process.
	 */
	private static int FlagSys=0;
	/**
	 * Watchdog counter for the GPS button, advanced by the loop and zeroed by resetGPSWD.
	 */
	private static int m_gpsTimeCpt = 0;
	/**
	 * Cleared when the user taps the device button and set again after a device is picked; tryDev
	 * reconnects only while it is true.
	 */
	private static boolean m_devAuto = true;
	/**
	 * Cleared when the user cancels a pending connection; tryNet starts connecting only while it
	 * is true.
	 */
	private static boolean m_flynetAuto = true;
	private static boolean m_autoStop;
	private static boolean m_beepOn;
	private static boolean m_calibAuto;
	/**
	 * Lets the auto-start preference trigger at most one start per process, since it is only ever
	 * set to false.
	 */
	private static boolean m_firstFlight = true;
	/**
	 * True between onResume and onPause; the loop runs its screen updates only while it is set.
	 */
	private static boolean m_refresh = false;
	private static boolean m_startAuto;
	/**
	 * True from a start tap until startFlight runs or endFlight cancels it; while set, the loop
	 * watches speed and accuracy to begin the flight.
	 */
	private static boolean m_startPending = false;

	private static int m_netState = NET_NOT_CONNECTED;

	private static WindComputer m_windComputer = new WindComputer();
	private static FlightFilter m_flightFilter;
	private static Handler m_timerHandler;
	/**
	 * Lets only the first onCreate post the loop; later onCreates just reapply the net state to
	 * the new views.
	 */
	private static int m_timerSenderCnt = 0;

	public static Context getContext() {
		return mContext;
	}

	public static Button getEarFlyButton() {
		return m_buttonEarFly;
	}

	public static Button getGpsButton() {
		return m_buttonGps;
	}

	public static ImageView getBatteryImage()
	{
		return m_imgBattery;
	}
	
	public static Button getNetButton() {
		return m_buttonNet;
	}
	
	public static int getNetStat() {
		return m_netState;
	}

	/**
	 * Zeroes the watchdog, so the GPS button stays as it is as long as this is called more often
	 * than every GPS_TIMEOUT refresh passes.
	 */
	public static void resetGPSWD() {
		m_gpsTimeCpt = 0;
	}

	/**
	 * NOT_CONNECTED stops the FlyNet runnable, so CommonInit.m_flyNetRunnable must already exist.
	 * CONNECTING creates the runnable if it is missing, starts it, and removes any pending post
	 * before posting it with no delay, so only one copy is queued. Any other value changes
	 * nothing, and a null Integer throws when it is unboxed for the switch.
	 */
	public static void setNetState(Integer i) {

		switch(i) {
		case NET_NOT_CONNECTED:
			CommonInit.m_flyNetHandler.removeCallbacks(CommonInit.m_flyNetRunnable);
			CommonInit.m_flyNetRunnable.killService();
			m_buttonNet.setBackgroundColor(Color.RED);
			m_buttonNet.setText(R.string.flynet_not_connected);

			m_netState=NET_NOT_CONNECTED;
			break;
		case NET_CONNECTING:
			if (CommonInit.m_flyNetRunnable==null)
				CommonInit.m_flyNetRunnable=new FlyNetRunnable(CommonInit.m_flyNetHandler,CommonInit.m_context);

			CommonInit.m_flyNetRunnable.startService();
			CommonInit.m_flyNetHandler.removeCallbacks(CommonInit.m_flyNetRunnable);
			CommonInit.m_flyNetHandler.postDelayed(CommonInit.m_flyNetRunnable,0);
			m_buttonNet.setText(R.string.flynet_connecting);
			m_buttonNet.setBackgroundColor(Color.YELLOW);

			m_netState=NET_CONNECTING;
			break;
		case NET_CONNECTED:
			m_buttonNet.setBackgroundColor(Color.GREEN);
			m_buttonNet.setText(R.string.flynet_connected);

			m_netState=NET_CONNECTED;
			break;
		}
	}

	/**
	 * Opens the system Bluetooth enable request; onActivityResult handles the answer under
	 * REQUEST_ENABLE_BT.
	 */
	private void askForBt() {
		Intent enableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * Tears down the session before quit finishes the activity: it saves the map zoom, stops the
	 * loop, resets the flight fields, stops FlyNet, unregisters the GPS listener and stops the
	 * sound.
	 */
	public void clean() {
		// release listener
		MyMapActivity mma = ((EarFlyApp) this.getApplication())
				.getMyMapActivity();
		if (mma != null) {
			Editor editor = m_settings.edit();

			editor.putInt("zoom", mma.getZoomLevel());
			editor.commit();
		}

		// The loop is removed before the handler is nulled, because run() reposts itself through
		// m_timerHandler.
		m_timerHandler.removeCallbacks(m_updateTimeTask);
		m_timerHandler=null;
		
		FlyData.setFlying(false);
		FlyData.setNetID(-1);
		FlyData.setFlightStop(0);
		FlyData.setFlightStart(0);
		FlyData.getFlyNetData().clear();
		interruptFlyNet();

		EarFlyApp eF = (EarFlyApp) getApplicationContext();
		eF.getLocationManager().removeUpdates(eF.getGeoUpdateHandler());

		SoundManager.quit();
	}

	/**
	 * Saves the track and, when the flight is known to FlyNet, asks it to close the flight. It
	 * also resets the start button, which is how a pending start gets cancelled.
	 */
	private void endFlight() {
		// When the device beeper is not in use, phone sound stays on at the end of the flight only
		// if start_sound_mode is false.
		if (!m_beepOn)
			SoundManager.setOn(!m_settings.getBoolean("start_sound_mode", false));

		if (FlyData.isFlying()) {
			// Every sample up to the last one is saved, and a track is saved only when at least two
			// points exist.
			int lastFlyDataPtr = FlyData.getFlyNetData().size() - 1;
			// The new ArrayList is a snapshot, so samples that arrive while the track is saved are
			// not included; an empty list gives subList(0, 0), and nothing is saved.
			ArrayList<FlyNetData> arrTmp = new ArrayList<FlyNetData>(FlyData
					.getFlyNetData().subList(0, lastFlyDataPtr + 1));

			if (arrTmp.size() > 1)
				CommonInit.tm.saveCurrentTrackWithName("0", arrTmp);

			// Only a flight that got a network id (not -1) while the link is up is ended remotely;
			// a wait dialog is shown until FlyNet answers.
			if (FlyData.getNetID() != -1 && m_netState==NET_CONNECTED) {
				CommonInit.m_flyNetRunnable.endFlightReq();	// finish flight
				Utils.showWaitFlyNet(ControlActivity.this);
			}
		}
		m_startPending = false;
		m_buttonStart.setText(R.string.bt_rdy_start);
		// The stop time is written even when no flight was running, for example when a pending
		// start is cancelled.
		FlyData.setFlightStop(System.currentTimeMillis());
		FlyData.setFlying(false);
	}

	/**
	 * Checks run in a fixed order (device, network, GPS samples, not flying) and the first failure
	 * wins; verbose only controls whether that failure is shown as a toast. On success the current
	 * pressure altitude is stored in the FlyNet handler before the calibration request goes out.
	 */
	protected void flyNetCalib(boolean verbose) {
		if (!FlyData.isVarioOk()) {
			if (verbose)
				Toast.makeText(getBaseContext(),
					getString(R.string.device_required), Toast.LENGTH_LONG)
					.show();
		} 
		else if (m_netState!=NET_CONNECTED) {
			if (verbose)
				Toast.makeText(getBaseContext(),
						getString(R.string.flynet_required), Toast.LENGTH_LONG)
						.show();
		} 
		else if (FlyData.getFlyNetData().size() == 0) {
			if (verbose)
				Toast.makeText(getBaseContext(),
						getString(R.string.gps_not_available), Toast.LENGTH_LONG)
						.show();
		} 
		else if (FlyData.isFlying()) {
			if (verbose)
				Toast.makeText(getBaseContext(),
						getString(R.string.no_calib_on_fly), Toast.LENGTH_LONG)
						.show();
		} 
		else {
			Utils.showWaitFlyNet(this);
			CommonInit.m_flyNetHandler.setBeforeFlyNetCalibAlt(FlyData.getVarioAlt().getPresAltitude());
			CommonInit.m_flyNetRunnable.flyNetCalibReq();
		}
	}
	
	/**
	 * Sends "_SYS\n" to the device; the loop calls it once after the Bluetooth handler reports a
	 * connection.
	 */
	public void getSysVersion() {
		sendBluetoothCommand(ControlActivity.BT_CMD_SYS);
	}

	/**
	 * Main loop: loopCpt counts 500 ms ticks, and the dividers pick which work runs on a given
	 * tick.
	 */
	private Runnable m_updateTimeTask = new Runnable() {
		private int loopCpt = 0;
		private Vector<DataSet> m_lastThermElements = new Vector<DataSet>();

		// Runs every 10 ticks (5 s). Each newest sample is compared with the one 4 samples
		// earlier, which is 20 s back. For example, with altitudes 1000, 1005, 1010, 1015, 1020,
		// 1025, the value 1025 is compared with 1005; the rise of 20 exceeds 18, so a ThermicSet
		// of radius 1.4 is added and the window is cleared. Otherwise the oldest sample is
		// dropped, so the window stays at 5.
		private void findTherms() {
			// find thermics
			if (FlyData.getFlyNetData().size() > 0 && FlyData.isVarioOk()
					&& FlyData.isFlying()) {
				// Position comes from the newest track sample, but altitude comes from the vario;
				// the size check above keeps lastElement from throwing on an empty Vector.
				DataSet lastRef = FlyData.getFlyNetData().lastElement();

				DataSet lastElement = new DataSet(0, lastRef.getLongitude(),
						lastRef.getLatitude(), FlyData.getVarioAlt().getAltitude(), null, 0,
						0.0f);

				m_lastThermElements.add(lastElement);
				if (m_lastThermElements.size() > THERM_MIN_SIZE) {
					float oldElevation = m_lastThermElements
							.get(m_lastThermElements.size() - THERM_MIN_SIZE)
							.getElevation();
					if (lastElement.getElevation() > oldElevation
							+ THERM_THRESHOLD) {
						float radius = ((lastElement.getElevation() - oldElevation) / 2500f)
								* RADIUS_RATIO;

						// A rise too large for MAX_RADIUS (more than about 71.4) adds nothing, but
						// the window is still cleared.
						if (radius < MAX_RADIUS)
							FlyData.getThermicSets().add(
									new ThermicSet(FlyData
											.getNetID(), lastElement
											.getLongitude(), lastElement
											.getLatitude(), lastElement
											.getElevation(), radius,
											new Date(System
													.currentTimeMillis())));

						m_lastThermElements.clear();
					} else
						m_lastThermElements.remove(0);
				}
			} else if (!FlyData.isFlying())
				// the next flight starts with an empty window
				m_lastThermElements.clear();
		}

		// Screen work runs every 4th tick and only while visible; the statistics, detection and
		// start/stop logic below run on every tick.
		public void run() {
			if ((loopCpt % UI_REFRESH_DIVIDER == 0) && m_refresh) {
				// Try to detect GPS failure
				if (m_gpsTimeCpt == GPS_TIMEOUT) {
					Utils.setEnabledButton(getGpsButton(), Color.YELLOW,
							getApplicationContext());
					m_gpsTimeCpt = 0;
				}
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				boolean gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(gpsOn)
					m_gpsTimeCpt++;
				else
					m_gpsTimeCpt=0;
				
				// The _SYS query goes out once, the first time the Bluetooth handler reports 1
				// from getConnected.
				if(BluetoothHandler.getConnected()==1 && FlagSys==0)
				{
					getSysVersion();
					FlagSys=1;
				}

				// Auto start once vario and GPS are ready
				m_startAuto = m_settings.getBoolean("start_auto", false);
				if (FlyData.isVarioOk() && FlyData.getLocation() != null && !m_startPending) 
				{
					// performClick runs the start button's own listener, so its checks,
					// calibration and sound setup apply, and the flight goes to the pending state.
					if (m_startAuto && !FlyData.isFlying() && m_firstFlight) {
						m_buttonStart.performClick();
						m_firstFlight=false;
					}
				}

				// Update altitude display
				if (FlyData.isVarioOk())
					m_lblCalib.setText(getString(R.string.lbl_calib) + " ("
							+ ((int) FlyData.getVarioAlt().getAltitude()) + "m)");
				else
					m_lblCalib.setText(getString(R.string.lbl_calib));
			}

			// Reajust min/max
			if(FlyData.isVarioOk())
			{
				// Min/max values are updated on every tick whether or not the screen is visible.
				if(FlyData.getVSpeed()>FlyData.getVSpeedMax())
					FlyData.setVSpeedMax(FlyData.getVSpeed());
				if(FlyData.getVSpeed()<FlyData.getVSpeedMin())
					FlyData.setVSpeedMin(FlyData.getVSpeed());

				int statAlt = (int) FlyData.getVarioAlt().getAltitude();
				if(statAlt<FlyData.getAltitudeMin())
					FlyData.setAltitudeMin(statAlt);
				if(statAlt>FlyData.getAltitudeMax())
					FlyData.setAltitudeMax(statAlt);
			}

			if (loopCpt % DEV_THERMIC_DIVIDER == 0)
			{
				findTherms();
				// While the vario is not ready, a reconnect to the saved device is tried every 5
				// s.
				if (!FlyData.isVarioOk())
					tryDev();
			}		

			if (loopCpt % DEV_WIND_DIVIDER == 0)
				if (FlyData.isFlying())
					m_windComputer.checkWind();

			if (m_startPending)
			{
				// Needs two samples; the start fires when the newest horizontal speed exceeds
				// START_SPEED_MIN and both of the last two accuracies are under 25. For example, a
				// speed of 9 with accuracies 12 and 20 starts the flight, but accuracies 12 and 30
				// do not.
				if( FlyData.getFlyNetData().size() > 1 )
				{
					FlyNetData lastFlyNetData=FlyData.getFlyNetData().lastElement();
					FlyNetData beforeLastFlyNetData=FlyData.getFlyNetData().get(FlyData.getFlyNetData().size()-2);
					
					if( lastFlyNetData.getHSpeed() > START_SPEED_MIN 
							&& lastFlyNetData.getGpsAccuracy() < 25.0f
							&& beforeLastFlyNetData.getGpsAccuracy() < 25.0f )
					{
						startFlight();
						m_startPending=false;
					}
				}
			}

			FlyData.getBatInfo().updateChargeFilter();
			
			// Auto stop is checked every 4th tick (2 s). It ends the flight when the filter
			// reports it and switches to the control tab.
			if (loopCpt % DEV_FILTER_DIVIDER == 0)
				if (FlyData.isFlying() && m_autoStop && m_flightFilter.checkUpdate()) 
				{
					endFlight();
					EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_CTRL);
				}

			loopCpt++;

			// Both the field and this are removed, so exactly one copy stays queued even when the
			// running instance differs from the current field. The next tick is 500 ms after this
			// pass ends, so ticks drift by the time each pass takes.
			m_timerHandler.removeCallbacks(m_updateTimeTask);
			m_timerHandler.removeCallbacks(this);
			m_timerHandler.postAtTime(this,SystemClock.uptimeMillis() + MAIN_LOOP_MS);
		}
	};

	public void interruptFlyNet() {
		// The null check matters because setNetState(NET_NOT_CONNECTED) calls killService on the
		// runnable.
		if (CommonInit.m_flyNetRunnable != null) {
			CommonInit.m_flyNetRunnable.killService();
			CommonInit.m_flyNetHandler.removeCallbacks(CommonInit.m_flyNetRunnable);
			CommonInit.m_flyNetHandler.post(CommonInit.m_flyNetRunnable);
			setNetState(NET_NOT_CONNECTED);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0, used when settings screens are opened, matches no case and is ignored.
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				BluetoothDevice device = CommonInit.m_bluetoothAdapter
						.getRemoteDevice(address);

				// The MAC is saved so tryDev can reconnect automatically later; m_devAuto is set
				// again because the user picked a device.
				Editor editor = m_settings.edit();
				editor.putString(PREF_DEV_MAC, address);
				editor.commit();
				
				// Attempt to connect to the device
				CommonInit.m_bluetoothService.connect(device);

				m_devAuto = true;
			}
			break;

		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				setupBt();
			} 
			else
				m_bluetoothAlertDialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		m_settings = getApplicationContext().getSharedPreferences(
				EARFLY_SETTINGS, Activity.MODE_PRIVATE);

		// The layout is chosen once here from landscape_en, so a change only shows after the
		// activity is recreated.
		if (m_settings.getBoolean("landscape_en", false))
			setContentView(R.layout.controlview_l);
		else
			setContentView(R.layout.controlview);

		// == GPS ==
		// Acquire a reference to the system Location Manager
		EarFlyApp eA = (EarFlyApp) this.getApplication();
		// Register the listener with the Location Manager to receive location
		// updates
		eA.getLocationManager().requestLocationUpdates(
				LocationManager.GPS_PROVIDER, EarFlyApp.GPS_MAX_UPDATE_MS, EarFlyApp.GPS_MAX_UPDATE_METER,
				eA.getGeoUpdateHandler());

		// == listener ==
		// save the reference for ui update
		eA.setControlActivity(this);

		m_settings = getSharedPreferences(EARFLY_SETTINGS, MODE_PRIVATE);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// == preferences ==
		m_autoStop = m_settings.getBoolean("auto_stop", true);
		m_beepOn = m_settings.getBoolean("vario_beep", false);
		m_calibAuto = m_settings.getBoolean("calib_auto", true);
		m_startAuto = m_settings.getBoolean("start_auto", false);

		// dialogs
		m_calibDialog = new CalibDialog(this);
		m_flyNetDialog = new FlyNetDialog(this);
		m_sendFailedDialog = new EndFailedDialog(this);
		// m_helpDialog is static, so the startup help appears only on the first onCreate in a
		// process, and only when PREF_HELP_STARTUP is true.
		boolean firstTime = m_helpDialog == null;
		m_helpDialog = new HelpDialog(this);
		if (firstTime && m_settings.getBoolean(PREF_HELP_STARTUP, true))
			m_helpDialog.show();

		// Flight Filter
		m_flightFilter = new FlightFilter(FlyData.getFlyNetData());

		// Buttons
		m_buttonGps = (Button) findViewById(R.id.bt_gps);
		m_buttonNet = (Button) findViewById(R.id.bt_net);
		m_buttonFlyNetCalib = (Button) findViewById(R.id.bt_flynet_calib);
		m_buttonEarFly = (Button) findViewById(R.id.bt_earfly);
		m_buttonManualCalib = (Button) findViewById(R.id.bt_manual_calib);
		m_buttonGpsCalib = (Button) findViewById(R.id.bt_gps_calib);
		m_buttonStart = (Button) findViewById(R.id.bt_start);
		m_buttonGoData = (ImageButton) findViewById(R.id.bt_go_data);
		m_buttonGoMap = (ImageButton) findViewById(R.id.bt_go_map);

		m_lblCalib = (TextView) findViewById(R.id.lbl_calib);

		m_imgBattery = (ImageView) findViewById(R.id.img_bat);
		
		// Colors
		mTextViewList.add((TextView) findViewById(R.id.label_gps_status));
		mTextViewList.add((TextView) findViewById(R.id.label_net_status));
		mTextViewList.add((TextView) findViewById(R.id.label_earfly_status));
		mTextViewList.add((TextView) findViewById(R.id.lbl_calib));

		mViewList.add(findViewById(R.id.viewH1));
		mViewList.add(findViewById(R.id.viewH2));
		mViewList.add(findViewById(R.id.viewH3));

		m_layout = findViewById(R.id.ctrl_tab_view);

		restorePref();

		// gui init
		if (m_calibAuto) {
			m_buttonFlyNetCalib.setEnabled(false);
			m_buttonGpsCalib.setEnabled(false);
			m_buttonManualCalib.setEnabled(false);
		} else {
			m_buttonFlyNetCalib.setEnabled(true);
			m_buttonGpsCalib.setEnabled(true);
			m_buttonManualCalib.setEnabled(true);
		}

		// The button text is rebuilt from static state because the activity can be recreated
		// mid-flight or while a start is pending.
		if (FlyData.isFlying())
			m_buttonStart.setText(R.string.bt_stop);
		else if( m_startPending )
			m_buttonStart.setText(R.string.bt_wait_start);
		else
			m_buttonStart.setText(R.string.bt_rdy_start);

		// == Bluetooth not enabled ==
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.bt_not_enabled_leaving))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.generic_connect),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								askForBt();
							}
						})
				.setNegativeButton(getString(R.string.quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								quit();
							}
						});
		m_bluetoothAlertDialog = builder.create();

		m_buttonGps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			}
		});

		m_buttonNet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while connecting cancels the connection and clears m_flynetAuto so tryNet
				// will not reconnect; in the other two states it opens the FlyNet dialog.
				switch (m_netState) {
				case NET_NOT_CONNECTED:
					m_flyNetDialog.show();
					break;
				case NET_CONNECTING:
					m_flynetAuto = false;
					setNetState(NET_NOT_CONNECTED);

					break;
				case NET_CONNECTED:
					m_flyNetDialog.show();
					break;
				}
			}
		});

		m_buttonEarFly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// m_devAuto is cleared first so the loop does not reconnect what the user is
				// closing; while a connection is still being made, only the label changes.
				m_devAuto = false;
				if (CommonInit.m_bluetoothService.getState() == BluetoothService.STATE_CONNECTED)
					CommonInit.m_bluetoothService.disconnect();
				else if(CommonInit.m_bluetoothService.getState() == BluetoothService.STATE_CONNECTING)
					m_buttonEarFly.setText(R.string.closing);
				else
					startBt();

			}
		});

		m_buttonGoData.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_DATA);
			}
		});

		m_buttonGoMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_MAP);
			}
		});

		m_buttonManualCalib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_calibAuto = m_settings.getBoolean("calib_auto", true);
				if (!FlyData.isVarioOk())
					Toast.makeText(getBaseContext(),
							getString(R.string.device_required),
							Toast.LENGTH_LONG).show();
				else if (FlyData.isFlying())
					Toast.makeText(getBaseContext(),
							getString(R.string.no_calib_on_fly),
							Toast.LENGTH_LONG).show();
				else
					m_calibDialog.show();
			}
		});

		m_buttonFlyNetCalib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flyNetCalib(true);
			}
		});

		m_buttonGpsCalib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// GPS altitude 0 counts as unavailable. The offset is the GPS altitude minus the
				// pressure altitude, truncated to an int: 1250.7 − 1200.2 gives 50.
				if (!FlyData.isVarioOk())
					Toast.makeText(getBaseContext(),
							getString(R.string.device_required),
							Toast.LENGTH_LONG).show();
				else if (FlyData.getGpsAltitude() == 0)
					Toast.makeText(
							getBaseContext(),
							getString(R.string.gps_altitude_not_available),
							Toast.LENGTH_LONG).show();
				else if (FlyData.isFlying())
					Toast.makeText(getBaseContext(),
							getString(R.string.no_calib_on_fly),
							Toast.LENGTH_LONG).show();
				else
					Altitude.setCalibration((int) (FlyData.getGpsAltitude() - FlyData.getVarioAlt().getPresAltitude()));
			}
		});

		m_buttonStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap starts a flight only when none is running or pending; otherwise endFlight
				// runs, which stops a flight or cancels a pending start.
				if (!FlyData.isFlying() && !m_startPending) {
					if (!FlyData.isVarioOk()) {
						Toast.makeText(getBaseContext(),
								getString(R.string.device_required),
								Toast.LENGTH_LONG).show();
					} 
					else if (FlyData.getLocation() == null) {
						Toast.makeText(getBaseContext(),
								getString(R.string.gps_not_available),
								Toast.LENGTH_LONG).show();
					} 
					else {
						m_calibAuto = m_settings.getBoolean("calib_auto", true);
						// Auto calibration uses FlyNet when connected and GPS otherwise, by
						// triggering that button's listener.
						if (m_calibAuto)
							if( m_netState == NET_CONNECTED)
								m_buttonFlyNetCalib.performClick();
							else
								m_buttonGpsCalib.performClick();

						m_beepOn = m_settings.getBoolean("vario_beep", false);

						// Exactly one sound source is active: the device beeper with phone sound
						// off, or the phone sound with the beeper off.
						if (m_beepOn) {
							setBeep(true);
							SoundManager.setOn(false);
						} else {
							setBeep(false);
							SoundManager.setOn(true);
						}

						MyMapActivity.cleanMap();

						m_startPending = true;
						m_buttonStart.setText(R.string.bt_wait_start);
					}
				} else
					endFlight();
			}
		});

		// The handler survives activity recreation, and m_timerSenderCnt makes only the first
		// onCreate post the loop, after 100 ms.
		if (m_timerHandler == null)
			m_timerHandler = new Handler();
		m_timerHandler.removeCallbacks(m_updateTimeTask);

		if(m_timerSenderCnt<1)
		{
			m_timerSenderCnt++;
			m_timerHandler.postDelayed(m_updateTimeTask, 100);
		}
		else
		{
			// New views need the net button's color and text reapplied; for CONNECTING this also
			// restarts the runnable.
			if(m_netState!=NET_NOT_CONNECTED) // reapply the current net state
				setNetState(m_netState);
		}
		
		// Enable buttons
		if (FlyData.isVarioOk()) {
			Utils.setConnectedButton(getEarFlyButton(), true, Color.GREEN);
			getEarFlyButton().setText(
					getString(R.string.generic_connected_to)
							+ " "
							+ CommonInit.m_bluetoothHandler.getDevName());
		} else {
			Utils.setConnectedButton(getEarFlyButton(), false, Color.RED);
			getEarFlyButton().setText(R.string.generic_not_connected);
		}

		tryNet();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_activity, menu);
		return true;
	}

	/**
	 * Back is consumed so the activity is not finished by it; leaving goes through the quit menu
	 * item.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(getClass().getName(), "back button pressed");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.flynet_pref:
			if (!FlyData.isVarioOk())
				Toast.makeText(getBaseContext(),
						getString(R.string.device_required), Toast.LENGTH_LONG)
						.show();
			else {
				Intent PreferenceIntent = new Intent(this,
						PreferencesActivity.class);
				startActivityForResult(PreferenceIntent, 0);
			}
			break;
		case R.id.ui_pref:
			Intent uiIntent = new Intent(this, UIActivity.class);
			startActivityForResult(uiIntent, 0);
			break;
		case R.id.choose_maps:
			Intent MapsIntent = new Intent(this, MapConfigActivity.class);
			startActivityForResult(MapsIntent, 0);
			break;
		case R.id.info:
			m_helpDialog.show();
			break;
		case R.id.track:
			Intent serverIntent = new Intent(this, TrackActivity.class);
			startActivityForResult(serverIntent, 0);
			break;
		case R.id.quit:
			// Quitting asks for confirmation only when the flight has a FlyNet id.
			if (FlyData.getNetID() == -1)
				quit();
			else
				showConfirmExit();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		m_refresh = false;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		m_refresh = true;

		LocationManager m = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean gpsOn = m.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// GPS button: red when the provider is off, yellow when it is on without a location, and
		// green when a location exists.
		if (gpsOn){
			if (FlyData.getLocation() == null) 
				Utils.setEnabledButton(getGpsButton(), Color.YELLOW, getApplicationContext());
			else
				Utils.setEnabledButton(getGpsButton(), Color.GREEN, getApplicationContext());	
		}
		else
			Utils.setEnabledButton(getGpsButton(), Color.RED, getApplicationContext());	

		// == Bluetooth Setup ==
		// Bluetooth may have been turned off. Only start if not null
		if (CommonInit.m_bluetoothService == null)
			setupBt();

		// if calibration preference change, retreaved it
		m_calibAuto = m_settings.getBoolean("calib_auto", true);
		if (m_calibAuto) {
			m_buttonFlyNetCalib.setEnabled(false);
			m_buttonGpsCalib.setEnabled(false);
			m_buttonManualCalib.setEnabled(false);
		} else {
			m_buttonFlyNetCalib.setEnabled(true);
			m_buttonGpsCalib.setEnabled(true);
			m_buttonManualCalib.setEnabled(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A null adapter still leads to setupBt, so the service object exists even without an
		// adapter.
		if (CommonInit.m_bluetoothAdapter != null) {
			// Ensure Bluetooth is enabled
			if (!CommonInit.m_bluetoothAdapter.isEnabled()) {
				askForBt();
			}
		} else
			setupBt();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * System.exit ends the process after finish, so all static state here starts fresh next time.
	 */
	public void quit() {
		clean();
		// remove notification
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(EarFlyApp.NOTIFICATION_ID);
		finish();
		System.exit(0);
	}

	private void restorePref() {
		// The stored value is a color index, 0 by default, that Utils.getPrefColor turns into a
		// color.
		int ui_bg = m_settings.getInt("bg_color", 0);
		setBgColor(Utils.getPrefColor(ui_bg));
	}


	public void setBeep(boolean enableBeep) {
		sendBluetoothCommand(enableBeep ? BT_CMD_BEEP_ON : BT_CMD_BEEP_OFF);
	}

	public void setBeepCharging(boolean enableBeepCharging) {
		sendBluetoothCommand(enableBeepCharging ? BT_CMD_BEEP_CHARGING_ON : BT_CMD_BEEP_CHARGING_OFF);
	}

	public void setGpsNmeaOutput(boolean gpsNmeaOutput) {
		sendBluetoothCommand(gpsNmeaOutput ? BT_CMD_NMEA_OUT_ON : BT_CMD_NMEA_OUT_OFF);
	}

	/**
	 * ensure throws before anything is sent; setSoundLevel(2) sends "_SOUND_LVL 2\n".
	 */
	public void setSoundLevel(int level) {
		ensure(level >= 0 && level <= 3, "_SOUND_LVL X : X = 0,1,2,3");
		sendBluetoothCommand(BT_CMD_SOUND_LVL, String.valueOf(level));
	}

	/**
	 * setGpsRate(5) sends "_GPSRATE 5\n"; 0 or 1000 throws IllegalArgumentException.
	 */
	public void setGpsRate(int rate) {
		ensure(rate >= 1 && rate <= 999, "_GPS RATE X : X = 1,...,999");
		sendBluetoothCommand(BT_CMD_GPS_RATE, String.valueOf(rate));
	}

	public void setPilotName(String name) {
		sendBluetoothCommand(BT_CMD_PILOT, name);
	}

	public void setAircraftName(String name) {
		sendBluetoothCommand(BT_CMD_GLIDER, name);
	}

	public void setAcc(boolean enableAcc) {
		sendBluetoothCommand(enableAcc ? BT_CMD_ACC_ON : BT_CMD_ACC_OFF);
	}

	public void setPressureInfoOut(boolean enablePrsOut) {
		sendBluetoothCommand(enablePrsOut ? BT_CMD_PRS_OUT_ON : BT_CMD_PRS_OUT_OFF);
	}

	public void setStartSpeed(int speed) {
		ensure(speed >= 1 && speed <= 999, "_START_SPD X : X = 1,...,999");
		sendBluetoothCommand(BT_CMD_START_SPD, String.valueOf(speed));
	}

	// Throws IllegalArgumentException when the condition does not hold
	private boolean ensure(boolean condition, String errorMsg) {
		if (!condition)
			throw new IllegalArgumentException(errorMsg);
		return condition;
	}

	/**
	 * Each argument is added after a space and the command ends with a newline, so sending
	 * "_PILOT" with "AB" gives "_PILOT AB\n". CommonInit.m_bluetoothService must already exist.
	 */
	private void sendBluetoothCommand(String cmdName, String... args) {
		StringBuilder argsSb = new StringBuilder();

		for (String arg: args) {
			argsSb.append(" " + arg);
		}

		CommonInit.m_bluetoothService
				.sendBluetoothMessage(cmdName + argsSb.toString() + "\n");
	}
	private static final String BT_CMD_PILOT = "_PILOT";
	private static final String BT_CMD_GLIDER = "_GLIDER";
	private static final String BT_CMD_GPS_RATE = "_GPSRATE";
	private static final String BT_CMD_START_SPD = "_START_SPD";

	/**
	 * On a black background the text and dividers turn white; on any other color they turn black.
	 */
	private void setBgColor(int color) {
		if (color == Color.BLACK)
			setTextColor2(Color.WHITE);
		else
			setTextColor2(Color.BLACK);

		m_layout.setBackgroundColor(color);
	}

	public void setColors(int eV) {
		int color = Utils.getPrefColor(eV);
		setBgColor(color);
	}

	public void setDevNameBt(String string) {
		// BT_CMD_USR already ends in a space, and the argument adds another, so "AB" goes out as
		// "_USR  AB\n".
		sendBluetoothCommand(BT_CMD_USR, string);
	}

	private void setTextColor2(int color) {
		for (int i = 0; i < mTextViewList.size(); i++) {
			TextView tv = mTextViewList.get(i);
			tv.setTextColor(color);
		}

		for (int i = 0; i < mViewList.size(); i++) {
			View v = mViewList.get(i);
			v.setBackgroundColor(color);
		}
	}

	/**
	 * Creates the service only once; later calls keep the existing instance.
	 */
	private void setupBt() {
		if (CommonInit.m_bluetoothService == null)
			CommonInit.m_bluetoothService = new BluetoothService(this,
					CommonInit.m_bluetoothHandler);
	}

	public void setAutoStop(boolean autoStop) {
		m_autoStop = autoStop;
	}

	/**
	 * YES ends the flight but keeps the app open; NO quits without ending the flight remotely.
	 */
	void showConfirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.still_flying))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								endFlight();
							}
						})
				.setNegativeButton(getString(R.string.NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								quit();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The picked device returns in onActivityResult under REQUEST_CONNECT_DEVICE.
	 */
	public void startBt() {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	/**
	 * Resets everything for a new flight: the network id, a new GPS session, samples and thermics,
	 * then the start time, distance, flying flag and start altitude from the vario, and finally
	 * switches to the map tab.
	 */
	private void startFlight() {
		FlyData.setNetID(-1);

		GeoUpdateHandler.startNewSession();
		// The sample list is emptied one element at a time in place rather than replaced.
		while ( FlyData.getFlyNetData().size()>0 )
			FlyData.getFlyNetData().remove(0);
		FlyData.getThermicSets().clear();

		FlyData.setFlightStart(System.currentTimeMillis());

		m_buttonStart.setText(R.string.bt_stop);
		Utils.resetState();
		FlyData.setDistance(0.0f);
		FlyData.setFlying(true);

		FlyData.setStartAlt(FlyData.getVarioAlt().getAltitude());

		// switch to map tab
		EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_MAP);
	}

	/**
	 * Reconnects only in service states STATE_NONE or STATE_LISTEN, with the adapter on, a saved
	 * MAC, and m_devAuto still set.
	 */
	private void tryDev() {
		if (CommonInit.m_bluetoothService != null) {
			if (CommonInit.m_bluetoothService.getState() == BluetoothService.STATE_NONE || CommonInit.m_bluetoothService.getState() == BluetoothService.STATE_LISTEN) 
			{
				if (CommonInit.m_bluetoothAdapter != null && CommonInit.m_bluetoothAdapter.isEnabled()) {
					String dev_mac = m_settings.getString(PREF_DEV_MAC, "");
					// An empty saved MAC, the default, means no device was ever picked, so nothing
					// is tried.
					if (!"".equals(dev_mac) && m_devAuto) {
						BluetoothDevice device = CommonInit.m_bluetoothAdapter.getRemoteDevice(dev_mac);
						CommonInit.m_bluetoothService.connect(device);
					}
				}
			}
		}
	}

	private void tryNet() {
		// A connection starts only when a user name is saved, auto-connect is allowed, and no
		// connection exists or is being made.
		String user = m_settings.getString(PREF_USER, "");
		if (!"".equals(user) && m_flynetAuto && m_netState==NET_NOT_CONNECTED)
			setNetState(NET_CONNECTING);
	}
	
	private static final String BT_CMD_CONFIG = "_CONFIG";
	private static final String BT_CMD_BEEP_ON = "_BIP_ON";
	private static final String BT_CMD_BEEP_OFF = "_BIP_OFF";
	private static final String BT_CMD_BEEP_CHARGING_ON = "_BIP_CHG_ON";
	private static final String BT_CMD_BEEP_CHARGING_OFF = "_BIP_CHG_OFF";
	private static final String BT_CMD_NMEA_OUT_ON = "_NMEA_OUT_ON";
	private static final String BT_CMD_NMEA_OUT_OFF = "_NMEA_OUT_OFF";
	private static final String BT_CMD_SOUND_LVL = "_SOUND_LVL";

	private static final String BT_CMD_ACC_ON = "_ACC_ON";
	private static final String BT_CMD_ACC_OFF = "_ACC_OFF";

	private static final String BT_CMD_PRS_OUT_ON = "_PRS_OUT_ON";
	private static final String BT_CMD_PRS_OUT_OFF = "_PRS_OUT_OFF";

	private static final String BT_CMD_SYS = "_SYS";
	private static final String BT_CMD_USR = "_USR ";
}
