/*
 * Shows the introduction to adding a DVR: four text blocks in one font at size 18, the third one
 * bold and listing model numbers, and a continue button that opens ActivityAddDVR.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityAddDVRIntro extends ActivityLogin
{
	private final String tag = ActivityIPCameraDiscovery.class.getSimpleName();

	private HeaderBar header;
	TextView introText1;
	TextView introText2;
	TextView introText3;
	TextView introText4;
	private boolean initialized3 =  true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dvr_intro);

		header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		header.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.install_dvr));

		introText1 = (TextView)findViewById(R.id.dvrIntroText1);
		introText2 = (TextView)findViewById(R.id.dvrIntroText2);
		introText3 = (TextView)findViewById(R.id.dvrIntroText3);
		introText4 = (TextView)findViewById(R.id.dvrIntroText4);

		introText1.setTypeface(AppUtils.getTypefaceForStyle(1));
		introText2.setTypeface(AppUtils.getTypefaceForStyle(1));
		// Only the third block is bold, since it holds the model list set below.
		introText3.setTypeface(AppUtils.getTypefaceForStyle(1), Typeface.BOLD);
		introText4.setTypeface(AppUtils.getTypefaceForStyle(1));

		introText1.setTextSize(18);
		introText2.setTextSize(18);
		introText3.setTextSize(18);
		introText4.setTextSize(18);

		introText1.setText(R.string.add_cloud_recording_legacy);
		introText2.setText(R.string.compatible_with_these_hikvision);
		// The model numbers are literal text rather than string resources, so they read the same
		// in every language.
		introText3.setText("DS-7204HUHI-K1\nDS-7204HUHI-K2\nDS-7204HUHI-K1/P");
		introText4.setText(R.string.more_coming_soon);

		AppUtils.applyDefaultButtonColor((RelativeLayout) findViewById(R.id.addDVRIntroContinueButton));
	}

	/**
	 * Opens the DVR address form; this intro screen stays on the back stack underneath it.
	 */
	public void addDVRContinueButtonPressed(View view)
	{
		startActivity(new Intent(this, ActivityAddDVR.class));
	}

	/**
	 * Adds nothing to the inherited back behaviour.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
