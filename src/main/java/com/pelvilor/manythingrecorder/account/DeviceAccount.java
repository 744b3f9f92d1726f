/*
 * Holds the settings, network details and account state of one camera on top of Device, as mutable
 * public fields. loadPosition reads the current Wi-Fi DHCP lease, stores the dotted gateway and
 * returns address, gateway and netmask as JSON, while intToIp and ipToBinary convert between
 * integer, dotted and bit-string forms. Each register and login method starts a new thread. The
 * thread posts form fields, built from the shared AccountManager credentials and this account, to
 * the authenticator URL and passes the reply, or null after a JSONException, to a ResponseHandler
 * on that thread. The numbered variants give each position its own phone ID and device name.
 */
package com.pelvilor.manythingrecorder.account;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.JsonRequests;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DeviceAccount extends Device implements Cloneable {

    // Receives the reply of a register or login call. It runs on the worker thread those calls
    // start, so UI work has to be posted back to the main thread. The argument is null when the
    // request threw a JSONException.
    public interface ResponseHandler {
        void onResult(JSONObject response);
    }

    public static final String TAG3 = DeviceAccount.class.getSimpleName();

    public String localAddress2;
    // Stored in dotted form; loadPosition overwrites it from the current Wi-Fi DHCP lease each
    // time it runs.
    public String gateway;
    public String ipAddress;
    public String netmask;
    public String serialNumber;
    public String dnsServer;

    public JSONArray channels;

    // Not read by registerAccount or registerNumberedDevice, which send newaccount as 0 from their
    // own local constant.
    public boolean isNewAccount = false;
    public boolean isLoggedIn = false;
    public boolean isRegistered = false;
    // Set when the installer accepts a firmware below the minimum (HikvisionSetup's update dialog).
    public boolean isVerified = false;

    public boolean isTestMode = false;
    public boolean isSelected = false;

    public boolean isOnline;
    public boolean useSsl = false;
    public boolean isSecure;
    public boolean useHttps = false;
    public boolean isEnabled;

    public String username;
    public String viewerCode;
    public String email;
    public String vendorName = "examplecam";
    public String ownerName = "examplecam";

    // Base ID sent as phoneid; the numbered register and login calls append "@" and a two-digit
    // position to it.
    public String phoneId;
    public String language;
    // Sent as the model field by every register and login call.
    public String model2;
    public String firmwareVersion;

    public String firmwareRegion;

    // Sent as app_version only by registerAccount and loginAccount; the numbered calls send it
    // empty.
    public String appVersion;
    public int bitRate;

    public String wifiSsid;
    public String wifiPassword;
    public int height;
    public int width;
    public int frameRate;
    public int quality;


    public String token;
    // Sent in decimal as modelid, by the two register calls only.
    public long modelId;
    public long timestamp;
    // 554 is the standard RTSP port.
    public int rtspPort = 554;

    public boolean isActive;
    public InetAddress localAddress;

    public String serverUrl;
    // Default device login name; the password stays null until something assigns it.
    public String adminUser = "admin";
    public String adminPassword = null;

    public String regionId;

    // Sent as devicename; the numbered calls add " (NN)" with the two-digit position.
    public String deviceName;

    public String macAddress;
    public String ddnsHost;
    public String hostName;

    public String proxyHost;
    public boolean autoReconnect = false;

    public String timeZone;

    public String mediaPath;
    public String storagePath;

    // 80 is the standard HTTP port.
    public int httpPort = 80;
    public boolean isRecording;

    // Filled from the deviceSupport reply: picture URL ("image_url_thumb"), "warnings", long serial.
    public String pushToken;
    public JSONArray cameraList;
    public String deviceGateway;
    // Lowest app version DeviceListAdapter accepts as up to date for an installed camera.
    public String minAppVersion;
    // Channel account details from the recorder login (logger host, stream name, wowza server).
    public String logger;
    public String streamName;
    public String wowzaServer;
    // Install bookkeeping, cleared by DeviceInstaller.clearTransientFields.
    public String installId;
    public String installSerial;
    public String installLocation;
    public String installUrl;
    // Only the reference is final, so the list contents can still change, and clone does not give
    // a copy its own list.
    public final List<InetAddress> addressList = new ArrayList<>();

    // Prefix length of the IPv4 address on the interface that owns the given address
    private static int getNetmaskLength(@SuppressWarnings("SameParameterValue") int netmask) {
        // Stays 0 when no interface owns the address or the lookup throws, so a result of 0 means
        // the prefix is unknown.
        short netmaskLength = 0;

        try {
            // The int is turned back into dotted form to find the interface by address; getByName
            // on a literal IP does no DNS query.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(intToIp(netmask)));
            if (networkInterface == null) return netmaskLength;

            for (InterfaceAddress inetAddress : networkInterface.getInterfaceAddresses()) {
                // An interface can carry several addresses. Each IPv4 entry overwrites the result
                // and IPv6 entries leave it alone, so the last IPv4 prefix wins. For example, a
                // /24 Wi-Fi address gives 24.
                netmaskLength = (inetAddress.getAddress() instanceof Inet4Address) ? inetAddress.getNetworkPrefixLength() : netmaskLength;
            }
        } catch (SocketException | UnknownHostException exc) {
            exc.toString();
        }
        return netmaskLength;
    }

    public final JSONObject loadPosition() {

        JSONObject ipInfo = new JSONObject();
        JSONObject ipInfoConverted = new JSONObject();

        // Reads the DHCP lease of the current Wi-Fi connection through the application context.
        // intToIp reads its int fields lowest byte first.
        DhcpInfo d = ((WifiManager) PelvilorApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();

        String gateway2 = String.valueOf(d.gateway);
        String ipAddress2 = String.valueOf(d.ipAddress);
        String netmask1 = String.valueOf(d.netmask);
        // Passes the IP address rather than the netmask, so the prefix length comes from the
        // interface holding that address; netmaskend is 0 when none is found.
        int netmaskEnd = getNetmaskLength(d.ipAddress);

        // The only field this method changes; everything else goes only into the returned JSON.
        this.gateway = intToIp(d.gateway);

        try {
            ipInfo.put("netmaskend", netmaskEnd);
            ipInfo.put("address", ipAddress2);
            ipInfo.put("gateway", gateway2);
            ipInfo.put("netmask", netmask1);

            ipInfoConverted.put("address", intToIp(d.ipAddress));
            ipInfoConverted.put("gateway", intToIp(d.gateway));
            ipInfoConverted.put("netmask", intToIp(d.netmask));

            ipInfo.put("ipInfoConverted", ipInfoConverted);
        } catch (JSONException exc) {
            exc.toString();
        }
        return ipInfo;
    }

    public static String ipToBinary(String ipAddress) {
        StringBuilder address = new StringBuilder();
        for (String a : ipAddress.split("\\.")) {
            String b = String.format("%8s", Integer.toBinaryString(Integer.parseInt(a) & 0xff)).replace(' ', '0');
            address.append(b);
        }
        return address.toString();
    }

    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    public String query;
    public String hostAddress;

    public static void registerAccount(final DeviceAccount account, final ResponseHandler handler) {
        // Always false, so newaccount is always sent as "0".
        final boolean newAccount = false;
        // The network call runs off the calling thread, so this method returns at once and the
        // result arrives only through handler.
        new Thread() {
            public final void run() {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The credentials come from the shared AccountManager instance, not from this
                // account, and are read when the thread runs.
                nameValuePairs.add(new BasicNameValuePair("email", AccountManager.instance.email));
                nameValuePairs.add(new BasicNameValuePair("password", AccountManager.instance.password));
                nameValuePairs.add(new BasicNameValuePair("phoneid", account.phoneId));
                nameValuePairs.add(new BasicNameValuePair("devicename", account.deviceName));
                nameValuePairs.add(new BasicNameValuePair("modelid", Long.toString(account.modelId)));
                nameValuePairs.add(new BasicNameValuePair("firmwareregion", account.firmwareRegion));
                nameValuePairs.add(new BasicNameValuePair("model", account.model2));
                nameValuePairs.add(new BasicNameValuePair("newaccount", newAccount ? "1" : "0"));
                nameValuePairs.add(new BasicNameValuePair("app_version", account.appVersion));
                nameValuePairs.add(new BasicNameValuePair("bundle", "Android"));
                nameValuePairs.add(new BasicNameValuePair("vieweronly", "0"));
                nameValuePairs.add(new BasicNameValuePair("version", "1.2"));
                nameValuePairs.add(new BasicNameValuePair("devicetype", "ipcam201701"));

                JSONObject json = null;
                try {
                    new JsonRequests();
                    json = JsonRequests.getJson(AccountManager.instance.getAuthenticatorUrl() + "/register", nameValuePairs);
                } catch (JSONException exc) {
                    exc.toString();
                }
                // Called on the worker thread, with null if getJson threw a JSONException.
                handler.onResult(json);
            }
        }.start();
    }

    // Registers one of several numbered devices that share a base phone ID. Position 3 sends
    // phoneid "id@03" and device name "name (03)", and positions of 100 or more get three digits.
    // The region comes from firmwareRegion, and app_version is sent empty.
    public static void registerNumberedDevice(final int position, final DeviceAccount account, final ResponseHandler handler) {
        // As in registerAccount, newaccount is always sent as "0".
        final boolean newAccount = false;
        new Thread() {
            public final void run() {

                List<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("email", AccountManager.instance.email));
                nameValuePairs.add(new BasicNameValuePair("password", AccountManager.instance.password));
                // Locale.US keeps the suffix digits ASCII whatever the default locale is.
                nameValuePairs.add(new BasicNameValuePair("phoneid", (account.phoneId) + "@" + (String.format(Locale.US, "%02d", position))));
                nameValuePairs.add(new BasicNameValuePair("devicename", account.deviceName + " (" + String.format("%02d", position) + ")"));
                nameValuePairs.add(new BasicNameValuePair("modelid", Long.toString(account.modelId)));
                nameValuePairs.add(new BasicNameValuePair("firmwareregion", account.firmwareRegion));
                nameValuePairs.add(new BasicNameValuePair("model", account.model2));
                nameValuePairs.add(new BasicNameValuePair("newaccount", newAccount ? "1" : "0"));
                nameValuePairs.add(new BasicNameValuePair("app_version", ""));
                nameValuePairs.add(new BasicNameValuePair("bundle", "Android"));
                nameValuePairs.add(new BasicNameValuePair("vieweronly", "0"));
                nameValuePairs.add(new BasicNameValuePair("version", "1.2"));
                nameValuePairs.add(new BasicNameValuePair("devicetype", "ipcam201701"));

                JSONObject json = null;
                try {
                    new JsonRequests();
                    json = JsonRequests.getJson(AccountManager.instance.getAuthenticatorUrl() + "/register", nameValuePairs);
                } catch (JSONException exc) {
                    exc.toString();
                }
                handler.onResult(json);
            }
        }.start();
    }

    // Posts to /login with version "1.1" and norecord "1". Unlike registration it sends no
    // modelid, firmwareregion or bundle, and handler gets the reply, or null, on the worker
    // thread.
    public static void loginAccount(final DeviceAccount account, final ResponseHandler handler) {
        new Thread() {
            public final void run() {

                JSONObject json = null;

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("email", AccountManager.instance.email));
                nameValuePairs.add(new BasicNameValuePair("version", "1.1"));
                nameValuePairs.add(new BasicNameValuePair("password", AccountManager.instance.password));
                nameValuePairs.add(new BasicNameValuePair("phoneid", account.phoneId));
                nameValuePairs.add(new BasicNameValuePair("app_version", account.appVersion));
                nameValuePairs.add(new BasicNameValuePair("devicename", account.deviceName));
                nameValuePairs.add(new BasicNameValuePair("model", account.model2));
                nameValuePairs.add(new BasicNameValuePair("norecord", "1"));
                nameValuePairs.add(new BasicNameValuePair("devicetype", "ipcam201701"));
                try {
                    new JsonRequests();
                    json = JsonRequests.getJson(AccountManager.instance.getAuthenticatorUrl() + "/login", nameValuePairs);
                } catch (JSONException exc) {
                    exc.toString();
                }
                handler.onResult(json);
            }
        }.start();
    }

    // Logs in the numbered device for position, sending an empty app_version, and delivers the
    // reply or null to handler on a new thread.
    public static void loginNumberedDevice(final int position, final DeviceAccount account, final ResponseHandler handler) {
        new Thread() {
            public final void run() {
                JSONObject json = null;

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("email", AccountManager.instance.email));
                nameValuePairs.add(new BasicNameValuePair("version", "1.1"));
                nameValuePairs.add(new BasicNameValuePair("password", AccountManager.instance.password));
                // Builds the same suffix as registerNumberedDevice, so position 3 logs in as
                // "id@03" with the name "name (03)".
                nameValuePairs.add(new BasicNameValuePair("phoneid", (account.phoneId) + "@" + (String.format(Locale.US, "%02d", position))));
                nameValuePairs.add(new BasicNameValuePair("app_version", ""));
                nameValuePairs.add(new BasicNameValuePair("devicename", account.deviceName + " (" + String.format("%02d", position) + ")"));
                nameValuePairs.add(new BasicNameValuePair("model", account.model2));
                nameValuePairs.add(new BasicNameValuePair("norecord", "1"));
                nameValuePairs.add(new BasicNameValuePair("devicetype", "ipcam201701"));
                try {
                    new JsonRequests();
                    json = JsonRequests.getJson(AccountManager.instance.getAuthenticatorUrl() + "/login", nameValuePairs);
                } catch (JSONException exc) {
                    exc.toString();
                }
                handler.onResult(json);
            }
        }.start();
    }

    // Copies through super.clone. Nothing in this method deep-copies the JSON arrays, addressList
    // or localAddress.
    @Override
    public Object clone() {
        // If super.clone throws, the method returns this object itself, so the caller gets the
        // original rather than a copy.
        Object clone = this;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println("Cloning not allowed.");
        }
        return clone;
    }

}
