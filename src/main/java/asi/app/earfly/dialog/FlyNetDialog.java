/*
 * Login dialog for the flight network. It fills user and password from the "earfly_pref"
 * preferences, which HelpDialog also uses, and can open the registration page. OK saves the
 * credentials and the public flag, sets the network state to connecting and copies the flag into a
 * static field of FlyNetRunnable. Cancel saves only the credentials and leaves the network state
 * alone.
 */
package asi.app.earfly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;
import asi.app.earfly.dataacces.FlyNetRunnable;

public class FlyNetDialog extends Dialog {
	
	/**
	 * Preference key for whether flights are public; a missing key reads as PREF_PUBLIC_DEF.
	 */
	public static final String PREF_PUBLIC = "pref_public";
	public static final boolean PREF_PUBLIC_DEF = true;
	
	private Context m_context;
	private EditText m_editTextUser;
	private EditText m_editTextPassword;
	private CheckBox m_chkPublic;	
	
	SharedPreferences m_settings;
	
	public FlyNetDialog(Context context) {
		super(context);
		// The application context is kept, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK below.
		m_context = context.getApplicationContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.flynet_dialog);
        setTitle(R.string.flynet_dialog_text);
        
		// Keeps the soft keyboard closed when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        m_settings = m_context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
        
        m_chkPublic = (CheckBox)findViewById(R.id.pref_chk_public);
        
        Button buttonOK = (Button) findViewById(R.id.bt_flynet_ok);
        buttonOK.setOnClickListener(new OKListener());

        Button buttonCancel = (Button) findViewById(R.id.bt_flynet_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View v) {
				// Typed credentials are stored even on cancel; the public checkbox is not saved
				// here.
				SharedPreferences.Editor editor = m_settings.edit();
				editor.putString("user", m_editTextUser.getEditableText().toString());
				editor.putString("password", m_editTextPassword.getEditableText().toString());
				editor.commit();
				
				dismiss();				
			}
		});
        
        Button buttonNew = (Button) findViewById(R.id.bt_flynet_new);
        buttonNew.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(m_context.getString(R.string.url_registration)));
				// Android requires this flag when an activity is started from a non-activity
				// context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(intent);
			}
		});
        
        
        m_chkPublic.setChecked(m_settings.getBoolean(PREF_PUBLIC, PREF_PUBLIC_DEF));
        
        // These fields are looked up after the listeners are created; that works because the
        // listeners read them only when clicked.
        m_editTextUser = (EditText)findViewById(R.id.et_user);
		m_editTextPassword = (EditText)findViewById(R.id.et_password);

		// Empty strings when nothing has been stored yet.
		String user = m_settings.getString("user", "");
		String password = m_settings.getString("password", "");

		m_editTextUser.setText(user);
		m_editTextPassword.setText(password);
	}

	private class OKListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {			
			SharedPreferences.Editor editor = m_settings.edit();
			
			boolean prefPublic = m_chkPublic.isChecked();
			editor.putBoolean(PREF_PUBLIC, prefPublic);
			editor.putString("user", m_editTextUser.getEditableText().toString());
			editor.putString("password", m_editTextPassword.getEditableText().toString());
			// commit writes synchronously, so the preferences are saved before the state change
			// below.
			editor.commit();
			
			ControlActivity.setNetState(ControlActivity.NET_CONNECTING);
			FlyNetRunnable.m_prefPublic = prefPublic;
			
			dismiss();
		}
	}
}
