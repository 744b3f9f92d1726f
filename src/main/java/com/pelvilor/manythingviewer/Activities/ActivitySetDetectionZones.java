/*
 * Lets the user draw detection-zone masks over a camera frame, then saves the masks and sends them
 * to the device when leaving with back. onCreate connects the masking surface to the device's
 * preferences. On the first layout pass it sizes the image and mask to 4:3, then shows either a
 * locally generated bitmap or a remote thumbnail, and requests a fresh still. When settings load,
 * a new still id starts loadThumbnail, whose completion resizes both views to the bitmap's aspect
 * ratio once the user is not touching the mask.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvilor.manythingrecorder.support.ThumbnailGenerator;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaskingSurface;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivitySetDetectionZones extends ActivityPelvilorActivity implements CameraController.CameraStatusListener {

	static final String TAG = ActivitySetDetectionZones.class.getSimpleName();

	/**
	 * Set by the loader's start callback and cleared by its finish, fail and cancel callbacks;
	 * read only on the UI thread inside loadThumbnail.
	 */
	private boolean thumbLoading = false;
	
	private DeviceSettingsSync deviceSettings;
	private SharedPreferences preferences;

	ImageView imageView;
	PelvilorMaskingSurface maskingSurface;

	/**
	 * Static, so it is shared by every instance; reopening the screen with an unchanged still id
	 * does not reload the still in onLoaded.
	 */
	private static String lastStill = "";
	/**
	 * Set to true only in onBackPressed after the masks are saved; nothing here resets it.
	 */
	public static Boolean zonesSaved = false;

	/**
	 * Computes one width and height from the image view's measured size and gives that size to
	 * both views, so the mask stays the same size as the image. Portrait with measured width 1080
	 * and ratio 4:3 gives a height of 810. Landscape 4:3 with measured height 900 gives a width of
	 * 1200. This method is also called from a background thread.
	 */
	static void resizeViews(final ActivitySetDetectionZones zones, float aspectRatio) {
		int newWidth;
		int newHeight;

		// 4:3 frames in landscape are fitted to the height, everything else to the width
		if(zones.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && aspectRatio == 1.3333334F) {
			newHeight = zones.imageView.getMeasuredHeight();
			newWidth = (int) (newHeight * aspectRatio);
		} else {
			newWidth = zones.imageView.getMeasuredWidth();
			newHeight = (int) (newWidth / aspectRatio);
		}

		FrameLayout.LayoutParams imageViewParams = (FrameLayout.LayoutParams) zones.imageView.getLayoutParams();
		imageViewParams.width = newWidth;
		imageViewParams.height = newHeight;

		FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams) zones.maskingSurface.getLayoutParams();
		newParams.width = newWidth;
		newParams.height = newHeight; // here is your resized height

		// Ensure the changes are made from UI thread. Both precomputed layout params are applied in
		// one UI-thread pass, so the image and the mask never differ in size.
		zones.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				zones.imageView.setLayoutParams(imageViewParams);
				zones.maskingSurface.setLayoutParams(newParams);
			}
		});
	}

	/**
	 * Static entry point used by the layout listener; it only forwards to loadThumbnail.
	 */
	static void loadThumbnailFor(ActivitySetDetectionZones zones, String url) {
		zones.loadThumbnail(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_motion_mask);

		Analytics.logPageView("detection_zones_v");
		
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.header);
		HeaderBar header = new HeaderBar(rel, this);

		header.setCenterTextVisibility(View.VISIBLE);

		TextView textGo = header.centerText;
		TextView textHint = (TextView) findViewById(R.id.textHint);

		imageView = (ImageView) findViewById(R.id.imageView);
		maskingSurface = (PelvilorMaskingSurface) findViewById(R.id.surfaceView);

		// The activity is passed as the status listener, so onLoaded, onModeChanged and
		// onSettingsChanged below receive its callbacks.
		deviceSettings = new DeviceSettingsSync(BaseActivity.currentGroup, this, this);
		preferences = deviceSettings.getPreferences();
		maskingSurface.setPreferences(preferences);
		maskingSurface.setLocalDevice(deviceSettings.isLocalDevice());

		Typeface tfMuseo500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
		Typeface tfMuseo300 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");

		textGo.setTypeface(tfMuseo500);
		textGo.setText(AppUtils.getStringOrEmpty(this,R.string.detection_zones));	
		
		if(textHint != null){
			textHint.setTypeface(tfMuseo300);
			textHint.setText(R.string.draw_mask_dont_monitor);
		}

		// The surface handles its own touches; the resize thread in loadThumbnail reads its
		// touchDown flag.
		maskingSurface.setOnTouchListener(maskingSurface);

		imageView.setBackgroundColor(Color.BLACK);
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// The listener stays registered, so this flag makes every later layout pass return at
			// once.
			private boolean laidOut = false;

			@Override
			public final void onGlobalLayout() {
				if (!laidOut) {
					// Starts at 4:3 before any bitmap is known; loadThumbnail later resizes to the
					// real ratio.
					ActivitySetDetectionZones.resizeViews(ActivitySetDetectionZones.this, 1.3333334F);

					laidOut = true;

					if(deviceSettings.isLocalDevice()){
						imageView.setImageBitmap(ThumbnailGenerator.getScaledBitmap());
					} else {
						try{
							// The URL is built from the current group's fields and the auth token;
							// any exception here is ignored, and the capture request below is
							// still sent.
							String url = ActivitySetDetectionZones.getCurrentGroup().motionThumbsKey + "/" + "getthumb" + "/" + ActivitySetDetectionZones.getCurrentGroup().deviceId + "/" + ActivitySetDetectionZones.getCurrentGroup().lastThumb + "/" + AccountManager.instance.authToken;
							ActivitySetDetectionZones.loadThumbnailFor(ActivitySetDetectionZones.this, url);

						} catch(Exception e){
						}

						// Sends the capturestill device request off the UI thread.
						new CaptureStillTask().execute();

					}
				}
			}
		});

		// A local front-facing camera is shown mirrored horizontally.
		if(preferences.getBoolean("FrontFacingCamera", false) && (deviceSettings.isLocalDevice())){
			imageView.setScaleX(-1);

		}

		// Requests settings only on the first open; onBackPressed clears the flag so the next open
		// requests them again.
		if(!AccountManager.instance.initialized){
			deviceSettings.requestSettings(true);
			AccountManager.instance.initialized = true;
		}


	}

	/**
	 * The loader's onLoadingStarted callback sets thumbLoading and the other callbacks clear it. A
	 * call made while a load is running is dropped.
	 */
	private void loadThumbnail(final String stillUrl){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(!thumbLoading){
					
					ImageLoaderProvider.getImageLoader().displayImage(stillUrl, new ImageViewAware(imageView), null, new ImageLoadingListener(){
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							thumbLoading = true;		
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							thumbLoading = false;	
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
							// Polls every 100 ms until touchDown is false, then resizes to the
							// bitmap's ratio, so the mask never changes size mid-stroke. A 640x480
							// bitmap gives 1.3333334.
							new Thread(){
								public void run(){
									
									boolean done = false;
									
									// Wait until the user is not touching the mask before resizing
									while(!done){
										if(!maskingSurface.touchDown){
											resizeViews(ActivitySetDetectionZones.this, (float) bitmap.getWidth() / (float) bitmap.getHeight());
											done = true;
										}
										
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
									}
									
								}
							}.start();
							
							// Cleared at once, before the resize thread finishes, so a new load
							// can start while a resize is still waiting.
							thumbLoading = false;		
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							thumbLoading = false;	
						}					});
				}
			}
		});
		

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		AccountManager.instance.initialized = false;

		// A read-only settings sync skips saving and sending entirely.
		if(!deviceSettings.readOnly){

			//save element
			maskingSurface.saveMasks();

			zonesSaved = true;
			
			// The back grid is used unless FrontFacingCamera is stored and true, in which case the
			// front grid key is sent.
			String pref = "motionGridBack";
			if(preferences.contains("FrontFacingCamera")){
				boolean frontCameraOn = AppUtils.getBooleanPreference("FrontFacingCamera", preferences);
				pref = (frontCameraOn) ? "motionGridFront" : "motionGridBack";
			}

			// LastSetBy is committed before sendSettings so that the value sent is the current
			// user.
			deviceSettings.getEditor().putString("LastSetBy", deviceSettings.getCurrentUser()).commit();
			deviceSettings.sendSettings(new String[] {pref, "LastSetBy"});
		} 

	}

	@Override
	public void onPause() {

		super.onPause();

		// Sync stops while paused; onResume reconnects it through connectWith.
		deviceSettings.stop();
	}

	@Override
	public void onResume() {

		super.onResume();

		connectWith("events", deviceSettings);

	}

	final class CaptureStillTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			AppUtils.sendDeviceRequest(getCurrentGroup(), "/" + "capturestill");
			return null;
		}

	}

	@Override
	public void onLoaded() {

		// Local devices show the generated bitmap, so only remote stills are fetched here.
		if(!deviceSettings.isLocalDevice()){

					String stillUrl = BaseActivity.currentGroup.motionThumbsKey + "/" + "getstill" + "/" + BaseActivity.currentGroup.deviceId + "/" + BaseActivity.currentGroup.lastStill + "/" + AccountManager.instance.authToken;  

					String stillId = BaseActivity.currentGroup.lastStill;
		
					// Reloads only when the still id differs from the last one seen by any
					// instance.
					if(!TextUtils.equals(lastStill, stillId)){
						loadThumbnail(stillUrl);
					}
					lastStill = BaseActivity.currentGroup.lastStill;
			
		}
	}

	@Override
	public void onModeChanged(boolean independantMode) {
		maskingSurface.reloadMask();		
	}

	@Override
	public void onSettingsChanged() {
		maskingSurface.reloadMask();		
	}
}
