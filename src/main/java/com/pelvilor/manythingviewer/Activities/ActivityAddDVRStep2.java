/*
 * Shows the outcome of the DVR login attempt made in ActivityAddDVR by reading the static session
 * and sessionKey inherited from ActivityLogin, so sessionKey must be non-null before this activity
 * starts. READY_FOR_INSTALL shows the device image and model, with a continue button that leads to
 * ActivityAddDVRStep3. Each known failure key shows its own message with a back button, and any
 * other key shows the no-devices text.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityAddDVRStep2 extends ActivityLogin
{
	private final String tag = ActivityAddDVRStep2.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dvr_step_2);

		HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		header.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.install_dvr));

		TextView text1 = ((TextView) findViewById(R.id.text1));
		TextView text2 = ((TextView) findViewById(R.id.text2));
		TextView model = ((TextView) findViewById(R.id.model));
		RelativeLayout continueButton = (RelativeLayout) findViewById(R.id.installDVRContinueButton);
		RelativeLayout backButton = (RelativeLayout) findViewById(R.id.installDVRBackButton);
		ImageView dvrImageView = (ImageView) findViewById(R.id.step2DVRImage);

		AppUtils.applyDefaultButtonColor(continueButton);
		AppUtils.applyDefaultButtonColor(backButton);

		text1.setTypeface(AppUtils.getTypefaceForStyle(2));
		text2.setTypeface(AppUtils.getTypefaceForStyle(0));
		model.setTypeface(AppUtils.getTypefaceForStyle(0));
		((TextView) findViewById(R.id.subscriberButtonText)).setTypeface(AppUtils.getTypefaceForStyle(2));
		((TextView) findViewById(R.id.installDVRBackButtonText)).setTypeface(AppUtils.getTypefaceForStyle(2));

		// Only this branch shows the continue button; every other branch shows the back button
		// instead.
		if (sessionKey.equals("READY_FOR_INSTALL"))
		{
			try
			{
				ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
				// The image URL comes from the device's pushToken field and is fetched with the
				// request headers from ImageLoaderProvider; an empty URL or a failed load shows
				// the nocamera drawable.
				String imageUrl = session.device.pushToken;
				DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
				options.showImageForEmptyUri(R.drawable.nocamera);
				options.showImageOnFail(R.drawable.nocamera);
				options.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
				options.delayBeforeLoading(0);
				options.cacheInMemory(true);
				options.cacheOnDisk(true);
				imageLoader.displayImage(imageUrl, dvrImageView, options.build());
			}
			catch (Exception ex)
			{
				// Any exception while starting the image load is swallowed, so the model text and
				// continue button below still appear.
				ex.toString();
			}

			model.setText(session.device.model2);

			continueButton.setVisibility(View.VISIBLE);
		}
		else if (sessionKey.equals("HTTP_BAD_RESPONSE"))
		{
			text1.setText(AppUtils.getStringOrEmpty(ActivityAddDVRStep2.this, R.string.connection_issue));
			// The named failure branches hide the second line and the model while keeping their
			// space.
			text2.setVisibility(View.INVISIBLE);
			model.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
		}
		else if (sessionKey.equals("NOT_SUPPORTED"))
		{
			text1.setText(AppUtils.getStringOrEmpty(ActivityAddDVRStep2.this, R.string.model_unsupported));
			text2.setVisibility(View.INVISIBLE);
			model.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
		}
		else if (sessionKey.equals("NOT_ACTIVATED"))
		{
			text1.setText(AppUtils.getStringOrEmpty(ActivityAddDVRStep2.this, R.string.please_activate_dvr));
			text2.setVisibility(View.INVISIBLE);
			model.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
		}
		else if (sessionKey.equals("NOT_AUTHENTICATED"))
		{
			text1.setText(AppUtils.getStringOrEmpty(ActivityAddDVRStep2.this, R.string.incorrect_username_password));
			text2.setVisibility(View.INVISIBLE);
			model.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// "OFFLINE" and any other result
			text1.setText(AppUtils.getStringOrEmpty(ActivityAddDVRStep2.this, R.string.no_devices_found));
			// Unlike the named failures, this branch keeps text2 visible and fills it with the
			// same-network hint.
			text2.setText(AppUtils.getStringOrEmpty(ActivityAddDVRStep2.this, R.string.please_ensure_same_network));
			model.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
		}
	}

	public void installDVRContinueButtonPressed(View view)
	{
		startActivity(new Intent(this, ActivityAddDVRStep3.class));
	}

	/**
	 * Goes through onBackPressed so this button behaves exactly like the system back action,
	 * including any inherited handling.
	 */
	public void installDVRBackButtonPressed(View view)
	{
		onBackPressed();
	}
}
