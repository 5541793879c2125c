/*
 * Shown when closing a flight on the network failed. It offers to save the unsent track points
 * locally or to retry the close request. The retry button is enabled only while the network state
 * reads connected.
 */
package asi.app.earfly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.model.FlyData;
import asi.app.earfly.model.FlyNetData;
import asi.app.earfly.utils.CommonInit;

import java.util.ArrayList;

public class EndFailedDialog extends Dialog {
	Button m_buttonSave;
	Button m_buttonRetry;
	TextView m_lblContent;
	
	public EndFailedDialog(Context context) {
		super(context);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_failed);
		
		setTitle(R.string.NET_CLOSE_FAILED_T);		
		
		m_buttonSave = (Button)findViewById(R.id.bt_send_failed_save);
		m_buttonSave.setOnClickListener(new SaveBtListener());
		
		m_buttonRetry = (Button)findViewById(R.id.bt_send_failed_retry);
		m_buttonRetry.setOnClickListener(new RetryBtListener());
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		setTitle(R.string.NET_CLOSE_FAILED_T);
		// onStart runs each time the dialog is shown, so the button reflects the current network
		// state, not the state at creation.
		m_buttonRetry.setEnabled(ControlActivity.getNetStat() == ControlActivity.NET_CONNECTED);
	}
	
	private class SaveBtListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			// Points before this index were already sent.
			int currentFlyDataPtr = CommonInit.m_flyNetRunnable.getFlyDataSentIndex();
			int lastFlyDataPtr = FlyData.getFlyNetData().size() - 1;
			ArrayList<FlyNetData> arrTmp;
			
			// A net ID of -1 means no flight was opened on the server, so every point is saved
			// under the name "offline".
			if (FlyData.getNetID() == -1) {			
				// if never sent
				arrTmp = new ArrayList<FlyNetData>(FlyData.getFlyNetData().subList(0, lastFlyDataPtr + 1));	
				CommonInit.tm.saveCurrentTrackWithName("offline", arrTmp);
			} else {
				// With 10 points and a sent index of 4, this saves indexes 4 to 9, six points,
				// named after the net ID.
				arrTmp = new ArrayList<FlyNetData>(FlyData.getFlyNetData().subList(currentFlyDataPtr, lastFlyDataPtr + 1));	
				CommonInit.tm.saveCurrentTrackWithName(Integer.toString(FlyData.getNetID()), arrTmp);
			}
			
			dismiss();
		}
	}

	private class RetryBtListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			dismiss();
			// The dialog is dismissed before the end-of-flight request is issued again.
			CommonInit.m_flyNetRunnable.endFlightReq();
		}
	}
}
