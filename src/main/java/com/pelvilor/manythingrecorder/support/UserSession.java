package com.pelvilor.manythingrecorder.support;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.JsonRequests;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Process-wide session holding the data returned by login, read through the single instance.
 */
public class UserSession{
    private static final String tag = UserSession.class.getSimpleName();
    public static final UserSession instance = new UserSession();

    // General user data
    public String userId; // this is the user's unique id
    public String logger = ""; // this is the server to use for logging data
    public String wowzaServer; // this is the server to connect to for streaming data
    public String streamName; // this is the name of this stream
    private final transient JsonRequests jsonClient = new JsonRequests();
    /**
     * Stays unknown until the battery receiver writes unplugged or mains.
     */
    public String powerSource = "unknown"; // this is either unplugged or mains power
    public boolean forceRom = false; // this is the forceRom option sent by the server
    /**
     * Stays -1 until a battery broadcast sets the level as a fraction, e.g. 55 becomes 0.55.
     */
    public double batteryLevel = -1; // this is the last known battery level

    public S3AccessInfo config;
    public String wowzaAddress;

    /**
     * Synchronized, so concurrent logins run one after another. Any exception, including a missing
     * response field, returns false, but fields assigned before the failure keep their new values.
     */
    public synchronized boolean login(){
        boolean result;
        try{
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String[] ids = AccountManager.getDeviceIds();
            // Check the user's credentials
            switch (AccountManager.instance.loginType) {
                // Type 0 sends the social token, type 1 email and password; any other type sends
                // neither, yet the request still goes out.
                case 0:
                    // Add the current version
                    params.add(new BasicNameValuePair("version", "1.1"));
                    // Add the Facebook token
                    params.add(new BasicNameValuePair("fb_token", AccountManager.instance.facebookToken));
                    // Set the appropriate authentication phone id (either dual or single|null)
                    if(ids[1] != null && !ids[1].isEmpty()){
                        // With a second id, the first goes as androidid and the second as phoneid;
                        // otherwise only the first is sent as phoneid.
                        params.add(new BasicNameValuePair("androidid", ids[0]));
                        params.add(new BasicNameValuePair("phoneid", ids[1]));
                    }else{
                        params.add(new BasicNameValuePair("phoneid", ids[0]));
                    }
                    // Add the current app version
                    params.add(new BasicNameValuePair("app_version", AppUtils.getAppVersionLabel()));
                    // Add the current device model name
                    params.add(new BasicNameValuePair("devicename", AppUtils.getDeviceModelName()));
                    // Add the current language
                    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
                    break;
                case 1:
                    // Add the user's email address
                    params.add(new BasicNameValuePair("email", AccountManager.instance.email));
                    // Add the current version
                    params.add(new BasicNameValuePair("version", "1.1"));
                    // Add the user's password
                    params.add(new BasicNameValuePair("password", AccountManager.instance.password));
                    // Add the current language
                    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
                    // Set the appropriate authentication phone id (either dual or single|null)
                    if(ids[1] != null && !ids[1].isEmpty()){
                        params.add(new BasicNameValuePair("androidid", ids[0]));
                        params.add(new BasicNameValuePair("phoneid", ids[1]));
                    }else{
                        params.add(new BasicNameValuePair("phoneid", ids[0]));
                    }
                    // Add the current app version
                    params.add(new BasicNameValuePair("app_version", AppUtils.getAppVersionLabel()));
                    // Add the current device model name
                    params.add(new BasicNameValuePair("devicename", AppUtils.getDeviceModelName()));
                    // If we are logging in via a manager, tell the server via our type
                    if (AccountManager.instance.managementType.matches("i")) {
                        // Tell the server we are a manager
                        params.add(new BasicNameValuePair("type", "manager"));
                    }
                    break;
                default:
                    break;
            }

            // On API 18 and above, tell the server not to record this login
            if(Build.VERSION.SDK_INT >= 18){
                // Add a norecord param to silently login and not register the transaction
                params.add(new BasicNameValuePair("norecord", "1"));
            }

            // Use the authenticator address stored in preferences, or the default one
            AccountManager.instance.authenticatorUrl = AccountManager.instance.prefs.getString("authenticator", "https://auth1.example");
            // Send the login request
            JSONObject response = JsonRequests.getJson(AccountManager.instance.authenticatorUrl + "/login", params);
            // Get the error status from the server response
            AccountManager.instance.lastErrorMessage = response.optString("err");
            // Get the user data from the login response
            JSONObject userJson = response.getJSONObject("result");

            // Delete the phone id file from external storage
            if(userJson.has("uid") && userJson.has("authenticator")){
                File phoneIdFile = new File(Environment.getExternalStorageDirectory() + "/.mthgphoneid");
                // The permission result is compared with PERMISSION_GRANTED; without the grant the
                // file is left in place.
                boolean internalAccess = ContextCompat.checkSelfPermission(PelvilorApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (phoneIdFile.exists() && internalAccess) {
                    // Delete the file
                    AppUtils.deleteRecursively(phoneIdFile);
                }
            }

            // If we have a location address, store it and attempt another login using the server reference
            if(userJson.has("location")) {
                // Get the remote authentication server address
                AccountManager.instance.authenticatorUrl = userJson.getString("location");
                // Save the remote authenticator address server locally
                AccountManager.instance.prefsEditor.putString("authenticator", AccountManager.instance.authenticatorUrl);
                // Saved so later logins start at this address; only one redirect is followed and a
                // location in the second response is ignored.
                AccountManager.instance.prefsEditor.commit();
                // Repeat the request using the new server address
                response = JsonRequests.getJson(AccountManager.instance.authenticatorUrl + "/login", params);
                // Update the user JSON
                userJson = response.getJSONObject("result");
            }else if(userJson.has("authenticator")) { // Update the instance server
                // Use the authenticator address from the response without saving it
                AccountManager.instance.authenticatorUrl = userJson.getString("authenticator");
            }
            // The first token goes to userToken only when the management type is exactly i,
            // otherwise to authToken; an empty tokens array throws and login fails.
            if (!AccountManager.instance.managementType.matches("i")) {
                // Get the authentication tokens for the user
                AccountManager.instance.authToken = (String) userJson.getJSONArray("tokens").get(0);
            } else {
                // Get the authentication tokens for the user
                AccountManager.instance.userToken = (String) userJson.getJSONArray("tokens").get(0);
            }
            // Store the user id
            userId = userJson.getString("uid");
            // Get the default stream name for this camera
            streamName = userJson.getString("streamname");
            // Get the Wowza streaming address
            wowzaAddress = userJson.getString("wowza");
            // Get the address for the server used for logging purposes
            logger = userJson.getString("logger");
            // Store the wowza server
            wowzaServer = userJson.getString("wowza");
            // Get the forceRom option
            forceRom = userJson.optBoolean("forceRom");
            // Create the access info from the response
            config = new S3AccessInfo(userJson);
            // Apply the remoteConfiguration
            AppUtils.applyRemoteConfig(userJson);
            // Reached only when uid, streamname, wowza, logger and tokens were all present;
            // forceRom defaults to false when missing.
            AccountManager.launchTask(PelvilorApplication.getAppContext(), userId, logger);
            AccountManager.instance.restartPurchase();
            // True only if launchTask and restartPurchase also return without throwing.
            result = true;
        }catch (Exception e){
            result = false;
        }
        return result;
    }
}
