package com.pelvilor.manythingrecorder.support;

import android.view.View;
import android.view.WindowManager;

final class ScreenDimmer$1 implements Runnable{
    final ScreenDimmer dimmer;
    final WindowManager.LayoutParams params;

    ScreenDimmer$1(ScreenDimmer dimmer, WindowManager.LayoutParams params){
        this.dimmer = dimmer;
        this.params = params;
    }

    @Override
    public void run(){
        // Apply the window attributes
        this.dimmer.activity.getWindow().setAttributes(this.params);
        // Show the overlay layout
        this.dimmer.overlay.setVisibility(View.VISIBLE);
        // Any earlier listener is replaced so a tap on the overlay calls dim(), which hides it and
        // restores brightness.
        this.dimmer.overlay.setOnClickListener(null);
        this.dimmer.overlay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dimmer.dim();
            }
        });
        // Set last, so dimmed is true only once the overlay is visible.
        dimmer.dimmed = true;
    }
}
