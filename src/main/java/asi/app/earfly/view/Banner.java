/*
 * Each call to update refreshes four text labels obtained through a BannerInterface: vertical
 * speed, altitude, horizontal speed and wind speed. The values come from the static FlyData state.
 * Vertical speed uses the color given to informTextColor, but it turns red whenever it is
 * negative. When the interface reports imperial units, each value goes through
 * NauticalUnitConversion before it is shown. Missing vario or speed data shows as zero.
 */
package asi.app.earfly.view;

import android.graphics.Color;

import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.NauticalUnitConversion;
import asi.app.earfly.utils.Utils;

public class Banner {

	/**
	 * Vertical speed from the latest update; reset to 0 while the vario is not ok.
	 */
	private float m_vSpeed = 0;
	private int m_vSpeedImp = 0;
	/**
	 * Color for a non-negative vertical speed; informTextColor replaces it, and the next update
	 * applies it.
	 */
	private int m_color = Color.GREEN;
	private BannerInterface m_bannerInterface;

	
	
	
	public Banner(BannerInterface bannerInterface)
	{
		m_bannerInterface = bannerInterface;
	}
	
	public void informTextColor(int color)
	{
		m_color = color;
	}
	
	public void update()
	{
		Integer altitude = 0 ;
		
		// Without valid vario data both vertical speed and altitude fall back to 0, so the labels
		// show 0 rather than keep old values.
		if(FlyData.isVarioOk())
		{
			m_vSpeed = FlyData.getVSpeed();
			
			if(m_vSpeed < 0)
				m_bannerInterface.getLabelVSpeed().setTextColor(Color.RED);
			else
				m_bannerInterface.getLabelVSpeed().setTextColor(m_color);
			
			// The cast truncates toward zero, e.g. 123.9 m shows as 123.
			altitude = (int) FlyData.getVarioAlt().getAltitude();
		}
		else
		{
			m_vSpeed = 0;
			altitude  = 0;
		}
		
		if(m_bannerInterface.getIsUnitImperial())
		{
			m_vSpeedImp = NauticalUnitConversion.getFeetMinute(m_vSpeed);
			m_bannerInterface.getLabelVSpeed().setText(String.valueOf(m_vSpeedImp));
			
			m_bannerInterface.getLabelAltitude().setText(String.valueOf(NauticalUnitConversion.getFootFromMeters(altitude)));
		}
		else
		{
			m_bannerInterface.getLabelVSpeed().setText(Utils.toString1_X(m_vSpeed));
			m_bannerInterface.getLabelAltitude().setText(altitude.toString());
		}
		
		// Horizontal speed comes from the newest FlyNetData element only; an empty collection
		// shows "0".
		if(FlyData.getFlyNetData().size() > 0)
		{
			FlyNetData lastData = FlyData.getFlyNetData().lastElement();
			// Truncated to whole units before any conversion, e.g. 35.7 becomes 35.
			Integer speed = (int) lastData.getHSpeed();
			
			if(m_bannerInterface.getIsUnitImperial())
			{
				m_bannerInterface.getLabelHSpeed().setText(String.valueOf(NauticalUnitConversion.getKnotFromKm(speed)));
			}
			else
				m_bannerInterface.getLabelHSpeed().setText(speed.toString());
		}
		else
		{
			m_bannerInterface.getLabelHSpeed().setText("0");
		}
		
		// With no wind direction the wind label is not touched, so it keeps its previous text.
		if(FlyData.getWindDirection() != null)
		{
			Integer value = (int)(FlyData.getWindDirection().getValue());
			
			if(m_bannerInterface.getIsUnitImperial())
				m_bannerInterface.getLabelWindSpeed().setText(String.valueOf(NauticalUnitConversion.getKnotFromKm(value)));
			else
				m_bannerInterface.getLabelWindSpeed().setText(value.toString());
		}
	}
}
