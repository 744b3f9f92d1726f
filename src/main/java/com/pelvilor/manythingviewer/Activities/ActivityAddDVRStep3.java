/*
 * Runs the last step of adding a DVR: it shows the device image, starts the installer on the
 * shared session, and reports install progress until the install ends in success or an error.
 * onCreate makes this activity the session's ProgressListener, calls session.flow.retry(), and
 * queues a "start" recorder setup event. The installer then drives the screen through onProgress
 * and onMessage. Three exact progress values end the install and call markInstallFinished. That
 * unlocks back navigation and shows either the continue button or the back button.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvilor.manythingrecorder.setup.ProgressListener;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every UI change made from the installer callbacks is posted through runOnUiThread.
 * markInstallFinished sets installFinished directly on the calling thread.
 */
public class ActivityAddDVRStep3 extends ActivityLogin implements ProgressListener
{

    /**
     * onProgress rewrites both status lines when the install ends, and onMessage replaces
     * statusMessage with installer text at any time.
     */
    private TextView        statusTitle;
    private TextView        statusMessage;
    /**
     * continueButton is revealed only after success and backButton only after an error, each
     * through AppUtils.expandView.
     */
    private RelativeLayout  continueButton;
    private RelativeLayout  backButton;
    private ProgressBar     progressBar;

    /**
     * Set only by markInstallFinished, when progress reports success (0.95) or an error (-1.0 or -1.1). Until
     * then the back key and back button do nothing.
     */
    private boolean         installFinished = false;

    /**
     * The left control of this header is hidden while the install runs and is shown again by
     * markInstallFinished.
     */
    HeaderBar header;

    @Override
    protected void onCreate(final Bundle savedinstance)
    {
        super.onCreate(savedinstance);

        setContentView(R.layout.activity_add_dvr_step_3);

        header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        header.setCenterTextVisibility(View.VISIBLE);
        header.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.install_dvr));
        continueButton =  (RelativeLayout)findViewById(R.id.installDVRContinueButton);
        backButton =  (RelativeLayout)findViewById(R.id.installDVRBackButton);
        progressBar = (ProgressBar) findViewById(R.id.pbar);
        statusTitle = (TextView) findViewById(R.id.text1);
        statusMessage = (TextView) findViewById(R.id.text2);
        final ImageView dvrImage = (ImageView)findViewById(R.id.step3DVRImage);
        statusTitle.setTypeface(AppUtils.getTypefaceForStyle(2));
        statusMessage.setTypeface(AppUtils.getTypefaceForStyle(0));
        ((TextView)findViewById(R.id.subscriberButtonText)).setTypeface(AppUtils.getTypefaceForStyle(2));
        ((TextView)findViewById(R.id.installDVRBackButtonText)).setTypeface(AppUtils.getTypefaceForStyle(2));
        ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
        // The device's pushToken value is what is passed below as the image URI. An empty or
        // failed load shows the nocamera drawable instead.
        String imageURL = session.device.pushToken;
        DisplayImageOptions.Builder imageOptionsBuilder=new DisplayImageOptions.Builder();
        imageOptionsBuilder.showImageForEmptyUri(R.drawable.nocamera);
        imageOptionsBuilder.showImageOnFail(R.drawable.nocamera);
        // The request headers from ImageLoaderProvider go to the downloader, and the loaded image
        // is cached in memory and on disk.
        imageOptionsBuilder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
        imageOptionsBuilder.delayBeforeLoading(0);
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        imageLoader.displayImage(imageURL,dvrImage,imageOptionsBuilder.build());

        // Report install progress back to this activity and start the installer
        session.listener = this;
        // The listener and setup are assigned before retry() so that callbacks from the installer
        // reach this activity and this session.
        session.flow.listener = session.listener;
        session.flow.step = session;
        session.flow.retry();

        // A JSONException is swallowed, so the event is still queued with whatever fields were put
        // before the failure.
        JSONObject message = new JSONObject();
        try
        {
            message.put("action", "start");
            message.put("name", session.device.deviceName);
            message.put("identifier", session.device.deviceGateway);
            // JSONObject.put with a null value removes the key, so a missing version is sent as ""
            // and the key stays present.
            message.put("version", session.device.appVersion == null ? "" : session.device.appVersion);
            message.put("reinstall", session.device.isRegistered);
        }
        catch (JSONException e)
        {
        }
        MetadataQueue.INSTANCE.addEvent(MetadataQueue.EventFactory.recorderSetupEvent(message), true);

        // The flag is reset so that back stays blocked while the install runs.
        statusTitle.setText(R.string.installing_please_wait);
        installFinished = false;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The header's left control stays hidden while installing. markInstallFinished makes it
                // visible again.
                header.setLeftVisibility(View.INVISIBLE);
                header.setLeftText("");
            }
        });
    }

    /**
     * super.onBackPressed() is never called, so the system back key never just closes this screen.
     * Before the install ends it does nothing. Afterwards it runs LoginTask when sendEmails is
     * set, or otherwise opens ActivitySelectFunction without finishing this activity.
     */
    public void onBackPressed()
    {
        if (installFinished)
        {
            if (AccountManager.instance.sendEmails)
            {
                (new LoginTask()).execute();
            }
            else
            {
                Intent myIntent = new Intent(ActivityAddDVRStep3.this, ActivitySelectFunction.class);
                this.startActivity(myIntent);
            }
        }
    }

    /**
     * progress is a fraction; the bar gets progress × 100 truncated, so 0.5 gives 50. The end
     * states are picked by exact float equality. 0.95f means success, -1.0f means an error whose
     * message names the device, and -1.1f means an error that leaves statusMessage as the last
     * onMessage text. Any other value only moves the bar.
     */
    @Override
    public void onProgress(final float progress)
    {

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressBar.setProgress((int) (progress * 100));
            }
        });

        // Only exactly 0.95f counts as success. For example, 0.951f sets the bar to 95 and leaves
        // the install running.
        if (progress == 0.95f)
        {
            ActivityAddDVRStep3.this.markInstallFinished();
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    statusTitle.setText(R.string.success);

                    // Appends "!" to the localized success string.
                    statusTitle.setText(statusTitle.getText() + "!");
                    statusMessage.setText(R.string.cameras_ready_to_view);
                    continueButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    AppUtils.expandView(continueButton);
                }
            });

        }
        else if (progress == -1.0f)
        {
            ActivityAddDVRStep3.this.markInstallFinished();
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    statusTitle.setText(R.string.install_error);
                    // The device name is substituted with a literal replace of "%s" rather than
                    // with String.format.
                    statusMessage.setText(getString(R.string.error_occurred_while_installing).replace("%s", ActivityLogin.getSession().device.deviceName));

                    backButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    AppUtils.expandView(backButton);
                }
            });

        }
        else if (progress == -1.1f)
        {
            ActivityAddDVRStep3.this.markInstallFinished();
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    statusTitle.setText(R.string.install_error);

                    backButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    AppUtils.expandView(backButton);
                }
            });

        }
    }

    /**
     * Installer text replaces the status message as it arrives. An end state in onProgress may
     * overwrite it afterwards.
     */
    @Override
    public void onMessage(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
               statusMessage.setText(message);
            }
        });
    }

    /**
     * Called by each of the three end states in onProgress. The flag is set at once, so back works
     * as soon as this returns, while the header change is queued to the UI thread.
     */
    private void markInstallFinished()
    {
        installFinished = true;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                header.setLeftVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * When sendEmails is set, a dialog whose callback does nothing is shown and the user stays
     * here. Otherwise the sessions are resumed and the device list is opened.
     */
    public void installDVRContinueButtonPressed(final View view)
    {
        if (AccountManager.instance.sendEmails)
        {
            showDialogWithListener(AppUtils.getStringOrEmpty(this, R.string.log_in_required), AppUtils.getStringOrEmpty(this,R.string.log_in_as_subscriber),0,new MessageDialog.DismissCallback() {
                @Override
                public void onResult(int buttonId) {
                }
            });
        }
        else
        {
            resumeSessions();

            Intent myIntent = new Intent(ActivityAddDVRStep3.this, ActivityDeviceList.class);
            this.startActivity(myIntent);

        }
    }

    /**
     * Routes the on-screen back button through onBackPressed, so it obeys the same installFinished
     * gate and destinations.
     */
    public void backButtonClick(View view)
    {
        onBackPressed();
    }

}
