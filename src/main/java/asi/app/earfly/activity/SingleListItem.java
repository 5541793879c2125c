/*
 * Shows one stored flight track with its sync state and lets the user queue it for upload or
 * delete it. onCreate reads the track name from the TrackActivity extra, hides the send button
 * when FilesManager reports the track as synchronized, and records the screen in static fields.
 * Those statics let other code reach the current screen, the flight name and the retry dialog
 * builder, and let sendFailed show its dialog on this screen when one exists.
 */
package asi.app.earfly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import asi.app.earfly.R;
import asi.app.earfly.dataacces.FilesManager;
import asi.app.earfly.dialog.EndFailedDialog;
import asi.app.earfly.utils.CommonInit;

public class SingleListItem extends Activity {

	/**
	 * Retry dialog builder for a failed network send, rebuilt on every onCreate; its retry button
	 * resends the flight with the offline flag, and cancel only closes it.
	 */
	public static AlertDialog.Builder builder;
    private Button buttonSend = null;
    /**
     * Static, so getName returns the track of the most recently created screen.
     */
    private static String m_flightName = null;
    private static boolean m_isOffline = false;
    private static SingleListItem m_singleListItem = null;
    public static SingleListItem getCurrentInstance() { return m_singleListItem; }
    public static EndFailedDialog m_endFailedDialog = null;
    /**
     * m_me and m_singleListItem both refer to the latest instance; m_me is set at the start of
     * onCreate and m_singleListItem at its end.
     */
    public static SingleListItem m_me = null;

    public static boolean getIsOffline() {
        return m_isOffline;
    }

    public static String getName() {
        return m_flightName;
    }

    /**
     * Shows on the track screen, or on the control screen if the track screen never opened. Must
     * run on the UI thread, since it shows a dialog.
     */
    public static void sendFailed() {
        Context screen = m_me != null ? m_me : ControlActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(screen);
        builder.setMessage(screen.getString(R.string.flight_send_failed_t)).setCancelable(false)
                .setPositiveButton(screen.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

	/**
	 * Deletes the track and starts TrackActivity with UPDATE_LIST; unlike the delete button, it
	 * leaves this screen open.
	 */
	public void deleteCurrentFile(){
		CommonInit.tm.deleteTrackWithName(m_flightName);
		Intent intent = new Intent(this, TrackActivity.class);
		intent.putExtra("key", TrackActivity.UPDATE_LIST);
		startActivity(intent);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_list_item_view);
        m_me = this;
        m_endFailedDialog = new EndFailedDialog(this);
        
        builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.NET_SEND_FAILED))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.NET_CLOSE_RETRY),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								CommonInit.m_flyNetRunnable.sendFlight(getIsOffline());
								dialog.cancel();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

        TextView txtFlightT = (TextView) findViewById(R.id.flight_label);
        TextView txtFlight = (TextView) findViewById(R.id.flight_status);
        buttonSend  = ( Button ) findViewById( R.id.bt_send_flight );
        Button buttonDelete  = ( Button ) findViewById( R.id.bt_delete_flight );

        buttonSend.setOnClickListener( new SendBtListener());
        buttonDelete.setOnClickListener(new DeleteBtListener());

        // Name that TrackActivity put in the extra; without that extra it is null, and the null
        // goes on to the label and the sync check.
        m_flightName = getIntent().getStringExtra(TrackActivity.TRACK_FLIGHT_ID);

        txtFlightT.setText(m_flightName);
        
        // A synchronized track is not offered for sending again, so the send button is removed
        // from the layout.
        if(FilesManager.getInstance().isSynchronized(m_flightName)) {
        	txtFlight.setText(R.string.flight_synchronized);
        	buttonSend.setVisibility(View.GONE);
        }
        else {
        	txtFlight.setText(R.string.flight_not_synchronized);
        }
        m_singleListItem = this;
    }
    
    private class SendBtListener implements View.OnClickListener 
    {
        public void onClick(View v) 
        {
        	// sending needs the network to be on
        	if( ControlActivity.getNetStat() != ControlActivity.NET_CONNECTED )
        	{
        		Toast.makeText(
                    getBaseContext(),
                    getString(R.string.flynet_required),
                    Toast.LENGTH_LONG
                ).show();
        	}
        	else {
        		// The button is hidden before queueing so the same track cannot be queued by a
        		// second tap.
        		buttonSend.setVisibility(View.GONE);
        		FilesManager.getInstance().addFileToSynchronization(m_flightName);
        	}
        }
    }
    
    private class DeleteBtListener implements View.OnClickListener 
    {
        public void onClick(View v) 
        {
        	// Deletes the track, reopens the list with UPDATE_LIST so it shows the removal, and
        	// finishes so back does not return to a deleted track.
        	CommonInit.tm.deleteTrackWithName(m_flightName);
        	Intent intent = new Intent(SingleListItem.this, TrackActivity.class);
    		intent.putExtra("key", TrackActivity.UPDATE_LIST);
    		SingleListItem.this.startActivity(intent);
    		SingleListItem.this.finish();
        }
    }
}
