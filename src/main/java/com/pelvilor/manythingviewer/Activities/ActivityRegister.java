/*
 * Shows the account registration screen, checks the typed email and password on the device, then
 * registers and logs in on a background task. onCreate builds the views and starts
 * RegionCheckTask, which requests the authenticator URL and reveals the marketing tick box when
 * the response body contains "euwest". loginClick checks connectivity and the field lengths before
 * it starts RegisterTask. That task sets requestFailed and loginFailed in doInBackground, and
 * onPostExecute reads them to pick an error dialog or, on success, save the login in shared
 * preferences and open ActivitySelectFunction.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityRegister extends BaseActivity {
	private static final String logTag = ActivityRegister.class.getSimpleName();
	private EditText emailField;
	private EditText passwordField;
	/**
	 * Both flags start true, so onPostExecute treats any outcome that RegisterTask did not
	 * explicitly clear as a failure.
	 */
	private boolean loginFailed = true;
	private boolean requestFailed = true;
	/**
	 * True between onResume and onPause, and also set at the end of onCreate; RegisterTask shows
	 * its login-failure dialogs only while this is true.
	 */
	private boolean resumed;
	private KeyStoreCipher cryptoHelper;
	CheckBox marketingCheckBox;
	TextView marketingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean needToRestart;

		// This runs before super.onCreate; when it returns true, no layout, listeners or region
		// check are set up for this instance.
		needToRestart = enforcePortraitIfRequired();

		super.onCreate(savedInstanceState);

		if (!needToRestart) {
			applyStatusBarColor(getResources().getString(R.color.pelvilor_blue));
			// Android requires requestWindowFeature to be called before setContentView, so these
			// two lines cannot be swapped.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_register);
			Analytics.logPageView("register_v");

			emailField = (EditText) findViewById(R.id.username);
			passwordField = (EditText) findViewById(R.id.password);
			
			TextView alreadyRegistered=(TextView)findViewById (R.id.textAlreadyRegistered);
			TextView login=(TextView)findViewById (R.id.textLogin);
			
			marketingCheckBox = (CheckBox) findViewById(R.id.marketingEmailsTickbox);
			marketingText = (TextView) findViewById(R.id.marketingEmailsText);
			// The marketing tick box and its text start hidden and empty; RegionCheckTask is the
			// only code that reveals them.
			marketingCheckBox.setVisibility(View.INVISIBLE);
			marketingText.setVisibility(View.INVISIBLE);
			marketingText.setText("");
			
			Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
			alreadyRegistered.setTypeface(boldFont);
			login.setTypeface(boldFont);
			
			// The cast needs the layout's label to be a plain String; the underline then covers
			// the whole label, for example characters 0 to 5 of a five-character label.
			String loginLabel = (String) login.getText();
			SpannableString loginText = new SpannableString(loginLabel);
			loginText.setSpan(new UnderlineSpan(), 0, loginLabel.length(), 0);
			login.setText(loginText);
			
			HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
			header.setHeaderColor(getResources().getColor(R.color.pelvilor_blue));
			cryptoHelper = new KeyStoreCipher(this);
			
			resumed = true;
			
			login.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					Analytics.logButtonClick("register_login_here_b");
					Intent intent = new Intent(ActivityRegister.this, ActivityLogIn.class);
					ActivityRegister.this.startActivity(intent);
					// Finishing here means that Back from the login screen does not return to
					// registration.
					ActivityRegister.this.finish();
				}
			});
			
			// check the server region in the background; the marketing tick box is shown on the euwest server
			new RegionCheckTask().execute();
		}
	}

	/**
	 * Checks run in this order: network, then empty fields, then email length under 4, then
	 * password length under 8. For example, email "abc" with a valid password gets the short-email
	 * dialog, and only input that passes every check starts RegisterTask.
	 */
	public void loginClick(View v) {
		NetworkInfo activeNetworkInfo;
		boolean connected;

		Analytics.logButtonClick("register_register_b");

		connected = false;
		activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			connected = true;
		}

		if (connected) {
			if (emailField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
				Analytics.logPopupView("register_missing_register_dtls_p");
				showDialog("", AppUtils.getStringOrEmpty(this, R.string.enter_both_email_password),
						0);
			} else {
				if (emailField.getText().length() < 4) {
					Analytics.logPopupView("register_short_email_p");
					showDialog("", AppUtils.getStringOrEmpty(this, R.string.email_4_characters_length),
							0);
				} else if (passwordField.getText().length() < 8) {
					Analytics.logPopupView("register_short_password_p");
					showDialog("", AppUtils.getStringOrEmpty(this, R.string.password_8_characters_length),
							0);
				} else {
					new RegisterTask().execute();
				}
			}
		} else {
			Analytics.logPopupView("register_network_problem_p");
			showDialog("", AppUtils.getStringOrEmpty(this, R.string.network_problem_error_code),
					0);
		}
	}
	
	public void tickboxTicked(View v) {
		// Flips between 0 and 1 on each tap, provided marketingLevel already holds 0 or 1; for
		// example 0 becomes 1 and 1 becomes 0.
		AccountManager.instance.marketingLevel = 1 - AccountManager.instance.marketingLevel;		// toggle the value
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
	}
	
	@Override
    protected synchronized void onPause() {
            super.onPause();
            this.resumed = false;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Analytics.logButtonClick("register_back_b");
	}

	public final class RegisterTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] args) {
			// The field text is read on the worker thread when the task runs, not when the button
			// was pressed.
			AccountManager.instance.setCredentials(emailField.getText().toString(),
					passwordField.getText().toString());
			ActivityRegister.this.requestFailed = !AccountManager.instance.register(true);
			// Reset on each run, so login counts as successful only if register succeeded and
			// login() then returned true.
			ActivityRegister.this.loginFailed = true;
			
			if (!ActivityRegister.this.requestFailed) {
				ActivityRegister.this.loginFailed = !AccountManager.instance.login();
			}
			
			if(!ActivityRegister.this.loginFailed)
			{
				// The user session is started only after both registration and login succeed.
				UserSession.instance.login();
			}
			
			return null;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// The dialog opened here stays up during the background work and is dismissed first
			// thing in onPostExecute.
			showDialog("", "", 3);
			AccountManager.instance.loginType = 1;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Intent intent;
            
            dismissDialog();
			// A server error text in lastError is shown once and then cleared; a registration
			// failure without one falls through to the generic network message.
			if (ActivityRegister.this.requestFailed && AccountManager.instance.lastError != null) {
				Analytics.logPopupView("register_register_error_p");
				showDialog("", AccountManager.instance.lastError, 0);
				AccountManager.instance.lastError = null;
			}
			else if (ActivityRegister.this.requestFailed) {
				Analytics.logPopupView("register_register_timeout_p");
				showDialog("", AppUtils.getStringOrEmpty(ActivityRegister.this, R.string.network_problem_error_code),
						0);
			}
			else if (ActivityRegister.this.loginFailed) {
				// This branch checks lastErrorMessage, not lastError. When no message is set, the
				// network text is shown, otherwise AppUtils.showLoginError; neither appears while
				// the activity is paused.
				if (AccountManager.instance.lastErrorMessage == null && ActivityRegister.this.resumed) {
					Analytics.logPopupView("register_register_timeout_p");
					showDialog("", AppUtils.getStringOrEmpty(ActivityRegister.this, R.string.network_problem_error_code),
							0);
				}
				else if (ActivityRegister.this.resumed) {
    				AppUtils.showLoginError(ActivityRegister.this);
    			}
			}
			else {
				// Each value is committed right after it is put, so "isLoggedIn" is saved as the
				// string "true" before the user and password are written.
				AccountManager.instance.prefsEditor.putString("isLoggedIn", "true");
				AccountManager.instance.prefsEditor.commit();
				AccountManager.instance.prefsEditor.putString("user", AccountManager.instance.email);
				AccountManager.instance.prefsEditor.commit();
				// The password is stored encrypted through cryptoHelper when the key pair is
				// ready, and stored as entered otherwise.
				if(KeyStoreCipher.keyPairReady)
					AccountManager.instance.prefsEditor.putString("password", ActivityRegister.this.cryptoHelper.encrypt(AccountManager.instance.password));
				else
					AccountManager.instance.prefsEditor.putString("password", AccountManager.instance.password);
				AccountManager.instance.prefsEditor.commit();
				
				// This activity is not finished, so Back from the next screen returns here.
				intent = new Intent(ActivityRegister.this, ActivitySelectFunction.class);
				ActivityRegister.this.startActivity(intent);
			}
		}
	}
	
	/**
	 * Runs once from onCreate; it only ever shows the marketing controls and never hides them.
	 */
	private final class RegionCheckTask extends AsyncTask {
		private String checkServerRegion() {
			try {
				String url = AccountManager.instance.authenticatorUrl; 
				PelvilorHttpClient.ApiResponse r = PelvilorHttpClient.performRequestForResponse("GET", url, null, null, null);
				// Show the marketing tick box on the euwest server
				if (r.body.contains("euwest")) {
					// doInBackground runs on a worker thread, so the view changes are posted to
					// the UI thread.
					runOnUiThread(new Runnable() {
                        public final void run() {
                        		AccountManager.instance.marketingEnabled = true;
            				marketingCheckBox.setVisibility(View.VISIBLE);
        					marketingText.setVisibility(View.VISIBLE);
        					marketingText.setText(AppUtils.getStringOrEmpty(ActivityRegister.this, R.string.please_send_me_emails));
                        }
                    });
				}
			} catch (Exception e) {
				// the region check is optional; failures are ignored
			}
		
			return null;
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			return checkServerRegion();
		}
	}
}
