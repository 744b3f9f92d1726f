package com.pelvilor.manythingrecorder.account.timezone;

import android.text.TextUtils;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

final class HikvisionSetup$34
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$34(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        if (HikvisionSetup.isSuccessResponse(s))
        {
            // Stored as soon as the response succeeds, before parsing, so the password is kept
            // even if parsing fails.
            KeyStoreCipher.putEncryptedString(setup.recorder, setup.account.adminPassword, "THIRD_PARTY_DEVICE_PASSWORD", AccountManager.instance.prefsEditor);
            ArrayList staticInterfaceIds = new ArrayList<>();
            HttpClient httpclient = setup.client;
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
                            setup.account.mediaPath = address;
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
                DeviceAccount deviceAccount = setup.account;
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
                wrongSubnet = !sameSubnet && !setup.account.isActive;
                JSONObject subnetInfo = new JSONObject();
                JSONObject settings = setup.account.loadPosition();
                try
                {
                    subnetInfo.put("name", setup.account.deviceName);
                    subnetInfo.put("hostname", setup.account.serverUrl);
                    subnetInfo.put("identifier", setup.account.deviceGateway);
                    subnetInfo.put("same_subnet", sameSubnet);
                    subnetInfo.put("ip", setup.account.mediaPath);
                    // If "ipInfoConverted" is missing, this throws and the event is not queued.
                    // The subnet result above still applies.
                    subnetInfo.put("gateway", settings.getJSONObject("ipInfoConverted").get("gateway"));
                    subnetInfo.put("netmask", settings.getJSONObject("ipInfoConverted").get("netmask"));
                    MetadataQueue metadataQueue = setup.recorder.getMetadataQueue();
                    MetadataQueue.EventFactory eventFactory = setup.recorder.getMetadataQueue().eventFactory;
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
                String[] gatewayParts = setup.account.gateway.split("\\.");
                gatewayParts[gatewayParts.length - 1] = "x";
                String subnet = TextUtils.join(".", gatewayParts);
                String message = String.format(AppUtils.getStringOrEmpty(setup.recorder, R.string.camera_ip_wrong_subnet),
                    HikvisionSetup.buildDeviceName(setup.account), setup.account.mediaPath, setup.account.gateway, subnet);
                setup.recorder.showDialog(AppUtils.getStringOrEmpty(setup.recorder, R.string.incorrect_subnet_detected), message, 25, setup.listener);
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
}
