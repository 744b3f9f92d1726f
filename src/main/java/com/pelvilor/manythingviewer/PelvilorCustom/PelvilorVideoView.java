package com.pelvilor.manythingviewer.PelvilorCustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of the event and clip media cell (videoView1 in layout_pelvilor_media_cell). It is
 * the platform VideoView; VideoProgressController drives its progress bar.
 */
public class PelvilorVideoView extends VideoView {

    public PelvilorVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
