/*
 * Holds the signed-in user's session as one process-wide object and exchanges JSON with the auth
 * server and with each camera's own server. login() sends credentials, may follow a server
 * relocation, and stores the tokens and plan limits. It then calls refreshDevices(), which
 * rebuilds the per-account CameraRepository map from the /devices response. setAccount() points
 * cameras and cameraIds at one repository, and updateCameraList() derives the filtered, sorted
 * devices list from them. Later calls such as requestViewerInfo, fetchCameraStatus, fetchAlerts
 * and getSettings reuse authToken and the server addresses stored on each Device, so they depend
 * on a successful login and device refresh having run first.
 */
package com.pelvilor.manythingviewer.Classes;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.PelvilorViewerResourceIds;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.utils.AmazonPurchaseManager;
import com.pelvilor.utils.AmazonPurchasingListener;
import com.pelvilor.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public mutable fields that activities read and write directly. login() and
 * register() are synchronized on the instance, and the devices list is guarded by its own lock.
 */
public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads. The constructor reads the default SharedPreferences
     * through the application context, so that context must exist before anything touches
     * AccountManager.
     */
    public static final AccountManager instance = new AccountManager();

    /**
     * Chooses the credentials that login() and register() send: 0 sends facebookToken, 1 sends
     * email and password, and any other value sends no credentials at all.
     */
    public int loginType;
    public String email;
    public String password;
    /**
     * Filled from the login result. Device calls send it in an "Authorization: PelvilorToken
     * <authToken>" header, camera-server calls send it as the token parameter, and hasValidToken()
     * reads its expiry.
     */
    public String authToken;
    /**
     * Not set in this class; only fetchInstallerUsers sends it, as its token parameter.
     */
    public String userToken;
    public String userId;
    public String paymentServer;
    /**
     * Filled by login via optString, so it is "" rather than null when the server omits it.
     * fetchInstallerUsers compares it with "i" and needs it non-null.
     */
    public String managementType;
    public String managementScope;
    /**
     * Filled via optString at login. It gates fetchInstallerDetails, and applyColourScheme uses it
     * to build resource names.
     */
    public String installerId;
    public String distributorId;
    public String installerName;
    public String installerEmail;
    public String installerPhone;
    public String installerCompany;
    public String installerInfo;
    public String installerLogo;
    public String facebookToken;
    public String flagG;
    public String fieldH;
    public String fieldI;
    public String fieldJ;
    public String fieldK;
    public String facebookId;
    /**
     * Replaced wholesale by the result array of fetchInstallerUsers.
     */
    public JSONArray installerUsers;
    // The subscriber an installer installs for (ActivitySelectSubscriber / EnterPassword), and the
    // installer's own credentials saved before signing in as that subscriber, used to sign back in.
    public String selectedSubscriberName;
    public String selectedSubscriberEmail;
    public String selectedSubscriberPassword;
    public String previousEmail;
    public String previousPassword;
    public Boolean sendEmails;
    public Boolean notifications;
    public String primaryColour;
    public String navColour;
    public boolean marketingEnabled;
    public int marketingLevel;
    public boolean initialized;
    public boolean loggedOut;
    public boolean stationary;
    /**
     * The repository whose lists cameras and cameraIds alias; setAccount replaces it. It starts as
     * an empty repository. fetchAlerts and fetchAlertCount read its store for the maxage
     * parameter.
     */
    private CameraRepository currentAccount;
    /**
     * Keyed by account id. It holds the user's own account plus every account named in the latest
     * /devices response; removeStaleAccounts drops the others.
     */
    public final Map<String, CameraRepository> accounts;
    public String lastError;
    public String lastErrorMessage;

    public String authenticatorUrl;

    public boolean cloudEnabled;

    /**
     * After setAccount this is the same list object as currentAccount.cameras, so edits show up in
     * the repository. Before the first setAccount it is a separate empty list.
     */
    public ArrayList<Device> cameras;
    /**
     * Serials to leave out of devices. saveAccountIds persists them per account as a colon-joined
     * string, and setAccount reads them back.
     */
    public ArrayList<String> cameraIds;
    /**
     * Rebuilt in place by updateCameraList and reordered by sortCameras. Both lock on this list,
     * so other code iterating it should hold the same lock.
     */
    public final ArrayList<Device> devices;
    public JSONArray categories;

    public int screenWidthPx;
    public int screenHeightPx;
    public float screenWidthDp;
    public float screenHeightDp;
    /**
     * Event rows show "Yesterday"/"Today" instead of the date for the last two days.
     */
    public boolean relativeDates = true;

    public double screenDiagonalInches;
    /**
     * Set to 60 here.
     */
    public int pageLimit;

    private final String authBaseUrl = "https://auth1.viewer.example";

    public final AccountStatus accountStatus;
    public final MessageFilter messageFilter;

    /**
     * One editor is shared by every write in this class, and each write here commits straight
     * away.
     */
    public final SharedPreferences prefs;
    public final SharedPreferences.Editor prefsEditor;

    public final boolean loaded = false;
    public boolean enabled = false;
    public boolean ready = false;
    public boolean flagR = true;

    /**
     * Server clock minus local clock in milliseconds, captured at login. For example, a server
     * time of 10000 against a local 9400 gives 600.
     */
    private long timeOffset;

    /**
     * getSettings, addCamera and register only check this for non-null; the requests themselves go
     * through static JsonRequests methods.
     */
    public transient final JsonRequests httpClient = new JsonRequests();

    /**
     * Sets defaults only and makes no network calls. The two colours stay in effect until
     * applyColourScheme finds branding resources.
     */
    private AccountManager() {
        cameras = new ArrayList<Device>();
        cameraIds = new ArrayList<String>();
        devices = new ArrayList<Device>();
        categories = new JSONArray();
        initialized = false;
        pageLimit = 60;
        accounts = new HashMap<>();
        currentAccount = new CameraRepository();
        installerUsers = new JSONArray();
        sendEmails = false;
        notifications = false;

        primaryColour = "#40a5b4";
        navColour = "#424143";

        marketingEnabled = false;
        marketingLevel = 0;
        cloudEnabled = false;
        messageFilter = new MessageFilter();

        screenWidthPx = 0;
        screenHeightPx = 0;
        screenWidthDp = 0;
        screenHeightDp = 0;

        screenDiagonalInches = 0;

        lastError = null;
        lastErrorMessage = null;

        accountStatus = new AccountStatus();

        prefs = PreferenceManager.getDefaultSharedPreferences(PelvilorApplication.getAppContext());
        prefsEditor = prefs.edit();
    }

    /**
     * Log in to the auth server. {@link #loginType} can be FB or email or ...
     * Updates {@link #accountStatus} based on login response JSON.
     *
     * @return true if successful, false otherwise
     * @see #accountStatus
     * @see #loginType
     * @see #refreshDevices
     */
    public synchronized boolean login() {

        // Only assigned on the success path; every failure returns early from the catch block.
        boolean isLoggedIn;

        List<NameValuePair> loginParams = new ArrayList<>();
        // Both credential branches send version 1.1, the app version label and a language-country
        // tag such as "en-GB".
        switch (loginType) {
            case 0:
                loginParams.add(new BasicNameValuePair("version", "1.1"));
                loginParams.add(new BasicNameValuePair("fb_token", facebookToken));
                loginParams.add(new BasicNameValuePair("app_version", AppUtils.getAppVersionLabel()));
                loginParams.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));

                break;
            case 1:
                loginParams.add(new BasicNameValuePair("email", this.email));
                loginParams.add(new BasicNameValuePair("version", "1.1"));
                loginParams.add(new BasicNameValuePair("password", this.password));
                loginParams.add(new BasicNameValuePair("app_version", AppUtils.getAppVersionLabel()));
                loginParams.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));

                break;
            default:
                break;
        }
        try {
            // The saved authenticator is read on every call, so a relocation persisted by an
            // earlier login is used here. The default applies only when nothing has been saved.
            authenticatorUrl = prefs.getString("authenticator", "https://auth1.viewer.example");
            JSONObject json = JsonRequests.getJson(authenticatorUrl + "/login", loginParams);
            JSONObject result;
            // Captured before the result is parsed, so a failed login still leaves the server's
            // err text; optString yields "" when there is none.
            lastErrorMessage = json.optString("err");

            result = json.getJSONObject("result");
            // A "location" is saved to prefs and the login is repeated there, and that second
            // result is used for everything below. An "authenticator" switches servers in memory
            // only, so getAuthenticatorUrl still returns the saved value. Both keys must pass
            // isHttpsUrl.
            if (result.has("location") && isHttpsUrl(result.optString("location"))) {
                this.authenticatorUrl = result.getString("location");
                prefsEditor.putString("authenticator", this.authenticatorUrl);
                prefsEditor.commit();
                result = JsonRequests.getJson(this.authenticatorUrl + "/login", loginParams).getJSONObject("result");
            } else if (result.has("authenticator") && isHttpsUrl(result.optString("authenticator"))) {
                this.authenticatorUrl = result.getString("authenticator");
            }

            AppUtils.applyRemoteConfig(result);

            JSONObject accountInfoJSON = result.getJSONObject("accountInfo");

            // accountInfo, authToken, paymentServer, time and uid are all read with getters that
            // throw when absent. Any missing key makes login return false before devices are
            // refreshed.
            authToken = result.getString("authToken");
            paymentServer = result.getString("paymentServer");

            // The same server time is passed to accountStatus, so plan dates are computed against
            // the server clock rather than the phone's.
            timeOffset = result.getLong("time") - System.currentTimeMillis();
            accountStatus.parseAccountData(accountInfoJSON, result.getLong("time"));

            userId = result.getString("uid");
            distributorId = result.optString("distributorid");
            installerId = result.optString("installerid");
            managementType = result.optString("managementType");
            managementScope = result.optString("managementScope");

            String connectID;
            // Takes the distributor id only when a drawable named id_<distributorId>_launch
            // resolves to a positive resource id; otherwise it falls back to the installer id.
            connectID = distributorId != "" ? (AppUtils.getStaticIntField("id_" + distributorId + "_launch", PelvilorViewerResourceIds.DrawableResourceIds.class) > 0 ? distributorId : installerId) : installerId;

            prefsEditor.putString("connectId", connectID);
            // The installer flag is false for null, "" and the literal text "null", so an
            // installer id that arrives as JSON null does not mark the account as an installer.
            prefsEditor.putBoolean("ACCOUNT_IS_INSTALLER", installerId != null && !installerId.isEmpty() && !"null".equals(installerId)).commit();

            prefsEditor.putString("lastLoggedInUser", userId);
            prefsEditor.commit();

            String id = userId;
            String name = email;

            // Makes sure the user's own account has an entry keyed by uid, with the email as its
            // display name. removeStaleAccounts keeps it and getUserAccount finds it.
            if (!accounts.containsKey(id)) {
                CameraRepository account = new CameraRepository();
                account.selectedId = id;
                account.selectedName = name;
                accounts.put(id, account);
            }

            // The result is ignored. Login still succeeds when the device fetch fails, and
            // accounts are then left as they were.
            refreshDevices();

            String uid = userId;
            if (Analytics.firebaseAnalytics != null)
                Analytics.firebaseAnalytics.setUserId(uid);
            // cameras is the current account's list, which only reflects this refresh if
            // setAccount already points at that repository.
            Analytics.setAppProperty("device_count", Integer.toString(cameras.size()));
            Analytics.setAppProperty("account_type", accountStatus.type);
            Analytics.setAppProperty("max_age", Long.toString(accountStatus.maxAge));
            Analytics.setAppProperty("max_devices", Integer.toString(accountStatus.maxDevices));

            // Categories load on a background task that reads UserSession's logger and userId,
            // which may still hold values from an earlier session at this point.
            new CategoriesTask().execute();

            isLoggedIn = true;
        } catch (Exception e) {
            String errMsg = e.getMessage();
            return false;
        }
        // A pending purchase is resumed only once the user has been logged in successfully.
        restartPurchase();
        return isLoggedIn;
    }

    /**
     * Returns true only when the text parses as a URI, its scheme is https (case-insensitive) and
     * it has a host. An opaque form such as "https:x" has no host and fails, and malformed text
     * returns false instead of throwing.
     */
    private static boolean isHttpsUrl(String url) {
        try {
            java.net.URI uri = new java.net.URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    /**
     * Add paired devices.
     */
    private synchronized boolean refreshDevices() {
        boolean done;
        try {
            final HashMap<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Authorization", "PelvilorToken " + authToken);
            JSONObject viewerJSON = JsonRequests.getJsonWithHeaders(authenticatorUrl + "/devices", null, requestHeaders);
            lastErrorMessage = viewerJSON.optString("err");
            JSONObject viewerResult = viewerJSON.getJSONObject("result");
            parseDevices(viewerResult);
            done = true;
        } catch (Exception e) {
            String message = e.getMessage();
            done = false;
        }

        return done;
    }

    /**
     * The response maps each account id to an alias, optional accountInfo and a devices map keyed
     * arbitrarily. Each device entry carries uidd, phonename and optional permissions.
     */
    private void parseDevices(JSONObject response) throws JSONException {
        Iterator<String> containerKeys = response.keys();
        while (containerKeys.hasNext()) {
            String currentKey = containerKeys.next();
            JSONObject data = response.getJSONObject(currentKey);
            // A new account gets a repository named after its alias; a known account only has its
            // alias refreshed. A missing alias throws and ends the parse.
            if (!accounts.containsKey(currentKey)) {
                String name = data.getString("alias");
                CameraRepository container = new CameraRepository();
                container.selectedId = currentKey;
                container.selectedName = name;
                accounts.put(currentKey, container);
            } else {
                String name = data.getString("alias");
                accounts.get(currentKey).selectedName = name;
            }

            // maxAge goes into store.lastAttempt and maxDevices into store.attempts, and
            // optLong/optInt give 0 when a key is absent. fetchAlerts and fetchAlertCount later
            // send store.lastAttempt as maxage.
            JSONObject accountInfo = response.optJSONObject(currentKey).optJSONObject("accountInfo");
            if (accountInfo != null) {
                accounts.get(currentKey).store.lastAttempt = accountInfo.optLong("maxAge");
                accounts.get(currentKey).store.attempts = accountInfo.optInt("maxDevices");
            }

            CameraRepository account = accounts.get(currentKey);
            JSONObject devices = data.getJSONObject("devices");

            String phoneUid = AppUtils.getPhoneUid();
            Device selfDevice = null;
            final List<Device> deviceList = new ArrayList<Device>();

            Iterator<String> deviceKeys = devices.keys();
            while (deviceKeys.hasNext()) {
                JSONObject deviceJSON = devices.getJSONObject(deviceKeys.next());
                JSONArray flags = deviceJSON.optJSONArray("permissions");

                String uid = deviceJSON.getString("uidd");
                // Existing Device objects are reused, so data filled earlier by fetchViewerInfo,
                // such as stream and server addresses, survives a refresh.
                Device device = account.findCameraById(uid);
                if (device == null) {
                    device = new Device();
                    // The entry whose uid equals this phone's saved uid is the phone itself. It is
                    // marked connected, which later makes fetchViewerInfo start its registration.
                    // An empty phone uid never matches.
                    if (!phoneUid.isEmpty() && phoneUid.equals(uid)) {
                        device.connected = true;
                        selfDevice = device;
                    } else
                        account.cameras.add(device);
                }

                String phoneName = deviceJSON.getString("phonename");
                device.deviceId = uid;
                device.applyFlags(flags);
                device.sortKey = phoneName;
                // The serial is the text after the first dot, so "abc.17" gives "17". A uid with
                // no dot throws and abandons the rest of the parse.
                device.serial = uid.split("\\.")[1];
                // Every device in the response is marked pending, which updateCameraList requires
                // before showing it.
                device.pending = true;
                deviceList.add(device);
            }

            if (selfDevice != null) {
                account.cameras.add(selfDevice);
            }

            // After this the repository holds exactly the devices from this response, in response
            // order, including the phone's own entry. Devices the server no longer lists are
            // dropped.
            account.cameras.clear();
            account.cameras.addAll(deviceList);
            if (selfDevice != null)
                Analytics.setAppProperty("device_id", selfDevice.serial);
        }

        // Stale accounts are pruned only after every account in the response has been added or
        // updated.
        removeStaleAccounts(response);
    }

    /**
     * Drops every account whose id is absent from the response, except the user's own. For
     * example, accounts {u1, a2, a3} with response keys {a2} and userId u1 leave {u1, a2}. Removal
     * goes through the iterator, so the map can be changed while it is walked.
     */
    private void removeStaleAccounts(JSONObject response) {
        Iterator<Map.Entry<String, CameraRepository>> iterator = accounts.entrySet().iterator();
        while (iterator.hasNext()) {
            String comparison = iterator.next().getValue().selectedId;
            if (!response.has(comparison) && !comparison.equals(userId))
                iterator.remove();
        }
    }

    /*
    Updates the global camera list and camera ID list to refer to
    the ones specific to the given account container
     */
    public final void setAccount(CameraRepository account) {
        currentAccount = account;
        cameras = (ArrayList<Device>) currentAccount.cameras;
        cameraIds = (ArrayList<String>) currentAccount.cameraIds;

        /*
        Update the account container list of IDs by getting the saved
        strings from device storage
         */
        if (currentAccount != null) {
            CameraRepository container = currentAccount;
            // The ids saved under "<selectedId>-ids" replace the in-memory list only when the
            // string is non-empty. "a:b:" splits into [a, b] because split drops trailing empty
            // strings.
            String savedIds = container.prefs.getString(container.selectedId + "-ids", "");
            if (!savedIds.equals("")) {
                container.cameraIds.clear();
                String[] ids = savedIds.split(":");
                Collections.addAll(container.cameraIds, ids);
            }
        }

        // Rebuilds devices so the visible list matches the newly chosen account straight away.
        updateCameraList();
    }

    public final CameraRepository getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Looks up userId by scanning the keys. It returns null when the user's own entry has not been
     * created, for example before the first successful login.
     */
    public final CameraRepository getUserAccount() {
        for (String accountId : accounts.keySet()) {
            if (accountId.equals(userId)) {
                return accounts.get(accountId);
            }
        }
        return null;
    }

    public final int getAccountCount() {
        return accounts.size();
    }

    /**
     * accountId must be a key in accounts; otherwise the lookup yields null and reading store
     * throws a NullPointerException.
     */
    public final BackoffState getAccountInfo(String accountId) {
        CameraRepository account = accounts.get(accountId);
        return account.store;
    }

    /**
     * Fetch viewer info for every listed device.
     */
    public final void requestViewerInfo() {
        final List<NameValuePair> uidList = new ArrayList<NameValuePair>();
        for (Device device : devices) {
            uidList.add(new BasicNameValuePair("uidd", device.deviceId));
        }
        fetchViewerInfo(uidList);
    }

    /**
     * The response mirrors /devices: accounts mapping to a devices map with one object per camera.
     * Any exception, such as a missing field, is swallowed, and devices handled before it keep
     * their updates.
     */
    private synchronized void fetchViewerInfo(List<NameValuePair> params) {
        try {
            final HashMap<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Authorization", "PelvilorToken " + authToken);
            JSONObject viewerJSON = JsonRequests.getJsonWithHeaders(authenticatorUrl + "/devices/viewerInfo", params, requestHeaders);
            JSONObject viewerResult = viewerJSON.getJSONObject("result");
            Iterator<String> containerKeys = viewerResult.keys();
            while (containerKeys.hasNext()) {
                JSONObject data = viewerResult.getJSONObject(containerKeys.next());
                JSONObject devices = data.getJSONObject("devices");
                Iterator<String> deviceKeys = devices.keys();
                while (deviceKeys.hasNext()) {
                    JSONObject deviceJSON = devices.getJSONObject(deviceKeys.next());
                    String uid = deviceJSON.getString("uidd");
                    Device device;
                    String accountId;
                    // The owning account is the text before the first dot, so "u1.17" gives "u1".
                    // If that account is not in accounts, the lookup throws and the remaining
                    // devices are skipped.
                    accountId = uid.split("\\.")[0];
                    device = accounts.get(accountId).findCameraById(uid);
                    if (device != null) {
                        // motionThumbsKey becomes the https base address that getSettings,
                        // addCamera, fetchAlerts, fetchAlertCount and deleteEvent build their URLs
                        // on.
                        device.streamUrl = deviceJSON.getString("wowza");
                        device.motionThumbsKey = "https://" + deviceJSON.getString("logger");
                        device.thumbUrl = deviceJSON.getString("appVersion");

                        String nickName = deviceJSON.getString("phonename");
                        String location = deviceJSON.getString("streamname");
                        String model = deviceJSON.getString("deviceType");
                        String info = deviceJSON.getString("phoneid");

                        device.sortKey = nickName;
                        device.location = location;
                        device.info = info;
                        device.model = model;

                        // For the phone's own device, its uid, server and stream address are
                        // copied into UserSession and a registration task is started. This repeats
                        // on every call.
                        if (device.connected) {
                            UserSession.instance.userId = device.deviceId;
                            UserSession.instance.logger = device.motionThumbsKey;
                            UserSession.instance.wowzaAddress = device.streamUrl;
                            launchTask(PelvilorApplication.getAppContext(), device.deviceId, device.motionThumbsKey);
                        }

                        // When the key is absent, active keeps its previous value; any value above
                        // zero turns it on.
                        if (deviceJSON.has("cloudRecordingEnabled")) {
                            if (deviceJSON.getInt("cloudRecordingEnabled") > 0) {
                                device.active = true;
                            } else {
                                device.active = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Devices are grouped by server base address, and each group gets one /cameras/status request.
     * Every group has its own try, so one failing server does not stop the others.
     */
    public final void fetchCameraStatus() {
        HashMap<String, ArrayList<Device>> urls = AppUtils.groupEventsByUid(devices);
        for (String baseUrl : urls.keySet()) {
            try {
                List<NameValuePair> uidList = new ArrayList<NameValuePair>();

                for (Device device : urls.get(baseUrl)) {
                    uidList.add(new BasicNameValuePair("uidd", device.deviceId));
                }

                final HashMap<String, String> requestHeaders = new HashMap<>();
                requestHeaders.put("Authorization", "PelvilorToken " + authToken);
                JSONObject json = JsonRequests.getJsonWithHeaders(baseUrl + "/cameras/status", uidList, requestHeaders);
                String status = json.toString(2);
                JSONArray events = new JSONArray();

                // Flattens result → account → camera → key into one array. For example,
                // {a:{c1:{x:…, y:…}}} yields two events, which are applied after error handling.
                final JSONObject result = json.optJSONObject("result");
                if (result != null) {
                    Iterator<String> resultKeys = result.keys();

                    while (resultKeys.hasNext()) {
                        JSONObject cids = result.getJSONObject(resultKeys.next());
                        Iterator<String> cidKeys = cids.keys();
                        while (cidKeys.hasNext()) {
                            JSONObject cameraStatus = cids.getJSONObject(cidKeys.next());
                            Iterator<String> keys = cameraStatus.keys();
                            while (keys.hasNext()) {
                                events.put(cameraStatus.get(keys.next()));
                            }
                        }
                    }
                }

                // Each errors element is an object whose keys are device uids, and each of those
                // devices is marked offline. An exception here skips applyDeviceUpdates for this
                // group.
                final JSONArray errors = json.optJSONArray("errors");
                if (errors != null) {
                    for (int i = 0; i < errors.length(); i++) {
                        Iterator<String> keys = errors.getJSONObject(i).keys();
                        while (keys.hasNext()) {
                            AppUtils.findDeviceByUid(keys.next()).setStatus(Device.statusText(Device.Status.OFFLINE));
                        }
                    }
                }

                AppUtils.applyDeviceUpdates(events);

            } catch (Exception e) {
                String errMsg = e.getMessage();
            }
        }
    }

    /**
     * Runs only when installerId is non-empty. The six fields are read in order, so if one key is
     * missing, the fields set before it keep their new values and the rest keep their old ones.
     */
    public final void fetchInstallerDetails() {
        if (instance.installerId != null && !instance.installerId.equals("")) {
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("uid", instance.userId));
                nameValuePairs.add(new BasicNameValuePair("installerid", instance.installerId));
                nameValuePairs.add(new BasicNameValuePair("token", instance.authToken));

                JSONObject installerDetails = JsonRequests.getJson(instance.authenticatorUrl + "/installer", nameValuePairs);

                String installerDetailsString = installerDetails.toString(2);

                JSONObject result = installerDetails.getJSONObject("result");

                instance.installerEmail = result.getString("email");
                instance.installerName = result.getString("name");
                instance.installerPhone = result.getString("phone");
                instance.installerCompany = result.getString("company");
                instance.installerInfo = result.getString("info");
                instance.installerLogo = result.getString("logo");
            } catch (Exception e) {

            }
        }
    }

    /**
     * Needs managementType to be non-null, which a successful login guarantees. It uses userToken
     * and sends the user as manageruid, and installerUsers changes only when the request yields a
     * result array.
     */
    public final void fetchInstallerUsers() {
        if (instance.managementType.equals("i")) {
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("manageruid", instance.userId));
                nameValuePairs.add(new BasicNameValuePair("installerid", instance.installerId));
                nameValuePairs.add(new BasicNameValuePair("token", instance.userToken));

                JSONObject installerUsers = JsonRequests.getJson(instance.authenticatorUrl + "/users", nameValuePairs);

                String installerUsersString = instance.installerUsers.toString(2);

                JSONArray result = installerUsers.getJSONArray("result");

                instance.installerUsers = result;

            } catch (Exception e) {

            }
        }
    }

    /**
     * Static, so it writes into the shared instance; call it after login so the installer and
     * distributor ids are filled.
     */
    public static void applyColourScheme(Context context) {
        // Each test here compares two different fixed literals, so only the final else branch
        // takes effect.
        if ("main".equals("brandone")) {
            instance.primaryColour = "#80bd26";
            instance.navColour = "#003464";
        } else if ("main".equals("brandtwo")) {
            instance.primaryColour = "#ffc600";
            instance.navColour = "#ffc600";
        } else if ("main".equals("brandthree")) {
            instance.primaryColour = "#4795d1";
            instance.navColour = "#787879";
        } else {

            // An installer's combined cctv_colour_<id> string sets both colours. Otherwise
            // separate button and nav strings each set one colour, and a missing resource (id 0)
            // leaves that colour unchanged.
            int resourceId = AppUtils.getStaticIntField("cctv_colour_"
                    + instance.installerId, PelvilorViewerResourceIds.StringResourceIds.class);
            if (resourceId != 0) {
                instance.primaryColour = AppUtils.getStringOrEmpty(context, resourceId);
                instance.navColour = AppUtils.getStringOrEmpty(context, resourceId);
            } else {

                resourceId = AppUtils.getStaticIntField(
                        "cctv_button_colour_" + instance.installerId, PelvilorViewerResourceIds.StringResourceIds.class);
                if (resourceId != 0) {
                    instance.primaryColour = AppUtils.getStringOrEmpty(context, resourceId);
                }

                resourceId = AppUtils.getStaticIntField(
                        "cctv_nav_colour_" + instance.installerId, PelvilorViewerResourceIds.StringResourceIds.class);
                if (resourceId != 0) {
                    instance.navColour = AppUtils.getStringOrEmpty(context, resourceId);
                }

            }

            // Distributor resources are applied after the installer's and override them. For
            // example, installer 42 with cctv_colour_42 and distributor 7 with cctv_colour_7 end
            // with both colours taken from cctv_colour_7.
            resourceId = AppUtils.getStaticIntField(
                    "cctv_colour_" + instance.distributorId, PelvilorViewerResourceIds.StringResourceIds.class);
            if (resourceId != 0) {
                instance.primaryColour = AppUtils.getStringOrEmpty(context, resourceId);
                instance.navColour = AppUtils.getStringOrEmpty(context, resourceId);
            } else {
                resourceId = AppUtils.getStaticIntField(
                        "cctv_button_colour_" + instance.distributorId, PelvilorViewerResourceIds.StringResourceIds.class);
                if (resourceId != 0) {
                    instance.primaryColour = AppUtils.getStringOrEmpty(context, resourceId);
                }

                resourceId = AppUtils.getStaticIntField(
                        "cctv_nav_colour_" + instance.distributorId, PelvilorViewerResourceIds.StringResourceIds.class);
                if (resourceId != 0) {
                    instance.navColour = AppUtils.getStringOrEmpty(context, resourceId);
                }
            }
        }
    }

    /**
     * Asks the camera's own server at motionThumbsKey/getsettings. It returns null when the
     * request fails or the reply has no result object.
     */
    public final JSONObject getSettings(Device camera) {
        JSONObject response = null;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("uid", camera.deviceId));
        nameValuePairs.add(new BasicNameValuePair("token", authToken));
        if (httpClient != null) {
            try {
                JSONObject json = JsonRequests.getJson(camera.motionThumbsKey + "/getsettings", nameValuePairs);
                response = json.getJSONObject("result");
            } catch (Exception e) {

            }
        }
        return response;
    }

    /**
     * POSTs the options as the request body to the camera server's /add with this phone's uid in
     * the query. The raw reply body is parsed as JSON, and any failure returns null.
     */
    public final JSONObject addCamera(Device camera, JSONObject options) {
        JSONObject response = null;
        if (httpClient != null) {
            try {

                String url = camera.motionThumbsKey + "/add?uid=" + AppUtils.getPhoneUid();
                String statusCode = PelvilorHttpClient
                        .getBody(url, "POST", options);
                response = new JSONObject(statusCode);
            } catch (Exception e) {
                String errMsg = e.getMessage();
            }
        }
        return response;
    }

    /**
     * Returns true when the listing added no new entries, and false when something was added or
     * the request failed. The entries list is created on first use.
     */
    private boolean fetchPublicClips(Device camera) {
        boolean outdated = false;
        try {
            if (camera.entries == null) {
                camera.entries = new ArrayList<>();
            }
            ArrayList<Clip2> entries = camera.entries;
            int length = entries.size();
            final String uid = camera.deviceId;
            String url = camera.motionThumbsKey;
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("token", authToken));
            params.add(new BasicNameValuePair("version", "1.1"));
            JSONObject json = JsonRequests.getJson(url + "/listclips", params);
            JSONArray array = json.getJSONArray("result");
            String output = array.toString(2);
            for (int index = 0; index < array.length(); index++) {
                JSONObject alert = array.getJSONObject(index);
                String string = alert.toString(2);
                try {
                    final int managed = alert.getInt("allowmanything");
                    final int isPublic = alert.getInt("shared");
                    // Only clips with a non-zero allowmanything or shared flag are added. A clip
                    // missing either key is skipped on its own without stopping the loop.
                    if (managed != 0 || isPublic != 0) {
                        AppUtils.addPublicClip(alert, entries, accountStatus);
                    }
                } catch (Exception e) {
                }
            }

            if (length == entries.size()) {
                return true;
            }

        } catch (Exception ee) {
            String m = ee.getMessage();
        }
        return outdated;
    }

    /**
     * Returns true when this page added no events, meaning nothing older remains to load. It
     * returns false when events were added or the request failed. maxage comes from the current
     * account's store, while addEvent receives the store of the device's own account.
     */
    public final boolean fetchAlerts(Device device, long date) {
        boolean outdated = false;
        try {
            ArrayList<Clip> entries = (ArrayList<Clip>) device.clips;
            int elements = entries.size();
            final String uid = device.deviceId;
            final String baseUrl = device.motionThumbsKey;
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("startt", "0"));
            params.add(new BasicNameValuePair("offset", "0"));
            params.add(new BasicNameValuePair("limit", Integer.toString(60)));
            params.add(new BasicNameValuePair("token", authToken));
            params.add(new BasicNameValuePair("maxage", Long.toString(currentAccount.store.lastAttempt)));
            if (date > 0) {
                // Asks for events up to one day after the given millisecond date, in seconds: a
                // date of 5000 ms gives endt 5 + 86400 = 86405.
                final long endTime = (date / 1000) + (60*60*24);
                params.add(new BasicNameValuePair("endt", Long.toString(endTime)));
            } else {
                // Without a date, paging continues from the end time of the last loaded clip, so
                // each call asks for the page before it. A first call with no clips sends no endt.
                if (entries.size() > 0 && entries.get(entries.size() - 1) != null) {
                    final long dateValue = entries.get(entries.size() - 1).end / 1000;
                    params.add(new BasicNameValuePair("endt", Long.toString(dateValue)));
                }
            }
            JSONArray array = JsonRequests.getJson(baseUrl + "/alert", params).getJSONArray("result");
            for (int index = 0; index < array.length(); index++) {
                JSONObject event = array.getJSONObject(index);
                try {
                    // One malformed event is skipped without losing the rest of the page.
                    AppUtils.addEvent(event, device, accounts.get(device.getIdPrefix()).store, false);
                } catch (Exception e) {
                }
            }

            // Public clips are fetched only once per device, when its entries list has never been
            // created. Linking then runs on every call.
            if (device.entries == null) {
                fetchPublicClips(device);
            }
            linkAlertsToClips(device);
            if (elements == entries.size()) {
                return true;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return outdated;
    }

    /**
     * Sends the device's speed value as the tz parameter. On success it replaces device.names with
     * the alertdate strings and sets loaded; on failure both are untouched. It returns false on
     * every path.
     */
    public final boolean fetchAlertCount(Device device) {
        try {
            final float offset = device.speed;
            final String uid = device.deviceId;
            final String baseUrl = device.motionThumbsKey;
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("tz", Float.toString(offset)));
            params.add(new BasicNameValuePair("token", authToken));
            params.add(new BasicNameValuePair("maxage", Long.toString(currentAccount.store.lastAttempt)));
            JSONArray array = JsonRequests.getJson(baseUrl + "/alertcount", params).getJSONArray("result");
            ArrayList<String> counts = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject alert = array.getJSONObject(index);
                try {
                    counts.add(alert.getString("alertdate"));
                } catch (Exception ignored) {
                }
            }
            device.names = counts;
            device.loaded = true;
        } catch (Exception ex) {
            String em = ex.getMessage();
        }
        return false;
    }

    /**
     * Link Clip related JSON data to parent entity (if its available).
     *
     * @param device has references for entries we need to loop through
     */
    private static void linkAlertsToClips(Device device) {
        // Links run both ways. A clip whose duration equals an entry's alertId gets that entry as
        // parent, and the entry gets the clip. A null or empty list on either side skips linking.
        if (device.clips == null || device.clips.isEmpty() || device.entries == null || device.entries.isEmpty()) {
            return;
        }
        // The rebuilt list keeps the original order and keeps unmatched clips as they were. If
        // several entries share an alertId, the last one becomes the parent.
        ArrayList<Clip> output = new ArrayList<>();
        for (Clip clip : device.clips) {
            for (Clip2 x : device.entries) {
                if (clip.alertId == x.alertId) {
                    clip.parent = x;
                    x.event = clip;
                }
            }
            output.add(clip);
        }
        device.clips.clear();
        device.clips.addAll(output);
    }

    /**
     * The value named duration is the alert id sent to /delalert. Local clips are removed once the
     * request returns without an exception; the reply's content is not checked.
     */
    public boolean deleteEvent(long duration, Device d) {
        boolean success = false;

        if (d == null) {
            return false;
        }

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uid", d.deviceId));
        params.add(new BasicNameValuePair("id", Long.toString(duration)));
        params.add(new BasicNameValuePair("token", authToken));

        try {
            JSONObject json = JsonRequests.getJson(d.motionThumbsKey + "/delalert", params);

            for (int i = 0; i < d.clips.size(); i++) {
                Clip c = (Clip) d.clips.get(i);
                if (c.alertId == duration) {
                    d.clips.remove(i);
                    // Steps the index back after a removal so the element that shifted into slot i
                    // is checked too.
                    i--;
                }

            }
            success = true;
        } catch (Exception ex) {
            String errMsg = ex.getMessage();
        }
        return success;
    }

    /**
     * Keeps the first limit characters and adds "...", so truncate("abcdef", 3) gives "abc...".
     * Input at or under the limit is returned unchanged, null gives "", and a limit of 0 turns any
     * non-empty text into "...".
     */
    public static String truncate(String input, int limit) {
        String output = "";
        if (input == null) {
            return output;
        }
        if (input.length() > limit) {
            StringBuilder o = new StringBuilder();
            for (int i = 0; i != limit; i++) {
                o.append(input.charAt(i));
            }
            o.append("...");
            output = o.toString();
        } else {
            output = input;
        }
        return output;
    }

    /*
    Rebuild the device list from this account's cameras, leaving out
    cameras whose serial is in cameraIds or that are not pending
     */
    public final void updateCameraList() {
        synchronized (AccountManager.instance.devices) {

            AccountManager.instance.devices.clear();

            for (int i = 0; i < AccountManager.instance.cameras.size(); i++) {
                // A camera is kept only when it is non-null, its serial is not in cameraIds and it
                // is pending.
                if (AccountManager.instance.cameras.get(i) != null
                        && !AccountManager.instance.cameraIds.contains(AccountManager.instance.cameras.get(i).serial) && cameras.get(i).pending) {

                    AccountManager.instance.devices.add(AccountManager.instance.cameras.get(i));
                }
            }
            // sortCameras takes the same monitor again, which is allowed because Java monitors are
            // reentrant.
            sortCameras();
        }

    }

    /*
    Sort the device list
     */
    public final void sortCameras() {
        synchronized (AccountManager.instance.devices) {
            Comparator<Device> comparator = new Comparator<Device>() {
                @Override
                public int compare(Device lhs, Device rhs) {
                    return Device.compareDevices(instance.devices, lhs, rhs);
                }
            };

            try {
                Collections.sort(AccountManager.instance.devices, comparator);
            } catch (Exception e) {
                e.toString();
            }

        }
    }

    /*
        Saves this account's camera ID list in the device storage
     */
    public final void saveAccountIds() {
        if (currentAccount != null) {
            CameraRepository container = currentAccount;
            container.prefsEditor.putString(container.selectedId + "-ids", "").commit();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < container.cameraIds.size(); i++) {
                builder.append(container.cameraIds.get(i)).append(":");
            }
            container.prefsEditor.putString(container.selectedId + "-ids", builder.toString()).commit();
        }
    }

    /**
     * Used with loginType 1 before login() or register(), which send these values as given.
     */
    public final void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Starts DeviceRegistration's inner RegisterTask for the given uid and server address;
     * fetchViewerInfo calls it for the phone's own device.
     */
    public static void launchTask(Context context, String value, String server) {
        DeviceRegistration task = new DeviceRegistration(context, value, server);
        task.new RegisterTask().execute();
    }

    public static String[] getDeviceIds() {
        return AppUtils.getPhoneId();
    }

    final class CategoriesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return loadCategories();
        }

        private String loadCategories() {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Depends on UserSession's userId and logger, which fetchViewerInfo or register set.
            // Only a JSONException is caught, and categories keep their old value on failure.
            nameValuePairs.add(new BasicNameValuePair("uid", UserSession.instance.userId));
            nameValuePairs.add(new BasicNameValuePair("token", instance.authToken));

            JSONObject json;
            try {
                json = JsonRequests.getJson(UserSession.instance.logger + "/listcategories",
                        nameValuePairs);
                JSONArray resultArray = json.getJSONArray("result");
                instance.categories = resultArray;
                Log.d(TAG, "JSON ARRAY = " + resultArray.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /*
    Registers this phone with the auth server, using Facebook or email credentials
     */
    public final synchronized boolean register(boolean newAccount) {
        boolean isLoggedIn;

        List<NameValuePair> loginParams = new ArrayList<>();
        boolean isNew = newAccount;
        String imNew = isNew ? "1" : "0";
        if (httpClient != null && prefsEditor != null) {
            // When the second id is non-empty, the first is sent as androidid and the second as
            // phoneid; otherwise the first id alone is sent as phoneid.
            String[] ids = AppUtils.getPhoneId();
            switch (loginType) {
                case 0:
                    loginParams.add(new BasicNameValuePair("fb_token", facebookToken));
                    loginParams.add(new BasicNameValuePair("fbid", facebookId));
                    if (ids[1] != null && !ids[1].isEmpty()) {
                        loginParams.add(new BasicNameValuePair("androidid", ids[0]));
                        loginParams.add(new BasicNameValuePair("phoneid", ids[1]));
                        Log.d(TAG, "Logging in using Facebook and androidID : " + ids[0] + " and phoneID : " + ids[1]);
                    } else {
                        loginParams.add(new BasicNameValuePair("phoneid", ids[0]));
                        Log.d(TAG, "Logging in using Facebook and just phoneID : " + ids[0]);
                    }
                    String deviceID = AppUtils.getDeviceModelName();
                    loginParams.add(new BasicNameValuePair("devicename", deviceID));
                    loginParams.add(new BasicNameValuePair("app_version", AppUtils.getAppVersionLabel()));
                    loginParams.add(new BasicNameValuePair("newaccount", imNew));
                    loginParams.add(new BasicNameValuePair("bundle", "Android"));
                    loginParams.add(new BasicNameValuePair("vieweronly", "0"));
                    loginParams.add(new BasicNameValuePair("version", "1.2"));
                    loginParams.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
                    break;
                case 1:
                    loginParams.add(new BasicNameValuePair("email", email));
                    loginParams.add(new BasicNameValuePair("password", password));
                    if (ids[1] != null && !ids[1].isEmpty()) {
                        loginParams.add(new BasicNameValuePair("androidid", ids[0]));
                        loginParams.add(new BasicNameValuePair("phoneid", ids[1]));
                        Log.d(TAG, "Logging in using androidID : " + ids[0] + " and phoneID : " + ids[1]);
                    } else {
                        loginParams.add(new BasicNameValuePair("phoneid", ids[0]));
                        Log.d(TAG, "Logging in using just phoneID : " + ids[0]);
                    }
                    String deviceName = AppUtils.getDeviceModelName();
                    loginParams.add(new BasicNameValuePair("devicename", deviceName));
                    loginParams.add(new BasicNameValuePair("newaccount", imNew));
                    // The marketing level is sent only for email sign-ups with marketingEnabled
                    // set.
                    if (marketingEnabled)
                        loginParams.add(new BasicNameValuePair("marketingemails", Integer.toString(marketingLevel)));
                    loginParams.add(new BasicNameValuePair("app_version", AppUtils.getAppVersionLabel()));
                    loginParams.add(new BasicNameValuePair("bundle", "Android"));
                    loginParams.add(new BasicNameValuePair("vieweronly", "0"));
                    loginParams.add(new BasicNameValuePair("version", "1.2"));
                    loginParams.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
                    break;
                default:
                    break;
            }
            try {
                authenticatorUrl = prefs.getString("authenticator", "https://auth1.viewer.example");
                JSONObject json = JsonRequests.getJson(authenticatorUrl + "/register", loginParams);

                JSONObject resultObject;
                try {

                    resultObject = json.getJSONObject("result");

                    // When the reply carries both uid and authenticator, a hidden .mthgphoneid
                    // file on external storage is deleted, but only if it exists and write
                    // permission has been granted.
                    if (resultObject.has("uid") && resultObject.has("authenticator")) {
                        File phoneIdFile = new File(Environment.getExternalStorageDirectory() + "/.mthgphoneid");
                        int enabled = ContextCompat.checkSelfPermission(PelvilorApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (phoneIdFile.exists() && enabled == PackageManager.PERMISSION_GRANTED) {
                            AppUtils.deleteRecursively(phoneIdFile);
                        }
                    }

                    // The new uid becomes both the session user and the saved phone uid that
                    // parseDevices compares against to find this phone's own device.
                    UserSession.instance.userId = resultObject.getString("uid");
                    AppUtils.savePhoneUid(resultObject.getString("uid"));

                    if (isNew) {
                        Analytics.logEvent("sign_up", (Bundle) null);
                    }

                    isLoggedIn = true;

                } catch (JSONException e) {
                    String errMsg = e.getMessage();
                    try {
                        lastError = json.getString("err");
                        isLoggedIn = false;

                    } catch (JSONException ex) {
                        String errMsg2 = ex.getMessage();
                        isLoggedIn = false;
                    }
                }

            } catch (Exception d) {
                String errMsg = d.getMessage();
                isLoggedIn = false;
            }
        } else {
            isLoggedIn = false;
        }
        return isLoggedIn;
    }

    /**
     * Returns true when the plan has no free slot for this camera: an offer is logged and a
     * metadata event is queued. It returns false when the plan allows it or the check fails. The
     * expected id is the text after the first dot of deviceId, or null when there is no dot.
     */
    public final boolean canAddCamera(String deviceId) {
        int topUps = 0;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", deviceId));
        params.add(new BasicNameValuePair("token", authToken));
        String expected = null;
        if (deviceId != null && deviceId.contains(".")) {
            expected = deviceId.split("\\.")[1];
        }

        JSONObject json;
        JSONArray cameraList;
        try {
            json = JsonRequests.getJson(authenticatorUrl + "/camerason", params);
            JSONObject result = json.getJSONObject("result");
            int maxdevices = result.getInt("maxdevices");
            int numcameras = result.getInt("numcameras");
            cameraList = result.getJSONArray("camerason");
            // A limit of 0, a count below the limit, or a full plan that already includes this
            // camera all return false.
            if (maxdevices == 0) {
                return false;
            }
            if (numcameras < maxdevices) {
                return false;
            }
            if (numcameras == maxdevices) {
                for (int i = 0; i < cameraList.length(); i++) {
                    if (cameraList.getJSONObject(i).getString("id").equals(expected)) {
                        return false;
                    }
                }
            }
        } catch (Exception er) {
            String erMsg = er.getMessage();
            return false;
        }
        // topUps counts the listed cameras other than this one. For example, limit 2 with list [a,
        // b] and expected c gives 2.
        if (cameraList != null) {
            try {
                for (int i = 0; i < cameraList.length(); i++) {
                    if (!cameraList.getJSONObject(i).getString("id").equals(expected))
                        topUps++;
                }
                MetadataQueue.INSTANCE.addEvent(MetadataQueue.INSTANCE.eventFactory.streamPreventedEvent(topUps), false);
            } catch (Exception e) {
                Log.d(TAG, "Failed to save metadata: " + e.toString());
            }
        }
        Analytics.logEvent("present_offer", (Bundle) null);
        return true;
    }

    /**
     * Valid only when more than five minutes (300000 ms) remain before the token's expiry. With
     * expiry at T, the token is valid at T minus 6 minutes and invalid at T minus 4 minutes; a
     * null token is never valid.
     */
    public final boolean hasValidToken() {

        boolean valid = false;

        if (authToken != null) {
            final ExpiringToken token = new ExpiringToken(authToken);
            final long tokenLifeSpan = 300000;
            boolean near = System.currentTimeMillis() >= token.expiresAtMillis - tokenLifeSpan;
            if (!near) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Resumes a purchase saved before it finished uploading, but not while ActivityMyPlan reports
     * an update in progress. The upload runs on its own thread, and the callback clears the saved
     * details.
     */
    public final void restartPurchase() {
        SharedPreferences sharedPrefs = DeviceSettingsSync.getSharedPreferences();
        if (sharedPrefs.contains("purchaseDetails") && !ActivityMyPlan.isAccountUpdating) {
            String detail = sharedPrefs.getString("purchaseDetails", null);
            // Saved as comma-separated fields: receipt, user id, maxAge, then either price, extra
            // and upgradeType at positions 3 to 5 when there are seven fields, or upgradeType
            // alone at position 3.
            String[] detailArray = detail.split(",");
            String receipt = detailArray[0];
            String did = detailArray[1];
            String maxAge = detailArray[2];
            String upgradeType = null;
            String extra = null;
            String price = null;
            if (detailArray.length == 7) {
                price = detailArray[3];
                extra = detailArray[4];
                upgradeType = detailArray[5];
            } else {
                upgradeType = detailArray[3];
            }
            // Only the user who made the purchase resumes it; details saved for another user stay
            // stored.
            if (UserSession.instance.userId.equals(did)) {
                ActivityMyPlan.PurchaseUploader delta = new ActivityMyPlan.PurchaseUploader(maxAge, receipt, price, extra, upgradeType, new ActivityMyPlan.PurchaseSavedCallback() {
                    @Override
                    public final void onSubscriptionSaved(String result, String provider) {
                        ActivityMyPlan.clearPurchaseDetails();
                        // For the "amazon" provider, fulfilment of the receipt is reported through
                        // PurchasingService. A dialog is shown when the account's current plan
                        // also names that provider.
                        if (provider.equals("amazon")) {
                            AmazonPurchaseManager purchaseManager = new AmazonPurchaseManager(BaseActivity.getInstance(), null);
                            AmazonPurchasingListener listener = new AmazonPurchasingListener(purchaseManager, null);
                            PurchasingService.registerListener(PelvilorApplication.getAppContext(), listener);
                            PurchasingService.notifyFulfillment(receipt, FulfillmentResult.FULFILLED);
                            if (provider.equals(instance.accountStatus.plan)) {
                                BaseActivity.getInstance().showDialog("Existing Subscription?", "If you already have a Camvue subscription via Amazon, please cancel your previous subscription.", 10);
                            }
                        }
                        ActivityMyPlan.isAccountUpdating = false;
                    }
                });
                Thread thread = new Thread(delta);
                thread.start();
            }
        }
    }

    /**
     * Reads the persisted server, which can differ from the in-memory authenticatorUrl after a
     * login that switched servers in memory only.
     */
    public final String getAuthenticatorUrl() {
        return prefs.getString("authenticator", "https://auth1.viewer.example");
    }

    /**
     * PUTs the profile JSON for the access point hash to /deviceGroup. It returns true when the
     * reply has a result key, and false otherwise or on a JSON error.
     */
    public final boolean registerDeviceGroup(String accessPointId, String profileJSON) {
        boolean output = false;
        List<NameValuePair> uri = new ArrayList<>();
        uri.add(new BasicNameValuePair("uid", UserSession.instance.userId));
        uri.add(new BasicNameValuePair("token", instance.authToken));
        uri.add(new BasicNameValuePair("bssidhash", accessPointId));
        try {
            JSONObject json = JsonRequests.putJson(authenticatorUrl + "/deviceGroup", uri, profileJSON);
            final String result = json.toString();
            output = json.has("result");
        } catch (JSONException ignored) {
        }
        return output;
    }

    /**
     * Searches only the current account's cameras for the full id userId + "." + cameraId. For
     * example, userId u1 with cameraId 9 matches "u1.9".
     */
    public final Device findCamera(String cameraId) {
        if (cameras == null) {
            return null;
        }
        for (int i = 0; i < cameras.size(); i++) {
            final String alias = cameras.get(i).deviceId;
            if (alias != null && alias.equals(userId + "." + cameraId)) {
                return cameras.get(i);
            }
        }
        return null;
    }
}
