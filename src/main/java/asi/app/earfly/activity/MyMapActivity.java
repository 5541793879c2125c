/*
 * Shows the flight on a Google map tab and keeps it current from shared flight data. onCreate
 * starts a self-posting 100 ms loop on m_handler. While m_refresh is true (set in onResume,
 * cleared in onPause), each tick repaints the wind view, every 7th tick updates the banner, and
 * every 20th tick (about 2 s) redraws the overlays: own marker, trace, thermal circles and
 * friends. Each overlay is removed and rebuilt from FlyData rather than moved. On every tick,
 * paused or not, the camera recenters once the location has moved more than 8 m. onResume reads
 * preferences for colours, units and the base map or tile overlay. The map and trace points are
 * static, and cleanMap resets them.
 */
package asi.app.earfly.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import asi.app.earfly.EarFlyApp;
import asi.app.earfly.EarFlyTabActivity;
import asi.app.earfly.R;
import asi.app.earfly.dataacces.DataSet;
import asi.app.earfly.dataacces.FriendDataSet;
import asi.app.earfly.dataacces.ThermicSet;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.MyGestureDetector;
import asi.app.earfly.utils.Utils;
import asi.app.earfly.view.Banner;
import asi.app.earfly.view.BannerInterface;
import asi.app.earfly.view.CustomOfflineTileProvider;
import asi.app.earfly.view.CustomOnlineTileProvider;
import asi.app.earfly.view.WindDirection;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class MyMapActivity extends FragmentActivity implements BannerInterface{

	private static final LatLng HQ_POS = new LatLng(46.504249, 6.673066);
	private static final boolean D = true;
	/**
	 * Distance in metres, compared against Location.distanceTo, that the location must move before
	 * the loop recenters the camera.
	 */
	private static final float DELTA_MOVE_MAP = 8.0f;
	/**
	 * Banner refresh period in loop ticks: 7 × 100 ms gives about 0.7 s.
	 */
	private static final int DEV_BANNER_DIVIDER = 7;
	/**
	 * Overlay redraw period in loop ticks: 20 × 100 ms gives about 2 s.
	 */
	private static final int DEV_MAP_UPDATE_DIVIDER = 20;

	/**
	 * Text size in pixels for the name labels drawn by paraFriends.
	 */
	private static final int FRIENDS_NAME = 50;
	private static final long MAIN_LOOP_MS = 100;
	private static final int NET_DATA_TIMEOUT = 900000;

	/**
	 * Preferences key for the initial camera zoom; it falls back to PREF_ZOOM_DEF (14) when unset.
	 */
	static final String PREF_ZOOM = "zoom";
	private static final int PREF_ZOOM_DEF = 14;

	private static final String TAG = "MyMapActivity";
	/**
	 * Alpha out of 255 for thermal circle fills.
	 */
	private static final int THERMIC_OPACITY = 60;
	/**
	 * Multiplier applied to ThermicSet.getRadius() to get the circle radius in metres; a radius of
	 * 4 gives a 60 m circle.
	 */
	private static final float THERMIC_RADIUS = 15;
	
	/**
	 * Alpha out of 255 for the trace polyline.
	 */
	private static final int TRACE_OPACITY = 160;
	private static final float TRACE_WIDTH = 13f;
	/**
	 * Static, so cleanMap reaches the map and the trace points below are shared across activity
	 * instances. Each new activity fetches its own fragment's map in onCreate.
	 */
	private static GoogleMap m_Map; 
	
	private static ArrayList<LatLng> m_myPoints = new ArrayList<LatLng>(); 
	
	/**
	 * True until drawMe has zoomed to the first own position; cleanMap sets it back so the next
	 * fix zooms again.
	 */
	private static boolean m_firstMe = true;

	/**
	 * Clears every overlay on the shared map, re-arms the first-position zoom and empties the
	 * trace, so the next redraw starts from scratch.
	 */
	public static void cleanMap() {
		if (m_Map != null) {
			m_Map.clear();
		}
		m_firstMe = true;
		removeTracePoint();
	}
	
    /**
     * Current time in whole seconds since the epoch, truncated to int; drawThermics multiplies it
     * back by 1000L to build its cutoff date.
     */
    public static int getUnixTime() {
        Calendar cal = Calendar.getInstance();
		int unixTime = (int)(cal.getTimeInMillis()/1000); // milisecs --> secondes
        return unixTime;
    }
    
	public static void removeTracePoint() {
		m_myPoints.clear();
	}
	private Handler m_handler = new Handler();
	private boolean m_isUnitImperial;
	private TextView m_labelAltitude;
	private TextView m_labelHSpeed;
	private TextView m_labelVSpeed;
	private TextView m_labelWindSpeed;
	private View m_layout;
	private LatLng m_me;
	private Polyline m_mypolyline;
	private SharedPreferences m_settings;
	
	/**
	 * Main loop body. loopCpt counts ticks so the modulo checks can space out the banner and map
	 * work. m_lastMoveLocation is the location at the last recenter.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		private int loopCpt = 0;
		private Location m_lastMoveLocation;
		
		public void run() {

			// Ticks 0, 7, 14 and so on update the banner, and only while the activity is resumed.
			if (loopCpt % DEV_BANNER_DIVIDER == 0 && m_refresh) {
				m_banner.update();
			}
			if (m_refresh) {
				
				if (m_winDirView != null) {
					m_winDirView.invalidate();
				}
				
				if (loopCpt % DEV_MAP_UPDATE_DIVIDER == 0) {
					updateMapInfos();
				}
			}
			
			// Recentering runs even while paused, so the camera is already near the pilot when the
			// tab returns.
			if (FlyData.getLocation() != null) {
				Location location = FlyData.getLocation(); 
				
				boolean first = false;
				// The first non-null location forces one recenter and becomes the reference point
				// for the 8 m threshold.
				if(m_lastMoveLocation==null) {
					first = true;
					m_lastMoveLocation = location;
				}
				
				// Example: a fix 5 m from the reference does nothing, while one 9 m away recenters
				// and becomes the new reference.
				if ((location.distanceTo(m_lastMoveLocation) > DELTA_MOVE_MAP) || first) {
					tryCenterMap();
					m_lastMoveLocation = location;
				}
			}
			
			loopCpt++;
			
			// The task posts itself again, so the loop runs until onDestroy removes its callbacks
			// from m_handler.
			m_handler.postAtTime(this, SystemClock.uptimeMillis() + MAIN_LOOP_MS);
			
		}
	};
	
	private Marker m_MyPosMarker;
	private Marker m_MyPosMarkerName;
	private Marker m_friendMarker;
	private Marker m_friendMarkerName;
	private boolean m_nameEnable;
	private int m_thermDuration;
	private Circle m_thermalCircle;
	private ControlActivity m_cA;
	private WindDirection m_winDirView;
	private Banner m_banner;
	private RelativeLayout m_bannerLayout;
	private GestureDetector m_gestureDetector;
	private boolean m_refresh = false;
	private ArrayList<TextView> mTextViewList = new ArrayList<TextView>();
	private ArrayList<View> mViewList = new ArrayList<View>();
	private ArrayList<Circle> m_CircleList = new ArrayList<Circle>();
	private int m_MapsChosen = 0;
	private ArrayList<Marker>m_friendMarkerList = new ArrayList<Marker>();
	private ArrayList<Marker>m_friendMarkerNameList = new ArrayList<Marker>();
	private TileOverlay tileOverlay;
	private TileOverlayOptions opts = new TileOverlayOptions();
	private CustomOnlineTileProvider tp = new CustomOnlineTileProvider(256, 256);
	private CustomOfflineTileProvider tpo;

	/**
	 * Replaces all friend markers with fresh ones from FlyData.getFriendDataSets(). Each friend's
	 * icon colour depends on its height relative to the own vario altitude, and each marker is
	 * rotated to the friend's direction.
	 */
	private void drawFriends() {
		FriendDataSet fD;
		Vector<FriendDataSet> friendDataSets = FlyData.getFriendDataSets();
		
		// Remove all past friend marker
		if(!m_friendMarkerList.isEmpty()) {
			for (int i = 0; i < m_friendMarkerList.size(); i++) {
				m_friendMarkerList.get(i).remove();
			}
			m_friendMarkerList.clear();
		}
		
		if(!m_friendMarkerNameList.isEmpty()) {
			for (int i = 0; i < m_friendMarkerNameList.size(); i++) {
				m_friendMarkerNameList.get(i).remove();
			}
			m_friendMarkerNameList.clear();
		}
		
		for (int i = 0; i < friendDataSets.size(); i++) {
			fD = friendDataSets.get(i);
			DataSet dS1 = fD.getDataSet();
			
			Date currentDate = new Date(System.currentTimeMillis());
			currentDate.setTime(currentDate.getTime() - NET_DATA_TIMEOUT);  
			
			// Positions are stored as integer millionths of a degree: 46500000 becomes 46.5.
			LatLng gP1 = new LatLng(dS1.getLatitude()/1000000.0, dS1.getLongitude()/1000000.0);
			
			float delta = 0;
			// Without a vario reading delta stays 0, so every friend gets the red icon.
			if(FlyData.isVarioOk()) {
				delta = FlyData.getVarioAlt().getAltitude() - dS1.getElevation();
			} 
			
			m_friendMarker = m_Map.addMarker(new MarkerOptions()
			.position(gP1));
			
			// delta is own altitude minus the friend's. Over 100 means the friend is more than 100
			// below (blue), under -100 means more than 100 above (green), and anything between is
			// red. With own 1500 and friend 1350, delta is 150, so blue.
			if (delta > 100) {
				m_friendMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.para_blue));
			} else if(delta < -100) {
				m_friendMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.para_green));
			} else {
				m_friendMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.para_red));
			}
			m_friendMarker.setRotation(dS1.getDirection());
			m_friendMarkerList.add(m_friendMarker);
			
			
			// The name label is a second marker anchored at its top-left corner on the same
			// position, so the text sits to the lower right of the icon.
			if (m_nameEnable) {
				m_friendMarkerName = m_Map.addMarker(new MarkerOptions()
					.position(gP1).anchor(0, 0)
					.icon(paraFriends(fD.getName())));
				m_friendMarkerNameList.add(m_friendMarkerName);
			} else {
				if(m_friendMarkerName != null) { m_friendMarkerName.remove(); }
			}
			
		}
	}

	/**
	 * Rebuilds the own-position marker at FlyData.getLocation(). It runs only once at least one
	 * FlyNetData entry exists. The first call after startup or cleanMap also zooms the camera to
	 * the saved zoom level.
	 */
	private void drawMe() {

		if (FlyData.getFlyNetData().size() > 0) {
		
			// m_me is kept in a field so the label marker below and the first-zoom camera move use
			// the same point.
			m_me  = new LatLng(FlyData.getLocation().getLatitude(),
				   FlyData.getLocation().getLongitude());
		
			if(m_MyPosMarker != null) { m_MyPosMarker.remove(); }
			if(m_MyPosMarkerName != null) { m_MyPosMarkerName.remove(); }
		
			BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.para_blue);
		
			// Set marker center in the middle(0.5, 0.5) of the picture
			m_MyPosMarker = m_Map.addMarker(new MarkerOptions()
				.position(m_me)
				.anchor(0.5f, 0.5f)
				.icon(image));

				if (m_firstMe) {
					m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(m_me, m_settings.getInt(PREF_ZOOM, PREF_ZOOM_DEF)));
					m_firstMe  = false;
				}
		
				if (m_nameEnable) {
					m_MyPosMarkerName = m_Map.addMarker(new MarkerOptions()
						.position(m_me).anchor(0, 0)
						.icon(paraFriends("Me")));
				} else {
					if(m_MyPosMarkerName != null) { m_MyPosMarkerName.remove(); }
				}

				// The bearing is applied to the rebuilt marker.
				m_MyPosMarker.setRotation(FlyData.getLocation().getBearing());
		}

	}

	/**
	 * Redraws thermal circles from both the local and the network thermal lists. Only thermals
	 * newer than the cutoff set by the term_duration preference are drawn, and each is coloured by
	 * height relative to the pilot.
	 */
	private void drawThermics() {
		
		
		// Cloning before addAll keeps the network thermals from being appended into FlyData's own
		// local list.
		Vector<ThermicSet> fNtDS = (Vector<ThermicSet>) FlyData.getThermicSets().clone();
		fNtDS.addAll(FlyData.getFlyNetThermicSets());
		
		// Remove all past thermics
		if(!m_CircleList.isEmpty()) {
			for (int i = 0; i < m_CircleList.size(); i++) {
				m_CircleList.get(i).remove();
			}
			m_CircleList.clear();
		}
		
		for (int i = 0; i < fNtDS.size(); i++) {
			ThermicSet tS = fNtDS.get(i);
			
			
			// The cutoff starts at now and is moved back by the chosen window. Any term_duration
			// other than 0–2 leaves it at the current second, so only entries dated after now
			// pass.
			Date currentDate = new Date(getUnixTime() * 1000L);
			switch (m_thermDuration) {
			case 0: // 1h
				currentDate.setTime(currentDate.getTime() - 60 * 60 * 1000);
				break;

			case 1: // 30min
				currentDate.setTime(currentDate.getTime() - 30 * 60 * 1000);
				break;
				
			case 2: // 15min
				currentDate.setTime(currentDate.getTime() - 15 * 60 * 1000);
				break;
				
			default:
				break;
			}

			// Example with window 1 (30 min): a thermal logged 20 minutes ago is drawn, and one
			// logged 40 minutes ago is skipped.
			if (tS.getDate().getTime() > currentDate.getTime()) {			
				LatLng gP1 = new LatLng(tS.getLatitude()/1000000.0, tS.getLongitude()/1000000.0);
				
				float tAlt = fNtDS.get(i).getElevation();
				float radius = tS.getRadius() * THERMIC_RADIUS;
				float delta = 0;
				
				if(FlyData.isVarioOk()) {
					delta = FlyData.getVarioAlt().getAltitude() - tAlt;
				}
				int color = Utils.getElevColor(delta);
				
				 CircleOptions options = new CircleOptions()
			     .center(gP1)
			     .radius(radius)             
			     .strokeWidth(0);
				 
				m_thermalCircle = m_Map.addCircle(options);
				// A positive delta means the thermal is below the pilot, so the fill uses blue as
				// its second channel; otherwise it uses green. The red channel is 255 minus the
				// value from Utils.getElevColor.
				if (delta > 0) {
					m_thermalCircle.setFillColor(Color.argb(THERMIC_OPACITY, 255 - color, 0, color));
				} else {
					m_thermalCircle.setFillColor(Color.argb(THERMIC_OPACITY, 255 - color, color, 0));
				}	
				
				m_CircleList.add(m_thermalCircle);
			
			}
		} // end for
	}

	/**
	 * Extends the own flight trace. It needs at least two FlyNetData entries. Each call appends
	 * the newest entry, so a point is added on every map refresh even when the pilot has not
	 * moved. The polyline is then rebuilt from the whole static point list.
	 */
	private void drawTraces() {
		if (FlyData.getFlyNetData().size() > 1) {
			
			FlyNetData FlyNetDataTmp1 = FlyData.getFlyNetData().get(FlyData.getFlyNetData().size() -1);
			LatLng gP1 = new LatLng(FlyNetDataTmp1.getLatitude()/1000000.0,  FlyNetDataTmp1.getLongitude()/1000000.0);
			m_myPoints.add(gP1);
			PolylineOptions recOptions = new PolylineOptions();
			if (m_mypolyline != null) {
				m_mypolyline.remove();
			}
			m_mypolyline = m_Map.addPolyline(recOptions);
			m_mypolyline.setPoints(m_myPoints);
			m_mypolyline.setColor(Color.argb(TRACE_OPACITY, 178, 0, 255));
			m_mypolyline.setWidth(TRACE_WIDTH);
			// z-index 100 keeps the trace above the custom tile overlays, which restorePref adds
			// at 50.
			m_mypolyline.setZIndex(100f);
		}
	}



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
	 * The camera zoom is a float and is truncated here: 14.7 gives 14.
	 */
	public int getZoomLevel() {
		return (int) m_Map.getCameraPosition().zoom;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Preferences are read before setContentView because landscape_en chooses the layout.
		m_settings = getApplicationContext().getSharedPreferences("earfly_pref", MODE_PRIVATE);
		if (m_settings.getBoolean("landscape_en", false)) {
			setContentView(R.layout.mapview_l);
		} else {
			setContentView(R.layout.mapview);
		}
		

		// Clears the static map left by an earlier instance; without this, setUpMapIfNeeded would
		// skip fetching this activity's fragment map.
		m_Map = null;
		setUpMapIfNeeded();
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		m_winDirView = (WindDirection) findViewById(R.id.windir);
		m_labelAltitude = (TextView) findViewById(R.id.altitude);
		m_labelVSpeed = (TextView) findViewById(R.id.v_speed);
		m_labelHSpeed = (TextView) findViewById(R.id.h_speed);
		m_labelWindSpeed = (TextView) findViewById(R.id.wind); 
		m_bannerLayout = (RelativeLayout) findViewById(R.id.banner_layout);
		
		// mTextViewList and mViewList are what setTextColor2 recolours when the background
		// changes.
		mTextViewList.add( (TextView) findViewById(R.id.label_altitude) );
		mTextViewList.add( (TextView) findViewById(R.id.label_v_speed) );
		mTextViewList.add( (TextView) findViewById(R.id.label_h_speed) );
		mTextViewList.add( (TextView) findViewById(R.id.wind_unit) );
		mTextViewList.add( (TextView) findViewById(R.id.label_wind_speed) );
		
		mViewList.add( findViewById(R.id.ViewSepV) );
		m_layout = findViewById(R.id.maptabview);
		
		m_cA = ((EarFlyApp)getApplication()).getControlActivity();

		m_banner = new Banner(this);
		
		// Removing pending callbacks first leaves a single copy of the loop queued.
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask,MAIN_LOOP_MS);
		
		((EarFlyApp)getApplicationContext()).setMyMapActivity(this);
		
		// Touches on the banner area are passed to a gesture detector built with the data-tab
		// constant.
		m_gestureDetector = new GestureDetector(new MyGestureDetector(EarFlyTabActivity.TAB_DATA));
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	        	return m_gestureDetector.onTouchEvent(event);
	        }
	    };
	    m_bannerLayout.setOnTouchListener(gestureListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_3, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean state;
		// Backkey --> display the control tab
		if( keyCode  == KeyEvent.KEYCODE_BACK ) {
			EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_CTRL);
			state = true;
		} else {
			state = super.onKeyDown(keyCode, event);
		}
		
		return state;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean state = true;
		
		switch(item.getItemId()) {
        case R.id.to_ctrl:
    		EarFlyTabActivity.setTab(EarFlyTabActivity.TAB_CTRL);
    		break;

        case R.id.quit:
            // A net ID of -1 quits at once; any other ID asks the control activity to show an exit
            // confirmation first.
            if(FlyData.getNetID() == -1) {
            	m_cA.quit();
            } else {
            	m_cA.showConfirmExit();
            }
            break;
            
		default:
			state =  super.onOptionsItemSelected(item);
		}
		
		return state;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (D) {
			Log.e(TAG, "- ON PAUSE -");
		}
		
		// Stops banner, wind-view and overlay redraws; the loop itself keeps running.
		m_refresh = false;
	}

	@Override
	protected void onDestroy() {
		// Stops the self-posting loop; without this it would keep running and keep this activity
		// referenced.
		m_handler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		if(D) {
			Log.e(TAG, "+ ON RESUME +");
		}
		// The map must exist before restorePref configures it, and restorePref must set
		// m_isUnitImperial before setLabelNautic reads it.
		setUpMapIfNeeded();
		restorePref();
		setLabelNautic();
		m_refresh = true;
		// Recenters at once instead of waiting for the loop's movement check.
		tryCenterMap();
	}
    
	/**
	 * Renders a name as a bitmap marker icon. The five leading spaces shift the visible text right
	 * of the anchor so it clears the pilot icon. The bitmap is 100 px wider and 20 px taller than
	 * the measured text, and the baseline sits at the text height so the glyphs start at the top
	 * edge.
	 */
	private BitmapDescriptor paraFriends(String friendName) {

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;


		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.BLACK);
		paintText.setTextSize(FRIENDS_NAME);
		paintText.setStyle(Paint.Style.FILL);

		String namepilot = "     "+friendName;

		Rect bounds = new Rect();
		paintText.getTextBounds(namepilot, 0, namepilot.length(), bounds);


		Bitmap bmp = Bitmap.createBitmap(100 + bounds.width(), 20 + bounds.height(), conf);
		Canvas canvas1 = new Canvas(bmp);
		int xPos = 0;
		int yPos = bounds.height();
		canvas1.drawText(namepilot, xPos, yPos, paintText);

		return BitmapDescriptorFactory.fromBitmap(bmp);
	}


	/**
	 * Applies stored preferences: label and banner colours, background, unit system, and the base
	 * map. Map choices 0–2 are built-in types. Choices 3 and 4 use the online tile provider with a
	 * format template of three integer slots, and 13 and 14 use offline tiles. Any other value
	 * falls back to the normal type.
	 */
	private void restorePref() {
		m_MapsChosen =  m_settings.getInt("set_maps", 0);
		m_nameEnable = m_settings.getBoolean("name_en", true);
		m_thermDuration = m_settings.getInt("term_duration", 0);
		m_nameEnable = m_settings.getBoolean("name_en", true);
		
		setTextColor(Utils.getPrefColor(m_settings.getInt("text_color", 2)));
		m_layout.setBackgroundColor(Utils.getPrefColor(m_settings.getInt("bg_color", 0)));
		setTextColor(Utils.getPrefColor(m_settings.getInt("text_color", 2)));
		setBgColor(Utils.getPrefColor(m_settings.getInt("bg_color", 0)));
		m_isUnitImperial = m_settings.getBoolean("use_nautical_unit", false);
		
		
		
		switch(m_MapsChosen) {
		
		case 0: // Normal
			m_Map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
			}
			break;
			
		case 1: // Hybrid
			m_Map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
			}
			break;
			
		case 2: // Satellite
			m_Map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
			}
			break;
			
		// Before a new tile overlay is added, the current one is removed and its cache cleared, so
		// only one overlay is shown. MAP_TYPE_NONE hides the base map under the custom tiles.
		case 3:
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
			}
			m_Map.setMapType(GoogleMap.MAP_TYPE_NONE);
			tp.setUrlProvider("http://otile1.mqcdn.com/tiles/1.0.0/map/%d/%d/%d.jpg");
			// opts is a single shared options object; each custom case resets its provider and
			// z-index before use.
			opts.tileProvider(tp);
			opts.zIndex(50f);
			tileOverlay = m_Map.addTileOverlay(opts);
			break;
			
		case 4:
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
			}
			m_Map.setMapType(GoogleMap.MAP_TYPE_NONE);
			tp.setUrlProvider("http://otile1.mqcdn.com/tiles/1.0.0/sat/%d/%d/%d.jpg");
			opts.tileProvider(tp);
			opts.zIndex(50f);
			tileOverlay = m_Map.addTileOverlay(opts);
			break;
			
		case 13: // Offline map tiles
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
			}
			m_Map.setMapType(GoogleMap.MAP_TYPE_NONE);
			// A fresh offline provider is made each time, with a folder prefix choosing map or
			// satellite tiles.
			tpo = new CustomOfflineTileProvider(this);
			tpo.setMapType("map/");
			opts.tileProvider(tpo);
			opts.zIndex(50f);
			tileOverlay = m_Map.addTileOverlay(opts);
			break;
			
			
		case 14: // Offline satellite tiles
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
			}
			m_Map.setMapType(GoogleMap.MAP_TYPE_NONE);
			tpo = new CustomOfflineTileProvider(this);
			tpo.setMapType("sat/");
			opts.tileProvider(tpo);
			opts.zIndex(50f);
			tileOverlay = m_Map.addTileOverlay(opts);
			break;
		
		default:
			m_Map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		}
	}

	/**
	 * Picks a contrasting colour for the captions, separator and wind view: white on a black
	 * background and black on any other.
	 */
	private void setBgColor(int color) {
		if (color == Color.BLACK) {
			setTextColor2(Color.WHITE);
		} else {
			setTextColor2(Color.BLACK);
		}
		
		m_layout.setBackgroundColor(color);
	}

	/**
	 * Switches caption strings between the nautical set with knots and the metric set with km/h,
	 * according to m_isUnitImperial.
	 */
	private void setLabelNautic() { 
		if (m_isUnitImperial) {
			((TextView) findViewById(R.id.label_altitude)).setText(getResources().getString(R.string.altitudeNautic));
			((TextView) findViewById(R.id.label_h_speed)).setText(getResources().getString(R.string.h_speedNautic));
			((TextView) findViewById(R.id.label_v_speed)).setText(getResources().getString(R.string.v_speedNautic));
			((TextView) findViewById(R.id.wind_unit)).setText(getResources().getString(R.string.generic_kt));
		} else {
			((TextView) findViewById(R.id.label_altitude)).setText(getResources().getString(R.string.altitude));
			((TextView) findViewById(R.id.label_h_speed)).setText(getResources().getString(R.string.h_speed));
			((TextView) findViewById(R.id.label_v_speed)).setText(getResources().getString(R.string.v_speed));
			((TextView) findViewById(R.id.wind_unit)).setText(getResources().getString(R.string.generic_kmh));
		}
		
	}

	/**
	 * Colours the four value labels and tells the banner the new text colour; captions are handled
	 * by setTextColor2.
	 */
	private void setTextColor(int color) {
		m_labelAltitude.setTextColor(color);
		m_labelVSpeed.setTextColor(color);
		m_labelHSpeed.setTextColor(color);
		m_labelWindSpeed.setTextColor(color);
		m_banner.informTextColor(color);
		
	}
	
	private void setTextColor2(int color) {
		for (TextView textView : mTextViewList) {
			textView.setTextColor(color);
		}
		
		for (View view : mViewList) {
			view.setBackgroundColor(color);
		}
		
		m_winDirView.setColor(color);
	}

	/**
	 * Map UI setup on first fetch. The built-in location layer is off because drawMe draws the own
	 * position. The map type stays NONE until restorePref picks one. The camera starts at HQ_POS
	 * at the saved zoom until a fix arrives.
	 */
	private void setUpMap() {
		m_Map.getUiSettings().setMyLocationButtonEnabled(true);
		m_Map.getUiSettings().setZoomControlsEnabled(true);
		m_Map.getUiSettings().setCompassEnabled(true);
		m_Map.getUiSettings().setAllGesturesEnabled(true);
		m_Map.setMyLocationEnabled(false);
		m_Map.setMapType(GoogleMap.MAP_TYPE_NONE);
        m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(HQ_POS, m_settings.getInt(PREF_ZOOM, PREF_ZOOM_DEF)));
	}

	/**
	 * Obtains the map from the SupportMapFragment and sets it up,
	 * unless the map has already been instantiated.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (m_Map == null) {
			// Try to obtain the map from the SupportMapFragment.
			m_Map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
					.getMap();
			// Check if we were successful in obtaining the map.
			if (m_Map != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Moves only the camera centre to the newest FlyNetData entry, keeping the current zoom; it
	 * does nothing when the list is empty.
	 */
	private void tryCenterMap() {

		Vector<FlyNetData> fNtDS = FlyData.getFlyNetData();
		
		if (fNtDS.size() > 0) {
			LatLng gP = new LatLng(fNtDS.lastElement().getLatitude()/1000000.0, fNtDS.lastElement().getLongitude()/1000000.0);
			m_Map.animateCamera(CameraUpdateFactory.newLatLng(gP));
		}

	}
	
	/**
	 * Draws own marker, trace, thermals and friends in that order. If one step throws, the later
	 * ones are skipped for this tick, but the stack trace is printed and the loop carries on.
	 */
	private void updateMapInfos() {

		try {
			
			drawMe();
			drawTraces();
			drawThermics();
			drawFriends();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

}
