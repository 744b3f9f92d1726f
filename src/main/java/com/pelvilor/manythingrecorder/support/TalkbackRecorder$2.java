package com.pelvilor.manythingrecorder.support;

import android.media.MediaRecorder;

/**
 * Stops recording on an unknown info event or when the duration or file-size limit is reached.
 * Other info codes are ignored.
 */
public final class TalkbackRecorder$2 implements MediaRecorder.OnInfoListener {
    final TalkbackRecorder recorder;

    public TalkbackRecorder$2(TalkbackRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what){
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                recorder.stopRecording();
                break;
        }
    }
}
