/*
 * Records short talkback clips from the microphone and plays talkback audio fetched from the
 * server. An instance records in one of two modes chosen by stopMode, which defaults to 2. Mode 2
 * lets MediaRecorder write AAC in MPEG-4 straight to outputPath. Mode 1 captures PCM with
 * AudioRecord into a chunked raw file on RecordingThread, and once stopped encodes it with
 * MediaCodec on a feed thread and muxes it to outputPath on a mux thread. On success either path
 * hands the file to onRecordingSaved when a callback is set. The static side downloads talkback
 * audio, reports its time to a TimeListener, and plays it through one shared MediaPlayer guarded
 * by playLock and canPlay.
 */
package com.pelvilor.manythingrecorder.support;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class TalkbackRecorder {

    public MediaRecorder mediaRecorder;
    public AudioRecord audioRecord;
    /**
     * Mode 1 only: twice the AudioRecord minimum. It sizes the capture buffer, each chunk read and
     * the encoder's maximum input, so every chunk fits one encoder input buffer.
     */
    public int bufferSize;
    public File outputFile;
    /**
     * Computed once at class load; it is an empty string if the storage directory is not found.
     */
    public static String outputPath = getOutputPath();
    public Thread recordThread;
    public RecordCallback callback;
    public VolumeLevelCallback volumeCallback;
    private static final String tag = TalkbackRecorder.class.getSimpleName();
    //1: interrupt the record thread; 2: stop the media recorder, saving the audio file
    public int stopMode;
    /**
     * Static player state is shared by every instance; playLock guards playRecording, but
     * stopPlayback runs without it.
     */
    private static volatile MediaPlayer mediaPlayer;
    private static long lastPlayTime;
    private static Object playLock = new Object();
    private static volatile File lastPlayedFile;
    /**
     * False while a clip plays; stopPlayback sets it back.
     */
    private static boolean canPlay = true;
    private static TimeListener timeListener;

    public interface TimeListener {
        void onTimestamp(long secondsSinceEpoch);
    }

    private final int sampleRate = 44100;
    File recordFile;
    private FileInputStream fileInput;
    FileOutputStream fileOutput;

    private final int bitRate = 16000;
    private MediaCodec encoder;

    /**
     * Four-byte marker written before every raw chunk; the feed thread skips it without checking
     * its value.
     */
    final byte[] dataTag = new byte[]{100, 97, 116, 97};
    private Thread feedThread;
    private Thread muxThread;

    private Object stopLock = new Object();


    //recordCallback is notified when the recording file is saved
    public TalkbackRecorder(RecordCallback recordCallback) {
        this.callback = recordCallback;
        stopMode = 2;
        // Points at the output path, so playRecording(context, null) replays whatever was last
        // saved there.
        lastPlayedFile = new File(getOutputPath());
    }

    public interface RecordCallback {
        void onRecordingStarted();
        void onRecordingSaved(File file);
    }

    //volumeLevelCallback is given the microphone level (0..100) while recording
    public TalkbackRecorder(VolumeLevelCallback volumeLevelCallback) {
        // Used for level metering only; no saved-file callback is set.
        this((RecordCallback) null);
        this.volumeCallback = volumeLevelCallback;
    }

    public interface VolumeLevelCallback {
        void onLevelChanged(double volumeLevel);
    }

    public boolean recording = false;

    /**
     * Starts recording in the current stop mode, unless already recording: 1 captures raw PCM on a
     * RecordingThread, 2 records AAC to outputPath. In mode 2 the microphone level is polled every
     * 100 ms and reported to the volume callback until the recording stops.
     */
    public final void start(){
        if (!recording) {
            // Mode 1 sets recording only once RecordingThread runs, not here.
            if (1 == stopMode) {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                audioRecord.startRecording();
                outputFile = new File(outputPath);
                recordThread = new RecordingThread();
                recordThread.start();
            } else if (2 == stopMode) {
                outputFile = new File(outputPath);
                // Any earlier file at the shared path is removed before recording.
                if (outputFile.exists()) outputFile.delete();
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setOutputFile(outputFile.getPath());
                mediaRecorder.setOnInfoListener(new InfoListener());
                mediaRecorder.setOnErrorListener(new ErrorListener());
                try {
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                    // Set only after start() returns, so an IOException leaves it not recording.
                    recording = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaRecorder.release();
                }
                if (recording && volumeCallback != null) {
                    new Thread(){
                        @Override
                        public void run() {
                            try {
                                // The loudest amplitude since the last poll, 0..32767, scaled to
                                // 0..100. A released recorder throws, which also ends the loop.
                                while (recording) {
                                    // For example, an amplitude of 16384 reports about 50.0.
                                    volumeCallback.onLevelChanged(mediaRecorder.getMaxAmplitude() * 100.0 / 32767);
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {
                                e.toString();
                            }
                        }
                    }.start();
                }
            }
        }
    }

    //Stops the recording in either stop mode (1 or 2)
    public final void stopRecording(){
        if (recording) {
            try {
                // Recording goes on for these 800 ms, and the calling thread, including
                // InfoListener and ErrorListener, is blocked meanwhile.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (1 == stopMode) {
                // Ends the capture loop in RecordingThread. Its finally block starts the
                // encoder, and the saved callback then comes from the mux thread, not from here.
                recordThread.interrupt();
            } else if (2 == stopMode) {
                try{
                    // MediaRecorder.stop() throws if no valid audio was captured. The exception is
                    // ignored, and the callback below still gets outputFile.
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                } catch (Exception e){}

                //This may be invoked twice, so only notify while still recording
                synchronized (stopLock) {
                    if (recording) {
                        if (callback != null) {
                            callback.onRecordingSaved(outputFile);
                        }
                        recording = false;
                    }
                }
            }
        }
    }

    public static void setTimeListener(TimeListener listener){
        timeListener = listener;
    }

    /**
     * Recomputed on each call, whereas outputPath keeps its class-load value; downloadAudio and
     * the constructor use this fresh value.
     */
    private static String getOutputPath(){
        String outputPath = "";
        try {
            outputPath = MetadataQueue.getStorageDir("/talkback").getPath() + "/record.mp4";
        } catch (FileNotFoundException e) {
            e.toString();
        }
        return outputPath;
    }

    public static void playRecording(final Context context, File file){
        synchronized (playLock){
            // Calls are dropped while AppUtils.hasElapsed is false for maxConcurrent × 1000 and
            // lastPlayTime. Every call that passes updates lastPlayTime, even when nothing ends up
            // playing.
            if(!AppUtils.hasElapsed(AppConstants.maxConcurrent * 1000, lastPlayTime)){
                return;
            }
            lastPlayTime = System.currentTimeMillis();
            // A new clip starts only when no player is playing and canPlay is true; a null file
            // falls back to lastPlayedFile.
            if((mediaPlayer == null || !mediaPlayer.isPlaying()) && canPlay){
                if (file == null){
                    file = lastPlayedFile;
                }
                if(file != null && file.exists()){
                    // create() prepares the player and returns null on failure, in which case no
                    // state changes.
                    mediaPlayer = MediaPlayer.create(context, Uri.parse(file.getPath()));
                    if(mediaPlayer != null){
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                stopPlayback();
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // Returning false makes MediaPlayer also call the completion
                                // listener, so stopPlayback can run twice. The second run finds
                                // mediaPlayer null, so each step throws and is caught.
                                stopPlayback();
                                return false;
                            }
                        });
                        canPlay = false;
                        lastPlayedFile = file;
                        mediaPlayer.setVolume(1, 1);
                        mediaPlayer.start();
                    }
                }

            }
        }
    }

    /**
     * Waits a second, then stops, resets and releases the player, each step in its own try so one
     * failure does not skip the rest. It then clears the player and re-enables playback.
     */
    static void stopPlayback(){
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.toString();
        }
        try {mediaPlayer.stop();} catch (Exception e){e.toString();} try{mediaPlayer.reset();} catch (Exception e){e.toString();}  try {mediaPlayer.release();} catch (Exception e){e.toString();}
        mediaPlayer = null;
        canPlay = true;
    }

    public static File downloadAudio(String logger, String UserID){
        String downloadUrl = logger + "/gettalkbackaudio"
                + "?uid=" + UserID
                + "&" + "token=" + AccountManager.instance.authToken;
        // fetchAndPlay treats a null result as no audio.
        return PelvilorHttpClient.downloadFile(downloadUrl, getOutputPath());
    }

    public static void fetchAndPlay(final Context context){
        // Runs off the caller's thread because of the network download, and does nothing unless a
        // TimeListener is set. For a downloaded file it reports the time and queues a talkback
        // alert only when no alert is in progress, but it plays the file either way.
        Thread inetThread = new Thread(){
            @Override
            public void run() {
                if(timeListener != null){
                    File file = downloadAudio(UserSession.instance.logger, UserSession.instance.userId);
                    if(file != null && timeListener != null){
                        if(!ActivityCamera.alertInProgress) {
                            // Seconds since the epoch, so 1234567 ms gives 1234; the listener and
                            // the alert event share this value.
                            long time = System.currentTimeMillis() / 1000;
                            timeListener.onTimestamp(time);
                            JSONObject alr = MetadataQueue.INSTANCE.eventFactory.talkbackAlertEvent(time);
                            MetadataQueue.INSTANCE.addEvent(alr, true);
                        }
                        playRecording(context, file);
                    }
                }
            }
        };
        inetThread.start();
    }

    final void startEncoder() throws IOException {
        // AAC-LC at 16 kbit/s, mono, 44100 Hz, matching the PCM captured in mode 1.
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // Feeds the raw file chunk by chunk: an 8-byte header of the marker and the length, then
        // that many PCM bytes. totalLength counts header and data, so a 4096-byte chunk advances
        // it by 4104, and the loop ends once it reaches the file length.
        feedThread = new Thread(){
            @Override
            public void run() {
                boolean eosQueued = false;
                try {
                    fileInput = new FileInputStream(recordFile);
                    int totalLength = 0;
                    ByteBuffer[] inputBuffers = encoder.getInputBuffers();

                    while(totalLength < recordFile.length()){
                        // The timeout is in microseconds; when it expires nothing is read and the
                        // loop retries.
                        int inputBufferIndex = encoder.dequeueInputBuffer(AppConstants.maxItems * 1000);
                        if (inputBufferIndex >= 0) {
                            byte[] header = new byte[dataTag.length + 4];
                            totalLength += fileInput.read(header);

                            byte[] sizeBytes = {header[4], header[5], header[6], header[7]};
                            ByteBuffer sizeBuffer = ByteBuffer.wrap(sizeBytes);
                            // ByteBuffer is big-endian by default, matching putInt in
                            // RecordingThread. For example, bytes 00 00 10 00 give 4096.
                            int size = sizeBuffer.getInt();

                            byte[] audioBuffer = new byte[size];
                            totalLength += fileInput.read(audioBuffer);

                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            inputBuffer.put(audioBuffer);
                            // Presentation times come from the clock at feeding time, not from the
                            // sample count.
                            encoder.queueInputBuffer(inputBufferIndex, 0, size, System.nanoTime() / 1000, 0);
                        }
                    }
                    // Marks the end of the input so the mux thread drains the encoder, then stops.
                    int eosIndex = -1;
                    while (eosIndex < 0) {
                        eosIndex = encoder.dequeueInputBuffer(AppConstants.maxItems * 1000);
                    }
                    encoder.queueInputBuffer(eosIndex, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    eosQueued = true;
                } catch (FileNotFoundException e) {
                    e.toString();
                } catch (IOException e) {
                    e.toString();
                } finally {
                    IoUtils.closeQuietly(fileInput);
                    // If no end-of-stream buffer was queued, the mux thread stops only through
                    // this interrupt.
                    if (!eosQueued) muxThread.interrupt();
                    feedThread.interrupt();
                }
            }
        };

        // Drains encoder output into an MPEG-4 file at outputPath until the end-of-stream buffer
        // or an interrupt. It then stops and releases the muxer and encoder and reports
        // outputFile.
        muxThread = new Thread(){
            @Override
            public void run() {
                try {
                    MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
                    int audioTrackIndex = 0;
                    MediaFormat format = null;
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    while (!Thread.interrupted()){
                        ByteBuffer outputBuffer = null;

                        // Waits up to half a second (500000 µs); a timeout leaves outputBuffer
                        // null and the loop polls again.
                        int index = encoder.dequeueOutputBuffer(bufferInfo, 500000);
                        if (index >= 0) {
                            // outputBuffers is fetched at start and refreshed by
                            // INFO_OUTPUT_BUFFERS_CHANGED.
                            outputBuffer = outputBuffers[index];
                            outputBuffer.position(0);
                        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = encoder.getOutputBuffers();
                            outputBuffer = null;
                        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            format = encoder.getOutputFormat();
                            audioTrackIndex = muxer.addTrack(format);
                            muxer.start();
                            format.toString();
                        }

                        if(outputBuffer != null){
                            if(format != null && bufferInfo.size > 0){
                                muxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo);
                            }
                        }

                        // Every dequeued buffer is returned to the encoder, whether written or
                        // not.
                        if (outputBuffer != null){
                            encoder.releaseOutputBuffer(index, false);
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                break;
                            }
                        }
                    }

                    // stop() is only valid on a started muxer, hence the format check.
                    if (format != null){
                        try {
                            muxer.stop();
                        } catch (IllegalStateException e2){}
                    }
                    try {
                        muxer.release();
                    } catch (IllegalStateException e3){}
                    try {
                        encoder.stop();
                    } catch (IllegalStateException e4){}
                    encoder.release();
                    // An IOException while creating the muxer skips this, so no callback fires
                    // then.
                    if (callback != null){
                        callback.onRecordingSaved(outputFile);
                    }
                    recording = false;

                }catch (FileNotFoundException e) {
                    e.toString();
                } catch (IOException e) {
                    e.toString();
                }
            }
        };

        feedThread.start();
        muxThread.start();
    }

    /**
     * Writes raw audio chunks, each prefixed by the data tag and its length, then encodes the file.
     * Captures until interrupted, then always starts encoding in the finally block, even after an
     * IOException.
     */
    public final class RecordingThread extends Thread {
        final TalkbackRecorder recorder = TalkbackRecorder.this;

        @Override
        public final void run() {
            try {
                recorder.recording = true;
                // The raw file sits next to outputPath, with .raw appended.
                recorder.recordFile = new File(TalkbackRecorder.outputPath + ".raw");
                // Any earlier raw file is removed before writing.
                if(recorder.recordFile.exists()) recorder.recordFile.delete();
                recorder.fileOutput = new FileOutputStream(recorder.recordFile);

                // Interrupting ends the loop at the next check, after the current read returns;
                // each pass allocates a fresh buffer.
                while(!Thread.interrupted()){
                    byte[] audioBuffer = new byte[recorder.bufferSize];
                    // Each chunk is the tag, then the count returned by read as 4 big-endian bytes,
                    // then that many bytes of the buffer.
                    int size = recorder.audioRecord.read(audioBuffer, 0, recorder.bufferSize);
                    recorder.fileOutput.write(recorder.dataTag);
                    recorder.fileOutput.write(ByteBuffer.allocate(4).putInt(size).array());
                    recorder.fileOutput.write(audioBuffer, 0, size);
                }
            } catch (IOException e) {
                e.toString();
            }
            finally {
                IoUtils.closeQuietly(recorder.fileOutput);
                recorder.audioRecord.stop();
                recorder.audioRecord.release();

                try {
                    // startEncoder only starts the feed and mux threads and returns, so recording
                    // turns false below before the encoded file exists. onRecordingSaved, not this
                    // flag, signals the finished file.
                    recorder.startEncoder();
                } catch (IOException e) {
                    e.toString();
                }
                recorder.recording = false;
            }
        }
    }

    public final class InfoListener implements MediaRecorder.OnInfoListener {
        final TalkbackRecorder recorder = TalkbackRecorder.this;

        @Override
        public final void onInfo(MediaRecorder mr, int what, int extra) {
            // Unknown info and the recorder's duration or file-size limits all end the recording
            // through stopRecording.
            switch (what){
                case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                    recorder.stopRecording();
                    break;
            }
        }
    }

    public final class ErrorListener implements MediaRecorder.OnErrorListener {
        final TalkbackRecorder recorder = TalkbackRecorder.this;

        @Override
        public final void onError(MediaRecorder mr, int what, int extra) {
            // A dead media server or an unknown error stops the recording; in mode 2 stopRecording
            // still reports outputFile.
            switch (what){
                case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                    recorder.stopRecording();
                    break;
            }
        }
    }
}
