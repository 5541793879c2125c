/*
 * Displays live flight data on one tab. A Runnable posted through a main-thread Handler wakes
 * about every 100 ms. It uses a pass counter and per-field dividers to copy values from the static
 * FlyData store into the labels, the Banner and the wind direction view. onCreate looks up the
 * views, creates the Banner and StatDialog and starts the loop. onResume rereads the colour and
 * unit preferences and sets m_refresh, onPause clears it, and onDestroy removes the posted loop.
 * The BannerInterface getters expose labels and the unit flag to the Banner, which is built with
 * this activity.
 */
package asi.app.earfly.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import asi.app.earfly.EarFlyApp;
import asi.app.earfly.EarFlyTabActivity;
import asi.app.earfly.R;
import asi.app.earfly.dialog.StatDialog;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.MyGestureDetector;
import asi.app.earfly.utils.NauticalUnitConversion;
import asi.app.earfly.utils.Utils;
import asi.app.earfly.view.Banner;
import asi.app.earfly.view.BannerInterface;
import asi.app.earfly.view.WindDirection;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Classe qui gere l'affichage de toutes les donnees du vario et de Flynet.
 */
public class DataActivity extends Activity implements BannerInterface{

	static private final boolean D = false;
	private static final String TAG = "DataActivity";

	/**
	 * Passed to Utils.toString1_X as LAT_LON_DEC-1, that is 5, when latitude and longitude are
	 * formatted.
	 */
	protected static final int LAT_LON_DEC = 6; 
	/**
	 * Upper cap for the smoothed glide ratio m_finest; there is no lower cap, so large negative
	 * values pass through.
	 */
	protected static final int FINEST_LIMIT = 999; 

	// largeurs d'ecran a partir desquelles l'ecran est considere comme grand
	private static final int BIG_W_SCREEN_RES_L = 800;
	/**
	 * Compared with the display width in onCreate: 800 when landscape_en is set, 480 otherwise. At
	 * or above it the screen counts as big.
	 */
	private static final int BIG_W_SCREEN_RES_P = 480;

	/**
	 * Created in onCreate after the loop is posted; shown by the stats button and refreshed by the
	 * loop every UI_OTHER_DIVIDER passes while it is showing.
	 */
	private StatDialog m_statDialog;

	// constantes timers
	private static final long MAIN_LOOP_MS = 100;
	/**
	 * A block runs on passes where loopCpt % divider == 0. Each pass is reposted 100 ms after the
	 * previous one ends, so 1 means every pass, 7 roughly every 0.7 s and 20 roughly every 2 s.
	 * loopCpt starts at 0, so every block runs on the first pass.
	 */
	private static final int DEV_COMPASS_DIVIDER = 1;
	private static final int DEV_BANNER_DIVIDER = 7;
	private static final int UI_TIME_DIVIDER = 1;
	private static final int UI_OTHER_DIVIDER = 20;

	private TextView m_labelAltitude;
	private TextView m_labelVSpeed;
	private TextView m_labelVSpeed2;
	private TextView m_labelHSpeed;
	private TextView m_labelWindSpeed;
	private TextView m_labelFlightTime;
	private TextView m_labelCurrentTime;
	private TextView m_labelDistance;
	private TextView m_labelPressure;
	private TextView m_labelFriends;
	private TextView m_labelThermics;
	private TextView m_labelLatitude;
	private TextView m_labelLongitude;
	private TextView m_labelFinest;
	private TextView m_labelAlt2;
	private WindDirection m_winDirView;
	private RelativeLayout m_bannerLayout;
	private ControlActivity m_cA;
	private GestureDetector m_gestureDetector;
	/**
	 * Text colour from the preferences. The loop also reuses it for a non-negative second vertical
	 * speed or relative altitude, replacing the red set for negative values.
	 */
	private int m_color = Color.GREEN;
	/**
	 * Captions and separators recoloured by setTextColor2 to contrast with the background.
	 */
	private ArrayList<TextView> mTextViewList = new ArrayList<TextView>();
	private ArrayList<View> mViewList = new ArrayList<View>();
	private Banner m_banner;
	/**
	 * True between onResume and onPause; the loop checks it before updating time, banner and
	 * compass.
	 */
	private boolean m_refresh = false;
	/**
	 * Created on the main thread along with the activity, so the posted loop runs on the UI thread
	 * and may touch views directly.
	 */
	private Handler m_handler = new Handler();
	/**
	 * Loaded from use_nautical_unit in restorePref. It chooses between metric and converted values
	 * in the loop and between caption sets in setLabelNautic.
	 */
	private boolean m_isUnitImperial;
	/**
	 * Used only in onCreate: on a small screen the flight time label is preset to 00:00.
	 */
	private boolean m_bigScreen;
	
	@Override
	public boolean getIsUnitImperial() {
		return m_isUnitImperial;
	}

	@Override
	public TextView getLabelAltitude() {
		return m_labelAltitude;
	}

	@Override
	public TextView getLabelHSpeed() {
		return m_labelHSpeed;
	}

	@Override
	public TextView getLabelVSpeed() {
		return m_labelVSpeed;
	}

	@Override
	public TextView getLabelWindSpeed() {
		return m_labelWindSpeed;
	}

	@Override
	public WindDirection getWinDirView() {
		return m_winDirView;
	}

	
	/**
	 * 
	 * Fonction principale qui va s'occuper d'afficher toutes les donnees recuperees.<br>
	 * Les refresh ont lieu a des intervalles different selon le champ.
	 * 
	 */
	private Runnable mUpdateTimeTask = new Runnable() { 
		// compteur de passages dans la boucle, sert a espacer les mises a jour
		private int loopCpt = 0;
		// Holds the vertical speed converted with getFeetMinute between the conversion and the
		// label update.
		private float VspeedImp ;
		// Smoothed glide ratio kept across passes; starts at 0 and changes only when the vertical
		// speed is non-zero.
		private float m_finest = 0;
		
		// Pads to two digits: 7 gives 07, 12 stays 12.
		private String doStrForTime(final int value)
		{
			String strVal;
			if (value < 10)
			{
				strVal = "0"+value;
			}
			else
			{
				strVal = ""+value;
			}
			return strVal;
		}

		// Splits a duration into hours, minutes and seconds, with hours taken modulo 24, so 25
		// hours shows as 01. Example: 3 725 000 ms is 3725 s, so minutes (3725/60)%60 = 2, hour
		// 3725/3600 = 1 and seconds 3725%60 = 5, giving 01:02:05.
		private String doTimeStr (long millis, boolean setSecond 	)
		{
			String strRet;
			int seconds = (int) (millis / 1000);
			int minutes = (seconds / 60) % 60;
			int hour = (seconds / 3600) % 24;
			seconds = seconds % 60;

			String strMinute = doStrForTime(minutes);
			String strHour = doStrForTime(hour);
			if (setSecond)
			{
			String strSeconds = doStrForTime(seconds);
				strRet = strHour+":"+ strMinute+":"+strSeconds;
			}
			else
			{
				strRet = strHour+":"+ strMinute;
			}
			return strRet;
		}
		
		
		public void run() { 
			String strMinute = null;
			String strHour = null;

			if (loopCpt % UI_TIME_DIVIDER == 0 && m_refresh)
			{
				// mise a jour des temps
				Date resdate = new Date(System.currentTimeMillis());
				// Date's getHours and getMinutes give the local wall-clock time.
				strMinute = doStrForTime(resdate.getMinutes());
				strHour = doStrForTime(resdate.getHours());

				m_labelCurrentTime.setText(strHour+":"+ strMinute);


				// mise a jour du temps de vol
				if (FlyData.isFlying())
				{
					// During a flight the elapsed time runs live from the recorded start.
					long millis = System.currentTimeMillis() - FlyData.getFlightStart();
					m_labelFlightTime.setText(doTimeStr(millis, true));
				}
				else
				{
					// After landing, stop minus start is shown frozen. A start of 0, meaning no
					// flight yet, leaves the label as it was.
					if (FlyData.getFlightStart()>0)
					{
						long millis = FlyData.getFlightStop() - FlyData.getFlightStart();
						m_labelFlightTime.setText(doTimeStr(millis, true));
					}
				}

			}


			if (loopCpt % UI_OTHER_DIVIDER == 0)
			{

				if(m_isUnitImperial)
				{
					// Distance is divided by 1000 before display; with the imperial setting the
					// result is then passed through getKnotFromKm.
					m_labelDistance.setText(Utils.toString1_X(NauticalUnitConversion.getKnotFromKm(FlyData.getDistance() / 1000.0f)));
				}
				else	
				{
					m_labelDistance.setText(Utils.toString1_X(FlyData.getDistance() / 1000.0f));
				}

				// mise a jour des amis FlyData
				Integer nb = FlyData.getFriendDataSets().size();	    	
				m_labelFriends.setText(nb.toString());

				// mise a jour du nombre de thermiques
				nb = FlyData.getThermicSets().size() + FlyData.getFlyNetThermicSets().size();	    	
				// nb sums the local and FlyNet thermic sets.
				m_labelThermics.setText(nb.toString());

				// mise a jour de la pression
				float press = FlyData.getPressure() / 100.0f;
				// The raw value is divided by 100 before formatting, so 101325 becomes 1013.25.
				m_labelPressure.setText(Utils.toString1_X ( press));

				Vector<FlyNetData> vfd = FlyData.getFlyNetData();
				// Position comes from the newest FlyNet sample only; with none yet the labels keep
				// their previous text. Coordinates are divided by 1E06, so 45123456 becomes about
				// 45.123456.
				if (vfd.size() > 0)
				{
					String strLon,strLat;
					strLat = Utils.toString1_X (vfd.lastElement().getLatitude() / 1E06f,LAT_LON_DEC-1 );
					strLon = Utils.toString1_X (vfd.lastElement().getLongitude() / 1E06f ,LAT_LON_DEC-1);

					m_labelLatitude.setText(strLat);
					m_labelLongitude.setText(strLon);
				}
				
				// m_statDialog is assigned later in onCreate. The first pass still
				// finds it set, because the posted runnable cannot run on the main thread until
				// onCreate has returned.
				if(m_statDialog.isShowing())
				{
					m_statDialog.update();
				}
				
			}


			// mise a jour des parametres de vol

			if (loopCpt % DEV_BANNER_DIVIDER == 0)
			{
				if (m_refresh)
				{
					m_banner.update();
				}
				// Nothing is written while the vario is not ready, so the label keeps its last
				// value.
				if ( FlyData.isVarioOk() )
				{
					// Negative vertical speed shows red; zero or positive uses the preference
					// colour.
					if( FlyData.getVSpeed2() < 0)
					{
						m_labelVSpeed2.setTextColor(Color.RED);
					}
					else
					{
						m_labelVSpeed2.setTextColor(m_color);
					}
					
					if(m_isUnitImperial)
					{
						VspeedImp = NauticalUnitConversion.getFeetMinute(FlyData.getVSpeed2());
						m_labelVSpeed2 .setText(Utils.toString1_X (VspeedImp));
					}
					else
					{
					m_labelVSpeed2 .setText(Utils.toString1_X (FlyData.getVSpeed2()));
				}
				}


				// Glide ratio and relative altitude both need a ready vario and at least one
				// FlyNet sample.
				if ( FlyData.isVarioOk() && FlyData.getFlyNetData ().size() > 0)
				{
					// Ratio of the horizontal speed of the last FlyNet sample (km/h, turned into
					// m/s) to the vario speed (m/s).
					float vSpeed = FlyData.getVSpeed();
					float hSpeed = FlyData.getFlyNetData().lastElement().getHSpeed() / 3.6f;

					if (vSpeed!= 0)
					{
						// Exponential smoothing: the new ratio weighs 3/4 and the old value 1/4.
						// Starting from 0 with 10 m/s horizontal and -1 m/s vertical, the ratio is
						// -10, giving -7.5, then -9.375 on the next pass. The zero check avoids
						// dividing by zero and keeps the previous value.
						m_finest = (m_finest + ((hSpeed / vSpeed )*3))/4;
					}
					
					if(m_finest > FINEST_LIMIT)
					{
						m_finest = FINEST_LIMIT;
					}
					
					// Only a negative ratio, meaning descent, is shown, as a truncated absolute
					// value, so -9.375 shows 9. Climbing or level flight shows the nil string.
					if(m_finest < 0)
					{
						m_labelFinest.setText(Integer.toString(Math.abs((int)m_finest)));
					}
					else
					{
						m_labelFinest.setText(getString(R.string.nil));
					}
					// A start altitude of 0 is taken as not set.
					if (FlyData.getStartAlt ()== 0)
					{
						m_labelAlt2 .setText(getString(R.string.nil));
					}
				
					else
					{
						// Height above the start altitude, truncated to int; shown red when below
						// it.
						int alt2 = (int) (FlyData.getVarioAlt().getAltitude () - 
								FlyData.getStartAlt());
						if(alt2<0)
						{
							m_labelAlt2.setTextColor(Color.RED);
						}
						else
						{
							m_labelAlt2.setTextColor(m_color);
						}
						
						if(m_isUnitImperial)
						{
							// In imperial mode the truncated metre value is passed to
							// getFootFromMeters.
							m_labelAlt2.setText(String.valueOf(NauticalUnitConversion.getFootFromMeters(alt2)));
						}
						else
						{
						m_labelAlt2.setText(Integer.toString(alt2));
					}
				}
			}
			}

			if (loopCpt % DEV_COMPASS_DIVIDER == 0)
			{
				// Invalidating makes the wind direction view redraw on the next frame.
				if (m_refresh && m_winDirView != null){
					m_winDirView.invalidate (); 
				}
			}

			loopCpt++;

			// The loop reposts itself, 100 ms after each pass ends, even while paused, until
			// the activity is destroyed.
			// m_refresh only gates the time, banner and compass updates. The blocks on the other
			// dividers keep running.
			m_handler.postAtTime(this,
					SystemClock.uptimeMillis() + MAIN_LOOP_MS);
		}
	};

	
	
	/** Fonction appelee lors du lancement de l'activity.<br>
	 * 
	 * Init la vue et recupere les differents objets graphiques.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The landscape_en preference picks the layout; the same choice later selects the
		// big-screen width threshold.
		m_settings = getApplicationContext ().getSharedPreferences ("earfly_pref",MODE_PRIVATE);
		if (m_settings.getBoolean ("landscape_en", false))
		{
			setContentView(R.layout.dataview_l);
		}
		else
		{
			setContentView(R.layout.dataview);
		}
		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // m_layout receives the background colour in setBgColor.
        m_layout = findViewById(R.id.datatabview);

		// recuperation des differents champs
		m_settings = getApplicationContext ().getSharedPreferences ("earfly_pref",MODE_PRIVATE);
		// The control activity comes from the application object; the menu uses it to quit.
		m_cA = ((EarFlyApp) getApplication()).getControlActivity ();
		m_winDirView = (WindDirection) findViewById(R.id.windir);
		m_labelAltitude = (TextView)findViewById(R.id.altitude);
		m_labelVSpeed = (TextView)findViewById(R.id.v_speed);
		m_labelHSpeed = (TextView)findViewById(R.id.h_speed);
		m_labelWindSpeed = (TextView)findViewById(R.id.wind);
		m_bannerLayout = (RelativeLayout)findViewById(R.id.banner_layout);
		m_labelFlightTime = (TextView)findViewById(R.id.flight_time);
		m_labelPressure = (TextView)findViewById(R.id.pressure);
		m_labelFriends = (TextView)findViewById(R.id.flynet_friends);
		m_labelThermics = (TextView)findViewById(R.id.flynet_thermics);
		m_labelLatitude = (TextView)findViewById(R.id.latitude);
		m_labelLongitude = (TextView)findViewById(R.id.longitude);
		m_labelFinest = (TextView)findViewById(R.id.finest_label);
		m_labelAlt2 = (TextView)findViewById(R.id.alt2_label);
		m_labelVSpeed2 = (TextView)findViewById(R.id.vspd2);
		m_labelCurrentTime= (TextView)findViewById(R.id.current_time);
		m_labelDistance = (TextView)findViewById(R.id.distance);
		m_labelWindSpeed = (TextView)findViewById(R.id.wind);

		// libelles dont la couleur suit celle du fond
		mTextViewList.add((TextView)findViewById(R.id.d_finest_label));
		// These captions are recoloured by setTextColor2 to contrast with the background, not with
		// m_color.
		mTextViewList.add((TextView)findViewById(R.id.d_alt2_label));
		mTextViewList.add((TextView)findViewById(R.id.current_time_label));
		mTextViewList.add((TextView)findViewById(R.id.distance_label));
		mTextViewList.add((TextView)findViewById(R.id.flight_time_label));
		mTextViewList.add((TextView)findViewById(R.id.pressure_label));
		mTextViewList.add((TextView)findViewById(R.id.flynet_friends_label));
		mTextViewList.add((TextView)findViewById(R.id.flynet_thermics_label));
		mTextViewList.add((TextView)findViewById(R.id.lat_label));
		mTextViewList.add((TextView)findViewById(R.id.lon_label));
		mTextViewList.add((TextView)findViewById(R.id.label_altitude));
		mTextViewList.add((TextView)findViewById(R.id.label_v_speed));
		mTextViewList.add((TextView)findViewById(R.id.label_h_speed));
		mTextViewList.add((TextView)findViewById(R.id.wind_unit));
		mTextViewList.add((TextView)findViewById(R.id.label_wind_speed));
		mTextViewList.add((TextView)findViewById(R.id.vspd2_label));
		
		// Separator views; setTextColor2 sets their background to the caption contrast colour.
		mViewList.add(findViewById(R.id.viewH1));
		mViewList.add(findViewById(R.id.viewH4));
		mViewList.add(findViewById(R.id.viewH3));
		mViewList.add(findViewById(R.id.ViewSepV));

		// creation du banner
		m_banner = new Banner(this);

		// Lancement du timer qui va gerer l'affichage
		m_handler.removeCallbacks(mUpdateTimeTask);
		// Any earlier posting is removed first so only one loop runs; the first pass starts 100 ms
		// later.
		m_handler.postDelayed(mUpdateTimeTask, MAIN_LOOP_MS);

		m_statDialog = new StatDialog(this);

		
		Button m_buttonStat = (Button) findViewById(R.id.bt_show_stat);
		
		m_buttonStat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stats need a ready vario; otherwise the device_required message is shown as a
				// short toast.
				if (FlyData.isVarioOk()){
					m_statDialog.show();
					m_statDialog.update();
				}
				else
					Toast.makeText(getBaseContext(), 
							getString(R.string.device_required),
							Toast.LENGTH_SHORT).show();
			}
		});
		
		// Glide ratio and relative altitude show nil until the loop has data for them.
		m_labelFinest.setText(getString(R.string.nil));
		m_labelAlt2.setText(getString(R.string.nil));
		
		 Display display = getWindowManager().getDefaultDisplay();
		 if (m_settings.getBoolean ("landscape_en", false))
		 {
		 	// Display.getWidth returns pixels; landscape compares with 800, portrait with 480.
		 	m_bigScreen = display.getWidth()>= BIG_W_SCREEN_RES_L;
		 }
		 else
		 {
		 	m_bigScreen = display.getWidth()>= BIG_W_SCREEN_RES_P;
		 }
		 if (!m_bigScreen)
		 {
			m_labelFlightTime.setText("00:00");
		 }

		 // init gestures
		m_gestureDetector = new GestureDetector(new MyGestureDetector(EarFlyTabActivity.TAB_MAP));
		// Touches on the banner area go to a MyGestureDetector built with TAB_MAP. Its result
		// tells the framework whether the touch was consumed.
		m_bannerLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return m_gestureDetector.onTouchEvent(event);
			}
		});

	}

	/** Creation du menu dans l'activity.<br>
	 * 
	 * Fonction declenchee au moment ou l'on appuis sur le bouton menu du telephone
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_2, menu);
		return true;
	}

	/** 
	 * Fonction qui sera declenchee quand on clique sur un des bouton du menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId())
		{
		// lorsque l'on clique sur QUIT du menu	
		case R.id.quit:
			// A net ID of -1 quits at once; any other ID asks for confirmation first.
			if (FlyData.getNetID() == -1)
				m_cA.quit();
			else
				m_cA.showConfirmExit();
			break;
			// si l'on clique sur le bouton Controler
		case R.id.to_ctrl:
			EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_CTRL);
			break;
		default:
			// Unknown items fall back to the framework, whose result is returned.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back switches to the control tab and consumes the key, so this activity is not finished
		// by it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_CTRL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// Stops the gated updates while hidden; the loop itself keeps being reposted.
		m_refresh = false;
	}

	@Override
	protected void onDestroy() {
		// Without this the handler keeps reposting the loop, which would keep this activity and
		// its views referenced after destruction.
		m_handler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// restorePref must run first because setLabelNautic reads the m_isUnitImperial it loads.
		// Preferences are reread on every resume, so changes made in other screens apply on
		// return.
		restorePref ();
		setLabelNautic();
		m_refresh = true;
	}

	private SharedPreferences m_settings;
	private View m_layout;

	private void restorePref()
	{
		// Stored colour indexes, with defaults 2 for text and 0 for background, are mapped to
		// colours by Utils.getPrefColor.
		m_color =  Utils.getPrefColor( m_settings.getInt("text_color", 2)) ;
		setTextColor(m_color);
		setBgColor(Utils.getPrefColor( m_settings.getInt("bg_color", 0)) );
		m_isUnitImperial = m_settings.getBoolean("use_nautical_unit",false);
	}

	private void setBgColor(final int color)
	{
		// Captions get white on a black background and black on any other colour.
		if (color== Color.BLACK)
		{
			setTextColor2(Color.WHITE);
		}
		else
		{
			setTextColor2(Color.BLACK);
		}
		m_layout.setBackgroundColor(color);
	}
	
	private void setLabelNautic()
	{
		// Swaps seven captions between the nautical and metric strings; the wind unit becomes kt
		// or km/h.
		if(m_isUnitImperial)
		{			
			((TextView)findViewById(R.id.label_altitude)).setText(getResources().getString(R.string.altitudeNautic));
			((TextView)findViewById(R.id.label_h_speed)).setText(getResources().getString(R.string.h_speedNautic));
			((TextView)findViewById(R.id.label_v_speed)).setText(getResources().getString(R.string.v_speedNautic));
			((TextView)findViewById(R.id.vspd2_label)).setText(getResources().getString(R.string.v_speed2Nautic));
			((TextView)findViewById(R.id.d_alt2_label)).setText(getResources().getString(R.string.alt2Nautic));
			((TextView)findViewById(R.id.distance_label)).setText(getResources().getString(R.string.distanceNautic));
			((TextView)findViewById(R.id.wind_unit)).setText(getResources().getString(R.string.generic_kt));
		}
	else
	{
		((TextView)findViewById(R.id.label_altitude)).setText(getResources().getString(R.string.altitude));
		((TextView)findViewById(R.id.label_h_speed)).setText(getResources().getString(R.string.h_speed));
		((TextView)findViewById(R.id.label_v_speed)).setText(getResources().getString(R.string.v_speed));
		((TextView)findViewById(R.id.vspd2_label)).setText(getResources().getString(R.string.v_speed2));
		((TextView)findViewById(R.id.d_alt2_label)).setText(getResources().getString(R.string.alt2));
		((TextView)findViewById(R.id.distance_label)).setText(getResources().getString(R.string.distance));
		((TextView)findViewById(R.id.wind_unit)).setText(getResources().getString(R.string.generic_kmh));
	}
}
	
	
	private void setTextColor(final int color)
	{

		// Colours the value labels. The loop later overrides m_labelVSpeed2 and m_labelAlt2 with
		// red whenever their values are negative.
		m_labelAltitude .setTextColor(color);
		m_labelVSpeed .setTextColor(color);
		m_labelHSpeed .setTextColor(color);
		m_labelWindSpeed .setTextColor(color);
		m_labelAlt2  .setTextColor(color);
		m_labelFinest  .setTextColor(color);
		m_labelFriends .setTextColor(color);
		m_labelThermics .setTextColor(color);
		m_labelPressure .setTextColor(color);
		m_labelLatitude .setTextColor(color);
		m_labelLongitude .setTextColor(color);
		m_labelFlightTime  .setTextColor(color);
		m_labelCurrentTime .setTextColor(color);
		m_labelDistance .setTextColor(color);
		m_labelVSpeed2  .setTextColor(color);
        // m_banner already exists here, because onCreate creates it before the onResume that
        // reaches this call.
        m_banner.informTextColor(color);
	}

	private void setTextColor2(final int color)
	{
		// Applies the contrast colour to the captions, the separator backgrounds and the wind
		// direction view.
		for (TextView textView : mTextViewList) {
			textView.setTextColor(color);
		}
		
		for (View view : mViewList) {
			view.setBackgroundColor(color);
		}
		m_winDirView.setColor(color);
	}

}
