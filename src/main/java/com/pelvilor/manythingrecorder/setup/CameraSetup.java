/*
 * Holds one camera's connection details and carries it from first contact to per-channel
 * registration. attemptLogin starts a ConnectThread, which probes the host and hands the reply to
 * ConnectHandler; that builds the vendor flow, stores it in flow, and routes the support check to
 * SupportCheckCallback, which in turn calls parseDeviceInfo and reportStatus. host, port, username
 * and password must be set before attemptLogin, because createClient reads them and replaces
 * device on every call. start needs flow and device to be set already, and it registers channels
 * one at a time by calling itself from the login callback.
 */
package com.pelvilor.manythingrecorder.setup;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.timezone.HttpClient;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks whether a camera on the local network is supported and registers
 * each of its channels that isn't registered yet.
 */
public class CameraSetup implements SetupStep {

    /**
     * createClient reads these four fields; host may be a name or an address text, and a host that
     * can't be resolved ends as an "OFFLINE" message.
     */
    public String host, username, password;
    public int port;
    /**
     * Replaced by each createClient call; ConnectThread and ConnectHandler both call it, so the
     * device the flow is built with is the second, fresh one.
     */
    public DeviceAccount device;
    public ProgressListener listener;
    /**
     * Assigned by ConnectHandler once the first probe gets an answer; start and
     * SupportCheckCallback dereference it without a null check.
     */
    public SetupFlow flow;
    private final String logTag = CameraSetup.class.getSimpleName();

    public CameraSetup(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to the camera off the calling thread; the outcome reaches listener.onMessage.
     */
    public final void attemptLogin() {
        new ConnectThread(this).start();
    }

    /**
     * getByName may block on a name lookup and throws UnknownHostException when the host can't be
     * resolved; callers turn that into "OFFLINE".
     */
    final HttpClient createClient() throws UnknownHostException {
        final DeviceAccount newDevice = new DeviceAccount();

        newDevice.localAddress = InetAddress.getByName(host);
        // The port is kept in height, and reportStatus reads it back from there for its event.
        newDevice.height = port;
        newDevice.adminUser = username;
        newDevice.adminPassword = password;
        device = newDevice;

        final HttpClient client = new HttpClient(device);

        client.timeout = 2000;
        client.protocol = "HTTP/1.0";

        return client;
    }

    /**
     * Expects an object whose "result" is an array; a missing or non-array "result" throws
     * JSONException and yields "HTTP_BAD_RESPONSE". An empty array sends no message at all, while
     * several entries send one message each.
     */
    final void parseDeviceInfo(String response) {
        try {
            final JSONArray devices = new JSONObject(response).getJSONArray("result");

            for (int i=0; i< devices.length(); i++) {
                final JSONObject model = (JSONObject) devices.opt(i);
                // itemized is the same object as device, not a copy, so every entry writes into
                // device and the last entry's values are the ones left.
                final DeviceAccount itemized = device;

                itemized.isOnline = true;
                itemized.deviceName = model.optString("name");
                itemized.serverUrl = model.optString("hostname");
                itemized.cameraList = model.optJSONArray("warnings");
                itemized.storagePath = model.optString("manufacturer");
                itemized.ddnsHost = model.optString("model");
                itemized.hostAddress = model.optString("short_serial");
                itemized.phoneId = model.optString("long_serial");
                itemized.firmwareRegion = model.optString("region");
                itemized.username = model.optString("platform");
                // isRecording comes from "supported" and is false when the key is absent, which
                // sends "NOT_SUPPORTED"; SupportCheckCallback also reads it afterwards to pick its
                // status event.
                itemized.isRecording = model.optBoolean("supported");
                itemized.isSecure = model.optBoolean("display");
                itemized.pushToken = model.optString("image_url_thumb");
                itemized.language = model.optString("firmware_url_template");
                itemized.timeZone = model.optString("firmware_version");
                itemized.email = model.optString("app_url_template");
                itemized.proxyHost = model.optString("firmware_url");
                itemized.appVersion = model.optString("app_version");
                itemized.query = model.optString("app_url");
                itemized.model2 = model.optString("friendly_model_name");
                itemized.modelId = model.optLong("model_id");
                // This write replaces the "region" value stored a few lines above, so
                // firmware_region is the value kept.
                itemized.firmwareRegion = model.optString("firmware_region");
                itemized.macAddress = model.optString("previous_firmware_version_cap");
                itemized.username = model.optString("platform");
                itemized.ipAddress = model.optString("rescue_url");
                // deviceGateway is what reportStatus sends as the device's serial in its event.
                itemized.deviceGateway = model.optString("long_serial");
                itemized.info = model.optString("phoneid");

                if (itemized.isRecording) {
                    listener.onMessage("READY_FOR_INSTALL");
                } else {
                    listener.onMessage("NOT_SUPPORTED");
                }
            }
        } catch (JSONException jex) {
            jex.toString();
            listener.onMessage("HTTP_BAD_RESPONSE");
        }
    }

    // Registers the first unregistered channel, then runs again until all are registered.
    @Override
    public final void start() {
        // Each id must be a decimal string; parseInt throws NumberFormatException on anything
        // else, and nothing here catches it.
        for (final String phoneId : flow.channelIds) {
            final int channel = Integer.parseInt(phoneId);
            boolean isRegistered = false;

            // A channel counts as registered when some stored account's width equals its number;
            // the map key is not what is compared.
            for (String uid : flow.channels.keySet())
                if (channel == flow.channels.get(uid).width) {
                    isRegistered = true;
                    String.format(
                            "Channel %s is already registered",
                            channel
                    );
                    break;
                }

            if (!isRegistered) {
                String.format(
                        "Channel %s is not registered yet",
                        channel
                );
                // The "%i" in the localized text is swapped for the channel number, so channel 3
                // shows the text with "3" in that place.
                listener.onMessage(
                        AppUtils.getStringOrEmpty(
                                PelvilorApplication.getAppContext(),
                                R.string.registering_camera_x
                        ).replace("%i", Integer.toString(channel))
                );
                // Registration and then login run one after the other through callbacks; a null
                // reply or a reply without "result" at either step ends in flow.reportSetupFailed.
                DeviceAccount.registerNumberedDevice(
                        channel,
                        device,
                        response -> {
                            if (response != null) {
                                response.toString();

                                if (response.has("result"))
                                    DeviceAccount.loginNumberedDevice(
                                            channel,
                                            device,
                                            result -> {
                                                if (result != null) {
                                                    result.toString();

                                                    if (result.has("result"))
                                                        try {
                                                            final JSONObject jresult = result.getJSONObject("result");
                                                            final DeviceAccount numberedDevice = new DeviceAccount();

                                                            numberedDevice.deviceId = jresult.getString("uid");
                                                            // The serial is the part of uid after the first dot,
                                                            // so a uid of "abc.123" gives "123".
                                                            numberedDevice.serial = numberedDevice.deviceId.split("\\.")[1];
                                                            numberedDevice.motionThumbsKey = jresult.getString("logger");
                                                            numberedDevice.firmwareVersion = device.adminUser;
                                                            numberedDevice.token = jresult.getString("apiKey");
                                                            numberedDevice.location = device.location;
                                                            numberedDevice.streamUrl = device.streamUrl;
                                                            numberedDevice.viewerCode = jresult.getString("authenticator").replace("http://", "").replace("https://", "");
                                                            // Storing the channel number in width is what makes
                                                            // the check in the inner loop see this channel as
                                                            // registered on the next pass.
                                                            numberedDevice.width = channel;

                                                            flow.setDevice(numberedDevice);
                                                            // The channel must be in the map before start runs
                                                            // again; otherwise the next pass would pick the same
                                                            // channel and register it again without end.
                                                            flow.channels.put(Integer.toString(channel), numberedDevice);
                                                            start();
                                                            return;
                                                        } catch (JSONException jex) {
                                                            result.toString();
                                                        }
                                                }

                                                // Reached when login returns null, has no "result",
                                                // or a field read throws JSONException.
                                                flow.reportSetupFailed();
                                            }
                                    );
                                else
                                    flow.reportSetupFailed();
                            } else
                                flow.reportSetupFailed();
                        }
                );

                // Stops after starting one registration, so at most one request chain is in
                // flight; the remaining channels are handled by the start call inside the login
                // callback.
                return;
            }
        }

        // Reached only when every id matched a stored channel, which includes an empty channelIds
        // list.
        flow.reset();
    }

    /**
     * Queues a search event with the status, the resolved address text, deviceGateway and the port
     * kept in height; device must already have been set by createClient.
     */
    final void reportStatus(String status) {
        final JSONObject proxyEvent = MetadataQueue.INSTANCE.eventFactory.recorderSearchEvent(
                status,
                device.localAddress.getHostAddress(),
                device.deviceGateway,
                device.height
        );

        MetadataQueue.INSTANCE.addEvent(
                proxyEvent,
                true
        );
    }
}
