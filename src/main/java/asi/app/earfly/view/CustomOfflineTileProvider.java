/*
 * Gives Google Maps tiles read from JPEG files on external storage, one file per zoom, x and y
 * under a folder set by the map type prefix. getTile loads the whole file into memory and wraps it
 * as a 256 by 256 Tile. It returns null when the file cannot be read or memory runs out.
 * setMapType switches the folder, and the next tile request uses the new one.
 */
package asi.app.earfly.view;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CustomOfflineTileProvider implements TileProvider
{
	private static final int  TILE_WIDTH = 256 ;
	private static final int TILE_HEIGHT = 256 ;
	private static final int BUFFER_SIZE = 16 * 1024 ;
	
	/**
	 * Path segment placed directly before the zoom, so it needs a trailing slash: "map/" with zoom
	 * 12, x 2048, y 1361 reads .../FlyNet/map/12/2048/1361.jpg.
	 */
	private String m_MapType = "map/" ;

	public CustomOfflineTileProvider(Context context)
	{
	}
	
	@Override
	public Tile getTile(int x, int y, int zoom) 
	{
		byte[] image = readTileImage(x, y, zoom) ;
		// A failed read gives null instead of a Tile.
		return (image == null) ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
	}
	
	private File getTileFile(int x, int y, int zoom)
	{
		File baseDir = Environment.getExternalStorageDirectory().getAbsoluteFile() ;
		String tileFile = "/Android/data/asi.app.earfly/files/FlyNet/"+ m_MapType +zoom +"/"+ x +"/"+ y +".jpg" ;

		return new File(baseDir, tileFile) ;
	}
	
	private byte[] readTileImage(int x, int y, int zoom)
	{
		FileInputStream in = null ;
		ByteArrayOutputStream buffer = null ;
		
		try 
		{    
			in = new FileInputStream(getTileFile(x, y, zoom));
			Log.e("file", in+"");
	        buffer = new ByteArrayOutputStream();
	        
	        int nRead;
	        byte[] data = new byte[BUFFER_SIZE] ;

	        // Copies in 16 KiB chunks until read returns -1 at end of stream; the last chunk may
	        // be shorter and only nRead bytes are written.
	        while((nRead = in.read(data, 0, data.length)) != -1)
	            buffer.write(data, 0, nRead);
	        
	        buffer.flush();

	        return buffer.toByteArray();
	    } 
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	        return null;
	    }
	    catch (OutOfMemoryError e)
	    {
	        e.printStackTrace();
	        return null;
	    }
	    finally
	    {
	        // Both streams are closed on every path, and errors from close are swallowed so they
	        // cannot replace the value already chosen for return.
	        if (in != null)    
	        	try { in.close(); } catch (Exception ignored) {}
	        
	        if (buffer != null)  
	        	try { buffer.close(); } catch (Exception ignored) {}
	     }
	}
	
	
	public void setMapType(String maptype)
	{
		m_MapType = maptype ;
	}
}
