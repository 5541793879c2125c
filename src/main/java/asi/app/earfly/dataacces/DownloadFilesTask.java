/*
 * Downloads map tiles in the background for offline use and reports progress in a notification.
 * The caller passes two corners, a maximum zoom, the expected tile count and a map type. For each
 * zoom from 0 up, the corners are turned into tile numbers, and every tile in that rectangle is
 * fetched and written to external storage. onPreExecute creates the notification builder and sets
 * the shared downloading flag, onProgressUpdate turns the running count into a percentage, and
 * onPostExecute marks completion and clears the flag.
 */
package asi.app.earfly.dataacces;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import asi.app.earfly.R;
import asi.app.earfly.utils.Globals;
import asi.app.earfly.utils.TileProcessing;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class DownloadFilesTask extends AsyncTask<Object, Integer, Long> 
{
	private Globals g = Globals.getInstance();
	private NotificationManager m_NotifyManager;
	private NotificationCompat.Builder m_Builder;
	private int m_myNbTiles;
	private String m_myMapType;
	private Context m_Context;
	
	public DownloadFilesTask(Context myContext)
	{
		m_Context = myContext;
		m_NotifyManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
    @Override
    protected Long doInBackground(Object... urls) 
    {
    	// Arguments must come in this order and with these types: begin LatLng, end LatLng,
    	// Integer zoom, Integer tile count, String map type; any other order fails the casts.
    	LatLng myLatLngBegin = (LatLng)urls[0];
    	LatLng myLatLngEnd = (LatLng)urls[1];
        int myZoom = (Integer) urls[2];
        // The tile count is stored in a field because onProgressUpdate uses it as the denominator.
        m_myNbTiles = (Integer) urls[3];
        m_myMapType = (String) urls[4];
    	getTilesUrls(myLatLngBegin, myLatLngEnd, myZoom);
		return null;
    }
 
    // Downloads the tile at the given URL and stores it under the
    // FlyNet files directory.
    private void downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            // Any other response code writes nothing, yet the caller still counts the tile as
            // done.
            if (response == HttpURLConnection.HTTP_OK)
            {
            	is= conn.getInputStream();
               
    	        //Write File
            	String[] tmpPath = myurl.split("/");
    	        String filePath = "/" + tmpPath[5] + "/" + tmpPath[6] + "/" + tmpPath[7] + "/";
    	        String fileName = tmpPath[8];
    	        File streamPath = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Android/data/asi.app.earfly/files/FlyNet/" + filePath);
    	        streamPath.mkdirs();
    	        File streamFile = new File(streamPath, fileName);
    	        try (FileOutputStream fw = new FileOutputStream(streamFile))
    	        {
    	        	int bytes_read;
    	        	byte[] buffer = new byte[1024000];
    	        	while((bytes_read = is.read(buffer)) != -1)
    	        	{
    	        		fw.write(buffer, 0, bytes_read);
    	        	}
    	        }
            }
            
        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        } finally {
            if (is != null) {
                is.close();
            } 
        }
    }
    
    private void getTilesUrls(LatLng latLngBegin, LatLng latLngEnd, int zoom)
    {
    	String Begin, End;
    	String[] tmpBegin, tmpEnd;
    	int TileXBegin;
    	int TileYBegin ;
    	int TileXEnd;
    	int TileYEnd ;
    	int index = 0;
    	
    	// Each level from 0 through the requested zoom is fetched, so lower zooms are included as
    	// well.
    	for (int z=0; z<=zoom; z++)
    	{
    		// getTileNumber returns a "/"-separated string whose entries 1 and 2 are parsed as the
    		// x and y tile numbers.
    		Begin = TileProcessing.getTileNumber(latLngBegin.latitude, latLngBegin.longitude, z);
    		tmpBegin = Begin.split("/");
    		TileXBegin = Integer.parseInt(tmpBegin[1]);
    		TileYBegin = Integer.parseInt(tmpBegin[2]);
    		End = TileProcessing.getTileNumber(latLngEnd.latitude, latLngEnd.longitude, z);
    		tmpEnd = End.split("/");
    		TileXEnd = Integer.parseInt(tmpEnd[1]);
    		TileYEnd = Integer.parseInt(tmpEnd[2]);
	    	// Both ranges are inclusive; if the begin corner's number is larger than the end
	    	// corner's on either axis, that level yields no tiles.
	    	for(int i=TileXBegin; i<=TileXEnd; i++)
	    	{
		    	for(int j=TileYBegin; j<=TileYEnd; j++)
		    	{
		    		try 
		    		{
		    			// Pick a random tile server for each tile
		    			Random r = new Random();
		    			// nextInt(4)+1 gives 1 to 4, which selects the numbered tile host.
		    			int randServ = r.nextInt(4)+1;
		    			downloadUrl("http://otile"+ randServ +".mqcdn.com/tiles/1.0.0/"+m_myMapType+"/"+z+"/"+i+"/"+j+".jpg");
		    			index += 1;
		    			publishProgress(index);
					} catch (IOException e) {
						e.printStackTrace();
					}
		    	}
	    	}
    	}
    }
    /**
     * The notification keeps id 0, so this final state replaces the progress notification.
     */
    protected void onPostExecute(Long result) 
    {
    	m_Builder.setContentText(m_Context.getString(R.string.dltask_complete))
        .setProgress(0,0,false)
        .setOngoing(false);
    	m_NotifyManager.notify(0, m_Builder.build());
    	g.setIsDownloading(false);
    }
    
    /**
     * This runs before doInBackground, so the builder already exists when progress and completion
     * updates use it.
     */
    protected void onPreExecute() 
    {
    	m_Builder = new NotificationCompat.Builder(m_Context);
        m_Builder.setContentTitle(m_Context.getString(R.string.dltask_title))
        .setContentText(m_Context.getString(R.string.dltask_progress))
        .setSmallIcon(R.drawable.ic_action_download);
        g.setIsDownloading(true);
        Toast.makeText(m_Context, R.string.offline_map_start_dowloading, Toast.LENGTH_LONG).show();
    }
    
    protected void onProgressUpdate(Integer... progress) 
    {
    	// Integer percentage: with 200 tiles expected, the 25th tile gives 25*100/200 = 12.
    	int incr = progress[0]*100 / m_myNbTiles; 
    	m_Builder.setProgress(100, incr, false)
        .setContentInfo(String.valueOf(progress[0]) + "/" + m_myNbTiles)
        .setOngoing(true);
    	m_NotifyManager.notify(0, m_Builder.build());
    }
}
