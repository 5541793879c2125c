/*
 * Startup help dialog that must be answered. It cannot be cancelled, so the user either agrees,
 * which stores whether to show it on the next startup and closes it, or quits through the calling
 * ControlActivity. It also shows the app version and two underlined labels that open web pages.
 */
package asi.app.earfly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import asi.app.earfly.R;
import asi.app.earfly.activity.ControlActivity;

/**
 * Help dialog
 */
public class HelpDialog extends Dialog {
	private CheckBox m_checkBox;
	private ControlActivity m_cA;
	private Context m_context;
	private TextView m_lblAgree;
	private TextView m_lblUrl;

	SharedPreferences m_settings;

	public HelpDialog(ControlActivity cA) {
		super(cA);
		m_cA = cA;
		// The application context serves preferences, strings and browser intents; the activity is
		// kept only for quit.
		m_context = cA.getApplicationContext();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_dialog);
		setTitle(R.string.help_title);
		// The back key and outside touches do not close it; only the two buttons do.
		setCancelable(false);

		m_settings = m_context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);

		m_checkBox = (CheckBox) findViewById(R.id.chk_show_on_startup);

		// Fallback text used when the package lookup below fails.
		String versionName = m_context.getString(R.string.nil);
		
		try {
			PackageInfo pinfo = m_context.getPackageManager().getPackageInfo(
					m_context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView labelVersion = (TextView) findViewById(R.id.lbl_version);
		String versionStr = m_context.getString(R.string.version).concat(": ").concat(versionName);
		labelVersion.setText(versionStr);
		
		// Defaults to true, so the dialog shows on startup until the user unchecks the box and
		// agrees.
		m_checkBox.setChecked(m_settings.getBoolean("setting_help_startup", true));

		Button buttonAgree = (Button) findViewById(R.id.bt_help_agree);
		buttonAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = m_settings.edit();
				editor.putBoolean("setting_help_startup",
						m_checkBox.isChecked());
				editor.commit();
				dismiss();
			}
		});

		Button buttonQuit = (Button) findViewById(R.id.bt_help_quit);
		buttonQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quit leaves the startup preference unchanged and calls quit on the activity.
				m_cA.quit();
			}
		});

		m_lblUrl = (TextView) findViewById(R.id.label_url_help);
		SpannableString content = new SpannableString(m_context.getText(R.string.url));
		// Underlining the full text marks the label as a link; the click opens R.string.url_full,
		// not the displayed R.string.url.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		m_lblUrl.setText(content);

		m_lblUrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(m_context.getString(R.string.url_full)));
				// NEW_TASK is needed because the activity is started from the application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(intent);
			}
		});

		m_lblAgree = (TextView) findViewById(R.id.label_url_agree);
		SpannableString contentAgree = new SpannableString(m_context.getText(R.string.link_agree));
		contentAgree.setSpan(new UnderlineSpan(), 0, contentAgree.length(), 0);
		m_lblAgree.setText(contentAgree);
		
		m_lblAgree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(m_context.getString(R.string.url_agree)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(intent);
			}
		});
		
	}
}
