package asi.app.earfly.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asi.app.earfly.R;
import asi.app.earfly.dataacces.DownloadFilesTask;
import asi.app.earfly.utils.Globals;
import asi.app.earfly.utils.TileProcessing;
import asi.app.earfly.utils.Utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

public class OfflineMapActivity extends FragmentActivity{

	/**
	 * Estimated bytes per tile, used only to estimate the download size.
	 */
	private final static long TILESIZE_MAP = 13312;
	private final static long TILESIZE_SAT = 30720;

	private GoogleMap m_Map;

	public TextView m_lvlMaxValue;
	public TextView m_lblNbTiles;
	public TextView m_lblDownloadSize;

	private LatLng 				m_LatLngBegin, m_LatLngEnd;
	private Intent 				OffMapActIntent; 
	private String 				m_mapType;
	private Context 			m_Context;
	private int 				m_zoomMax = 13;
	private int 				m_nbTiles;
	private long 				m_TileSize;
	private boolean 			m_Custom;
	private Button 				m_Download;
	private DownloadFilesTask 	m_DLTask = null;
	private SeekBar				m_sbLvlMax;
	private Globals g = Globals.getInstance();
	private int m_recordedClick;

	/**
	 * This listener is called when user clicks on the map. This this a simple
	 * way to get a LatLng coordinate
	 */
	private GoogleMap.OnMapClickListener mMapClickListener = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng clickPos) {

			// Two-click selection: click 0 stores the first corner, click 1 the opposite corner
			// and enables download. A third click starts over at case 0.
			switch(m_recordedClick){
			case 0:

				m_LatLngBegin = clickPos;
				drawTarget(m_LatLngBegin);
				m_Download.setEnabled(false);
				break;
			case 1:

				m_LatLngEnd = clickPos;
				// Drawn before the corners are reordered; this is harmless because the rectangle
				// uses all four corner combinations.
				drawDownloadZone();
				m_Download.setEnabled(true);
				// Set to -1 so the increment below brings it back to 0 for the next selection.
				m_recordedClick = -1;

				LatLng m_tmpBegin;
				//si latLngBegin en dessous de latLngEnd alors on inverse
				if(m_LatLngBegin.latitude < m_LatLngEnd.latitude){

					m_tmpBegin = new LatLng(m_LatLngEnd.latitude, m_LatLngBegin.longitude);
					m_LatLngEnd = new LatLng(m_LatLngBegin.latitude, m_LatLngEnd.longitude);
					m_LatLngBegin = m_tmpBegin;
				}
				//si latLngBegin à droite de latLngEnd alors on change
				if(m_LatLngBegin.longitude > m_LatLngEnd.longitude){

					m_tmpBegin = new LatLng(m_LatLngBegin.latitude, m_LatLngEnd.longitude);
					m_LatLngEnd = new LatLng(m_LatLngEnd.latitude, m_LatLngBegin.longitude);
					m_LatLngBegin = m_tmpBegin;
				}

				m_nbTiles = getTilesNumber(m_LatLngBegin, m_LatLngEnd, m_zoomMax);
				// m_nbTiles is int and m_TileSize is long, so the product is computed in long,
				// e.g. 100 tiles * 13312 = 1,331,200 bytes.
				m_lblDownloadSize.setText(Utils.humanReadableByteCount(m_nbTiles * m_TileSize, false));
				break;
			default :
				break;
			}
			
			m_recordedClick++;
		}
	};

	/**
	 * This listener is called when user clicks on the download button and
	 * correctly calls DownloadFilesTask class
	 */
	private View.OnClickListener mDownloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// A new task is created on every click.
			m_DLTask = new DownloadFilesTask(OfflineMapActivity.this);

			// Only one download at a time. The activity finishes whether or not one was started.
			if (!g.getIsDownloading()) {
				m_DLTask.execute(m_LatLngBegin, m_LatLngEnd, m_zoomMax, m_nbTiles, m_mapType);
			} else {
				Toast.makeText(m_Context, getString(R.string.offline_map_error_downloading),
						Toast.LENGTH_SHORT).show();
			}

			finish();
		}

	};

	/**
	 * Draws the download zone rectangle on the map.
	 */
	private void drawDownloadZone() {

		// Clears the target marker drawn by the first click.
		m_Map.clear();
		// Haut - Bas | G - D
		PolygonOptions rectOptions = new PolygonOptions()
		.add(new LatLng(m_LatLngBegin.latitude, m_LatLngBegin.longitude))
		.add(new LatLng(m_LatLngEnd.latitude, m_LatLngBegin.longitude))
		.add(new LatLng(m_LatLngEnd.latitude, m_LatLngEnd.longitude))
		.add(new LatLng(m_LatLngBegin.latitude, m_LatLngEnd.longitude))
		.add(new LatLng(m_LatLngBegin.latitude, m_LatLngBegin.longitude));

		rectOptions.strokeColor(Color.GREEN).strokeWidth(2)
		.fillColor(Color.argb(80, 0, 255, 0));

		m_Map.addPolygon(rectOptions);
	}

	private void drawTarget(LatLng targetPos){
		m_Map.clear();
		BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.target);
		m_Map.addMarker(new MarkerOptions()
		.position(targetPos)
		.icon(image)
		.anchor(0.5f, 0.5f));
	}

	/**
	 * Based on the maximum zoom level, the number of image to download is
	 * calculated.
	 * 
	 * @param zoom
	 *            maximum zoom level
	 * @return number of images to download
	 */
	private int getTilesNumber(LatLng latLngBegin, LatLng latLngEnd,
			int zoom) {

		String[] m_tmpBegin, m_tmpEnd;
		int deltaX, deltaY;
		int m_TileXBegin, m_TileYBegin,m_TileXEnd, m_TileYEnd; 
		int tilesNumber = 0;

		// Sums tiles over every level from 0 to zoom inclusive, not just the deepest one.
		for (int z = 0; z <= zoom; z++) {

			// The tile string is split on "/", and elements 1 and 2 are read as X and Y.
			m_tmpBegin = (TileProcessing.getTileNumber(latLngBegin.latitude, latLngBegin.longitude, z)).split("/");
			m_TileXBegin = Integer.parseInt(m_tmpBegin[1]);
			m_TileYBegin = Integer.parseInt(m_tmpBegin[2]);

			m_tmpEnd = (TileProcessing.getTileNumber(latLngEnd.latitude, latLngEnd.longitude, z)).split("/");
			m_TileXEnd = Integer.parseInt(m_tmpEnd[1]);
			m_TileYEnd = Integer.parseInt(m_tmpEnd[2]);

			// The +1 makes both bounds inclusive, so a zone inside a single tile still counts 1 at
			// that level.
			deltaX = (m_TileXEnd - m_TileXBegin) + 1; 
			deltaY = (m_TileYEnd - m_TileYBegin) + 1;

			tilesNumber = tilesNumber + (deltaX * deltaY);
		}

		return tilesNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.offlinemapview); //passe par le layout.xml
		OffMapActIntent = getIntent(); // Intent d'ouverture de map

		m_Context = getApplicationContext();

		// Missing coordinate extras default to 0.
		if (OffMapActIntent != null) {
			m_LatLngBegin = new LatLng(OffMapActIntent.getDoubleExtra("ltlngBeginLat", 0),
					OffMapActIntent.getDoubleExtra("ltlngBeginLng", 0));

			m_LatLngEnd = new LatLng(OffMapActIntent.getDoubleExtra("ltlngEndLat", 0),
					OffMapActIntent.getDoubleExtra("ltlngEndLng", 0));

			m_mapType = OffMapActIntent.getStringExtra("mapType");
			m_Custom =  OffMapActIntent.getBooleanExtra("custom", false);
		}
		m_lvlMaxValue = (TextView) findViewById(R.id.lvlMaxValue);
		m_lblDownloadSize = (TextView) findViewById(R.id.lblDownloadSize);

		m_Download = (Button) findViewById(R.id.btnDownload);
		m_sbLvlMax = (SeekBar) findViewById(R.id.sbLvlMax);

		m_Download.setOnClickListener(mDownloadListener);
		m_sbLvlMax.setOnSeekBarChangeListener(mSeekbarListener);

		// Any value other than "map" uses the satellite tile size.
		if (m_mapType.equals("map")) {
			m_TileSize = TILESIZE_MAP;
		} else {
			m_TileSize = TILESIZE_SAT;
		}

		// Default level for download choice
		// Runs after the listener is registered and m_TileSize is set, so the resulting progress
		// change fills in the zoom label and size estimate from the intent's corners.
		m_sbLvlMax.setProgress(2);

		//init map
		setUpMapIfNeeded();
		
		m_recordedClick = 0;
	}


	/**
	 * This listener is called when user changes value in the SeekBar and
	 * updates TextView value on the fly
	 */
	private SeekBar.OnSeekBarChangeListener mSeekbarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// SeekBar progress 0 maps to zoom 13, so the default progress of 2 selects zoom 15.
			int progressValue = progress + 13;

			m_lvlMaxValue.setText(String.valueOf(progressValue));
			m_zoomMax = progressValue;
			m_nbTiles = getTilesNumber(m_LatLngBegin, m_LatLngEnd, m_zoomMax);

			m_lblDownloadSize.setText("~" + Utils.humanReadableByteCount(m_nbTiles * m_TileSize,false));
		}
	};


	/**
	 * Set map settings
	 */
	private void setUpMap() {
		m_Map.getUiSettings().setMyLocationButtonEnabled(true);
		m_Map.getUiSettings().setZoomControlsEnabled(true);
		m_Map.getUiSettings().setCompassEnabled(false);
		m_Map.getUiSettings().setZoomGesturesEnabled(true);
		m_Map.getUiSettings().setScrollGesturesEnabled(true);
		m_Map.getUiSettings().setTiltGesturesEnabled(false);
		m_Map.getUiSettings().setRotateGesturesEnabled(false);
		
		m_Map.setMyLocationEnabled(true);

		m_Map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}

	/**
	 * Try to instantiate the map and if successful init the map
	 */
	private void setUpMapIfNeeded() {

		if (m_Map == null) {

			// getMap can return null, in which case setup is skipped. Click selection is only
			// enabled for custom zones.
			m_Map = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapfragOffline)).getMap();

			if (m_Map != null) {

				setUpMap();
				drawDownloadZone();

				if (m_Custom) {
					m_Map.setOnMapClickListener(mMapClickListener);
				}
			}
		}
	}
}
