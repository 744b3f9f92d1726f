package com.pelvilor.manythingrecorder.account.timezone;

import android.text.TextUtils;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.DeviceInstaller;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Drives one Hikvision IP camera found by MdnsDiscovery over ISAPI, through an HttpClient on the
 * camera's local address. Results go to the DeviceInstaller callback: onDeviceResult on success,
 * onResponse with an "error" entry otherwise.
 *
 * One pass of the install (clearTransientFields starts it): check the admin login, read the
 * capabilities, the two-way audio channels and the device info (firmware checks), look at the
 * open-platform apps, read the admin access ports and the network interfaces (a factory-static
 * 192.168.1.64 interface is switched to DHCP), then finish: a camera whose "Pelvilor" app runs is
 * installed (progress 100); otherwise it is registered as a camera of the account and the
 * "Manyrescue" app is launched, which brings up the "Pelvilor" app, and the next pass runs.
 * Progress goes to the account as frameRate (0-100, below 0 failed) with wifiSsid as its label.
 */
public class HikvisionSetup extends DeviceInstaller {
    static final String LOG_TAG = HikvisionSetup.class.getSimpleName();

    /** The base of the camera's open-platform app requests. */
    static final String APP_PATH = "/ISAPI/Custom/OpenPlatform/App";

    /** Setting released cancels every request not yet sent. */
    public final HttpClient client;

    /** Whether the camera supports the open platform (from its capabilities). */
    boolean openPlatformSupported;

    /** Whether the camera's "Pelvilor" app was found running in this pass. */
    boolean appRunning;

    /** Answers the firmware-update dialog: 0 verifies and restarts the install, 1 fails. */
    final MessageDialog.DismissCallback listener = new MessageDialog.DismissCallback() {
        final HikvisionSetup setup = HikvisionSetup.this;
            @Override
            public final void onResult(int i)
            {
                // 0 verifies the account and clears transient fields. 1 fails without touching isVerified.
                // Any other value also clears isVerified before failing.
                if (i == 0)
                {
                    setup.device.isVerified = true;
                    setup.clearTransientFields();
                    return;
                }
                if (i == 1)
                {
                    HikvisionSetup.setStatus(setup, "FAILURE", -2);
                    return;
                } else
                {
                    setup.device.isVerified = false;
                    HikvisionSetup.setStatus(setup, "FAILURE", -2);
                    return;
                }
            }
    };

    static class Counter {
        int count;
    }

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
        // The admin password that earlier installs kept for the account's cameras ($34 stores it).
        if (account.adminPassword == null && AccountManager.instance.prefs != null) {
            account.adminPassword = KeyStoreCipher.getDecryptedString(activity, AccountManager.instance.prefs, "THIRD_PARTY_DEVICE_PASSWORD");
        }
        this.client = new HttpClient(account);
        // As CameraSetup does: the camera then closes the connection after each reply, which is
        // where HttpClient stops reading.
        this.client.protocol = "HTTP/1.0";
    }

    /**
     * Clears the install fields and runs one pass of the install on its own thread.
     */
    @Override
    public void clearTransientFields() {
        super.clearTransientFields();
        appRunning = false;
        new Thread() {
            public void run() {
                setStatus(HikvisionSetup.this, AppUtils.getStringOrEmpty(activity, R.string.connecting___), 5);
                // Checks that the admin user and password are accepted.
                client.send("GET", "/ISAPI/Security/userCheck", new HashMap<String, String>(), null, new TextCallback() {
                    final HikvisionSetup setup = HikvisionSetup.this;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    HikvisionSetup.readDeviceCaps(setup);
                    return;
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
                });
            }
        }.start();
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
     * Whether the current firmware is at or below the cap ("" = no cap), as HikvisionSetup2 checks it.
     */
    static boolean isBelowFirmwareCap(String cap, String current) {
        if (cap == null || cap.isEmpty()) {
            return true;
        }
        String currentVersion = current != null && current.split(" ").length > 0 ? current.split(" ")[0] : current;
        return AppUtils.isVersionNewer(cap, currentVersion);
    }

    /**
     * Whether version (with its build date) is at least the target version (with its build date).
     */
    static boolean versionAtLeast(String version, int buildDate, String target, int targetBuildDate) {
        if (!AppUtils.isVersionNewer(version, target)) {
            return false;
        }
        return !AppUtils.isVersionNewer(target, version) || buildDate >= targetBuildDate;
    }

    /** Shows the step and its progress in the account's row. */
    static void setStatus(HikvisionSetup setup, String text, int progress) {
        setup.device.wifiSsid = text;
        setup.device.frameRate = progress;
        setup.callback.onDeviceResult(setup.device);
    }

    /** Fails the install with the camera's reply (or the error) as its message. */
    static void reportFailure(HikvisionSetup setup, String s) {
        setup.device.wifiSsid = AppUtils.getStringOrEmpty(setup.activity, R.string.error);
        setup.device.frameRate = -1;
        JSONObject error = new JSONObject();
        try {
            error.put("error", s);
        } catch (JSONException e) {
            e.toString();
        }
        setup.callback.onResponse(error);
    }

    static void readDeviceCaps(final HikvisionSetup owner) {
        owner.client.send("GET", "/ISAPI/System/capabilities", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                    try
                    {
                        JSONObject openPlatformCap = XML.toJSONObject(response.body).getJSONObject("DeviceCap")
                            .getJSONObject("OpenPlatformCap");
                        // Each capability is parsed in its own try. A missing section leaves that field
                        // unchanged without affecting the other.
                        setup.openPlatformSupported = openPlatformCap.getBoolean("isSupportOpenPlatform");
                    }
                    catch (JSONException jsException)
                    {
                        jsException.toString();
                    }
                    try
                    {
                        JSONObject audioCap = XML.toJSONObject(response.body).getJSONObject("DeviceCap").getJSONObject("SysCap")
                            .getJSONObject("AudioCap");
                        setup.device.autoReconnect = Integer.parseInt(audioCap.getString("audioInputNums")) > 0;
                    }
                    catch (JSONException jsException)
                    {
                        jsException.toString();
                    }
                    // Reached whether or not either capability could be parsed.
                    HikvisionSetup.readAudioInfo(setup);
                    return;
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
        });
    }

    static void readAudioInfo(final HikvisionSetup owner) {
        owner.client.send("GET", "/ISAPI/System/TwoWayAudio/channels", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    HikvisionSetup.readDeviceInfo(setup);
                    return;
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
        });
    }

    static void readDeviceInfo(final HikvisionSetup owner) {
        setStatus(owner, AppUtils.getStringOrEmpty(owner.activity, R.string.installing_please_wait), 15);
        owner.client.send("GET", "/ISAPI/System/deviceInfo", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                boolean needsUpdateCheck = false;
                if (!HikvisionSetup.isSuccessResponse(s))
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
                HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                try
                {
                    // Decides whether to continue, offer an update, or refuse the firmware version.
                    JSONObject deviceInfo = XML.toJSONObject(response.body).getJSONObject("DeviceInfo");
                    boolean belowCap;
                    boolean atLeastMinimum;
                    String newVersionSimple;
                    if (deviceInfo.has("firmwareVersion"))
                    {
                        String currentVersion = deviceInfo.getString("firmwareVersion");
                        // serialNumber receives the firmware version, and timeZone holds the target
                        // version.
                        setup.device.serialNumber = currentVersion;
                        String newVersion = setup.device.timeZone;
                        String.format("currentFirmwareVersion: %s, newFirmwareVersion: %s", currentVersion, newVersion);
                        String releasedDate = deviceInfo.optString("firmwareReleasedDate");
                        // A target such as "5.5.0_200101" splits into base "5.5.0" and build number
                        // 200101. Without "_", both build numbers stay 0.
                        String[] newVersionParts = newVersion.split("_");
                        int newBuildDate;
                        int currentBuildDate;
                        if (!TextUtils.isEmpty(releasedDate) && newVersionParts.length > 1)
                        {
                            currentBuildDate = Integer.parseInt(AppUtils.intersectChars(releasedDate, "1234567890"));
                            newBuildDate = Integer.parseInt(newVersionParts[1]);
                        } else
                        {
                            newBuildDate = 0;
                            currentBuildDate = 0;
                        }
                        String[] versionParts = newVersion.split("_");
                        String newVersionBase = versionParts.length > 1 ? versionParts[0] : newVersion;
                        String currentVersionSimple = AppUtils.intersectChars(currentVersion, "1234567890.");
                        newVersionSimple = AppUtils.intersectChars(newVersionBase, "1234567890.");
                        String.format("currentFirmwareVersionSimple: %s, newFirmwareVersionSimple: %s", currentVersionSimple, newVersionSimple);
                        atLeastMinimum = AppUtils.isVersionNewer(currentVersionSimple, "5.4.0");
                        String.format("isAtLeastMinimumAllowedVersion (5.4.0): %s", Boolean.valueOf(atLeastMinimum));
                        belowCap = HikvisionSetup.isBelowFirmwareCap(setup.device.macAddress, currentVersionSimple);
                        String.format("%s isLowerThanFirmwareVersionCap (%s): %s", currentVersionSimple, setup.device.macAddress, Boolean.valueOf(belowCap));
                        // An update check is needed when the open platform is unsupported or the current
                        // version is below the target.
                        if (!setup.openPlatformSupported || !HikvisionSetup.versionAtLeast(currentVersionSimple, currentBuildDate, newVersionSimple, newBuildDate))
                        {
                            needsUpdateCheck = true;
                        }
                    } else
                    {
                        // No firmware version: treated as below the 5.4.0 minimum and below the cap.
                        newVersionSimple = null;
                        belowCap = true;
                        atLeastMinimum = false;
                        needsUpdateCheck = true;
                    }
                    if (needsUpdateCheck)
                    {
                        // Order matters. Below minimum and unverified means unsupported. Otherwise below
                        // the cap offers an update. Anything else is reported as too new.
                        if (!atLeastMinimum && !setup.device.isVerified)
                        {
                            HikvisionSetup.showUnsupportedVersion(setup, newVersionSimple);
                        } else
                        if (belowCap)
                        {
                            HikvisionSetup.showFirmwareUpdate(setup);
                        } else
                        {
                            HikvisionSetup.showTooNewError(setup, String.format(AppUtils.getStringOrEmpty(setup.activity, R.string.firmware_version_too_new),
                                setup.device.deviceName, setup.device.serialNumber, AppUtils.getAppLabel()));
                        }
                    } else
                    {
                        HikvisionSetup.proceedAfterCheck(setup);
                    }
                }
                catch (JSONException jsException)
                {
                    jsException.toString();
                    HikvisionSetup.reportFailure(setup, jsException.toString());
                }
            }
        });
    }

    static void showUnsupportedVersion(HikvisionSetup setup, String minimumVersion) {
        String message = AppUtils.getStringOrEmpty(setup.activity, R.string.update_required) + ": " + setup.device.serialNumber + " < 5.4.0";
        setup.activity.showDialog(AppUtils.getStringOrEmpty(setup.activity, R.string.unsupported), message, 0);
        reportFailure(setup, message);
    }

    static void showFirmwareUpdate(HikvisionSetup setup) {
        setup.activity.showDialogWithListener(AppUtils.getStringOrEmpty(setup.activity, R.string.update_required),
                setup.device.serialNumber + " -> " + setup.device.timeZone, 25, setup.listener);
    }

    static void showTooNewError(HikvisionSetup setup, String message) {
        setup.activity.showDialog(AppUtils.getStringOrEmpty(setup.activity, R.string.unsupported), message, 0);
        reportFailure(setup, message);
    }

    /** Firmware accepted: looks at the camera's apps before going on. */
    static void proceedAfterCheck(final HikvisionSetup owner) {
        setStatus(owner, AppUtils.getStringOrEmpty(owner.activity, R.string.configuring_app), 25);
        owner.client.send("GET", APP_PATH, new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                // A failed request or a parse error is ignored here, and the wait-and-resume below still
                // runs.
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                    try
                    {
                        JSONObject root = XML.toJSONObject(response.body);
                        JSONArray apps = new JSONArray();
                        try
                        {
                            apps.put(root.getJSONObject("AppList").getJSONObject("App"));
                        }
                        catch (Exception exception1)
                        {
                            // several apps come as an array instead of a single object
                            try
                            {
                                apps = root.getJSONObject("AppList").getJSONArray("App");
                            }
                            catch (Exception arrayException)
                            {
                                (new StringBuilder("Couldn't obtain App array. ")).append(arrayException.toString());
                            }
                        }
                        for (int i = 0; i < apps.length(); i++)
                        {
                            JSONObject jsonobject = apps.getJSONObject(i);
                            jsonobject.toString();
                            int j = jsonobject.getInt("id");
                            String packageName = jsonobject.getString("packageName");
                            boolean flag = jsonobject.getBoolean("runStatus");
                            String.format("appId: %s, appName: %s, running: %s", Integer.valueOf(j), packageName, Boolean.valueOf(flag));
                            // Only running "Pelvilor" or "Manyhelper" entries are handed on. Entries
                            // parsed before a JSON error are still handled.
                            if (("Pelvilor".equals(packageName) || "Manyhelper".equals(packageName)) && flag)
                            {
                                HikvisionSetup.handleRunningApp(setup, j);
                            }
                        }

                    }
                    catch (JSONException jsException) { }
                }
                HikvisionSetup.setStatus(setup, AppUtils.getStringOrEmpty(setup.activity, R.string.waiting), 31);
                try
                {
                    // Always waits 5 s before resuming, whatever the response was.
                    Thread.sleep(5000L);
                }
                catch (InterruptedException interruptedException)
                {
                    interruptedException.printStackTrace();
                }
                HikvisionSetup.resumeSetup(setup);
            }
        });
    }

    /** A running "Pelvilor" app means the camera is already set up; it is asked for its state. */
    static void handleRunningApp(final HikvisionSetup owner, int appId) {
        owner.appRunning = true;
        owner.client.send("GET", APP_PATH + "/" + appId + "/status", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                // The result is ignored, and neither outcome leads to a further step.
                HikvisionSetup.isSuccessResponse(s);
            }
        });
    }

    static void resumeSetup(final HikvisionSetup owner) {
        owner.client.send("GET", "/ISAPI/Security/adminAccesses", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                    try
                    {
                        // A single AdminAccessProtocol element is not an array, so this throws and no port
                        // is updated.
                        JSONArray protocols = XML.toJSONObject(response.body).getJSONObject("AdminAccessProtocolList")
                            .getJSONArray("AdminAccessProtocol");
                        for (int i = 0; i < protocols.length(); i++)
                        {
                            JSONObject jsonobject = (JSONObject) protocols.get(i);
                            if (jsonobject.has("protocol") && jsonobject.has("portNo"))
                            {
                                if (jsonobject.getString("protocol").equals("HTTP"))
                                {
                                    // optInt gives 0 when portNo is not numeric.
                                    setup.device.httpPort = jsonobject.optInt("portNo");
                                }
                                if (jsonobject.getString("protocol").equals("RTSP"))
                                {
                                    setup.device.rtspPort = jsonobject.optInt("portNo");
                                }
                            }
                        }
                    }
                    catch (JSONException jsException)
                    {
                        jsException.toString();
                    }
                    // Reached even after a parse error, with the ports at their previous values.
                    HikvisionSetup.readNetworkSettings(setup);
                    return;
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
        });
    }

    static void readNetworkSettings(final HikvisionSetup owner) {
        setStatus(owner, AppUtils.getStringOrEmpty(owner.activity, R.string.configuring_user_account), 40);
        owner.client.send("GET", "/ISAPI/System/Network/interfaces", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    // Stored as soon as the response succeeds, before parsing, so the password is kept
                    // even if parsing fails.
                    KeyStoreCipher.putEncryptedString(setup.activity, setup.device.adminPassword, "THIRD_PARTY_DEVICE_PASSWORD", AccountManager.instance.prefsEditor);
                    ArrayList staticInterfaceIds = new ArrayList<>();
                    HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                    try
                    {
                        JSONObject interfaceList = XML.toJSONObject(response.body).getJSONObject("NetworkInterfaceList");
                        JSONArray jsonarray = new JSONArray();
                        try
                        {
                            // One interface is an object and several are an array. If neither is present,
                            // nothing is collected and mediaPath keeps its previous value.
                            jsonarray.put(interfaceList.getJSONObject("NetworkInterface"));
                        }
                        catch (Exception exception1)
                        {
                            // several interfaces come as an array instead of a single object
                            try
                            {
                                jsonarray = interfaceList.getJSONArray("NetworkInterface");
                            }
                            catch (Exception exception2) { }
                        }
                        for (int i = 0; i < jsonarray.length(); i++)
                        {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            String interfaceId = jsonobject.getString("id");
                            JSONObject ipAddress = jsonobject.optJSONObject("IPAddress");
                            String address;
                            String addressingType;
                            if (ipAddress != null)
                            {
                                // optString returns "" for a missing key, not null. The null checks only
                                // catch a missing IPAddress object.
                                address = ipAddress.optString("ipAddress");
                            } else
                            {
                                address = null;
                            }
                            if (ipAddress != null)
                            {
                                addressingType = ipAddress.optString("addressingType");
                            } else
                            {
                                addressingType = null;
                            }
                            if (address != null && addressingType != null)
                            {
                                if ("192.168.1.64".equals(address))
                                {
                                    if ("static".equals(addressingType))
                                    {
                                        staticInterfaceIds.add(interfaceId);
                                    }
                                } else
                                if (!address.startsWith("169.254."))
                                {
                                    setup.device.mediaPath = address;
                                }
                            }
                        }

                    }
                    catch (JSONException jsException)
                    {
                        jsException.toString();
                        HikvisionSetup.reportFailure(setup, jsException.toString());
                        return;
                    }
                    boolean wrongSubnet;
                    // The subnet check runs only when no static interface needs switching.
                    if (staticInterfaceIds.size() == 0)
                    {
                        DeviceAccount deviceAccount = setup.device;
                        String emptyPrefix = "";
                        JSONObject position = deviceAccount.loadPosition();
                        int netmaskEnd;
                        if (position.has("netmaskend"))
                        {
                            // Without "netmaskend" the length is 0. Both prefixes are then "" and always
                            // match.
                            netmaskEnd = position.optInt("netmaskend");
                        } else
                        {
                            netmaskEnd = 0;
                        }
                        // Without "gateway" the prefix is "", which matches only when netmaskEnd is 0.
                        String gatewayPrefix = position.has("gateway")
                                ? DeviceAccount.ipToBinary(DeviceAccount.intToIp(Integer.parseInt(position.optString("gateway")))).substring(0, netmaskEnd)
                                : emptyPrefix;
                        boolean sameSubnet = DeviceAccount.ipToBinary(deviceAccount.mediaPath).substring(0, netmaskEnd).equals(gatewayPrefix);
                        // An active account is never flagged as being on the wrong subnet.
                        wrongSubnet = !sameSubnet && !setup.device.isActive;
                        JSONObject subnetInfo = new JSONObject();
                        JSONObject settings = setup.device.loadPosition();
                        try
                        {
                            subnetInfo.put("name", setup.device.deviceName);
                            subnetInfo.put("hostname", setup.device.serverUrl);
                            subnetInfo.put("identifier", setup.device.deviceGateway);
                            subnetInfo.put("same_subnet", sameSubnet);
                            subnetInfo.put("ip", setup.device.mediaPath);
                            // If "ipInfoConverted" is missing, this throws and the event is not queued.
                            // The subnet result above still applies.
                            subnetInfo.put("gateway", settings.getJSONObject("ipInfoConverted").get("gateway"));
                            subnetInfo.put("netmask", settings.getJSONObject("ipInfoConverted").get("netmask"));
                            MetadataQueue metadataQueue = setup.activity.getRecorder();
                            MetadataQueue.EventFactory eventFactory = setup.activity.getRecorder().eventFactory;
                            metadataQueue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_setup_subnet_check", subnetInfo), true);
                        }
                        catch (JSONException jsonexception)
                        {
                            jsonexception.toString();
                        }
                    } else
                    {
                        wrongSubnet = false;
                    }
                    if (wrongSubnet)
                    {
                        String[] gatewayParts = setup.device.gateway.split("\\.");
                        gatewayParts[gatewayParts.length - 1] = "x";
                        String subnet = TextUtils.join(".", gatewayParts);
                        String message = String.format(AppUtils.getStringOrEmpty(setup.activity, R.string.camera_ip_wrong_subnet),
                            HikvisionSetup.buildDeviceName(setup.device), setup.device.mediaPath, setup.device.gateway, subnet);
                        setup.activity.showDialogWithListener(AppUtils.getStringOrEmpty(setup.activity, R.string.incorrect_subnet_detected), message, 25, setup.listener);
                        // Stops the flow here. Neither the channel update nor finishSetup runs after the
                        // dialog.
                        return;
                    }
                    if (staticInterfaceIds.size() > 0)
                    {
                        HikvisionSetup.applyChannelIds(setup, staticInterfaceIds);
                        return;
                    } else
                    {
                        HikvisionSetup.finishSetup(setup);
                        return;
                    }
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
        });
    }

    /** Switches each of the given interfaces from static addressing to DHCP. */
    static void applyChannelIds(final HikvisionSetup owner, ArrayList<String> interfaceIds) {
        final Counter done = new Counter();
        final Counter all = new Counter();
        all.count = interfaceIds.size();
        for (String interfaceId : interfaceIds) {
            final String path = "/ISAPI/System/Network/interfaces/" + interfaceId + "/ipAddress";
            owner.client.send("GET", path, new HashMap<String, String>(), null, new TextCallback() {
                final HikvisionSetup setup = owner;
                final HikvisionSetup.Counter counter = done;
                final String url = path;
                final HikvisionSetup.Counter total = all;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    // Counted when the read succeeds, before the PUT is answered. Each PUT reply then
                    // compares reads done so far against the total.
                    counter.count++;
                    HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                    // Only this exact tag text is changed. Other spacing or case is left as it is.
                    response.body = response.body.replaceAll("<addressingType>static</addressingType>", "<addressingType>dynamic</addressingType>");
                    HashMap<String, String> hashmap = new HashMap<>();
                    hashmap.put("Content-Length", Integer.toString(response.body.length()));
                    hashmap.put("Content-Type", "application/xml");
                    setup.client.send("PUT", url, hashmap, response.body, new TextCallback() {

                        @Override
                        public final void onResult(String s)
                        {
                            if (HikvisionSetup.isSuccessResponse(s))
                            {
                                HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                                try
                                {
                                    // optString yields "" when absent. Any code other than "ok" or
                                    // "rebootRequired" neither finishes nor reports a failure.
                                    String subStatusCode = XML.toJSONObject(response.body).getJSONObject("ResponseStatus").optString("subStatusCode");
                                    if (subStatusCode != null)
                                    {
                                        if ("ok".equals(subStatusCode))
                                        {
                                            if (counter.count >= total.count)
                                            {
                                                HikvisionSetup.finishSetup(setup);
                                            }
                                        } else
                                        if ("rebootRequired".equals(subStatusCode))
                                        {
                                            // A reboot-required reply marks the account new before the
                                            // completion check.
                                            setup.device.isNewAccount = true;
                                            if (counter.count >= total.count)
                                            {
                                                HikvisionSetup.finishSetup(setup);
                                            }
                                        }
                                    }
                                }
                                catch (JSONException jsException)
                                {
                                    HikvisionSetup.reportFailure(setup, jsException.toString());
                                }
                            } else
                            {
                                HikvisionSetup.reportFailure(setup, s);
                            }
                        }
                    });
                    return;
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
            });
        }
    }

    /**
     * Ends a pass: with the "Pelvilor" app running the camera is installed; otherwise it is
     * registered (and logged in) as a camera of the account and the apps are launched.
     */
    static void finishSetup(final HikvisionSetup setup) {
        if (setup.appRunning) {
            setStatus(setup, AppUtils.getStringOrEmpty(setup.activity, R.string.installed), 100);
            return;
        }
        setStatus(setup, AppUtils.getStringOrEmpty(setup.activity, R.string.configuring_app), 60);
        setup.device.deviceName = buildDeviceName(setup.device);
        DeviceAccount.registerAccount(setup.device, new DeviceAccount.ResponseHandler() {
            @Override
            public void onResult(JSONObject response) {
                if (response == null || !response.has("result")) {
                    reportFailure(setup, String.valueOf(response));
                    return;
                }
                DeviceAccount.loginAccount(setup.device, new DeviceAccount.ResponseHandler() {
                    @Override
                    public void onResult(JSONObject login) {
                        if (login == null || !login.has("result")) {
                            reportFailure(setup, String.valueOf(login));
                            return;
                        }
                        setStatus(setup, AppUtils.getStringOrEmpty(setup.activity, R.string.configuring_app), 80);
                        launchApps(setup);
                    }
                });
            }
        });
    }

    /** Reads the app list and launches the "Manyrescue" app. */
    static void launchApps(final HikvisionSetup owner) {
        owner.client.send("GET", APP_PATH, new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            @Override
            public final void onResult(String s)
            {
                // Also stays false when the request fails, so a failed response is reported twice: once
                // raw, once as the missing-app message.
                boolean foundApp = false;
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                    try
                    {
                        JSONObject root = XML.toJSONObject(response.body);
                        JSONArray jsonArray = new JSONArray();
                        try
                        {
                            // One App element converts to a JSON object and several convert to an array.
                            // getJSONObject throws on the array form, which sends control to the fallback.
                            jsonArray.put(root.getJSONObject("AppList").getJSONObject("App"));
                        }
                        catch (Exception exception)
                        {
                            // several apps come as an array instead of a single object
                            try
                            {
                                // If neither form is present, the list stays empty and the loop does
                                // nothing, so foundApp stays false.
                                jsonArray = root.getJSONObject("AppList").getJSONArray("App");
                            }
                            catch (Exception arrayException)
                            {
                                (new StringBuilder("Couldn't obtain App array. ")).append(arrayException.toString());
                            }
                        }
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            jsonObject.toString();
                            // A missing id, packageName or runStatus throws JSONException. That ends the
                            // loop, and the failure is reported below.
                            int appId = jsonObject.getInt("id");
                            String packageName = jsonObject.getString("packageName");
                            boolean running = jsonObject.getBoolean("runStatus");
                            String.format("appId: %s, appName: %s, running: %s", Integer.valueOf(appId), packageName, Boolean.valueOf(running));
                            if ("Manyrescue".equals(packageName))
                            {
                                // A running app is started again after 5 s. A stopped one is stopped after
                                // 2 s. An interrupted sleep still goes on to the call.
                                if (running)
                                {
                                    try
                                    {
                                        Thread.sleep(5000L);
                                    }
                                    catch (InterruptedException interruptedException) { }
                                    HikvisionSetup.startApp(setup, appId);
                                } else
                                {
                                    try
                                    {
                                        Thread.sleep(2000L);
                                    }
                                    catch (InterruptedException interruptedException) { }
                                    HikvisionSetup.stopApp(setup, appId);
                                }
                                foundApp = true;
                            }
                            if ("Manyhelper".equals(packageName) || "Pelvilor".equals(packageName))
                            {
                                // Both flags false: no field clearing and no error report for these
                                // packages.
                                HikvisionSetup.setAppEnabled(setup, appId, false, false);
                            }
                        }
                    }
                    catch (JSONException jsonException)
                    {
                        HikvisionSetup.reportFailure(setup, jsonException.toString());
                    }
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                }
                if (!foundApp)
                {
                    HikvisionSetup.reportFailure(setup, (new StringBuilder("Manyrescue app not present when trying to launch it: ")).append(s).toString());
                }
            }
        });
    }

    static void startApp(final HikvisionSetup owner, final int id) {
        owner.client.send("PUT", APP_PATH + "/" + id + "/start", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            final int appId = id;
            @Override
            public final void onResult(String s)
            {
                // On success: stop every app, wait 3 s, then enable the captured app with both flags set.
                // An interruption does not skip the enable.
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    HikvisionSetup.stopAllApps(setup);
                    try
                    {
                        Thread.sleep(3000L);
                    }
                    catch (InterruptedException interruptedexception)
                    {
                        interruptedexception.toString();
                    }
                    HikvisionSetup.setAppEnabled(setup, appId, true, true);
                    return;
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
        });
    }

    static void stopApp(final HikvisionSetup owner, final int id) {
        owner.client.send("PUT", APP_PATH + "/" + id + "/stop", new HashMap<String, String>(), null, new TextCallback() {
            final HikvisionSetup setup = owner;
            final int appId = id;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException interruptedexception) { }
                    HikvisionSetup.startApp(setup, appId);
                    return;
                } else
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
        });
    }

    static void stopAllApps(final HikvisionSetup owner) {
        owner.client.send("PUT", APP_PATH + "/stop", new HashMap<String, String>(), null, new TextCallback() {
            @Override
            public void onResult(String s) {
                isSuccessResponse(s);
            }
        });
    }

    /** Sets whether an app starts with the camera; finish: a pass follows; reportErrors: a failure fails. */
    static void setAppEnabled(final HikvisionSetup owner, int id, final boolean flag, final boolean flag1) {
        final String requestBody = String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><App><id>%d</id><autoRun>%s</autoRun></App>", id, flag);
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Content-Length", Integer.toString(requestBody.length()));
        requestHeader.put("Content-Type", "application/xml");
        owner.client.send("PUT", APP_PATH + "/" + id, requestHeader, requestBody, new TextCallback() {
            final HikvisionSetup setup = owner;
            final boolean finish = flag;
            final boolean reportErrors = flag1;
            @Override
            public final void onResult(String s)
            {
                if (HikvisionSetup.isSuccessResponse(s))
                {
                    // A success with finish false does nothing.
                    if (finish)
                    {
                        setup.clearTransientFields();
                        return;
                    }
                } else
                if (reportErrors)
                {
                    HikvisionSetup.reportFailure(setup, s);
                    return;
                }
            }
        });
    }

    /**
     * Sets newPassword as the password of the camera's admin user (user id 1), signing in with the
     * account's current adminPassword. On success the account and the stored third-party device
     * password take the new one.
     */
    @Override
    public void onMessage(final String newPassword) {
        final String requestBody = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><User><id>1</id><userName>%s</userName><password>%s</password></User>",
                device.adminUser, TextUtils.htmlEncode(newPassword));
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
