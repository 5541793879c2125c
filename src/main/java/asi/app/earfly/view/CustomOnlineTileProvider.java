/*
 * Builds tile URLs for Google Maps from a format pattern given to setUrlProvider, filled with
 * zoom, x and y in that order. Zoom levels outside 0 to 19 get a null URL. setUrlProvider must be
 * called before the first request, because String.format throws on a null pattern.
 */
package asi.app.earfly.view;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class CustomOnlineTileProvider extends UrlTileProvider   
{
    private String urlTileProvider;
	private String urlTile;

    private boolean checkTileExists(int x, int y, int zoom) 
    {
        int minZoom = 0 ;
        int maxZoom = 19;

        if ((zoom < minZoom || zoom > maxZoom)) 
        { 
        	return false; 
        }

        return true;
    }  

	public CustomOnlineTileProvider(int width, int height) 
	{
		super(width, height) ;
	}

	@Override   
	public URL getTileUrl(int x, int y, int zoom) 
	{
		// Arguments go in the order zoom, x, y: the pattern "%d/%d/%d" with zoom 5, x 10, y 12
		// gives "5/10/12".
		urlTile = String.format(urlTileProvider, zoom, x, y) ;
		
		if(!checkTileExists(x, y, zoom)) 
		{
			return null ;
		}
		
		URL url = null ;
		
		try 
		{
			url = new URL(urlTile) ;
		}
		catch (MalformedURLException e)
		{
			// A bad pattern becomes an AssertionError, which is an Error, so a catch of Exception
			// does not stop it.
			throw new AssertionError(e) ;
		}
		
		return url;
	}   
	
	public void setUrlProvider(String url)
	{
		urlTileProvider = url ;
	}
}
