/*
 * A custom view that draws a compass circle with direction labels and up to two triangular arrows.
 * While the view is attached, orientation sensor readings update a static heading in degrees.
 * onDraw draws a red arrow for that heading when a sensor exists. It then draws a yellow arrow for
 * the FlyData wind angle, converted from radians and shifted by the heading, and finally the
 * labels and circle. Padding and drawable size are captured on the first draw. The arrows use the
 * radius from the latest drawCompass call.
 */
package asi.app.earfly.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import asi.app.earfly.EarFlyTabActivity;
import asi.app.earfly.R;
import asi.app.earfly.model.FlyData;

public class WindDirection extends View
{
	/**
	 * Static, so every instance shares one heading; the sensor listener writes it and onDraw reads
	 * it.
	 */
	private static float m_compassValue  = 0 ;
	
	private double m_paddingLeft ;
	private double m_paddingTop ;
	private double m_drawWidth ;
	private double m_drawHeight ;
	/**
	 * Sizes are captured once, on the first draw; later size changes do not update them.
	 */
	private boolean m_firstDraw = true ;
	
	private int m_color = Color.WHITE ; 
	private String[] m_directionLabels ;
	private Paint m_pointPaint = new Paint() ;
	/**
	 * Angle in degrees between the arrow axis and each back corner.
	 */
	private int m_arrowOffset = 10 ;
	/**
	 * Scales the back corners' distance from the center; 1 puts them on the circle.
	 */
	private float m_arrowBackRation = 1 ;
	
	private SensorManager m_sensorManager;
	/**
	 * Set by drawCompass and read by drawDirections.
	 */
	private double m_radius = 0;
	private Sensor m_sensor;

	public WindDirection(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// In the layout editor no resources or sensor are loaded, and drawCompass draws nothing.
		if(!isInEditMode()) 
		{
			m_directionLabels = context.getResources().getStringArray(R.array.directions);
			m_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			// The device may lack this sensor; every later use checks m_sensor for null.
			m_sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
	}

	// The sensor is listened to while the view is attached to a window.
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (m_sensor != null) 
		{
			m_sensorManager.registerListener(mListener, m_sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (m_sensor != null)
			m_sensorManager.unregisterListener(mListener);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw (Canvas canvas) 
	{        
		if(m_firstDraw)
		{
			initializeViewForLayout() ;
			m_firstDraw = false ;
		}

		if(m_sensor != null)
		{
			drawDirections(canvas, m_compassValue, Color.RED) ;
		}

		if(FlyData.getWindDirection() != null)
		{
			// Radians to whole degrees, e.g. PI/2 gives 90; adding the heading turns the arrow
			// with the rose.
			int value = (int)((FlyData.getWindDirection().getAngle() / Math.PI) * 180) ;
			drawDirections(canvas, value + m_compassValue, Color.YELLOW);
		}
		drawCompass(canvas);
	}

	protected void drawCompass(Canvas canvas) 
	{
		if(!isInEditMode()) 
		{
			Paint textPaint = new Paint() ;

			textPaint.setTextAlign(Paint.Align.LEFT) ;
			textPaint.setColor(m_color);
			textPaint.setStrokeWidth(1);
			textPaint.setAntiAlias(true);

			Paint.FontMetrics fm = textPaint.getFontMetrics() ;
			textPaint.setTextSize(12) ;

			// The text line height shrinks the radius so labels set outside the circle stay in
			// view.
			double offset = fm.bottom - fm.top ;

			m_radius = Math.min(m_drawWidth, m_drawHeight) / 2 ;
			m_radius -= offset ;
			// Example: a 200 by 300 area with offset 14 gives (100 - 14) * 0.95 = 81.7.
			m_radius *= 0.95 ;

			// Centers the circle's bounding square inside the padded area.
			double x_origin = getPaddingLeft() + ((m_drawWidth - (2 * m_radius)) / 2) ;
			double y_origin = getPaddingTop() + ((m_drawHeight - (2 * m_radius)) / 2) ;

			float angle = m_compassValue ;

			for(int i = 0 ; i < m_directionLabels.length ; i++) // display all labels (E, W, S, NE, ....)
			{
				// Labels sit at 1.15 times the radius, outside the ring; angle 0 lands at the top
				// and larger angles move clockwise.
				double x = (Math.cos(getAngleInRadian(angle)) * m_radius) * 1.15 ;
				double y = (Math.sin(getAngleInRadian(angle)) * m_radius) * 1.15 ;

				String text = m_directionLabels[i] ;

				Rect bounds = new Rect() ;

				textPaint.getTextBounds(text, 0, text.length(), bounds) ;

				// Subtracting half the text bounds centers each label on its point.
				canvas.drawText(text, 0, text.length(), (float) (m_radius + x_origin - x - bounds.width() / 2.0), (float) (m_radius  + y_origin - y + bounds.height() / 2.0), textPaint);
				// The step is 360 divided by the label count, e.g. 8 labels give 45 degrees.
				angle += (float)(360 / m_directionLabels.length) ;
			}

			Paint paint = new Paint() ; // draw the circle

			paint.setColor(m_color) ;
			paint.setStyle(Paint.Style.STROKE) ;
			paint.setStrokeWidth(2);
			paint.setAntiAlias(true);

			canvas.drawCircle((float) (m_radius + x_origin), (float) (m_radius  + y_origin), (float) m_radius, paint) ;
		}
	}

	protected void drawDirections(Canvas canvas, float WindArrowAngle, int color)
	{
		m_pointPaint.setTextAlign(Paint.Align.LEFT) ;
		m_pointPaint.setColor(color); 
		m_pointPaint.setStrokeWidth(5);
		m_pointPaint.setAntiAlias(true);

		double x_origin = m_paddingLeft + ((m_drawWidth - (2 * m_radius)) / 2) ;
		double y_origin = m_paddingTop + ((m_drawHeight - (2 * m_radius)) / 2) ;
		// The tip is subtracted from the center and the corners added, so the tip points along the
		// angle and the corners sit on the opposite side; angle 0 puts the tip at top and the
		// corners near the bottom at plus and minus m_arrowOffset.
		double x_wind = Math.cos(getAngleInRadian(WindArrowAngle)) * m_radius ;	// coordinates max drawable wind arrow
		double y_wind = Math.sin(getAngleInRadian(WindArrowAngle)) * m_radius ;	// coordinate
		double x_wind_offsetL = Math.cos(getAngleInRadian(m_arrowOffset + WindArrowAngle)) * m_radius * m_arrowBackRation ;	// coordinate
		double y_wind_offsetL = Math.sin(getAngleInRadian(m_arrowOffset + WindArrowAngle)) * m_radius * m_arrowBackRation ;	// coordinate
		double x_wind_offsetH = Math.cos(getAngleInRadian(WindArrowAngle - m_arrowOffset)) * m_radius * m_arrowBackRation ;	// coordinate
		double y_wind_offsetH = Math.sin(getAngleInRadian(WindArrowAngle - m_arrowOffset)) * m_radius * m_arrowBackRation ;	// coordinate

		// calculate the compute position on the canvas
		float x_wind_cmp = (float) (m_radius + x_origin - x_wind) ;
		float y_wind_cmp = (float) (m_radius + y_origin - y_wind) ;
		float x_wind_offsetL_cmp = (float) (m_radius + x_origin + x_wind_offsetL) ;
		float y_wind_offsetL_cmp = (float) (m_radius + y_origin + y_wind_offsetL) ;
		float x_wind_offsetH_cmp = (float) (m_radius + x_origin + x_wind_offsetH) ;
		float y_wind_offsetH_cmp = (float) (m_radius + y_origin + y_wind_offsetH) ;

		//Draw the 3 lines forming the arrow
		canvas.drawLine(x_wind_offsetL_cmp, y_wind_offsetL_cmp, x_wind_cmp, y_wind_cmp, m_pointPaint);
		canvas.drawLine(x_wind_cmp, y_wind_cmp, x_wind_offsetH_cmp, y_wind_offsetH_cmp, m_pointPaint);
		canvas.drawLine(x_wind_offsetH_cmp, y_wind_offsetH_cmp, x_wind_offsetL_cmp, y_wind_offsetL_cmp, m_pointPaint);

	}

	private float getAngleInDegree(float angle)
	{
		// The 90-degree shift, combined with the subtraction from the center, puts 0 degrees at
		// the top of the screen.
		return 90 + angle;
	}
	
	private double getAngleInRadian(float angle)
	{
		return Math.toRadians(getAngleInDegree(angle));
	}
	
	private void initializeViewForLayout() 
	{
		// The drawable area is the view size minus padding on both sides.
		m_drawWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
		m_drawHeight = getHeight() - (getPaddingTop() + getPaddingBottom());
		
		m_paddingLeft = getPaddingLeft() ;
		m_paddingTop = getPaddingTop() ;
	}
	
	public void setColor(int color)
	{
		m_color = color ;
	}

	private final SensorEventListener mListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			// values[0] is the azimuth; it is negated so the rose turns against the device, and in
			// landscape a further 90 degrees makes up for the rotated screen.
			if(EarFlyTabActivity.m_landscapeEn)
				m_compassValue = -event.values[0] - 90 ;
			else
				m_compassValue = -event.values[0] ;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};
}
