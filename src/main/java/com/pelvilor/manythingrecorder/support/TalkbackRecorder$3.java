package com.pelvilor.manythingrecorder.support;

import android.media.MediaRecorder;

/**
 * Stops recording when the media server dies or the recorder reports an unknown error. Other error
 * codes are ignored.
 */
public final class TalkbackRecorder$3 implements MediaRecorder.OnErrorListener {
    final TalkbackRecorder recorder;

    public TalkbackRecorder$3(TalkbackRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onError(MediaRecorder mr, int what, int extra) {
        switch (what){
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                recorder.stopRecording();
                break;
        }
    }
}
