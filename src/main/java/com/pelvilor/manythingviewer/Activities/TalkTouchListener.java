/*
 * Drives a press-and-hold talk button. On press it checks the current group's status, version
 * support and permissions, and shows a dialog or asks for permissions if a check fails. Otherwise
 * it puts the button in its active look, starts audio capture by setting the shared recorder's
 * fields directly, and launches a progress thread. On release or cancel it restores the button,
 * shows a transmitting label and launches a pause thread. It shares the activity's talkInProgress
 * and talkActive flags, and talkActive, set only on a successful press, gates the release path.
 */
package com.pelvilor.manythingviewer.Activities;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvilor.manythingrecorder.support.TalkbackRecorder;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.io.File;
import java.io.IOException;

final class TalkTouchListener implements View.OnTouchListener {
    /**
     * Activity whose views and flags this listener reads and changes.
     */
    final ActivityCoverFlowStream stream;
    /**
     * Recorder whose fields are set here instead of through its own methods, so mode, buffer and
     * file state live on this object.
     */
    final TalkbackRecorder talkbackRecorder;

    TalkTouchListener(ActivityCoverFlowStream stream, TalkbackRecorder talkbackRecorder) {
        this.stream = stream;
        this.talkbackRecorder = talkbackRecorder;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The cast assumes the listener is attached to a RelativeLayout; any other view throws
        // ClassCastException.
        RelativeLayout layout = (RelativeLayout) v;

        // Actions other than down, up and cancel, such as ACTION_MOVE, fall through and are only
        // consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // A press is ignored while a previous talk is still in progress.
                if (!this.stream.talkInProgress) {
                    Analytics.logButtonClick("device_dtls_talk_b");
                    // Checks run in order offline, standby, version, permissions; the first one
                    // that fails ends the press, so recording never starts and talkActive stays
                    // false.
                    if (ActivityCoverFlowStream.getCurrentGroup().status == Device.Status.OFFLINE) {

                        this.stream.showDialog(AppUtils.getStringOrEmpty(this.stream, R.string.camera_offline),
                                AppUtils.getStringOrEmpty(this.stream, R.string.camera_offline_ensure_power), 0);

                        Analytics.logPopupView("device_dtls_talk_offline_p");
                    } else if (ActivityCoverFlowStream.getCurrentGroup().status == Device.Status.STANDBY) {

                        this.stream.showDialog(AppUtils.getStringOrEmpty(this.stream, R.string.standby_mode),
                                AppUtils.getStringOrEmpty(this.stream, R.string.camera_standby_start_recording), 0);

                        Analytics.logPopupView("device_dtls_talk_stby_p");
                    } else if (!ActivityCoverFlowStream.isVersionSupported(ActivityCoverFlowStream.getCurrentGroup())) {

                        this.stream.showDialog(AppUtils.getStringOrEmpty(this.stream, R.string.update_required),
                                AppUtils.getStringOrEmpty(this.stream, R.string.activity_coverflow_stream_talkback_update_required_text), 0);

                        Analytics.logPopupView("device_dtls_talk_upgrade_p");
                    } else if (!AppUtils.hasPermissions(this.stream, this.stream.permissions)) {
                        // Below API level M no request is made, so the press has no further
                        // effect.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(this.stream, stream.permissions, 0);
                        }
                    } else {
                        if (AppUtils.hasPermissions(this.stream, this.stream.permissions)) {
                            layout.setBackgroundResource(R.drawable.pelvilor_button_green_darker);
                            this.stream.pressButtonText.setVisibility(View.GONE);
                            this.stream.talkProgressBar.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.stream.micButton.getLayoutParams();
                            // Places the mic button under the progress bar; the release branch
                            // moves it back under the press text.
                            params.addRule(RelativeLayout.BELOW, R.id.talkProgressBar);
                            this.stream.micButton.setLayoutParams(params);
                            // Setting this flag lets the later ACTION_UP or ACTION_CANCEL run the
                            // release branch.
                            this.stream.talkActive = true;
                            this.stream.talkProgressBar.setProgress(0);
                            TalkbackRecorder recorder = this.talkbackRecorder;
                            // If the recorder is already recording, no new capture starts, but the
                            // progress thread below still runs.
                            if (!recorder.recording) {
                                // mode 1 captures raw PCM, mode 2 records an AAC file
                                if (1 == recorder.stopMode) {
                                    // The buffer is twice the platform minimum for 44.1 kHz mono
                                    // 16-bit PCM, which gives the reading thread some slack.
                                    recorder.bufferSize = AudioRecord.getMinBufferSize(44100,
                                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
                                    recorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recorder.bufferSize);
                                    recorder.audioRecord.startRecording();
                                    // Mode 1 starts the reader thread without setting recording or
                                    // calling the callback here.
                                    recorder.recordThread = recorder.new RecordingThread();
                                    recorder.recordThread.start();
                                } else if (2 == recorder.stopMode) {
                                    recorder.outputFile = new File(TalkbackRecorder.outputPath);
                                    // A leftover file from an earlier talk is deleted so the new
                                    // recording starts from an empty file.
                                    if (recorder.outputFile.exists()) {
                                        recorder.outputFile.delete();
                                    }
                                    recorder.mediaRecorder = new MediaRecorder();
                                    recorder.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                    recorder.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                    recorder.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                    recorder.mediaRecorder.setAudioChannels(1);
                                    // The limit is in milliseconds, so 10 seconds would give
                                    // 10000; reaching it is reported through the InfoListener.
                                    recorder.mediaRecorder.setMaxDuration(AppConstants.maxTalkbackSeconds * 1000);
                                    recorder.mediaRecorder.setOutputFile(recorder.outputFile.getPath());
                                    recorder.mediaRecorder.setOnInfoListener(recorder.new InfoListener());
                                    recorder.mediaRecorder.setOnErrorListener(recorder.new ErrorListener());
                                    try {
                                        // MediaRecorder must be prepared before start. The
                                        // recording flag and the callback happen only after both
                                        // succeed.
                                        recorder.mediaRecorder.prepare();
                                        recorder.mediaRecorder.start();
                                        if (recorder.callback != null) {
                                            recorder.callback.onRecordingStarted();
                                        }
                                        recorder.recording = true;
                                    } catch (IOException e) {
                                        // On a failed prepare or start the recorder is released
                                        // and recording stays false.
                                        recorder.mediaRecorder.release();
                                        e.printStackTrace();
                                    }
                                }
                            }
                            (new Thread(new TalkProgressRunnable(TalkTouchListener.this))).start();
                        }
                    }
                }
                break;
            // Cancel is handled like release, so a gesture the system takes away still ends the
            // talk.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // This only runs if the press actually activated talk, so releases after a failed
                // check or dialog change nothing.
                if (this.stream.talkActive) {
                    layout.setBackgroundResource(R.drawable.pelvilor_button_green_lighter);
                    this.stream.talkActive = false;
                    this.stream.pressButtonText.setVisibility(View.VISIBLE);
                    this.stream.talkButtonProgressBar.setVisibility(View.VISIBLE);
                    this.stream.talkProgressBar.setVisibility(View.GONE);
                    this.stream.micButtonText.setVisibility(View.GONE);
                    this.stream.pressButtonText.setText(AppUtils.getStringOrEmpty(this.stream, R.string.transmitting___));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.stream.micButton.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, R.id.pressButtonText);
                    this.stream.micButton.setLayoutParams(params);
                    (new Thread(new TalkPauseRunnable(TalkTouchListener.this))).start();
                }
                break;
        }
        // Returning true consumes every event, which keeps the later up and cancel events of the
        // same gesture coming to this view.
        return true;
    }
}
