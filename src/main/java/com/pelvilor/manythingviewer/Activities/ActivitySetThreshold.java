/*
 * Edits one sensitivity setting, motion or audio, chosen by the "mode" intent extra, with a seek
 * bar that maps progress 0 to 99 onto values 1 to 10. When the user releases the bar, the value is
 * written to the preferences, LastSetBy is committed, and both keys are sent through
 * DeviceSettingsSync. loadSliderValue reads the stored value back on create and again whenever the
 * listener reports loaded, mode changed or settings changed.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivitySetThreshold extends ActivityPelvilorActivity implements CameraController.CameraStatusListener {

	private static final String TAG = ActivitySetThreshold.class.getSimpleName();

	private DeviceSettingsSync deviceSettings;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private TextView valueText;
	private SeekBar seekBar;

	/**
	 * Set only for mode 0 (MotionSensitivity) or mode 1 (AudioSensitivity).
	 */
	private String preferenceKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_threshold);


		int countDetectionMode = getIntent().getExtras().getInt("mode"); // 0 = motion, 1 = audio

		if(countDetectionMode == 0){
			Analytics.logPageView("motion_sensitivity_v");
			preferenceKey = "MotionSensitivity";
		} else if(countDetectionMode == 1){
			Analytics.logPageView("sound_sensitivity_v");
			preferenceKey = "AudioSensitivity";
		}
		
		Typeface tfMuseoLight = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(),"fonts/MuseoSans500/MuseoSans500.otf");
		Typeface tfMuseoThin = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(),"fonts/MuseoSans300/MuseoSans300.otf");
		
		HeaderBar header = new HeaderBar ((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		valueText = (TextView) findViewById(R.id.motionValueText);
		valueText.setTypeface(tfMuseoLight);
		
		TextView view = header.centerText;
		TextView textHint = (TextView) findViewById(R.id.triggersHintText);

		view.setText("");
		
		view.setTypeface(tfMuseoLight);
		textHint.setTypeface(tfMuseoThin);

		deviceSettings  = new DeviceSettingsSync(BaseActivity.currentGroup, this, this);
		
		if(countDetectionMode == 1){
			textHint.setText(AppUtils.getStringOrEmpty(this, R.string._1_quiet_10_loud));
		} else {
			textHint.setText(AppUtils.getStringOrEmpty(this, R.string._1_small_10_big));
		}

		preferences = deviceSettings.getPreferences();
		editor = preferences.edit();
		
		loadSliderValue();
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {    
				// Integer division puts ten progress steps in each value: 0 to 9 shows 1, and 90
				// to 99 shows 10.
				int value = (int) (progress / 10) + 1; 
				valueText.setText(Integer.toString(value));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {

			}         
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {                    
				// The value is stored and sent only when the user releases the bar, not on every
				// change.
				int value = (int) (seekbar.getProgress() / 10) + 1; 
				SharedPreferences.Editor edit = preferences.edit();
				AppUtils.putPreferenceValue(preferenceKey, value, edit);
				edit.commit();

				deviceSettings.getEditor().putString("LastSetBy", deviceSettings.getCurrentUser()).commit();
				deviceSettings.sendSettings(new String[] {preferenceKey, "LastSetBy"});
			}         
		});
	}


	/**
	 * Places a stored value v at progress 10v minus 1, the top of its band. For example, 5 gives
	 * 49, which onProgressChanged shows as 5 again. If the read fails, currentValue stays 0.
	 */
	private void loadSliderValue(){

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int currentValue = 0;
				try {
					currentValue = AppUtils.toInt(AppUtils.getPreferenceValue(preferenceKey, preferences));
				} catch (Exception e) {
				}
				try {

					// A maximum of 99 gives exactly ten bands of ten steps.
					seekBar.setMax(99);
					seekBar.setProgress((10 * currentValue) - 1);

					valueText.setText(Integer.toString(currentValue));
				} catch (Exception e) {
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reconnects the settings sync under "events" each time the screen returns.
		connectWith("events", deviceSettings);

	}
	@Override
	public void onModeChanged(boolean independantMode) {
		loadSliderValue();
		
	}

	@Override
	public void onSettingsChanged() {
		loadSliderValue();
		
	}

	@Override
	public void onLoaded() {
		loadSliderValue();	
	}

}
