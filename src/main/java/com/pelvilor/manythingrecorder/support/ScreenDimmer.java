package com.pelvilor.manythingrecorder.support;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.ixvaza.streaming.gl.SurfaceView;

/**
 * ScreenDimmer$1 shows the overlay; dim() hides it again and restores the system brightness, and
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

    // Restores the system screen brightness and hides the overlay
    public void dim(){
        surfaceView.e = false;
        // Every call resets lastTouchTime.
        lastTouchTime = System.currentTimeMillis();
        final WindowManager.LayoutParams params = this.activity.getWindow().getAttributes();
        // -1 is used when the brightness setting cannot be read.
        params.screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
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
