/*
 * Lists the stored IGC tracks under a header row and opens SingleListItem for the track that is
 * tapped. createList builds the adapter and click handling once, from onCreate; updateList refills
 * that adapter from a fresh listing on every onResume and every new intent, such as the
 * UPDATE_LIST starts sent after a delete. Tapping the header row starts a sync of all files
 * instead.
 */
package asi.app.earfly.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import asi.app.earfly.R;
import asi.app.earfly.dataacces.FilesManager;
import asi.app.earfly.model.IgcFile;
import asi.app.earfly.utils.CommonInit;
import asi.app.earfly.view.IGCAdapter;

import java.util.ArrayList;

public class TrackActivity extends ListActivity{

	/**
	 * Extra key of the track name that createList hands to SingleListItem.
	 */
	protected static final String TRACK_FLIGHT_ID = "track_flight_id";
	/**
	 * Put in the key extra by SingleListItem after a delete; the list reloads in onNewIntent and
	 * onResume whatever that value is.
	 */
	public static final CharSequence UPDATE_LIST="update_list";
	
	private ArrayList<IgcFile> m_filesList;
	private IGCAdapter m_adapter;
	private ListView m_lv;
	
	protected void createList(){      
		m_filesList = CommonInit.tm.listTracks();            //Gets the list of .igc files
        // An empty list only shows a notice; the adapter and header are still set up so updateList
        // can fill them later.
        if(m_filesList.isEmpty()){
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.flight_empty)).setCancelable(false)
    				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						
    					}
    				});
    		AlertDialog alert = builder.create();
    		alert.show();
        }
        m_adapter = new IGCAdapter(this, R.layout.list_item, m_filesList);
        m_lv = getListView();
        View hv = getLayoutInflater().inflate(R.layout.list_header,null);
        // The header is added before setAdapter, which older Android versions require.
        m_lv.addHeaderView(hv);
        m_lv.setAdapter(m_adapter);
        m_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
	        	// Rows are told apart by content, not by position; the name text becomes the extra
	        	// that SingleListItem reads as its track name.
	        	TextView tv = (TextView) view.findViewById(R.id.list_txtName);
            
	        	// the header row has no name field
	        	if(tv == null) {
	        		FilesManager.getInstance().syncAllFiles();
	        	}
	        	else {
	        		Intent i = new Intent(getApplicationContext(), SingleListItem.class);
	        		i.putExtra(TRACK_FLIGHT_ID, String.valueOf(tv.getText()));
	        		startActivity(i);
	        	}
			}
        });
	}
	
	/**
	 * Replaces the contents from a fresh listing: the old list and adapter are cleared, each track
	 * is added back, then the view is told to redraw.
	 */
	protected void updateList() {
		m_filesList.clear();
		m_adapter.clear();
		m_filesList = CommonInit.tm.listTracks(); 
		
        for (IgcFile w: m_filesList) {
        	m_adapter.add(w);
        }
        
        m_adapter.notifyDataSetChanged();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createList(); }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_track, menu);
        return true;
    }
	    
    @Override
   	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Stores the new intent so getIntent returns it, then reloads the list.
    	setIntent(intent);
    	updateList();
   	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // ctrl_tab_view closes this list and returns to the screen below; open_flynet_track opens
        // the url_track resource in an external viewer.
        case R.id.ctrl_tab_view:
        	finish();
        	return true;
        case R.id.open_flynet_track:
        	Intent inet = new Intent(Intent.ACTION_VIEW,
    		  Uri.parse(getString(R.string.url_track)));
    		startActivity(inet);
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    	// Also runs right after onCreate, so on first display the tracks are listed once by
    	// createList and again here.
    	updateList();
    }
}
