/*
 * Collects a DVR's address, port and login details on a form, then hands them to a CameraSetup to
 * attempt a login. Pressing continue checks that every field is filled, fills in a new
 * CameraSetup, locks the button and shows a connecting label before calling attemptLogin. The
 * result arrives through onMessage, the ProgressListener callback. onMessage stores the
 * CameraSetup and the result text in ActivityLogin's static session and sessionKey, opens
 * ActivityAddDVRStep2 to read them, and unlocks the button. Port and username start out as 80 and
 * admin.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.setup.CameraSetup;
import com.pelvilor.manythingrecorder.setup.ProgressListener;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityAddDVR extends ActivityLogin implements ProgressListener
{
	private final String tag = ActivityIPCameraDiscovery.class.getSimpleName();

	private KeyStoreCipher dvrDiscovery;
	private CameraSetup recorderConnection;
	EditText ipAddressField;
	EditText portField;
	EditText usernameField;
	EditText passwordField;
	private HeaderBar header;
	/**
	 * Cleared while a login attempt is in progress so that repeated taps do not start a second
	 * CameraSetup; onMessage sets it back.
	 */
	private boolean continueEnabled = true;
	private boolean ready;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dvr);

		header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		header.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.install_dvr));
		ipAddressField = (EditText) findViewById(R.id.ipAddressEditText);
		portField = (EditText) findViewById(R.id.portEditText);
		usernameField = (EditText) findViewById(R.id.usernameEditText);
		passwordField = (EditText) findViewById(R.id.passwordEditText);

		((TextView) findViewById(R.id.ipAddressTextView)).setTypeface(AppUtils.getTypefaceForStyle(2));
		((TextView) findViewById(R.id.portTextView)).setTypeface(AppUtils.getTypefaceForStyle(2));
		((TextView) findViewById(R.id.usernameTextView)).setTypeface(AppUtils.getTypefaceForStyle(2));
		((TextView) findViewById(R.id.passwordTextView)).setTypeface(AppUtils.getTypefaceForStyle(2));
		((TextView) findViewById(R.id.dvrStep1TipTextView)).setTypeface(AppUtils.getTypefaceForStyle(2));

		((TextView) findViewById(R.id.subscriberButtonText)).setTypeface(AppUtils.getTypefaceForStyle(2));

		AppUtils.applyDefaultButtonColor((RelativeLayout) findViewById(R.id.addDVRContinueButton));

		dvrDiscovery = new KeyStoreCipher(this);
		ready = true;

		// Prefills the port and username; the user can overwrite both.
		portField.setText("80");
		usernameField.setText("admin");
	}

	public void addDVRContinueButtonPressed(View view)
	{
		if (continueEnabled)
		{
			String hostString = ipAddressField.getText().toString();
			String portString = portField.getText().toString();
			String usernameString = usernameField.getText().toString();
			String passwordString = passwordField.getText().toString();

			// Any empty field shows an error dialog and starts no connection; a field holding only
			// whitespace counts as filled.
			if (hostString.isEmpty() || portString.isEmpty() || usernameString.isEmpty() || passwordString.isEmpty())
			{
				showDialog(AppUtils.getStringOrEmpty(this, R.string.error),
						AppUtils.getStringOrEmpty(this, R.string.please_complete_all_fields), 0);
			}
			else
			{
				recorderConnection = new CameraSetup(this);
				recorderConnection.host = hostString;
				// parseInt throws NumberFormatException for a port that is not a plain whole
				// number.
				recorderConnection.port = Integer.parseInt(portString);
				recorderConnection.username = usernameString;
				recorderConnection.password = passwordString;

				continueEnabled = false;
				((TextView) findViewById(R.id.subscriberButtonText)).setText(AppUtils.getStringOrEmpty(this, R.string.connecting___));

				recorderConnection.attemptLogin();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// When AccountManager.instance.sendEmails is set, back runs a new ActivityLogin.LoginTask
		// instead of the default back handling.
		if (AccountManager.instance.sendEmails)
			new ActivityLogin.LoginTask().execute();
		else
			super.onBackPressed();
	}

	/**
	 * Progress values are ignored; only the final message is used.
	 */
	@Override public final void onProgress(float progress) {}

	@Override
	public final void onMessage(String message)
	{
		// Both statics must be set before Step2 starts, because its onCreate reads them.
		ActivityLogin.session = recorderConnection;
		ActivityLogin.sessionKey = message;

		startActivity(new Intent(this, ActivityAddDVRStep2.class));

		continueEnabled = true;
		// The label change is posted to the UI thread, so it works whichever thread delivers the
		// message.
		runOnUiThread(new Runnable()
		{
			@Override
			public final void run()
			{
				((TextView) findViewById(R.id.subscriberButtonText)).setText(AppUtils.getStringOrEmpty(ActivityAddDVR.this, R.string._continue));
			}
		});
	}

	/**
	 * Shows a dialog explaining the IP address field.
	 */
	public void dvrInfoButtonPressed(View view)
	{
		showDialog(AppUtils.getStringOrEmpty(this, R.string.ip_address), AppUtils.getStringOrEmpty(this, R.string.ip_address_info), 0);
	}
}
