/*
 * Sends discovered devices to the authenticator's deviceSupport endpoint in batches and copies the
 * details from the reply back onto them. MdnsDiscovery adds accounts to devices with isEnabled
 * false, meaning not yet sent, and calls scheduleSync while holding lock. scheduleSync starts one
 * background thread at a time. That thread waits 500 ms, sends up to five pending devices in a GET
 * request, merges the reply through parseResponse and calls scheduleSync again. When nothing is
 * pending or the uploader is stopped, the listener receives every known account and then onCancel.
 */
package com.pelvilor.manythingrecorder.account;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSupportUploader {
    private final AccountListener listener;
    private final int maxBatchSize = 5;
    /**
     * Guards devices and the DeviceAccount fields that the upload thread and the discovery
     * callbacks both touch, while stateLock guards syncScheduled and pendingThread. Both calls to
     * scheduleSync here are made while holding lock, so lock is taken before stateLock and the
     * nested synchronized on lock is reentrant.
     */
    final Object lock = new Object();
    private final Object stateLock = new Object();
    private final String tag = DeviceSupportUploader.class.getSimpleName();
    private Thread pendingThread = null;
    /**
     * True while an upload thread is waiting or running, so further calls made while it is set
     * start no second thread.
     */
    private volatile boolean syncScheduled = false;
    /**
     * Set by MdnsDiscovery.stop; a thread that sees it after its delay skips the request.
     */
    volatile boolean stopped = false;
    final ArrayList<DeviceAccount> devices = new ArrayList<>();

    public DeviceSupportUploader(AccountListener accountListener) {
        this.listener = accountListener;
    }

    final void scheduleSync() {
        boolean hasPending;
        synchronized (this.stateLock) {
            // A stopped uploader counts as having nothing pending, which sends it straight to the
            // listener branch below.
            if (!this.stopped) {
                int i = 0;
                while (true) {
                    if (i >= this.devices.size()) {
                        hasPending = false;
                        break;
                    } else if (!this.devices.get(i).isEnabled) {
                        hasPending = true;
                        break;
                    } else {
                        i++;
                    }
                }
            } else {
                hasPending = false;
            }
            if (!this.syncScheduled && hasPending) {
                this.syncScheduled = true;
                this.pendingThread = new Thread() {
                    public final void run() {
                        try {
                            // The delay lets more discoveries arrive before the batch is built; an
                            // interrupt only cuts the wait short.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.toString();
                        }
                        if (!DeviceSupportUploader.this.stopped) {
                            // Send at most five not yet reported devices per request
                            StringBuilder sb = new StringBuilder();
                            int index = 0;
                            int batchCount = 0;
                            synchronized (DeviceSupportUploader.this.lock) {
                            while (true) {
                                int count = batchCount;
                                if (index < DeviceSupportUploader.this.devices.size()) {
                                    DeviceAccount deviceAccount = DeviceSupportUploader.this.devices.get(index);
                                    if (!deviceAccount.isEnabled) {
                                        try {
                                            // Each device adds an indexed pair of URL-encoded
                                            // parameters, e.g.
                                            // "&deviceData[0][name]=Cam+2&deviceData[0][hostname]=cam2.local".
                                            // It is marked sent at once, so a failed request does
                                            // not resend it.
                                            sb.append("&deviceData[").append(count).append("][name]=").append(URLEncoder.encode(deviceAccount.deviceName, "UTF-8")).append("&deviceData[").append(count).append("][hostname]=").append(URLEncoder.encode(deviceAccount.serverUrl, "UTF-8"));
                                            count++;
                                            deviceAccount.isEnabled = true;
                                        } catch (UnsupportedEncodingException e2) {
                                            e2.toString();
                                        }
                                    }
                                    // The loop stops once five devices are in the batch, e.g. with
                                    // one already sent and six pending, the first five pending are
                                    // taken and the sixth waits for the next pass.
                                    if (count == 5) {
                                        break;
                                    }
                                    batchCount = count;
                                    index++;
                                } else {
                                    break;
                                }
                            }
                            }
                            // authenticatorUrl and authToken are read from AccountManager at send
                            // time; a reply without a success status is left unparsed.
                            PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse("GET", AccountManager.instance.authenticatorUrl + "/deviceSupport?uid=" + AppUtils.getPhoneUid() + "&token=" + AccountManager.instance.authToken + sb.toString(), null, null, null);
                            if (AppUtils.isSuccessStatus(response.statusCode)) {
                                synchronized (DeviceSupportUploader.this.lock) {
                                    DeviceSupportUploader.this.parseResponse(response.body);
                                }
                            }
                        }
                        // syncScheduled is cleared before the re-check, so the next scheduleSync
                        // can start a thread for devices left over or added meanwhile; if none
                        // remain, that call hands the list to the listener.
                        DeviceSupportUploader.this.syncScheduled = false;
                        // lock before stateLock, in the order that MdnsDiscovery takes them
                        synchronized (DeviceSupportUploader.this.lock) {
                            DeviceSupportUploader.this.scheduleSync();
                        }
                    }
                };
                this.pendingThread.start();
            } else if (!hasPending) {
                Iterator<DeviceAccount> it;
                synchronized (this.lock) {
                    // The listener walks a copy taken under lock, so devices added during its
                    // callbacks do not disturb the iteration.
                    it = new ArrayList<>(this.devices).iterator();
                }
                while (it.hasNext()) {
                    this.listener.onAccountLoaded(it.next());
                }
                this.listener.onCancel();
            }
        }
    }

    /**
     * Matches each result item to a device by serverUrl equal to "hostname". Items with unknown
     * hostnames are skipped, and a null body or a reply without "result" is ignored.
     */
    private void parseResponse(String response) {
        if (response != null) {
            try {
                JSONArray results = new JSONObject(response).getJSONArray("result");
                for (int i = 0; i < results.length(); i++) {
                    // Each entry must be a JSON object; any other value fails the cast with
                    // ClassCastException, which the JSONException handler does not catch.
                    JSONObject item = (JSONObject) results.opt(i);
                    String hostname = item.optString("hostname");
                    DeviceAccount deviceAccount = null;
                    int index = 0;
                    while (true) {
                        if (index >= this.devices.size()) {
                            break;
                        } else if (this.devices.get(index).serverUrl.equals(hostname)) {
                            deviceAccount = this.devices.get(index);
                            break;
                        } else {
                            index++;
                        }
                    }
                    if (deviceAccount != null) {
                        // Fields assigned twice keep the later value, so firmwareRegion ends up
                        // with "firmware_region" rather than "region"; missing keys give "", false
                        // or 0 from the opt calls.
                        deviceAccount.isSecure = item.optBoolean("display");
                        deviceAccount.isOnline = true;
                        deviceAccount.deviceName = item.optString("name");
                        deviceAccount.serverUrl = item.optString("hostname");
                        deviceAccount.cameraList = item.optJSONArray("warnings");
                        deviceAccount.storagePath = item.optString("manufacturer");
                        deviceAccount.ddnsHost = item.optString("model");
                        deviceAccount.hostAddress = item.optString("short_serial");
                        deviceAccount.phoneId = item.optString("long_serial");
                        deviceAccount.firmwareRegion = item.optString("region");
                        deviceAccount.username = item.optString("platform");
                        deviceAccount.isRecording = item.optBoolean("supported");
                        deviceAccount.isSecure = item.optBoolean("display");
                        deviceAccount.pushToken = item.optString("image_url_thumb");
                        deviceAccount.language = item.optString("firmware_url_template");
                        deviceAccount.timeZone = item.optString("firmware_version");
                        deviceAccount.email = item.optString("app_url_template");
                        deviceAccount.proxyHost = item.optString("firmware_url");
                        deviceAccount.appVersion = item.optString("app_version");
                        deviceAccount.query = item.optString("app_url");
                        deviceAccount.model2 = item.optString("friendly_model_name");
                        deviceAccount.modelId = item.optLong("model_id");
                        deviceAccount.firmwareRegion = item.optString("firmware_region");
                        deviceAccount.macAddress = item.optString("previous_firmware_version_cap");
                        deviceAccount.username = item.optString("platform");
                        deviceAccount.ipAddress = item.optString("rescue_url");
                        deviceAccount.deviceGateway = item.optString("long_serial");
                        deviceAccount.info = item.optString("phoneid");
                        // The listener is called on the upload thread while lock is held.
                        this.listener.onAccountSaved(deviceAccount);
                    }
                }
            } catch (JSONException e) {
                e.toString();
            }
        }
    }
}
