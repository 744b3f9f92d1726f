package com.pelvilor.manythingrecorder.account.timezone;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.DeviceInstaller;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one Hikvision IP camera found by MdnsDiscovery over ISAPI, through an HttpClient on the
 * camera's local address. Results go to the DeviceInstaller callback: onDeviceResult on success,
 * onResponse with an "error" entry otherwise.
 */
public class HikvisionSetup extends DeviceInstaller {
    static final String LOG_TAG = HikvisionSetup.class.getSimpleName();

    /** Setting released cancels every request not yet sent. */
    public final HttpClient client;

    public HikvisionSetup(BaseActivity activity, DeviceAccount account, DeviceInstaller.Callback callback) {
        super(activity, account, callback);
        // Discovery keeps the camera's IPv4 address as text in mediaPath and every answered
        // address in addressList; HttpClient dials localAddress.
        if (account.localAddress == null) {
            try {
                if (account.mediaPath != null && !account.mediaPath.isEmpty()) {
                    account.localAddress = InetAddress.getByName(account.mediaPath);
                } else if (!account.addressList.isEmpty()) {
                    account.localAddress = account.addressList.get(0);
                }
            } catch (UnknownHostException e) {
                e.toString();
            }
        }
        this.client = new HttpClient(account);
        // As CameraSetup does: the camera then closes the connection after each reply, which is
        // where HttpClient stops reading.
        this.client.protocol = "HTTP/1.0";
    }

    /**
     * The name a camera is registered under: "HIKVISION " and the last three digits of its long
     * serial, as HikvisionSetup2 names a DVR from its serial.
     */
    public static String buildDeviceName(DeviceAccount account) {
        String serialDigits = account.phoneId == null ? "" : account.phoneId.replaceAll("[^\\d]", "");
        return "HIKVISION " + serialDigits.substring(Math.max(0, serialDigits.length() - 3));
    }

    /**
     * ISAPI answers a handled request with an HTTP 200 status line.
     */
    static boolean isSuccessResponse(String response) {
        return response != null && !response.isEmpty() && response.contains("200 OK");
    }

    /**
     * Sets newPassword as the password of the camera's admin user (user id 1), signing in with the
     * account's current adminPassword. On success the account and the stored third-party device
     * password take the new one.
     */
    @Override
    public void onMessage(final String newPassword) {
        final String requestBody = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><User><id>1</id><userName>%s</userName><password>%s</password></User>",
                device.adminUser, newPassword);
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Content-Length", Integer.toString(requestBody.length()));
        requestHeader.put("Content-Type", "application/xml");
        client.send("PUT", "/ISAPI/Security/users/1", requestHeader, requestBody, new TextCallback() {
            @Override
            public void onResult(String response) {
                if (isSuccessResponse(response)) {
                    device.adminPassword = newPassword;
                    KeyStoreCipher.putEncryptedString(activity, newPassword, "THIRD_PARTY_DEVICE_PASSWORD", AccountManager.instance.prefsEditor);
                    callback.onDeviceResult(device);
                } else {
                    JSONObject error = new JSONObject();
                    try {
                        error.put("error", response);
                    } catch (JSONException e) {
                        e.toString();
                    }
                    callback.onResponse(error);
                }
            }
        });
    }
}
