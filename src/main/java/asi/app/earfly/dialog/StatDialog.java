/*
 * Shows flight statistics (altitude range, vertical speed range, peak and average horizontal
 * speed) read from the static FlyData getters, in metric or nautical units chosen by the
 * "use_nautical_unit" flag in the "earfly_pref" preferences. onCreate binds the views and
 * preferences, and update() fills them, so update() must only be called after onCreate has run, or
 * its fields are still null. The reset control clears the state through Utils.resetState and
 * redraws at once with update().
 */
package asi.app.earfly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import asi.app.earfly.R;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.utils.NauticalUnitConversion;
import asi.app.earfly.utils.Utils;

public class StatDialog extends Dialog {

	private Context m_context;

	private TextView m_v_speed_max, m_v_speed_min, m_altitude_max,
			m_altitude_min, m_h_speed_max, m_h_speed_avg, m_buttonReset;

	private SharedPreferences m_settings;

	private boolean m_isUnitImperial;

	public StatDialog(Context context) {
		super(context);
		// The application context is what update() and setLabelNautic use to read string resources
		// and preferences.
		m_context = context.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_dialog);
		setTitle(R.string.stat);
		// Back and outside taps do not close the dialog, so the cancel button is the only way out.
		setCancelable(false);

		m_altitude_max = (TextView) findViewById(R.id.altitude_max);
		m_altitude_min = (TextView) findViewById(R.id.altitude_min);
		m_v_speed_min = (TextView) findViewById(R.id.v_speed_min);
		m_v_speed_max = (TextView) findViewById(R.id.v_speed_max);
		m_h_speed_max = (TextView) findViewById(R.id.h_speed_max);
		m_h_speed_avg = (TextView) findViewById(R.id.h_speed_avg);

		Button m_buttonCancel = (Button) findViewById(R.id.bt_stat_cancel);
		m_buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}

				});

		m_settings = m_context.getSharedPreferences("earfly_pref",
				Context.MODE_PRIVATE);

		// The reset control is cast to TextView rather than Button; only its click listener is
		// used.
		m_buttonReset = (TextView) findViewById(R.id.bt_stat_reset);
		m_buttonReset.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset comes before update so the redraw shows the cleared values and a fresh
				// average speed.
				Utils.resetState();
				update();
			}

		});

		m_altitude_max.setTextColor(Color.WHITE);
		m_altitude_min.setTextColor(Color.WHITE);
		m_v_speed_min.setTextColor(Color.WHITE);
		m_v_speed_max.setTextColor(Color.WHITE);
		m_h_speed_max.setTextColor(Color.WHITE);
		m_h_speed_avg.setTextColor(Color.WHITE);

	}

	/**
	 * Picks label and unit strings from m_isUnitImperial, so it relies on update() having read the
	 * flag first.
	 */
	private void setLabelNautic() {
		if (m_isUnitImperial) {
			((TextView) findViewById(R.id.label_altitude)).setText(m_context
					.getResources().getString(R.string.altitudeNautic));
			((TextView) findViewById(R.id.label_h_speed)).setText(m_context
					.getResources().getString(R.string.h_speedNautic));
			((TextView) findViewById(R.id.label_v_speed)).setText(m_context
					.getResources().getString(R.string.v_speedNautic));
			((TextView) findViewById(R.id.label_altitude_unit))
					.setText(m_context.getResources().getString(
							R.string.generic_foot));
			((TextView) findViewById(R.id.label_h_speed_unit)).setText(m_context
					.getResources().getString(R.string.generic_kt));
			((TextView) findViewById(R.id.label_v_speed_unit))
					.setText(m_context.getResources().getString(
							R.string.generic_ftmin));

		} else {
			((TextView) findViewById(R.id.label_altitude)).setText(m_context
					.getResources().getString(R.string.altitude));
			((TextView) findViewById(R.id.label_h_speed)).setText(m_context
					.getResources().getString(R.string.h_speed));
			((TextView) findViewById(R.id.label_v_speed)).setText(m_context
					.getResources().getString(R.string.v_speed));
			((TextView) findViewById(R.id.label_altitude_unit))
					.setText(m_context.getResources().getString(
							R.string.generic_meter));
			((TextView) findViewById(R.id.label_h_speed_unit)).setText(m_context
					.getResources().getString(R.string.generic_kmh));
			((TextView) findViewById(R.id.label_v_speed_unit))
					.setText(m_context.getResources().getString(
							R.string.generic_ms));
		}

	}

	public void update() {
		// The flag is read again on every update, so a unit change made while the dialog is closed
		// shows up the next time it is updated.
		m_isUnitImperial = m_settings.getBoolean("use_nautical_unit", false);
		setLabelNautic();
		if (m_isUnitImperial) {
			// In nautical mode, altitudes go through getFootFromMeters, vertical speeds through
			// getFeetMinute, and the maximum horizontal speed through getKnotFromKm.
			m_altitude_max.setText(" "
					+ String.valueOf(NauticalUnitConversion
							.getFootFromMeters(FlyData.getAltitudeMax())));
			m_altitude_min.setText(" "
					+ String.valueOf(NauticalUnitConversion
							.getFootFromMeters(FlyData.getAltitudeMin())));
			m_v_speed_min.setText(" "
					+ Utils.toString1_X(NauticalUnitConversion
							.getFeetMinute(FlyData.getVSpeedMin())));
			m_v_speed_max.setText(" "
					+ Utils.toString1_X(NauticalUnitConversion
							.getFeetMinute(FlyData.getVSpeedMax())));
			m_h_speed_max.setText(" "
					+ String.valueOf(NauticalUnitConversion
							.getKnotFromKm(FlyData.getHSpeedMax())));
			// Elapsed milliseconds since flight start; if it is zero, float division gives
			// Infinity (or NaN when distance is also zero), which the int cast turns into
			// Integer.MAX_VALUE (or 0). Example: 100 m over 1,000,000 ms gives 0.36 km/h,
			// shown as 0.
			float avgSpeed = FlyData.getDistance() * 3600.0f
					/ (System.currentTimeMillis() - FlyData.getFlightStart());
			// The km/h average is converted to knots and then cut to a whole number, so any
			// fraction is dropped, not rounded.
			Integer tmp = (int) NauticalUnitConversion
					.getKnotFromKm(avgSpeed);
			m_h_speed_avg.setText(" " + tmp.toString());
		} else {
			// The metric branch shows the stored values unconverted; only the vertical speeds go
			// through Utils.toString1_X.
			m_altitude_max.setText(" "
					+ String.valueOf(FlyData.getAltitudeMax()));
			m_altitude_min.setText(" "
					+ String.valueOf(FlyData.getAltitudeMin()));
			m_v_speed_min.setText(" "
					+ Utils.toString1_X(FlyData.getVSpeedMin()));
			m_v_speed_max.setText(" "
					+ Utils.toString1_X(FlyData.getVSpeedMax()));
			m_h_speed_max.setText(" "
					+ String.valueOf(FlyData.getHSpeedMax()));
			// This is the same average formula as the nautical branch, so the zero-elapsed case
			// behaves the same way.
			float avgSpeed = FlyData.getDistance() * 3600.0f
					/ (System.currentTimeMillis() - FlyData.getFlightStart());
			// The cast drops the fraction of the km/h average, so 0.9 km/h is shown as 0.
			Integer tmp = (int) avgSpeed;
			m_h_speed_avg.setText(" " + tmp.toString());
		}
	}
}
