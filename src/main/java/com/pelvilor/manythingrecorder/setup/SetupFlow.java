/*
 * Acts as the base for a vendor setup flow. The report methods pass messages and progress to an
 * optional listener, and they do nothing when listener is null. handleFailure reads an HTTP status
 * from the failure text: credential rejections are reported at once without counting or retrying.
 * Any other failure is counted, queued as a "recorder_setup_failed" event, and either retried or
 * reported as failed. retry, reset, setDevice and parseResponse are no-ops here, so the retry and
 * channel behaviour depends on the subclass.
 */
package com.pelvilor.manythingrecorder.setup;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.timezone.HttpClient;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for a camera setup flow: reports progress and messages to a
 * listener and retries a failed setup a limited number of times.
 */
public class SetupFlow {

    /**
     * Number of failed setup attempts so far.
     */
    public int failureCount;
    /**
     * Because handleFailure compares with <=, failures 1 through 5 call retry and the sixth
     * reports setup failed.
     */
    private final int maxRetries = 5;
    public final DeviceAccount device;
    public SetupStep step;
    private final String logTag = SetupFlow.class.getSimpleName();

    public interface ResultCallback {
        void onSupportChecked(boolean supported, boolean authenticated, boolean activated, JSONObject result);
    }
    /**
     * CameraSetup.start walks channelIds and fills channels, using the channel number as text for
     * each key.
     */
    public List<String> channelIds = new ArrayList<>();
    public HashMap<String, DeviceAccount> channels = new HashMap<>();
    public ProgressListener listener;

    public final void reportMessage(String key) {
        if (listener != null)
            listener.onMessage(key);
    }

    public final void reportProgress(float value) {
        if (listener != null)
            listener.onProgress(value);
    }

    public final void reportError(String key) {
        reportMessage(key);
        // The progress value here is -1.1, while reportSetupFailed sends -1; both are below zero.
        reportProgress(-1.1f);
    }

    public final void reportFinishing() {
        reportMessage(
                AppUtils.getStringOrEmpty(
                        PelvilorApplication.getAppContext(),
                        R.string.finishing_setup
                )
        );
        reportProgress(0.95f);
    }

    protected final void reportSetupFailed() {
        reportMessage(
                AppUtils.getStringOrEmpty(
                        PelvilorApplication.getAppContext(),
                        R.string.setup_failed
                )
        );
        reportProgress(-1);
    }

    public final void handleFailure(String message) {
        // An unparseable message gives 0, which falls into the counted, retried branch below.
        int matchCode = statusCodeOf(message);

        // 401, 403 and 405 mean the camera rejected the credentials
        if (matchCode == 401 || matchCode == 403 || matchCode == 405) {
            reportError(
                    AppUtils.getStringOrEmpty(
                            PelvilorApplication.getAppContext(),
                            R.string.incorrect_username_password
                    )
            );
        } else {
            reportMessage(
                    AppUtils.getStringOrEmpty(
                            PelvilorApplication.getAppContext(),
                            R.string.setup_failed
                    )
            );
            // The count goes up before formatting, so a second failure with message "timeout" is
            // logged as "[IPC][2] timeout".
            failureCount++;
            final String factoredError = String.format(
                    "[IPC][%s] %s",
                    failureCount, message
            );
            final JSONObject data = new JSONObject();

            try {
                data.put(
                        "error",
                        factoredError
                );
            } catch (JSONException ignored) {
                ignored.toString();
            }

            final JSONObject event = MetadataQueue.INSTANCE.eventFactory.wrapEvent(
                    "recorder_setup_failed",
                    data
            );

            MetadataQueue.INSTANCE.addEvent(
                    event,
                    true
            );

            if (failureCount <= maxRetries) {
                retry();
            } else {
                reportSetupFailed();
            }
        }
    }

    /**
     * The base returns null; SupportCheckCallback stores the result as the device name, and a null
     * name is left out of its query.
     */
    public String parseResponse(JSONObject response) {
        return null;
    }

    /**
     * handleFailure calls this for retries, so without an override a retry does nothing.
     */
    public void retry() {
    }

    /**
     * CameraSetup.start calls this once every channel is registered.
     */
    public void reset() {}

    public SetupFlow(DeviceAccount device) {
        this.device = device;
    }

    /**
     * CameraSetup.start calls this after each channel login with the new per-channel account.
     */
    public void setDevice(DeviceAccount device) {}

    /**
     * Any exception raised while parsing, not only a JSON error, is swallowed and gives 0.
     */
    private static int statusCodeOf(String httpResponse) {
        int statusCode = 0;

        try {
            statusCode = HttpClient.parseResponse(httpResponse).statusCode;
        } catch (Exception ume) {
            ume.toString();
        }

        return statusCode;
    }
}
