/*
 * Dialog where the user types the current true altitude. OK stores the difference from the
 * measured pressure altitude as the calibration offset, and Cancel just closes.
 */
package asi.app.earfly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import asi.app.earfly.R;
import asi.app.earfly.model.Altitude;
import asi.app.earfly.model.FlyData;

/**
 * Altitude calibration dialog
 */
public class CalibDialog extends Dialog {

	private Context m_context;
	
	public CalibDialog(Context context) {
		super(context);
		m_context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.calib_dialog);
        setTitle(R.string.calib_dialog_text);
        
        Button buttonOK = (Button) findViewById(R.id.bt_dialog_calib);
        buttonOK.setOnClickListener(new OKListener());

        Button buttonCancel = (Button) findViewById(R.id.bt_calib_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
	}
	
	private class OKListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			EditText editText = (EditText)findViewById(R.id.et_calib_value);
			
			try {
				// The offset is the entered altitude minus the pressure altitude, so entering 1200
				// against 1150 measured stores 50. dismiss runs only if parsing and storing both
				// succeed.
				Altitude.setCalibration((int)(Integer.parseInt(editText.getText().toString()) - FlyData.getVarioAlt().getPresAltitude()));
				dismiss();
			} catch (Exception e) {
				// Empty or non-integer text lands here, and the dialog stays open for correction.
				Toast.makeText(m_context, m_context.getString(R.string.generic_bad_value), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
