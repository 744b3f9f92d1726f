/*
 * Runs unattended setup of a network video recorder as a chain of asynchronous steps. Each step
 * sends one HTTP request through isapiClient and starts the next step from its TextCallback.
 * retry() starts the chain: activation check, manual then NTP time, channel discovery, device info
 * and an optional firmware install, a reboot and wait, port discovery, and creation of a random
 * operator user with per-channel permissions. reset() then posts the channel configuration to a
 * bootstrap service, and verifyInstall() polls its health check. Steps pass state through the
 * inherited device account and the channelIds and channels collections, so they must run in this
 * order; the time and channel-loading steps carry on past errors.
 */
package com.pelvilor.manythingrecorder.account.timezone;

import android.content.pm.ApplicationInfo;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.setup.SetupFlow;
import com.pelvilor.manythingrecorder.account.timezone.HttpClient.HttpResponse;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * The chain begins at retry(), which resets the per-run counters channelCount and retryCount
 * before sending the first request.
 */
public class HikvisionSetup2 extends SetupFlow {
    static final String LOG_TAG = HikvisionSetup2.class.getSimpleName();
    /**
     * Built once per instance from the construction time in milliseconds, so each flow downloads
     * firmware into its own file under the app's files directory. That file is deleted as soon as
     * the install request answers.
     */
    final String firmwareFileName;
    /**
     * Retry ceiling for verifyInstall. retryCount is compared with '>', so the sixth counted
     * attempt is the one that reports an error.
     */
    private final int maxRetries2 = 5;
    private final long rebootWaitSeconds = 180L; // 3 minutes
    /**
     * Sends every recorder request in this class. Each step passes a TextCallback whose onResult
     * gets the response text. statusCodeOf looks for the status line in that text, and
     * HttpClient.parseResponse extracts the body from it.
     */
    public final HttpClient isapiClient;
    /**
     * Upper bound on how many ids channelIds may hold. retry() sets it to 32 and loadChannels
     * replaces it with the number of listed video inputs, so if that request fails the bound stays
     * 32.
     */
    int channelCount;
    /**
     * Counts failed or incomplete health-check attempts across verifyInstall and its nested calls.
     * Only retry() sets it back to zero, so attempts from earlier polling rounds still count
     * toward the limit.
     */
    private int retryCount;

    /**
     * Keeps the client for all later requests and hands the device account to SetupFlow, whose
     * fields the later steps read and fill in.
     */
    public HikvisionSetup2(HttpClient isapiClient, DeviceAccount device) {
        super(device);
        this.isapiClient = isapiClient;
        firmwareFileName = "HIK_DVR_FIRMWARE" + System.currentTimeMillis() + ".file";
    }

    /**
     * Builds the channel number list for the completion event by parsing each channels entry's
     * serial as an int. A non-numeric serial throws NumberFormatException, and the order follows
     * the map's key iteration.
     */
    private JSONArray channelIdsJson() {
        ArrayList<Integer> ids = new ArrayList<>();
        for(String key : channels.keySet()) {
            ids.add(Integer.parseInt(channels.get(key).serial));
        }
        return new JSONArray(ids);
    }

    /**
     * org.json's XML conversion yields an array for a repeated element and a plain object for a
     * single one; this turns both into an array. When the key is missing, the result holds one
     * null element, which callers must skip, as loadInputProxyChannels does with its null check.
     */
    static JSONArray optArray(JSONObject jObject, String key) {
        JSONArray jArray = jObject.optJSONArray(key);
        if (jArray == null) {
            jArray = new JSONArray();
            jArray.put(jObject.optJSONObject(key));
        }
        return jArray;
    }

    /**
     * Second time step: switches the recorder to NTP mode with the phone's time zone. A non-200
     * answer is only queued as a recorder_setup_error event carrying the request and the response;
     * it does not stop the flow.
     */
    private void enableNtpTime() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.enabling_ntp));
        reportProgress(0.25F);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // currentTime is used only in the error text here; this request body carries the mode and
        // zone but no local time.
        final String currentTime = simpleDateFormat.format(calendar.getTime());
        final String zone = TimeZoneFormatter.getTimeZoneString();
        final String requestBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Time><timeMode>NTP</timeMode><timeZone>" + zone + "</timeZone></Time>";
        HashMap<String, String> requestHeader = new HashMap<>();
        // Content-Length is the String's char count, which matches the byte count only while the
        // body stays ASCII.
        requestHeader.put("Content-Length", Integer.toString(requestBody.length()));
        requestHeader.put("Content-Type", "application/xml");
        isapiClient.send("PUT", "/ISAPI/System/time", requestHeader, requestBody, new TextCallback() {
            @Override public void onResult(String response) {
                if(!statusCodeOf(response)) {
                    String error = String.format("[IPC][%s] setTime /ISAPI/System/time failed. currentTime: %s, timeZoneString: %s",
                            failureCount, currentTime, zone);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("error", error);
                        jsonObject.put("request", requestBody);
                        jsonObject.put("response", response);
                    } catch (JSONException ignore) {
                    }
                    MetadataQueue.INSTANCE.addEvent(MetadataQueue.EventFactory.wrapEvent("recorder_setup_error", jsonObject), true);
                }
                // continue with the rest of the flow anyway
                configureNtpServers();
            }
        });
    }

    private void setUserPermissions(int userId) {
        reportProgress(0.65F);
        String videoPermissions = "";
        String ptzPermissions = "";
        // One video fragment and one PTZ fragment per id in channelIds. For example, ids "1" and
        // "3" give two videoChannelPermission elements and two ptzChannelPermission elements.
        for (String id : channelIds) {
            videoPermissions += String.format("<videoChannelPermission><id>%s</id><playBack>true</playBack><record>true</record><backup>true</backup><preview>true</preview></videoChannelPermission>", id);
            ptzPermissions += String.format("<ptzChannelPermission><id>%s</id><ptzControl>true</ptzControl></ptzChannelPermission>", id);
        }
        // The same two fragment lists go into both the local and the remote permission blocks, so
        // both grant the same channel set. userId fills both the id and the userID elements.
        final String requestBody = String.format("<UserPermission xmlns=\"http://www.hikvision.com/ver20/XMLSchema\" version=\"1.0\"><id>%s</id><userID>%s</userID><userType>operator</userType><localPermission xmlns=\"http://www.hikvision.com/ver20/XMLSchema\" version=\"1.0\"><backup>true</backup><record>true</record><playBack>true</playBack><videoChannelPermissionList>%s</videoChannelPermissionList><ptzControl>true</ptzControl><ptzChannelPermissionList>%s</ptzChannelPermissionList><logOrStateCheck>true</logOrStateCheck><parameterConfig>true</parameterConfig><restartOrShutdown>true</restartOrShutdown><upgrade>true</upgrade><manageChannel>true</manageChannel></localPermission><remotePermission xmlns=\"http://www.hikvision.com/ver20/XMLSchema\" version=\"1.0\"><record>true</record><playBack>true</playBack><preview>true</preview><videoChannelPermissionList>%s</videoChannelPermissionList><ptzControl>true</ptzControl><ptzChannelPermissionList>%s</ptzChannelPermissionList><logOrStateCheck>true</logOrStateCheck><parameterConfig>true</parameterConfig><restartOrShutdown>true</restartOrShutdown><upgrade>true</upgrade><voiceTalk>true</voiceTalk><transParentChannel>true</transParentChannel><contorlLocalOut>true</contorlLocalOut><manageChannel>true</manageChannel><alarmOutOrUpload>true</alarmOutOrUpload></remotePermission></UserPermission>",
                userId, userId, videoPermissions, ptzPermissions, videoPermissions, ptzPermissions);
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Content-Length", Integer.toString(requestBody.length()));
        requestHeader.put("Content-Type", "application/xml");
        isapiClient.send("PUT", "/ISAPI/Security/UserPermission/" + userId, requestHeader, requestBody, new TextCallback() {
            @Override public void onResult(String response) {
                // Success needs both a 200 status and subStatusCode ok in the XML ResponseStatus.
                // Only then is reset() called from here; any other outcome ends the flow through
                // handleFailure.
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject responseStatus = jObject.getJSONObject("ResponseStatus");
                        if (responseStatus.getString("subStatusCode").equals("ok")) {
                            // reset() and move on to the next step (configuring the app)
                            reset();
                        } else {
                            // An error has occurred, report it and cancel.
                            handleFailure(response);
                        }
                    } catch(final JSONException e) {
                        e.toString();
                        handleFailure(e.toString());
                    }
                } else {
                    handleFailure(response);
                }
            }
        });
    }

    /**
     * Deletes one recorder user by id during cleanup of older accounts. A non-200 answer or a
     * non-ok subStatusCode is ignored; only a body that fails to parse ends the flow through
     * handleFailure.
     */
    private void deleteUser(final int userId) {
        isapiClient.send("DELETE", "/ISAPI/Security/users/" + userId, null, null, new TextCallback() {
            @Override
            public void onResult(String response) {
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject responseStatus = jObject.getJSONObject("ResponseStatus");
                        if (responseStatus.getString("subStatusCode").equals("ok")) {
                            String.format("Deleted user with ID %s", userId);
                        }
                    } catch(final JSONException e) {
                        e.toString();
                        handleFailure(e.toString());
                    }
                }
            }
        });
    }

    /**
     * Third step: writes the NTP server list. Unlike the two time steps, a failure here stops the
     * flow; on success, channel discovery begins.
     */
    private void configureNtpServers() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.enabling_ntp));
        reportProgress(0.26F);
        // A single hostname entry with id 1 on port 123, the standard NTP port;
        // synchronizeInterval is sent as the fixed value 1440.
        final String requestBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NTPServerList><NTPServer><id>1</id><addressingFormatType>hostname</addressingFormatType><hostName>pool.ntp.org</hostName><portNo>123</portNo><synchronizeInterval>1440</synchronizeInterval></NTPServer></NTPServerList>";
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Content-Length", Integer.toString(requestBody.length()));
        requestHeader.put("Content-Type", "application/xml");
        isapiClient.send("PUT", "/ISAPI/System/time/ntpServers", requestHeader, requestBody, new TextCallback() {
            @Override public void onResult(String response) {
                if (statusCodeOf(response)) {
                    // next: load channels
                    loadChannels();
                } else {
                    handleFailure(response);
                }
            }
        });
    }

    /**
     * Collects the ids of listed video inputs that report video into channelIds and sets
     * channelCount from the listed count. Every outcome, including a non-200 answer or a parse
     * error, continues to loadInputProxyChannels.
     */
    private void loadChannels() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.loading_channel_information));
        reportProgress(0.45F);
        isapiClient.send("GET", "/ISAPI/System/Video/inputs/channels", null, null, new TextCallback() {
            @Override public void onResult(String response) {
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject channelList = jObject.getJSONObject("VideoInputChannelList");
                        // XML conversion gives an array when there are several VideoInputChannel
                        // elements and a single object when there is one, so both forms are read
                        // and checked in turn.
                        JSONArray channelArray = channelList.optJSONArray("VideoInputChannel");
                        JSONObject singleChannel = channelList.optJSONObject("VideoInputChannel");
                        // The list is cleared only after the VideoInputChannelList element has
                        // parsed. A failed request or a missing element therefore leaves earlier
                        // ids in place for the next steps.
                        channelIds.clear();
                        if (channelArray != null) {
                            // The cap equals the number of listed channels, so here it never drops
                            // an entry. Its effect is to limit the proxy channels added next: for
                            // example, 8 listed with 5 reporting video leaves room for 3 proxy
                            // channels.
                            channelCount = channelArray.length();
                            for (int i = 0; i < channelArray.length(); i++) {
                                JSONObject channel = channelArray.getJSONObject(i);
                                if (!channel.getString("resDesc").equals("NO VIDEO")) {
                                    // Channels reporting "NO VIDEO" are skipped.
                                    if (channelIds.size() < channelCount) {
                                        channelIds.add(channel.getString("id"));
                                    }
                                }
                            }
                        } else if (singleChannel != null) {
                            // With one listed channel the cap is 1. If that channel has video, no
                            // proxy channel can be added afterwards.
                            channelCount = 1;
                            if (!singleChannel.getString("resDesc").equals("NO VIDEO")) {
                                // If "NO VIDEO", skip.
                                if (channelIds.size() < channelCount) {
                                    channelIds.add(singleChannel.getString("id"));
                                }
                            }
                        }
                    } catch(final JSONException e) {
                        e.toString();
                    }
                }
                loadInputProxyChannels();
            }
        });
    }

    /**
     * Appends input proxy channels whose chanDetectResult is connect, poePortDetecting or
     * connecting, as long as channelIds stays below channelCount. Like loadChannels, it always
     * continues, here to fetchDeviceInfo.
     */
    private void loadInputProxyChannels() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.loading_channel_information));
        reportProgress(0.45F);
        isapiClient.send("GET", "/ISAPI/ContentMgmt/InputProxy/channels/status", null, null, new TextCallback() {
            @Override public void onResult(String response) {
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject channelList = jObject.getJSONObject("InputProxyChannelStatusList");
                        JSONArray channelArray = optArray(channelList, "InputProxyChannelStatus");
                        for (int i = 0; i < channelArray.length(); i++) {
                            JSONObject channel = channelArray.optJSONObject(i);
                            // Skips entries without an id or a chanDetectResult, along with the
                            // null entry that optArray yields when the key is missing.
                            if(channel != null && channel.has("id") && channel.has("chanDetectResult")) {
                                String status = channel.getString("chanDetectResult");
                                if (status.equals("connect") || status.equals("poePortDetecting") || status.equals("connecting")) {
                                    if (channelIds.size() < channelCount) {
                                        channelIds.add(channel.getString("id"));
                                    }
                                }
                            }
                        }
                    } catch(final JSONException e) {
                        e.toString();
                    }
                }
                fetchDeviceInfo();
            }
        });
    }

    /**
     * Gate and firmware decision. With no usable channel the flow stops with the connect-cameras
     * message. Otherwise it stores identity fields from deviceInfo on the device account and
     * compares the running firmware with the target in device.timeZone and an optional ceiling in
     * device.macAddress. It then either installs firmware on a background thread or goes straight
     * to restartRecorder.
     */
    private void fetchDeviceInfo() {
        if(channelIds.size() == 0) {
            reportError(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.please_connect_cameras));
            return;
        }
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.getting_device_information));
        reportProgress(0.3F);

        isapiClient.send("GET", "/ISAPI/System/deviceInfo", null, null, new TextCallback() {
            @Override
            public void onResult(String response) {
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject deviceInfo = jObject.getJSONObject("DeviceInfo");
                        // Later steps read these fields: netmask goes into both bootstrap URLs,
                        // and ddnsHost and phoneId are sent as model and long_serial.
                        // serialNumber, set from firmwareVersion below, appears in the too-new
                        // error message.
                        if (deviceInfo.has("macAddress")) {
                            device.netmask = deviceInfo.optString("macAddress");
                        }
                        if (deviceInfo.has("model")) {
                            device.ddnsHost = deviceInfo.optString("model");
                        }
                        if (deviceInfo.has("serialNumber")) {
                            device.phoneId = deviceInfo.optString("serialNumber");
                        }
                        // Both flags default to true, so when deviceInfo has no firmwareVersion
                        // the firmware is downloaded and installed without any comparison.
                        boolean shouldUpdateFirmware = true;
                        boolean isLowerThanFirmwareVersionCap = true;
                        if (deviceInfo.has("firmwareVersion")) {
                            String currentFirmwareVersionFull = deviceInfo.getString("firmwareVersion");
                            device.serialNumber = currentFirmwareVersionFull;
                            // The target version string is read from device.timeZone; the part
                            // after its first underscore is the target build number.
                            String newFirmwareVersionFull = device.timeZone;

                            String.format("currentFirmwareVersion: %s, newFirmwareVersion: %s", currentFirmwareVersionFull, newFirmwareVersionFull);
                            String currentFirmwareVersionDated = deviceInfo.optString("firmwareReleasedDate");
                            int currentFirmwareVersionBuild = 0;
                            int newFirmwareVersionBuild = 0;
                            String[] newFirmwareTokens = newFirmwareVersionFull.split("_");
                            // Build numbers are compared only when the recorder reports a release
                            // date and the target has an underscore; otherwise both stay 0 and the
                            // version strings alone decide. For example, target 'V1.2.3_210901'
                            // splits into 'V1.2.3' and build 210901.
                            if(currentFirmwareVersionDated != null && !currentFirmwareVersionDated.isEmpty() && newFirmwareTokens.length > 1) {
                                currentFirmwareVersionBuild = Integer.parseInt(AppUtils.intersectChars(currentFirmwareVersionDated, "1234567890"));
                                // The token after the underscore must be all digits, because
                                // NumberFormatException is not caught by the JSONException handler
                                // of this callback.
                                newFirmwareVersionBuild = Integer.parseInt(newFirmwareTokens[1]);
                            }

                            // Drops the build suffix, so only the part before the first underscore
                            // takes part in the version comparison.
                            String newFirmwareVersionNoBuild = newFirmwareVersionFull.split("_").length > 1 ? newFirmwareVersionFull.split("_")[0] : newFirmwareVersionFull;

                            // Both sides go through the same intersectChars filter against digits
                            // and dots, so the equality test further down compares strings built
                            // the same way.
                            String currentFirmwareVersion = AppUtils.intersectChars(currentFirmwareVersionFull, "1234567890.");
                            String newFirmwareVersion = AppUtils.intersectChars(newFirmwareVersionNoBuild, "1234567890.");
                            String.format("currentFirmwareVersionSimple: %s, newFirmwareVersionSimple: %s", currentFirmwareVersion, newFirmwareVersion);
                            boolean isLowerThanFirmwareVersionCapOrEqual = false;
                            // Without a ceiling the flag stays false. This does not block the
                            // install, because the too-new check below also requires
                            // hasFirmwareCap.
                            if (hasFirmwareCap()) {
                                String firmwareVersionCap = device.macAddress;

                                // Only the first space-separated token is split on dots. Each part
                                // must parse as an int, and a missing minor or patch part counts
                                // as 0.
                                String currentVersionBase = currentFirmwareVersion != null && currentFirmwareVersion.split(" ").length > 0 ? currentFirmwareVersion.split(" ")[0] : currentFirmwareVersion;
                                int currentMajorFirmwareVersion = 0;
                                int currentMinorFirmwareVersion = 0;
                                int currentPatchFirmwareVersion = 0;
                                String[] currentParts = currentVersionBase != null ? currentVersionBase.split("\\.") : null;
                                if (currentParts != null && currentParts.length > 0) {
                                    currentMajorFirmwareVersion = Integer.parseInt(currentParts[0]);
                                    currentMinorFirmwareVersion = currentParts.length > 1 ? Integer.parseInt(currentParts[1]) : 0;
                                    currentPatchFirmwareVersion = currentParts.length > 2 ? Integer.parseInt(currentParts[2]) : 0;
                                }

                                int majorFirmwareVersionCap = 0;
                                int minorFirmwareVersionCap = 0;
                                int patchFirmwareVersionCap = 0;
                                String[] capParts = firmwareVersionCap.split("\\.");
                                if (capParts != null && capParts.length > 0) {
                                    majorFirmwareVersionCap = Integer.parseInt(capParts[0]);
                                    minorFirmwareVersionCap = capParts.length > 1 ? Integer.parseInt(capParts[1]) : 0;
                                    patchFirmwareVersionCap = capParts.length > 2 ? Integer.parseInt(capParts[2]) : 0;
                                }

                                // Compares field by field against the ceiling. The firmware is
                                // over the cap if it has a higher major, a higher minor with the
                                // major not above the cap, or a higher patch with minor and major
                                // not above it. With cap 4.30.0: 4.40.1 fails at the minor
                                // (30<40), 4.20.9 passes because 30 is not ≤ 20, and 3.99.9 passes
                                // because 4 is not ≤ 3.
                                if (majorFirmwareVersionCap < currentMajorFirmwareVersion) {
                                    isLowerThanFirmwareVersionCapOrEqual = false;
                                } else if (minorFirmwareVersionCap < currentMinorFirmwareVersion && majorFirmwareVersionCap <= currentMajorFirmwareVersion) {
                                    isLowerThanFirmwareVersionCapOrEqual = false;
                                } else if (patchFirmwareVersionCap < currentPatchFirmwareVersion && minorFirmwareVersionCap <= currentMinorFirmwareVersion && majorFirmwareVersionCap <= currentMajorFirmwareVersion) {
                                    isLowerThanFirmwareVersionCapOrEqual = false;
                                } else {
                                    isLowerThanFirmwareVersionCapOrEqual = true;
                                }
                            }
                            isLowerThanFirmwareVersionCap = isLowerThanFirmwareVersionCapOrEqual;
                            String.format("%s isLowerThanFirmwareVersionCap (%s): %s", currentFirmwareVersion, device.macAddress, isLowerThanFirmwareVersionCap);
                            // An update is needed unless both the filtered version and the build
                            // match. Any difference, higher or lower, leads to the install path.
                            shouldUpdateFirmware = !(currentFirmwareVersion.equals(newFirmwareVersion) && currentFirmwareVersionBuild == newFirmwareVersionBuild);
                        }
                        if(shouldUpdateFirmware) {
                            // Only a running version above the ceiling blocks the install. The
                            // flow then stops with a message naming the device, its reported
                            // firmware and the app label.
                            if(!isLowerThanFirmwareVersionCap && hasFirmwareCap()) {
                                reportError(String.format(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.firmware_version_too_new), device.deviceName, device.serialNumber, AppUtils.getAppLabel()));
                            } else {
                                reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.downloading_firmware));
                                reportProgress(0.325F);
                                // The download and upload run on a new thread, so this callback
                                // returns at once. The next step starts from the upload's
                                // callback.
                                Thread t1 = new Thread() {
                                    public void run() {
                                        File firmwareFile = new File(PelvilorApplication.getAppContext().getFilesDir(), firmwareFileName);
                                        // Fetches the firmware from device.proxyHost into the
                                        // timestamped file; a null result ends the flow with
                                        // handleFailure.
                                        File firmware = PelvilorHttpClient.downloadFile(device.proxyHost, firmwareFile.getPath());
                                        if (firmware != null) {
                                            reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.installing_firmware));
                                            reportProgress(0.35F);
                                            HashMap<String, String> requestHeader = new HashMap<>();
                                            requestHeader.put("Content-Length", String.valueOf(firmware.length()));
                                            requestHeader.put("Content-Type", "application/octet-stream");
                                            isapiClient.sendFile("PUT", "/ISAPI/System/updateFirmware", requestHeader, firmware, new TextCallback() {
                                                @Override
                                                public void onResult(String response) {
                                                    try {
                                                        // Removes the downloaded file before looking at the
                                                        // answer, so every outcome tries to delete it; a
                                                        // delete error is swallowed.
                                                        org.apache.commons.io.FileUtils.forceDelete(firmware);
                                                    } catch (final IOException e) {
                                                        e.toString();
                                                    }
                                                    if(statusCodeOf(response)) {
                                                        HttpResponse httpResponse = HttpClient.parseResponse(response);
                                                        try {
                                                            JSONObject jObject = XML.toJSONObject(httpResponse.body);
                                                            JSONObject responseStatus = jObject.getJSONObject("ResponseStatus");
                                                            String statusCode = responseStatus.optString("subStatusCode");
                                                            if(statusCode == null) {
                                                                return;
                                                            }
                                                            // An ok answer goes straight to checkCapabilities
                                                            // without a reboot. rebootRequired first goes
                                                            // through restartRecorder and its wait loop, which
                                                            // end in the same step.
                                                            if ("ok".equals(statusCode)) {
                                                                checkCapabilities();
                                                            } else if ("rebootRequired".equals(statusCode)) {
                                                                restartRecorder();
                                                            } else {
                                                                handleFailure(response);
                                                            }
                                                        } catch (final JSONException e) {
                                                            handleFailure(e.toString());
                                                        }
                                                    } else {
                                                        handleFailure(response);
                                                    }
                                                }
                                            });
                                        } else {
                                            handleFailure("Firmware was null");
                                        }
                                    }
                                };
                                t1.start();
                            }
                        } else {
                            // The firmware already matches, yet the recorder is still rebooted.
                            // Every successful path therefore reaches checkCapabilities, either
                            // directly after an install or after the reboot wait.
                            restartRecorder();
                        }
                    } catch (final JSONException e) {
                        e.toString();
                        handleFailure(e.toString());
                    }
                } else {
                    handleFailure(response);
                }
            }
        });
    }

    /**
     * Reads the admin access list to learn the HTTP and RTSP ports, which reset() writes into
     * every camera entry. A parse failure is swallowed and user setup goes ahead with the ports
     * unchanged.
     */
    private void checkCapabilities() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.checking_capabilities));
        reportProgress(0.5F);
        isapiClient.send("GET", "/ISAPI/Security/adminAccesses", null, null, new TextCallback() {
            @Override
            public void onResult(String response) {
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject protocolList = jObject.getJSONObject("AdminAccessProtocolList");
                        // getJSONArray throws when AdminAccessProtocol is a single object rather
                        // than an array. The catch below then leaves both ports as they were.
                        JSONArray adminAccessProtocol = protocolList.getJSONArray("AdminAccessProtocol");
                        for (int i = 0; i < adminAccessProtocol.length(); i++) {
                            JSONObject protocol = (JSONObject) adminAccessProtocol.get(i);
                            if (protocol.has("protocol") && protocol.has("portNo")) {
                                if (protocol.getString("protocol").equals("HTTP")) {
                                    device.httpPort = protocol.optInt("portNo");
                                }
                                if (protocol.getString("protocol").equals("RTSP")) {
                                    device.rtspPort = protocol.optInt("portNo");
                                }
                            }
                        }
                    } catch(final JSONException e) {
                        e.toString();
                    }
                    configureUserAccount();
                } else {
                    handleFailure(response);
                }
            }
        });
    }

    /**
     * Polls activation after a reboot. A 200 answer with Activated false ends the flow, as does a
     * parse error. A non-200 or empty answer counts as still rebooting: it waits 5 seconds and
     * polls again until 180 seconds have passed since device.timestamp. Once the recorder counts
     * as back, it waits another 80 seconds before checkCapabilities.
     */
    private void waitForRecorderRestart() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.waiting_for_recorder_restart));
        reportProgress(0.45F);
        isapiClient.send("GET", "/SDK/activateStatus", null, null, new TextCallback() {
            @Override
            public void onResult(String response) {
                boolean isActivationComplete = false;
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject activateStatus = jObject.getJSONObject("ActivateStatus");
                        boolean activated = activateStatus.getBoolean("Activated");
                        if (activated) {
                            // the recorder has finished restarting
                            isActivationComplete = true;
                        } else {
                            handleFailure("Not activated after camera reboot.");
                            return;
                        }
                    } catch (final JSONException e) {
                        handleFailure(e.toString());
                        return;
                    }
                }
                // device.timestamp holds the reboot time in seconds, set by restartRecorder. For
                // example, with a reboot at 1000 s the first poll follows the 30 second pause and
                // sees diff 30; an unreachable recorder is then polled about every 5 seconds until
                // diff reaches 180.
                long now = System.currentTimeMillis() / 1000;
                long diff = now - device.timestamp;
                if (diff >= 180) {
                    // It's been 3 minutes since the reboot request started, so we can't still be waiting after that long.
                    isActivationComplete = true;
                }
                if(isActivationComplete) {
                    device.isNewAccount = false;
                    reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.initialising));
                    try {
                        Thread.sleep(80000);
                    } catch (final InterruptedException e) {
                    }
                    checkCapabilities();
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (final InterruptedException e) {
                    }
                    waitForRecorderRestart();
                }
            }
        });
    }

    /**
     * Creates a fresh operator user with a random name and password. The name goes into
     * device.ownerName and the password into device.hostName, where reset() and the later user
     * cleanup read them. On an ok ResponseStatus, the id the recorder assigned is passed to
     * setUserPermissions.
     */
    private void configureUserAccount() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.configuring_user_account));
        reportProgress(0.6F);
        Random random = new Random();
        // nextInt(900001) returns 0 to 900000, so n ranges from 100000 to 1000000 and the name has
        // six or seven digits after the fixed prefix.
        int n = 100000 + random.nextInt(900001);
        device.ownerName = "pelvilor" + n; // always set new username
        device.hostName = randomPassword(); // set new password
        final String requestBody = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><User><id>1</id><userName>%s</userName><password>%s</password><bondIpList><bondIp><id>0</id><ipAddress>0.0.0.0</ipAddress><ipv6Address>::</ipv6Address></bondIp></bondIpList><macAddress/><userLevel>Operator</userLevel><attribute><inherent>false</inherent></attribute></User>",
                device.ownerName, device.hostName);
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Content-Length", Integer.toString(requestBody.length()));
        requestHeader.put("Content-Type", "application/xml");
        isapiClient.send("POST", "/ISAPI/Security/users", requestHeader, requestBody, new TextCallback() {
            @Override
            public void onResult(String response) {
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject responseStatus = jObject.getJSONObject("ResponseStatus");
                        if(responseStatus.getString("subStatusCode").equals("ok")) {
                            String.format("Created pelvilor user: %s", device.ownerName);
                            // The recorder's id for the new user comes from the ResponseStatus id
                            // element and must parse as an int; a non-numeric value throws
                            // NumberFormatException.
                            int userId = Integer.parseInt(responseStatus.getString("id"));
                            setUserPermissions(userId);
                        } else {
                            // An error has occurred, report it and cancel.
                            handleFailure(response);
                        }
                    } catch (final JSONException e) {
                        e.toString();
                        handleFailure(e.toString());
                    }
                } else {
                    handleFailure(response);
                }
            }
        });
    }

    /**
     * Starts or restarts the whole chain. After resetting the counters it checks that the recorder
     * is activated; an inactive recorder stops the flow with the activate message. An activated
     * one is marked logged in, gets its local time and zone set manually, and continues to
     * enableNtpTime whatever that request returns.
     */
    @Override
    public final void retry() {
        super.retry();
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.starting_install));
        reportProgress(0.2F);
        // 32 is the cap that applies if channel loading fails before it replaces the value.
        channelCount = 32;
        retryCount = 0;

        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.checking_status));
        reportProgress(0.05F);
        isapiClient.send("GET", "/SDK/activateStatus", null, null, new TextCallback() {
            @Override
            public void onResult(String response) {
                if (statusCodeOf(response)) {
                    HttpResponse httpResponse = HttpClient.parseResponse(response);
                    try {
                        JSONObject jObject = XML.toJSONObject(httpResponse.body);
                        JSONObject activateStatus = jObject.getJSONObject("ActivateStatus");
                        boolean activated = activateStatus.getBoolean("Activated");
                        if (activated) {
                            device.isLoggedIn = true;
                            // Set the time to the local time first.
                            reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.setting_time));
                            reportProgress(0.225F);
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            final String currentTime = simpleDateFormat.format(calendar.getTime());
                            final String zone = TimeZoneFormatter.getTimeZoneString();
                            // The time is sent without an offset; the zone travels in its own
                            // element. A later step switches the recorder to NTP mode.
                            final String requestBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Time><timeMode>manual</timeMode><localTime>" + currentTime + "</localTime><timeZone>" + zone + "</timeZone></Time>";
                            HashMap<String, String> requestHeader = new HashMap<>();
                            requestHeader.put("Content-Length", Integer.toString(requestBody.length()));
                            requestHeader.put("Content-Type", "application/xml");
                            isapiClient.send("PUT", "/ISAPI/System/time", requestHeader, requestBody, new TextCallback() {
                                @Override public void onResult(String response) {
                                    if(!statusCodeOf(response)) {
                                        String error = String.format("[IPC][%s] setTime /ISAPI/System/time failed. currentTime: %s, timeZoneString: %s",
                                                failureCount, currentTime, zone);
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("error", error);
                                            jsonObject.put("request", requestBody);
                                            jsonObject.put("response", response);
                                        } catch (JSONException ignore) {
                                        }
                                        MetadataQueue.INSTANCE.addEvent(MetadataQueue.EventFactory.wrapEvent("recorder_setup_error", jsonObject), true);
                                    }
                                    // continue with the rest of the flow anyway
                                    enableNtpTime();
                                }
                            });
                        }
                        else {
                            reportError(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.please_activate_dvr));
                        }
                    } catch (final JSONException e) {
                        handleFailure(e.toString());
                    }
                } else {
                    handleFailure(response);
                }
            }
        });
    }

    /**
     * Asks the recorder to reboot with an empty PUT. Only a 200 answer stores the request time in
     * seconds on device.timestamp, for the 180 second limit in waitForRecorderRestart, and pauses
     * 30 seconds before the first poll; any other answer ends the flow.
     */
    final void restartRecorder() {
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.restarting_recorder));
        reportProgress(0.4F);
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Content-Length", "0");
        isapiClient.send("PUT", "/ISAPI/System/reboot", requestHeader, null, new TextCallback() {
            @Override
            public void onResult(String response) {
                if (statusCodeOf(response)) {
                    device.timestamp = System.currentTimeMillis() / 1000;// seconds since Unix epoch
                    try {
                        Thread.sleep(30000);
                    } catch (final InterruptedException e) {
                    }
                    waitForRecorderRestart();
                } else {
                    handleFailure(response);
                }
            }
        });
    }
    /**
     * Builds a 16-character password from the 62 letters and digits of characterSet, using
     * SecureRandom.
     */
    static String randomPassword() {
        String characterSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int length = 16;
        StringBuilder randomString = new StringBuilder();
        SecureRandom rand = new SecureRandom();
        while (randomString.length() < length) {
            // nextFloat() lies in [0, 1), so multiplying by 62 and truncating gives indices 0 to
            // 61. For example, 0.5 gives index 31, the character 'F'.
            int i = (int) (rand.nextFloat() * characterSet.length());
            randomString.append(characterSet.charAt(i));
        }
        return randomString.toString();
    }
    /**
     * Final configuration step. While channels holds fewer accounts than channelIds, it starts the
     * inherited step and returns. Otherwise it builds one camera entry per channel account, sorts
     * them by channel and posts them to the bootstrap service with the account token. On HTTP 200
     * it waits 70 seconds and then calls verifyInstall; on 429 it waits 30 seconds and runs again;
     * any other status ends the flow.
     */
    @Override
    public final void reset() {
        if(channels.size() < channelIds.size()) {
            // Not every channel has an account yet; fetch the account information first.
            reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.fetching_account_information));
            step.start();
            return;
        }
        reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.configuring_app));
        reportProgress(0.85F);
        JSONArray configChannels = new JSONArray();
        Device firstChannel = null;
        for(String key : channels.keySet()) {
            DeviceAccount channel = channels.get(key);
            // deviceId must contain a dot: the first dot-separated part is the uid and the second
            // the deviceid. With no dot, the [1] index throws.
            String uid = channel.deviceId.split("\\.")[0];
            String deviceid = channel.deviceId.split("\\.")[1];
            if (firstChannel == null) {
                firstChannel = channel;
            }
            // A null token is stored back on the account as an empty string, so every camera entry
            // has an apikey.
            if (channel.token == null) {
                channel.token = "";
            }
            JSONObject camera = new JSONObject();
            try {
                // All entries share the recorder-wide user, password and ports from earlier steps;
                // only channel, uid, deviceid, apihost and apikey differ per account.
                camera.put("type", "hikvision-dvr");
                camera.put("host", "127.0.0.1");
                camera.put("channel", channel.width);
                camera.put("uid", uid);
                camera.put("deviceid", deviceid);
                camera.put("apihost", channel.viewerCode);
                camera.put("apikey", channel.token);
                camera.put("user", device.ownerName);
                camera.put("pass", device.hostName);
                camera.put("httpport", Integer.toString(device.httpPort));
                camera.put("rtspport", Integer.toString(device.rtspPort));
            } catch(final JSONException e) {
                e.toString();
            }
            configChannels.put(camera);
        }
        // An empty channels map stops here with the connect-cameras message. This also keeps
        // firstChannel non-null for the URL built below.
        if(configChannels.length() <= 0) {
            reportError(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.please_connect_cameras));
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("version", "2.0");
            final JSONArray sortedConfigChannels = new JSONArray();
            List<JSONObject> objects = new ArrayList<JSONObject>();
            for (int i = 0 ; i < configChannels.length(); i++) {
                objects.add((JSONObject)configChannels.getJSONObject(i));
            }

            // Sort by channel, compared as text.
            Collections.sort( objects, new Comparator<JSONObject>() {
                private static final String ID_NAME = "channel";
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String valA = new String();
                    String valB = new String();
                    try {
                        // The int channel values become decimal strings before comparing, so
                        // channel 10 sorts before channel 2. A failed read leaves that side as an
                        // empty string, which sorts first.
                        valA = Integer.toString((int)a.get(ID_NAME));
                        valB = Integer.toString((int)b.get(ID_NAME));
                    }
                    catch (JSONException e) {
                    }
                    return valA.compareTo(valB);
                }
            });

            for (int i = 0; i < configChannels.length(); i++) {
                sortedConfigChannels.put(objects.get(i));
            }
            payload.put("devices", sortedConfigChannels);
        } catch(final JSONException e) {
            e.toString();
        }
        String params = payload.toString();
        // JSONObject escapes '/' as '\/'; undo that.
        params = params.replaceAll("\\\\/", "/");
        // The path uses the first account in the map's iteration order, which need not be the
        // lowest channel, followed by device.netmask, set in fetchDeviceInfo.
        String urlPath = String.format("/deviceBootstrap/%s/%s/%s", firstChannel.deviceId.split("\\.")[0],firstChannel.deviceId.split("\\.")[1], device.netmask); // subnet mask = mac address
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Content-Type", "text/plain");
        // The Authorization header carries the signed-in account's token from AccountManager; the
        // recorder's own credentials travel inside the payload.
        requestHeader.put("Authorization", "PelvilorToken " + AccountManager.instance.authToken);
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("model", device.ddnsHost);
        requestParams.put("long_serial", device.phoneId);
        // payload is the sorted JSON text after the slash unescaping. It is sent as a form field
        // next to model and long_serial.
        requestParams.put("payload", params);
        // This call returns its response directly and is checked right away. The sleeps below
        // pause the same thread before the next step.
        PelvilorHttpClient.ApiResponse apiResponse = PelvilorHttpClient.sendMultipartChunked("https://launch1.pelvilor.com", urlPath, null, null, null, requestHeader, requestParams, null);
        if (apiResponse.statusCode == 200) {
            // Success
            try {
                Thread.sleep(70000);
            } catch (final InterruptedException e) {
            }
            verifyInstall();
        } else if (apiResponse.statusCode == 429) {
            // Rate limited: try again in 30 seconds.
            try {
                Thread.sleep(30000);
            } catch (final InterruptedException e) {
            }
            // Each 429 answer re-enters reset(), which rebuilds the camera list and payload before
            // posting again.
            reset();
        } else {
            handleFailure("Unable to configure params: " + params);
        }
    }

    /**
     * Polls the bootstrap status endpoint until the health check is tested or retries run out. An
     * untested check waits 3 seconds without counting. A failed request or a missing health_check
     * counts an attempt and waits 6 seconds. A tested check that is not configured, authorised or
     * reachable counts an attempt and calls verifyInstall again after 6 seconds. Once retryCount
     * exceeds maxRetries2 an error is reported; a fully passing check removes older users and
     * finishes.
     */
    private void verifyInstall() {
        boolean health_check_ok = false;
        do {
            reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.verifying_install));
            reportProgress(0.9F);
            boolean health_check_ended =false;
            String urlPath = String.format("https://launch1.pelvilor.com/deviceBootstrap/%s/status", device.netmask); // subnet mask = mac address
            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            requestParams.add(new BasicNameValuePair("model",  device.ddnsHost));
            requestParams.add(new BasicNameValuePair("long_serial", device.phoneId));
            // The status lookup uses device.netmask in the path, with model and long_serial as
            // parameters, the same identifiers used when reset() posted the payload.
            PelvilorHttpClient.ApiResponse apiResponse = PelvilorHttpClient.performRequestForResponse("GET", urlPath, requestParams, null, null);
            if (AppUtils.isSuccessStatus(apiResponse.statusCode)) {
                // Success
                String.format("Response: %s, %s", apiResponse.statusCode, apiResponse.body);
                try {
                    // A body that is not valid JSON is swallowed at the outer catch and treated
                    // like a missing health check, which counts an attempt.
                    JSONObject jObject = new JSONObject(apiResponse.body);
                    if(jObject.has("health_check")) {
                        JSONObject healthCheck = jObject.getJSONObject("health_check");
                        health_check_ended = true;
                        boolean tested = healthCheck.optBoolean("tested");
                        // health_check_ok copies the tested flag alone. Once it is true the loop
                        // ends after this branch, whether the nested work finished or reported an
                        // error.
                        health_check_ok = tested;
                        boolean configured = healthCheck.optBoolean("configured");
                        boolean authorised = healthCheck.optBoolean("authorised");
                        boolean reachable = healthCheck.optBoolean("reachable");
                        // Each health check received is queued as a recorder_health_check event
                        // before it is evaluated.
                        MetadataQueue.INSTANCE.addEvent(MetadataQueue.EventFactory.wrapEvent("recorder_health_check", healthCheck), true);
                        if(tested) {
                            // Example: with retryCount at 5, another tested but unconfigured
                            // answer raises it to 6, which exceeds 5 and reports the
                            // not-configured error.
                            retryCount++;
                            if (!configured || !authorised) {
                                if(retryCount > maxRetries2) {
                                    reportError(String.format(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.not_configured_properly), device.deviceName));
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(6000);
                                    } catch (final InterruptedException e) {
                                    }
                                    verifyInstall();
                                }
                            } else {
                                if (!reachable) {
                                    if(retryCount > maxRetries2) {
                                        String appLabel = getAppLabel();
                                        reportError(String.format(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.finished_installing_cannot_connect).replaceAll("%@","%s"), appLabel, device.deviceName));
                                        break;
                                    }
                                    else {
                                        try {
                                            Thread.sleep(6000);
                                        } catch (final InterruptedException e) {
                                        }
                                        verifyInstall();
                                    }
                                } else {

                                    // Remove old Pelvilor users
                                    reportMessage(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.configuring_user_account));
                                    reportProgress(0.9F);
                                    // Lists the recorder's users to delete older accounts created
                                    // by this flow: any name with the fixed prefix other than the
                                    // one created in this run.
                                    isapiClient.send("GET", "/ISAPI/Security/users", null, null, new TextCallback() {
                                        @Override
                                        public void onResult(String response) {
                                            int sleepMultiplier = 0;
                                            if (statusCodeOf(response)) {
                                                HttpResponse httpResponse = HttpClient.parseResponse(response);
                                                try {
                                                    JSONObject jObject = XML.toJSONObject(httpResponse.body);
                                                    JSONObject userList = jObject.getJSONObject("UserList");
                                                    JSONArray users = userList.optJSONArray("User");
                                                    if(users != null) {
                                                        for(int i = 0; i < users.length(); i++) {
                                                            JSONObject user = users.getJSONObject(i);
                                                            String userName = user.getString("userName");
                                                            String userId = user.getString("id");
                                                            if(!userName.startsWith("pelvilor") || userName.equals(device.ownerName)) {
                                                                // Don't delete users that aren't pelvilor users, nor the current pelvilor user.
                                                                continue;
                                                            }
                                                            // The pause before each delete grows by 3 seconds
                                                            // per deleted user. With two old users it waits 3 s,
                                                            // then 6 s, and the final pause below is 9 s; with
                                                            // none to delete, the final pause is 3 s.
                                                            sleepMultiplier += 3;
                                                            long nextTry = sleepMultiplier * 1000;
                                                            try {
                                                                Thread.sleep(nextTry);
                                                            } catch (final InterruptedException e) {
                                                            }
                                                            deleteUser(Integer.parseInt(userId));
                                                        }
                                                    } else {
                                                        // A single User element arrives as an object rather
                                                        // than an array, so it gets the same name test and a
                                                        // 3 second pause here.
                                                        JSONObject user = userList.getJSONObject("User");
                                                        String userName = user.getString("userName");
                                                        String userId = user.getString("id");
                                                        if(userName.startsWith("pelvilor") && !userName.equals(device.ownerName)) {
                                                            // Old pelvilor user: delete it.
                                                            sleepMultiplier = 3;
                                                            long nextTry = sleepMultiplier * 1000;
                                                            try {
                                                                Thread.sleep(nextTry);
                                                            } catch (final InterruptedException e) {
                                                            }
                                                            deleteUser(Integer.parseInt(userId));
                                                        }
                                                    }
                                                } catch (final JSONException e) {
                                                    e.toString();
                                                    handleFailure(e.toString());
                                                    return;
                                                }
                                                long nextTry = (sleepMultiplier + 3) * 1000;
                                                try {
                                                    Thread.sleep(nextTry);
                                                } catch (final InterruptedException e) {
                                                }
                                                // After cleanup, AccountManager refreshes the login,
                                                // camera list, viewer info and camera status before
                                                // reportFinishing.
                                                AccountManager.instance.login();
                                                AccountManager.instance.updateCameraList();
                                                AccountManager.instance.requestViewerInfo();
                                                AccountManager.instance.fetchCameraStatus();
                                                // Successfully set up, report finished
                                                reportFinishing();
                                                JSONObject json = new JSONObject();
                                                try {
                                                    json.put("action", "complete");
                                                    json.put("name", device.deviceName);
                                                    json.put("identifier", device.deviceGateway);
                                                    json.put("version", device.appVersion == null ? "" : device.appVersion);
                                                    // The completion event lists channel numbers parsed
                                                    // from the channels accounts' serials, not the
                                                    // recorder ids held in channelIds.
                                                    json.put("devices", channelIdsJson());
                                                } catch (final JSONException e) {
                                                    e.toString();
                                                }
                                                MetadataQueue.INSTANCE.addEvent(MetadataQueue.EventFactory.recorderSetupEvent(json), true);
                                            } else {
                                                handleFailure(response);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch(final JSONException e) {
                    e.toString();
                }
            }
            // Example: starting from 0, six requests in a row without a health_check raise
            // retryCount to 6 and report the cannot-connect error. Five 6 second pauses come
            // between them, plus the request time.
            if(!health_check_ended) {
                // No health check result: count the attempt and try again.
                retryCount++;
                if(retryCount > maxRetries2) {
                    String appLabel = getAppLabel();
                    reportError(String.format(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.finished_installing_cannot_connect).replaceAll("%@","%s"), appLabel, device.deviceName));
                    break;
                }
                try {
                    Thread.sleep(6000);
                } catch (final InterruptedException e) {
                }
            } else if(health_check_ok) {
                break;
            } else {
                // health_check_ended == true, and health_check_ok == false. Didn't fail but no response yet.
                try {
                    Thread.sleep(3000);
                } catch (final InterruptedException e) {
                }
            }
        } while (true);
    }

    /**
     * Uses the label resource when labelRes is set and falls back to the application's
     * non-localized label when it is 0.
     */
    private static String getAppLabel() {
        ApplicationInfo ai = PelvilorApplication.getAppContext().getApplicationInfo();
        final int applicationLabel = ai.labelRes;
        final String appName = applicationLabel == 0 ? ai.nonLocalizedLabel.toString() : PelvilorApplication.getAppContext().getString(applicationLabel);
        return appName;
    }

    /**
     * Syncs the recorder's lite settings. It requests the current settings and waits up to 60
     * seconds for onModeChanged to release the semaphore. It then writes defaults and sends
     * settings with the single key LastSetBy. The result of tryAcquire is not checked, so after a
     * timeout the defaults are still written and sent.
     */
    @Override
    public final void setDevice(DeviceAccount device) {
        LiteSettingsSync liteSettingsSync = new LiteSettingsSync(device);

        // Starts with zero permits, so tryAcquire blocks until the listener releases one or the
        // timeout passes.
        final Semaphore loginDone = new Semaphore(0);
        liteSettingsSync.listener = new CameraController.CameraStatusListener() {
            @Override
            public void onModeChanged(boolean limitReached) {
                loginDone.release();
            }

            @Override
            public void onSettingsChanged() {
            }
        };
        liteSettingsSync.requestSettings(false);

        try {
            loginDone.tryAcquire(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        liteSettingsSync.writeDefaults();
        liteSettingsSync.sendSettings(new String[]{"LastSetBy"});
    }

    /**
     * Builds a display name from the response's serial: it removes every non-digit and appends the
     * last three digits, in order, to the fixed prefix. For example, serial 'AB-1234X56' keeps
     * '123456' and yields a name ending in '456'. With fewer than three digits, charAt gets a
     * negative index and throws.
     */
    @Override
    public final String parseResponse(JSONObject response) {
        String cameraModelSerial = response.optString("serial").replaceAll("[^\\d]", "");
        return "HIKVISION " + cameraModelSerial.charAt(cameraModelSerial.length()-3) + cameraModelSerial.charAt(cameraModelSerial.length()-2) + cameraModelSerial.charAt(cameraModelSerial.length()-1);
    }

    /**
     * A firmware ceiling exists only when device.macAddress holds text that is neither empty nor
     * the literal 'null'.
     */
    private boolean hasFirmwareCap() {
        return device.macAddress != null && !device.macAddress.isEmpty() && !device.macAddress.equals("null");
    }

    /**
     * Counts as success when the response text contains '200 OK' anywhere; null or empty counts as
     * failure. Callers read the body separately through HttpClient.parseResponse.
     */
    static boolean statusCodeOf(String response) {
        return response != null && !response.isEmpty() && response.contains("200 OK");
    }
}
