package com.pelvilor.manythingviewer.Activities;

import android.widget.FrameLayout;

/**
 * Applies both precomputed layout params in one UI-thread pass, so the image and the mask never
 * differ in size.
 */
final class ActivitySetDetectionZones$1 implements Runnable{
    final ActivitySetDetectionZones zones;
    final FrameLayout.LayoutParams imageParams;
    final FrameLayout.LayoutParams maskParams;
    
    ActivitySetDetectionZones$1(ActivitySetDetectionZones detectionZones, android.widget.FrameLayout.LayoutParams imageViewParams, android.widget.FrameLayout.LayoutParams newParams){
        this.zones = detectionZones;
        this.imageParams = imageViewParams;
        this.maskParams = newParams;
    }

    @Override
    public final void run() {
        zones.imageView.setLayoutParams(imageParams);
        zones.maskingSurface.setLayoutParams(maskParams);
    }
}
