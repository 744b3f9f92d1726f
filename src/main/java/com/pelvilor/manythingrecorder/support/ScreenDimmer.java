package com.pelvilor.manythingrecorder.support;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.ixvaza.streaming.gl.SurfaceView;

/**
 * dimIfIdle() shows the overlay; dim() hides it again and restores the system brightness, and
 * dimmed tracks which state applies.
 */
public final class ScreenDimmer{

    final LinearLayout overlay;
    public final Activity activity;
    long lastTouchTime;
    boolean dimmed = false;
    public long dimTime;
    final SurfaceView surfaceView;

    public ScreenDimmer(LinearLayout overlay, Activity activity, SurfaceView surfaceView){
        this.overlay = overlay;
        this.activity = activity;
        this.surfaceView = surfaceView;
        // lastTouchTime starts at construction, before any touch.
        lastTouchTime = System.currentTimeMillis();
    }

    // Once the screen has been left untouched for dimTime (0 never dims), turns the brightness down
    // and shows the overlay; a tap on it calls dim().
    public void dimIfIdle(){
        if (!dimmed && dimTime != 0 && System.currentTimeMillis() > lastTouchTime + dimTime) {
            final WindowManager.LayoutParams params = this.activity.getWindow().getAttributes();
            params.screenBrightness = 0f;
            final ScreenDimmer dimmer = this;
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // Apply the window attributes
                    dimmer.activity.getWindow().setAttributes(params);
                    // Show the overlay layout
                    dimmer.overlay.setVisibility(View.VISIBLE);
                    // Any earlier listener is replaced so a tap on the overlay calls dim(), which hides it and
                    // restores brightness.
                    dimmer.overlay.setOnClickListener(null);
                    dimmer.overlay.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            dimmer.dim();
                        }
                    });
                    // Set last, so dimmed is true only once the overlay is visible.
                    dimmer.dimmed = true;
                }
            });
        }
    }

    // Restores the system screen brightness and hides the overlay
    public void dim(){
        surfaceView.e = false;
        // Every call resets lastTouchTime.
        lastTouchTime = System.currentTimeMillis();
        final WindowManager.LayoutParams params = this.activity.getWindow().getAttributes();
        // The system value is 0..255 and the window wants 0..1; -1 (unreadable) gives a negative
        // value, which means the system brightness.
        params.screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1) / 255f;
        // Window and view changes run on the UI thread, and dimmed turns false only after they
        // apply.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().setAttributes(params);
                overlay.setVisibility(View.GONE);
                dimmed = false;
            }
        });
    }
}
