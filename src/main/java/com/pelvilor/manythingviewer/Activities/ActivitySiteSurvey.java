/*
 * Measures upload bandwidth by posting zero-filled files of growing size to the configured S3
 * bucket, then turns the average rate into how many cameras fit at a low and a high frame rate.
 * onCreate builds the screen and starts a plain thread running runUploadSurvey. That loop calls
 * uploadVideo, which writes the file through createDummyFile, once per size and times each call
 * from startTimeSecs. Each measured rate goes into kbpsSamples, while speed-counter animations and
 * the final results are queued on the HandlerThread workThread, which hands view changes to the UI
 * thread. The stopped flag, set in onDestroy, ends the loop between uploads, and the results are
 * saved to shared preferences.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.support.S3AccessInfo;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu1;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaterialProgressBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySiteSurvey extends ActivityPelvilorActivity {
    final String logTag = ActivitySiteSurvey.class.getSimpleName();
    private Handler workHandler;
    private HandlerThread workThread;
    private final String dummyFileName = "dummy.mp4";
    /**
     * Written in onDestroy on the UI thread and read by the survey thread, hence volatile; the
     * loop only checks it between uploads, so an upload already under way runs to its end.
     */
    private volatile boolean stopped = false;
    /**
     * Guards uploadVideo against re-entry; once set, it is cleared again before each return.
     */
    private boolean uploadInProgress = false;
    /**
     * Bytes for the next upload; it starts at the low-fps estimate and grows by one step after
     * each measured upload.
     */
    private long fileSize;
    private double startTimeSecs;
    /**
     * One kbps value per measured upload; averageKbps takes their plain mean.
     */
    private ArrayList<Double> kbpsSamples;
    /**
     * Counts successful uploads only; a failed upload is retried at the same size without
     * counting.
     */
    private int uploadCount;
    /**
     * lowFps and highFps must both be keys of the tables in bitrateForFps and estimateFileSize;
     * onCreate sets them to 4 and 10.
     */
    int lowFps;
    int highFps;
    /**
     * Used as the number of equal size steps between the low and high estimates and, plus 3, as
     * the progress-bar divisor.
     */
    private final int maxFps = 20;

    TextView topText;
    TextView infoText;
    TextView speedText;
    TextView highFramerateValue;
    TextView lowFramerateValue;
    ProgressBar progressBar;
    PelvilorMaterialProgressBar topProgressBar;
    RelativeLayout continueButton;
    RelativeLayout resultBoxHolder;
    RelativeLayout skipButton;

    Typeface thinTypeface;
    Typeface lightTypeface;
    Typeface mediumTypeface;

    private HeaderBar header;

    SharedPreferences prefs;
    /**
     * Average shown when the previous animation ended; it starts at 0, so the first animation
     * counts up from zero.
     */
    private int lastKbps;

    private TextView continueText;

    private TextView resultsTopText;

    private TextView highFramerateLabel;

    private TextView lowFramerateLabel;
    private TextView skipButtonText;

    /**
     * When true, the buttons read Cancel and Back and both lead to the installer menu instead of
     * camera discovery; that path resets it to false.
     */
    public static boolean fromInstaller = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When this returns true the rest of onCreate is skipped, leaving no layout, no work
        // thread and no survey; onDestroy relies on workThread staying null in that case.
        boolean isProtrait = enforcePortraitIfRequired();

        super.onCreate(savedInstanceState);
        if(!isProtrait) {

            setContentView(R.layout.activity_site_survey);
            //fonts
            thinTypeface = Typeface.createFromAsset(this.getAssets(),
                    "fonts/MuseoSans100/MuseoSans100.otf");
            lightTypeface = Typeface.createFromAsset(this.getAssets(),
                    "fonts/MuseoSans300/MuseoSans300.otf");
            mediumTypeface = Typeface.createFromAsset(this.getAssets(),
                    "fonts/MuseoSans500/MuseoSans500.otf");

            header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
            header.setCenterTextVisibility(View.VISIBLE);
            header.centerText.setText(getResources().getString(R.string.site_survey));

            topText = (TextView) findViewById(R.id.topText);
            infoText = (TextView) findViewById(R.id.infoText);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            topProgressBar = (PelvilorMaterialProgressBar) findViewById(R.id.topProgressBar);
            continueButton = (RelativeLayout) findViewById(R.id.continueButton);
            resultBoxHolder = (RelativeLayout) findViewById(R.id.resultBoxHolder);
            skipButton = (RelativeLayout) findViewById(R.id.skipButton);

            speedText = (TextView) findViewById(R.id.speedText);
            continueText = (TextView) findViewById(R.id.continueText);

            resultsTopText = (TextView) findViewById(R.id.resultsTopText);
            highFramerateLabel = (TextView) findViewById(R.id.resultsHighFramerateText);
            highFramerateValue = (TextView) findViewById(R.id.resultsHighFramerateValue);
            lowFramerateLabel = (TextView) findViewById(R.id.resultsLowFramerateText);
            lowFramerateValue = (TextView) findViewById(R.id.resultsLowFramerateValue);

            skipButtonText = (TextView) findViewById(R.id.skipButtonText);

            if (fromInstaller) {
                skipButtonText.setText(getResources().getString(R.string.cancel));
                continueText.setText(getResources().getString(R.string.back));
            } else {
                skipButtonText.setText(getResources().getString(R.string.skip));
                continueText.setText(getResources().getString(R.string._continue));
            }

            // Shadows the field of the same name but finds the same view, so the button colour
            // applies to the field's button too.
            RelativeLayout continueButton = (RelativeLayout) findViewById(R.id.continueButton);
            AppUtils.applyDefaultButtonColor(continueButton);


            topText.setTypeface(mediumTypeface);
            infoText.setTypeface(thinTypeface);
            speedText.setTypeface(mediumTypeface);
            continueText.setTypeface(thinTypeface);
            skipButtonText.setTypeface(thinTypeface);

            resultsTopText.setTypeface(mediumTypeface);
            highFramerateLabel.setTypeface(thinTypeface);
            highFramerateValue.setTypeface(mediumTypeface);
            lowFramerateLabel.setTypeface(thinTypeface);
            lowFramerateValue.setTypeface(mediumTypeface);

            // Results and Continue stay hidden until the final block queued by runUploadSurvey
            // shows them.
            resultBoxHolder.setVisibility(RelativeLayout.INVISIBLE);
            continueButton.setVisibility(RelativeLayout.INVISIBLE);
            //Start off the work thread
            workThread = new HandlerThread(logTag);
            workThread.start();
            // Runnables posted here run one at a time in post order, so speed animations never
            // overlap and the results block waits for all of them.
            workHandler = new Handler(workThread.getLooper());

            prefs = AccountManager.instance.prefs;

            // Shared by Continue and Skip, so skipping mid-survey leaves the same way as
            // finishing; finish() leads to onDestroy, which stops the loop.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    if (!fromInstaller) {
                        Intent cameraDiscovery = new Intent(ActivitySiteSurvey.this, ActivityIPCameraDiscovery.class);
                        cameraDiscovery.putExtra("LAUNCH_FLAG",true);
                        startActivity(cameraDiscovery);
                    } else {
                        fromInstaller = false;
                        startActivity(new Intent(ActivitySiteSurvey.this, ActivityInstallerManagerMenu1.class));
                    }
                    finish();
                }
            };

            continueButton.setOnClickListener(clickListener);
            skipButton.setOnClickListener(clickListener);

            // Both values are keys of the bitrate and keyframe tables; with them the upload sizes
            // run from 102400 to 307200 bytes (see estimateFileSize).
            lowFps = 4;
            highFps = 10;
            // A plain thread, because runUploadSurvey loops until the survey ends. workThread is kept
            // free for the speed animation.
            new Thread() {
                @Override
                public void run() {
                    // Start with the file size for the low fps and ramp it up
                    // towards the file size for the high fps
                    fileSize = estimateFileSize(lowFps);
                    kbpsSamples = new ArrayList<>();
                    uploadCount = 0;
                    runUploadSurvey();
                }
            }.start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityIPCameraDiscovery.suppressResumeScan = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        stopped = true;
        // Without the layout (portrait enforced) no work thread was started.
        if (workThread == null) return;
        // Quitting the looper discards animations and the results block that have not started yet.
        workThread.interrupt();
        workHandler.removeCallbacks(null);
        workHandler.getLooper().quit();
    }

    /**
     * Each pass uploads fileSize bytes; upload 1 is a warm-up, and every later one adds a kbps
     * sample, queues an animation toward the new average, grows fileSize by one step and moves the
     * progress bar. With the onCreate values there are 22 uploads, 1 warm-up plus 21 measured,
     * because 102400 + 21 × 10240 = 317440 is the first size above 307200.
     */
    private void runUploadSurvey() {
        while(!stopped){
            Float uploadFileSizeInMb = (float)fileSize/(float)1024/(float)1024;
            String.format("Uploading video of size: %s.01f", uploadFileSizeInMb);
           // A failed upload neither counts nor changes fileSize, so the same size is retried
           // until it succeeds or stopped is set.
           if(!uploadVideo(fileSize)) continue;
            uploadCount++;
            // The warm-up also leaves fileSize unchanged, so the first measured upload uses the
            // same 102400 bytes.
            if(uploadCount == 1) continue; //the first upload is not measured
            // Measured from startTimeSecs, which uploadVideo sets just before sending, so writing
            // the dummy file is not counted.
            final double timeSecs = (System.currentTimeMillis()/(double)1000) - startTimeSecs;
            final double timeMs = (double)timeSecs*1000.0;
            // Bytes to kilobits per second with 1024 bits per kilobit: 102400 bytes in 2 s gives
            // 102400 × 8 / 2 / 1024 = 400 kbps.
            double kbps = fileSize*8.0f/timeSecs/(double)1024;
            String.format("Size: %s, Time: %s, kbps: %s", fileSize, timeSecs, kbps);
            kbpsSamples.add(kbps);
            final int avgKbps = (int)averageKbps();
            final int previousKbps = lastKbps;
            // Absolute gap between the shown and new averages, which is the number of 1 kbps steps
            // the animation takes.
            final long kbpsDifference = avgKbps > previousKbps ? avgKbps - previousKbps : previousKbps - avgKbps;

            // Queued on workThread rather than run here, so the survey can start the next upload
            // while the counter animates.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    //So the calculated kbps value jumps up in a way that's not
                    //very meaningful to the end user.  Instead of letting it
                    //do that, we want to display the kbps value going up or
                    //down to the latest avg kbps value

                    int tempKbps = previousKbps;
                    long sleptMs = 0;
                    while(tempKbps != avgKbps){
                        final int fTempKbps = tempKbps;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speedText.setText(String.format("%s kbps", fTempKbps));
                            }
                        });
                        try {
                            // Spreads the steps over about the last upload's duration: 400 steps
                            // after a 2000 ms upload sleep 5 ms each. The loop is only entered
                            // when the two values differ, so kbpsDifference is never 0 here; a gap
                            // wider than timeMs gives 0 ms sleeps.
                            long sleepTime = (long)timeMs/kbpsDifference;
                            sleptMs += sleepTime;
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            String.valueOf(e);
                        }

                        // Steps by one in whichever direction closes the gap.
                        if(tempKbps > avgKbps) tempKbps--;
                        else tempKbps++;

                    }

                    String.format("Anim length secs: %s | anim taken ms: %s", timeSecs, sleptMs);
                }
            });

            // Recomputed each pass from the fixed fps values: 102400 and 307200 bytes, so step is
            // (307200 − 102400) / 20 = 10240.
            int minFileSize = estimateFileSize(lowFps);
            int maxFileSize = estimateFileSize(highFps);
            int step = (maxFileSize - minFileSize) / maxFps;

            lastKbps = avgKbps;
            fileSize += step;
            // Progress over maxFps + 3 = 23 uploads: the first measured upload gives 2/23, shown
            // as 8%, and the last gives 22/23, shown as 95%; the results block then sets 100.
            final float progress = uploadCount / (float)(maxFps + 3);
            String.format("progress: %s (%s / %s)", progress, uploadCount, maxFps + 3);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topProgressBar.setProgress((int)(progress * 100));
                }
            });

            // Posted through workHandler rather than straight to the UI thread, so it runs only
            // after every queued speed animation has finished.
            if(fileSize > maxFileSize) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topText.setText(AppUtils.getStringOrEmpty(ActivitySiteSurvey.this, R.string.available_upload_speed));
                                topProgressBar.setProgress(100);
                                infoText.setVisibility(RelativeLayout.INVISIBLE);
                                progressBar.setVisibility(RelativeLayout.INVISIBLE);
                                skipButton.setVisibility(RelativeLayout.INVISIBLE);
                                resultBoxHolder.setVisibility(RelativeLayout.VISIBLE);
                                continueButton.setVisibility(RelativeLayout.VISIBLE);

                                int maxH = maxCamerasForFps(highFps);
                                int maxL = maxCamerasForFps(lowFps);

                                highFramerateValue.setText(Integer.toString(maxH));
                                lowFramerateValue.setText(Integer.toString(maxL));

                                //Get the bssid of the current access point
                                WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                                // getBSSID gives the access point's hardware address, which is
                                // stored under the SITE_SURVEY_SSID key.
                                String ssid = wifiInfo.getBSSID();
                                //Save values
                                prefs.edit().putString("SITE_SURVEY_SSID", ssid).commit();
                                prefs.edit().putString("SITE_SURVEY_KBPS", Double.toString(averageKbps())).commit();
                                prefs.edit().putString("SITE_SURVEY_TIME", Long.toString(System.currentTimeMillis())).commit();
                                prefs.edit().putString("SITE_SURVEY_MAX_HIGH", Integer.toString(maxCamerasForFps(highFps))).commit();
                                prefs.edit().putString("SITE_SURVEY_MAX_LOW", Integer.toString(maxCamerasForFps(lowFps))).commit();
                            }
                        });
                    }
                });
                // Leaves the loop at once; the queued results block runs later on workThread.
                break;
            }

        }
    }

    /**
     * Determines the max number of cameras for the given frame rate
     */
    private int maxCamerasForFps(int fps){
        // Integer division drops partial cameras: a 1000 kbps average gives 1000 / 400 = 2 cameras
        // at 10 fps and 1000 / 160 = 6 at 4 fps.
        int kbpsNum = (int)averageKbps();
        int fpsBps = bitrateForFps(fps);
        int maxCams = kbpsNum / fpsBps;
        String.format("Max cameras on a %s kbps line for %s fps (%s kbps) is: %s", kbpsNum, fps, fpsBps, maxCams);
        return maxCams;
    }
    /**
     * Calculates running average
     */
    final double averageKbps(){
        // Plain mean over all samples rather than a moving window; with no samples it returns 0.
        double count = 0;
        double num = 0;
        for(int i = 0; i < kbpsSamples.size(); i++){
            num += kbpsSamples.get(i);
            count++;
        }

        double kbps = count > 0 ? (num / count) : 0;

        return kbps;
    }

    /**
     * Bytes for a clip at this fps: bitrate in kbps from bitrateForFps times a length that rounds
     * 5 s up to whole keyframe intervals. For 4 fps, kfi 20 frames gives kfis 5 s, length 5 s and
     * 160 × 5 × 1024 / 8 = 102400; for 10 fps, kfis is 2 s, length ceil(2.5) × 2 = 6 s and 400 × 6
     * × 1024 / 8 = 307200.
     */
    private static int estimateFileSize(int fps) {
        int bitrate = bitrateForFps(fps);

        HashMap<Integer, Integer> kfiLookup = new HashMap<>();
        kfiLookup.put(4, 20);
        kfiLookup.put(6, 24);
        kfiLookup.put(7, 24);
        kfiLookup.put(10, 20);
        kfiLookup.put(16, 20);
        kfiLookup.put(20, 20);

        // An fps missing from the table gives kfi 0, so kfis is 0, the length casts to 0 and the
        // size is 0; fps must not be 0, since kfi / fps would then divide by zero. For 7 fps
        // integer division gives kfis 24 / 7 = 3 and length 6 s.
        int kfi = kfiLookup.containsKey(fps) ? kfiLookup.get(fps) : 0;

        // Round a 5 second capture up to a whole number of keyframe intervals:
        // length = kfis * ceil( 5 / kfis )

        int kfis = kfi / fps; // keyframe interval in seconds
        int length = (int)(Math.ceil(5.0f / (float)kfis)*kfis);

        //Convert to bytes
        int fileSize = (bitrate * length * 1024) / 8;

        String.format("fps: %s, kfi: %s, kfis: %s, length: %s, fileSize: %s",
                fps, kfi, kfis, length, fileSize);
        return  fileSize;
    }

    /**
     * Fixed kbps per frame rate; an fps outside the six keys returns 0.
     */
    private static int bitrateForFps(int fps){

        HashMap<Integer, Integer> bitrateLookup = new HashMap<>();
        bitrateLookup.put(4, 160);
        bitrateLookup.put(6, 200);
        bitrateLookup.put(7, 267);
        bitrateLookup.put(10, 400);
        bitrateLookup.put(16, 640);
        bitrateLookup.put(20, 800);

        int bitrate = bitrateLookup.containsKey(fps) ? bitrateLookup.get(fps) : 0;

        return bitrate;
    }

    /**
     * Sends one zero-filled file of fileSize bytes to the S3 bucket as a multipart POST carrying
     * the session's key id, policy and signature, with fixed video metadata in
     * x-amz-meta-videodata. Returns true only for a success status; it returns false if an upload
     * is already in progress, the file is missing, JSON building fails or the status is not a
     * success.
     */
    private boolean uploadVideo(long fileSize) {
        if(uploadInProgress) return false;



        //Fill out json
        JSONObject json = new JSONObject();
        try {
            json.put("bitrate", "700");
            json.put("codec", "AAC/H.264:Baseline(66) 3.0");
            json.put("contains_audio", "1");
            json.put("contains_video", "1");
            json.put("endt", "0");
            json.put("length", "0");
            json.put("mode", "normal");
            json.put("path", "");
            json.put("session", "0");
            json.put("startt", "0");
        } catch (JSONException e){
            String.valueOf(e);
        }
        JSONObject alertObj = new JSONObject();
        try {
            alertObj.put("aud", "0");
            alertObj.put("endt", "0");
            alertObj.put("id", "0");
            alertObj.put("rom", "1");
            alertObj.put("smx", "0a");
            alertObj.put("startt", "0");
            alertObj.put("type", "motion");
            json.put("alert", alertObj);
        }catch (JSONException e){
            String.valueOf(e);
        }

        String.format("Loaded from videos db: %s", json.toString());

        //Get dummy file
        File file = createDummyFile((int)fileSize);
        // Only existence is checked. If writing fails part way, the file is deleted, so this
        // returns false and the caller retries the same size.
        if(!file.exists()) return false;


        uploadInProgress = true;
        try {


            //Add additional necessary data to json
            json.put("token", AccountManager.instance.authToken);
            json.put("filesize", fileSize);
            json.put("streamname", UserSession.instance.streamName);


            // endt was put as the string "0", which getLong parses to 0, so the object key is
            // built with a time of 0.
            long millisecondsUTC = json.getLong("endt");

            //Upload to amazon
            S3AccessInfo s3config = UserSession.instance.config;
            HashMap<String, String> formData = new HashMap<>();
            formData.put("AWSAccessKeyId", s3config.awsAccessKeyId);
            formData.put("acl", "private");
            formData.put("key", S3AccessInfo.buildObjectPath(UserSession.instance.userId, millisecondsUTC, ".mp4"));
            formData.put("policy", s3config.awsPolicy);
            formData.put("signature", s3config.awsCertificate);
            formData.put("x-amz-meta-videodata", json.toString());
            // This is the reference time runUploadSurvey subtracts from. It must stay immediately
            // before the upload call.
            startTimeSecs = System.currentTimeMillis()/(double)1000;

            long preTime = System.currentTimeMillis();
            PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.sendMultipart(s3config.s3BucketUrl, "", file, "video/mp4", null, formData, null);
            long postTime = System.currentTimeMillis();
            new StringBuilder("ms: ").append(postTime - preTime);
            if(AppUtils.isSuccessStatus(response.statusCode)){

                uploadInProgress = false;
                return true;

            }
        }catch (JSONException e){
            String.valueOf(e);
        }
        uploadInProgress = false;
        return false;
    }

    /**
     * Replaces dummy.mp4 in the app's files directory with numBytes zero bytes, written in
     * 1024-byte chunks with a shorter last one; 2500 bytes go out as 1024, 1024 and 452. On an
     * IOException the file is deleted, so callers test exists(); a size of 0 leaves an empty file
     * that still exists.
     */
    private File createDummyFile(int numBytes) {
        File file = new File(getFilesDir() + "/" + dummyFileName);
        if (file.exists()) {
            file.delete();
        }


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            final int BUFFER_SIZE = 1024;
            int pos = 0;
            while (pos < numBytes) {
                int bufSize = BUFFER_SIZE;
                if (numBytes - pos < BUFFER_SIZE) {
                    bufSize = numBytes - pos;
                }
                byte[] buf = new byte[bufSize];
                fos.write(buf);
                pos += bufSize;
            }
        } catch(IOException e) {
            e.toString();
            file.delete();
        } finally {
            IoUtils.closeQuietly(fos);
        }

        return  file;
    }
}
