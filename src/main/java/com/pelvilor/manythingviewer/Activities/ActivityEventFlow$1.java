package com.pelvilor.manythingviewer.Activities;

import android.graphics.Bitmap;

import com.pelvilor.manythingviewer.R;

final class ActivityEventFlow$1 extends com.c.a.b.f.c {
    ActivityEventFlow$1(ActivityEventFlow flow1) {
        super();
        flow = flow1;
    }

    @Override
    public final void a() {
        // Puts the no-camera placeholder into the cell thumbnail.
        flow.cellThumbnail.setImageResource(R.drawable.nocamera);
    }

    @Override
    public final void a(Bitmap bitmap) {
    }

    @Override
    public final void b() {
        // 8 is View.GONE, so the playback progress bar stops taking layout space.
        flow.playbackProgressBar.setVisibility(8);
    }

    final ActivityEventFlow flow;
}
