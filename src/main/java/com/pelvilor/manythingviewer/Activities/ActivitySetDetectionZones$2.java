package com.pelvilor.manythingviewer.Activities;

import android.view.ViewTreeObserver;

import com.pelvilor.manythingrecorder.support.ThumbnailGenerator;
import com.pelvilor.manythingviewer.Classes.AccountManager;

/**
 * Acts only on the first layout pass, once the image view has a measured size.
 */
final class ActivitySetDetectionZones$2 implements ViewTreeObserver.OnGlobalLayoutListener {

	private boolean laidOut = false;
	
	final ActivitySetDetectionZones zones;
	
	ActivitySetDetectionZones$2(ActivitySetDetectionZones detectionZones){
        this.zones = detectionZones;
    }
	
	@Override
	public final void onGlobalLayout() {
		// The listener stays registered, so laidOut keeps later passes from acting.
		if (!laidOut) {
			// Assumes 4:3 until a real still arrives and resizes the views.
			ActivitySetDetectionZones.resizeViews(zones, 1.3333334F);

			laidOut = true;

			if(ActivitySetDetectionZones.getCurrentGroup().localDevice){
				zones.imageView.setImageBitmap(ThumbnailGenerator.getScaledBitmap());
			} else {
				// Failures while building the URL are ignored, and the capture request is still
				// sent.
				try{
					String url = ActivitySetDetectionZones.getCurrentGroup().serverUrl + "/" + "getthumb" + "/" + ActivitySetDetectionZones.getCurrentGroup().groupId + "/" + ActivitySetDetectionZones.getCurrentGroup().thumbId + "/" + AccountManager.instance.authToken;
					ActivitySetDetectionZones.loadThumbnailFor(zones, url);
					
				} catch(Exception e){
				}

				zones.new CaptureStillTask().execute();

			}
		} 
	}
}
