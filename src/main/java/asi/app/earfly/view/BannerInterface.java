/*
 * Gives Banner the labels it writes, the wind direction view and the unit choice.
 */
package asi.app.earfly.view;

import android.widget.TextView;

public interface BannerInterface {
	
	public TextView getLabelVSpeed();
	 
	public TextView getLabelHSpeed();
	
	public TextView getLabelAltitude();
	
	public TextView getLabelWindSpeed();
	
	public WindDirection getWinDirView();
	
	public boolean getIsUnitImperial();
	
}
