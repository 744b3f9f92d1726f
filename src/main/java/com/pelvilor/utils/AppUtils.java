package com.pelvilor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.facebook.login.LoginManager;
import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.AccountStatus;
import com.pelvilor.manythingviewer.Classes.BackoffState;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.CameraRepository;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the viewer and the recorder: app preferences and identity, typed access to
 * settings stores, the login shell (log out, login errors), event and device bookkeeping for the
 * server replies, small requests to a camera's logger, and view helpers.
 */
public final class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * While set (a calendar day is picked in the camera screen), events pushed by the realtime
     * stream are not added to the device's list.
     */
    public static volatile boolean suppressNewEvents = false;

    private static final HashMap<Integer, Typeface> typefaces = new HashMap<Integer, Typeface>();

    private AppUtils() {
    }

    private static SharedPreferences appPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(PelvilorApplication.getAppContext());
    }

    //region strings, fonts and app identity

    /**
     * The string resource, or "" when there is no such resource. A null context falls back to the
     * application context.
     */
    public static String getStringOrEmpty(Context context, int resId) {
        Context c = context != null ? context : PelvilorApplication.getAppContext();
        try {
            return c.getString(resId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * The app's MuseoSans faces by weight: 0 (Typeface.NORMAL) the regular MuseoSans100, 1
     * (BOLD) the medium MuseoSans300, 2 (ITALIC) the bold MuseoSans500; any other style gets
     * DroidSans. Each face is loaded from the assets once.
     */
    public static Typeface getTypefaceForStyle(int style) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(style);
            if (typeface == null) {
                String path;
                switch (style) {
                    case 0:
                        path = "fonts/MuseoSans100/MuseoSans100.otf";
                        break;
                    case 1:
                        path = "fonts/MuseoSans300/MuseoSans300.otf";
                        break;
                    case 2:
                        path = "fonts/MuseoSans500/MuseoSans500.otf";
                        break;
                    default:
                        path = "fonts/DroidSans/DroidSans.ttf";
                        break;
                }
                typeface = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), path);
                typefaces.put(style, typeface);
            }
            return typeface;
        }
    }

    /**
     * "versionName (versionCode)" from the package, or AppConstants.versionName when the package
     * has no version name.
     */
    public static String getAppVersionLabel() {
        Context context = PelvilorApplication.getAppContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName + " (" + info.versionCode + ")";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return AppConstants.versionName;
    }

    public static String getAppLabel() {
        Context context = PelvilorApplication.getAppContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The phone's maker and model, e.g. "Samsung SM-G930F"; a model that already starts with the
     * maker's name is given alone.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The value of a public static int field of cls, e.g. a resource id by its name; 0 when cls has
     * no such field.
     */
    public static int getStaticIntField(String name, Class<?> cls) {
        try {
            return cls.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps only the characters of s that occur in allowed, in order: ("V5.4.0 build 170213",
     * "1234567890.") gives "5.4.0170213". A null s gives "".
     */
    public static String intersectChars(String s, String allowed) {
        StringBuilder builder = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (allowed.indexOf(s.charAt(i)) >= 0) {
                    builder.append(s.charAt(i));
                }
            }
        }
        return builder.toString();
    }

    /**
     * True when version is min or later, part by part ("4.5.0a" against "4.5.0" is true). Each
     * part counts by its leading digits; a missing part counts 0. A null version gives false.
     */
    public static boolean isVersionAtLeast(String version, String min) {
        if (version == null || min == null) {
            return false;
        }
        return compareVersions(versionParts(version.split("\\.")), versionParts(min.split("\\."))) >= 0;
    }

    public static boolean isVersionAtLeast(int major, int minor, int patch, String[] minVersionParts) {
        return compareVersions(new int[]{major, minor, patch}, versionParts(minVersionParts)) >= 0;
    }

    /**
     * True when version is newer than or the same as other ("5.4.0" against "5.4.0" is true).
     */
    public static boolean isVersionNewer(String version, String other) {
        return isVersionAtLeast(version, other);
    }

    private static int[] versionParts(String[] parts) {
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].trim().replaceFirst("^(\\d*).*$", "$1");
            numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return numbers;
    }

    private static int compareVersions(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    //endregion

    //region this phone's identity

    /**
     * This phone's device uid ("account.serial") as the server gave it at registration; "" before
     * the first registration.
     */
    public static String getPhoneUid() {
        return appPrefs().getString("phoneUid", "");
    }

    public static void savePhoneUid(String uid) {
        appPrefs().edit().putString("phoneUid", uid).commit();
    }

    /**
     * [0] the Android id (an id made once for this install and kept in the app's preferences when
     * the platform gives none), [1] the phone id left in external storage's ".mthgphoneid" by
     * an earlier install, or null when there is no such file.
     */
    public static String[] getPhoneId() {
        Context context = PelvilorApplication.getAppContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            androidId = appPrefs().getString("installId", null);
            if (androidId == null) {
                androidId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                appPrefs().edit().putString("installId", androidId).commit();
            }
        }
        String phoneId = null;
        File phoneIdFile = new File(Environment.getExternalStorageDirectory() + "/.mthgphoneid");
        if (phoneIdFile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(phoneIdFile));
                String line = reader.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    phoneId = line.trim();
                }
            } catch (IOException e) {
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
        return new String[]{androidId, phoneId};
    }

    //endregion

    //region account shell

    public static boolean isAccountInstaller() {
        return appPrefs().getBoolean("ACCOUNT_IS_INSTALLER", false);
    }

    /**
     * True while signed in with one of the demo accounts the welcome screen offers.
     */
    public static boolean isDemoAccount() {
        String email = AccountManager.instance.email;
        return "demo@viewer.example".equalsIgnoreCase(email) || "demo@partner.example".equalsIgnoreCase(email);
    }

    /**
     * Ends the session: the saved login (isLoggedIn, password, Facebook sign-in) is cleared, the
     * tokens and account lists are dropped, and the welcome screen opens. The saved "user" stays
     * for the next sign-in.
     */
    public static void logOut(Context context) {
        AccountManager manager = AccountManager.instance;
        if ("true".equals(manager.prefs.getString("facebookLogin", "0"))) {
            LoginManager.getInstance().logOut();
        }
        manager.prefsEditor.putString("isLoggedIn", "false");
        manager.prefsEditor.putString("facebookLogin", "0");
        manager.prefsEditor.remove("password");
        manager.prefsEditor.putBoolean("ACCOUNT_IS_INSTALLER", false);
        manager.prefsEditor.commit();
        manager.authToken = null;
        manager.userToken = null;
        manager.loggedOut = true;
        synchronized (manager.devices) {
            manager.devices.clear();
        }
        manager.cameras.clear();
        manager.accounts.clear();

        Context c = context != null ? context : PelvilorApplication.getAppContext();
        Intent welcome = new Intent(c, ActivityWelcomeScreen.class);
        welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(welcome);
    }

    /**
     * Shows why the server refused the sign-in: its "err" text, in the app's words for the known
     * ones.
     */
    public static void handleLoginError(final Activity activity) {
        String serverMessage = AccountManager.instance.lastErrorMessage;
        if (serverMessage == null || serverMessage.isEmpty()) {
            serverMessage = getStringOrEmpty(activity, R.string.network_problem_error_code);
        } else if ("Sorry, unknown email/password".equalsIgnoreCase(serverMessage)) {
            serverMessage = getStringOrEmpty(activity, R.string.unknown_email_password);
        } else if ("Unknown username/password".equalsIgnoreCase(serverMessage)) {
            serverMessage = getStringOrEmpty(activity, R.string.unknown_username_password);
        } else if ("Unknown user/password".equalsIgnoreCase(serverMessage)) {
            serverMessage = getStringOrEmpty(activity, R.string.unknown_user_password);
        } else if ("Facebook id is different".equalsIgnoreCase(serverMessage)) {
            serverMessage = getStringOrEmpty(activity, R.string.facebook_id_is_different);
        } else if ("Not authenticated".equalsIgnoreCase(serverMessage)) {
            serverMessage = getStringOrEmpty(activity, R.string.not_authenticated);
        }
        final String message = serverMessage;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showDialog("", message, 0);
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void showLoginError(Activity activity) {
        handleLoginError(activity);
    }

    /**
     * Applies the "remoteConfiguration" object of a login reply to AppConstants: each key that
     * names one of its public static fields sets that field, e.g. {"maxItems": 20}.
     */
    public static void applyRemoteConfig(JSONObject json) {
        JSONObject config = json != null ? json.optJSONObject("remoteConfiguration") : null;
        if (config == null) {
            return;
        }
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Field field = AppConstants.class.getField(key);
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, toBoolean(config.get(key)));
                } else if (field.getType() == int.class) {
                    field.setInt(null, toInt(config.get(key)));
                } else if (field.getType() == String.class) {
                    field.set(null, config.getString(key));
                }
            } catch (Exception e) {
                Log.w(TAG, "remote config " + key + " not applied: " + e);
            }
        }
    }

    public static void initHockeyApp(Activity activity) {
        // Crash reporting service stand-in: nothing is sent anywhere.
        Log.i(TAG, "crash reporting not configured for " + activity.getClass().getSimpleName());
    }

    //endregion

    //region preferences

    public static void savePreference(String key, SharedPreferences prefs, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Stores value only when the key has no value yet.
     */
    public static void setDefaultPreference(String key, SharedPreferences prefs, Object value) {
        if (!prefs.contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            putPreferenceValue(key, value, editor);
            editor.commit();
        }
    }

    /**
     * Puts a value of any JSON or preference type: Integer, Long, Boolean, String and Float as
     * themselves, Double as a Float, arrays and objects as their JSON text; null or JSON null
     * removes the key. The caller commits.
     */
    public static void putPreferenceValue(String key, Object value, SharedPreferences.Editor editor) {
        if (value == null || value == JSONObject.NULL) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            editor.putFloat(key, ((Double) value).floatValue());
        } else {
            editor.putString(key, value.toString());
        }
    }

    /**
     * The stored value whatever its type, or null.
     */
    public static Object getPreferenceValue(String key, SharedPreferences prefs) {
        return prefs.getAll().get(key);
    }

    /**
     * The stored value as text whatever its type, or def when there is none.
     */
    public static String getStringPreference(String key, SharedPreferences prefs, String def) {
        Object value = getPreferenceValue(key, prefs);
        return value != null ? value.toString() : def;
    }

    public static boolean getBooleanPreference(String key, SharedPreferences prefs) {
        return getBooleanPreferenceOr(key, prefs, false);
    }

    /**
     * A boolean stored as a boolean, a number (non-zero is true) or text ("true", "1").
     */
    public static boolean getBooleanPreferenceOr(String key, SharedPreferences prefs, boolean def) {
        Object value = getPreferenceValue(key, prefs);
        return value != null ? toBoolean(value) : def;
    }

    public static int getIntPreference(String key, SharedPreferences prefs) {
        return getIntPreferenceOr(key, prefs, 0);
    }

    /**
     * An int stored as any number, a boolean (1 or 0) or text; def when there is none or the text
     * is no number.
     */
    public static int getIntPreferenceOr(String key, SharedPreferences prefs, int def) {
        Object value = getPreferenceValue(key, prefs);
        try {
            return value != null ? toInt(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLongPreference(String key, SharedPreferences prefs) {
        Object value = getPreferenceValue(key, prefs);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? (long) Double.parseDouble(value.toString().trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * A number, a boolean (1 or 0) or numeric text as an int; text that is no number throws
     * NumberFormatException, null gives 0.
     */
    public static int toInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return (int) Double.parseDouble(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value != null ? value.toString().trim() : "";
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * Equal values of either type, so the stored 3 matches the choice "3" and true matches
     * "true".
     */
    public static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b) || a.toString().equals(b.toString())) {
            return true;
        }
        try {
            return Double.parseDouble(a.toString()) == Double.parseDouble(b.toString());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static double roundToTwoDecimals(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    //endregion

    //region network and http

    /**
     * True while a network is connected. Also records in ActivityCamera.useCellular whether that
     * network is mobile data.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        boolean online = info != null && info.isConnected();
        ActivityCamera.useCellular = online && info.getType() == ConnectivityManager.TYPE_MOBILE;
        return online;
    }

    /**
     * The response body as UTF-8 text; for an error status the error body.
     */
    public static String readResponse(HttpURLConnection connection) throws IOException, JSONException {
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
            if (in == null) {
                throw e;
            }
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return body.toString("UTF-8");
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static boolean isSuccessStatus(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * An HTTP status as a result: true for a 2xx success.
     */
    public static boolean toBoolean(int statusCode) {
        return isSuccessStatus(statusCode);
    }

    /**
     * GET {logger}{path}?uid=&token= for a camera, e.g. "/capturethumb" asks it for a new
     * thumbnail. True when the logger accepted it.
     */
    public static boolean sendDeviceRequest(Device device, String path) {
        if (device == null || device.motionThumbsKey == null) {
            return false;
        }
        return sendCameraTask(device.motionThumbsKey + path, device.deviceId, null);
    }

    /**
     * GET {url}/{command}?uid=&token= : the logger passes the command to camera id as a camera
     * task, e.g. "getconfig". A null command sends to url itself.
     */
    public static boolean sendCameraTask(String url, String id, String command) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", id));
        params.add(new BasicNameValuePair("token", AccountManager.instance.authToken));
        String target = command != null ? url + "/" + command : url;
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse("GET", target, params, null, null);
        return isSuccessStatus(response.statusCode);
    }

    /**
     * Renames a camera on the auth server: GET /setphonename?uid=&phonename=&token=.
     */
    public static boolean registerPhoneName(String uid, String name) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("phonename", name));
        params.add(new BasicNameValuePair("token", AccountManager.instance.authToken));
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse("GET",
                AccountManager.instance.getAuthenticatorUrl() + "/setphonename", params, null, null);
        return isSuccessStatus(response.statusCode);
    }

    /**
     * Amazon messaging is used where its library is present and the device supports it.
     */
    public static boolean isAmazonMessagingAvailable() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return new ADM(PelvilorApplication.getAppContext()).isSupported();
    }

    //endregion

    //region devices and events

    /**
     * The devices by their logger address (motionThumbsKey), the base of their status requests.
     */
    public static HashMap<String, ArrayList<Device>> groupEventsByUid(List<Device> devices) {
        HashMap<String, ArrayList<Device>> groups = new HashMap<String, ArrayList<Device>>();
        synchronized (devices) {
            for (Device device : devices) {
                if (device == null || device.motionThumbsKey == null) {
                    continue;
                }
                ArrayList<Device> group = groups.get(device.motionThumbsKey);
                if (group == null) {
                    group = new ArrayList<Device>();
                    groups.put(device.motionThumbsKey, group);
                }
                group.add(device);
            }
        }
        return groups;
    }

    /**
     * The distinct logger addresses of the devices, in list order: one event stream each.
     */
    public static ArrayList<String> getUniqueUids(List<Device> devices) {
        ArrayList<String> loggers = new ArrayList<String>();
        if (devices != null) {
            for (Device device : devices) {
                if (device != null && device.motionThumbsKey != null && !loggers.contains(device.motionThumbsKey)) {
                    loggers.add(device.motionThumbsKey);
                }
            }
        }
        return loggers;
    }

    /**
     * The device with this uid in any of the signed-in accounts, or null.
     */
    public static Device findDeviceByUid(String uid) {
        for (CameraRepository account : new ArrayList<CameraRepository>(AccountManager.instance.accounts.values())) {
            Device device = account.findCameraById(uid);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    /**
     * Applies camera status objects (each naming its device by "uidd") to those devices.
     */
    public static void applyDeviceUpdates(JSONArray updates) {
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i);
            if (update == null) {
                continue;
            }
            Device device = findDeviceByUid(update.optString("uidd", update.optString("uid")));
            if (device != null) {
                Device.updateFromJson(update, device);
            }
        }
    }

    /**
     * Adds one alert of a logger reply (or of the realtime stream) to the device's events.
     * Alert fields: id (the alert id, seconds), startt and endt (ms), tz (the camera's time zone
     * in hours), type ("motion", "audio", "talkback"), smx or aud (hex score), rom, hdstill.
     * The event keeps the id in duration, its time shifted into the camera's time zone in
     * offset, and is saved (past the plan's window, shown hidden) when older than the account's
     * maxAge (store.lastAttempt). A new event goes to the front, unless new events are
     * suppressed; a fetched one to the end. An alert already listed updates that event.
     */
    public static void addEvent(JSONObject alert, Device device, BackoffState store, boolean isNew) throws JSONException {
        long alertId = alert.getLong("id");
        long start = alert.optLong("startt", alertId * 1000L);
        long end = alert.optLong("endt", start);
        if (alert.has("tz")) {
            device.setSpeed((float) alert.optDouble("tz", device.speed));
        }
        long offset = start + (long) (device.speed * 3600000.0) - TimeZone.getDefault().getOffset(start);
        String type = alert.optString("type", alert.optString("t", "motion"));
        String score = alert.optString("audio".equals(type) ? "aud" : "smx", "0");
        try {
            score = Integer.toString(Integer.parseInt(score, 16));
        } catch (NumberFormatException e) {
            score = "0";
        }
        boolean isSaved = store != null && !(start > (System.currentTimeMillis() - store.lastAttempt));
        String thumbUrl = device.motionThumbsKey + "/getalertthumb/" + device.deviceId + "/" + alertId;
        Clip clip = new Clip(start, end, offset, end - start, toBoolean(alert.opt("rom")), type, alertId, isSaved,
                toBoolean(alert.opt("hdstill")), score, thumbUrl, alert.optString("loc", ""));

        synchronized (device.clips) {
            for (Clip listed : device.clips) {
                if (listed.alertId == alertId) {
                    listed.end = Math.max(listed.end, end);
                    listed.length = listed.end - listed.start;
                    if (!"0".equals(score)) {
                        listed.rawValue = score;
                    }
                    listed.isFlagged = listed.isFlagged || clip.isFlagged;
                    return;
                }
            }
            if (isNew) {
                if (!suppressNewEvents) {
                    device.clips.add(0, clip);
                }
            } else {
                device.clips.add(clip);
            }
        }
    }

    /**
     * Adds one clip of a /listclips reply to the camera's public clips, replacing the listed clip
     * with the same id.
     */
    public static void addPublicClip(JSONObject json, List<Clip2> entries, AccountStatus accountStatus) {
        Clip2 clip = Clip2.fromJson(json);
        if (clip == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (clip.id.equals(entries.get(i).id)) {
                entries.set(i, clip);
                return;
            }
        }
        entries.add(clip);
    }

    /**
     * Whether the event is hidden behind the upgrade prompt (saved: past the plan's window). The
     * copy in events with the same alert id is the one asked, where there is one.
     */
    public static boolean isEventHidden(List<Clip> events, Clip event) {
        if (event == null) {
            return false;
        }
        if (events != null) {
            for (Clip listed : events) {
                if (listed != null && listed.alertId == event.alertId) {
                    return listed.isSaved;
                }
            }
        }
        return event.isSaved;
    }

    /**
     * Deletes the event on a worker thread (AccountManager.deleteEvent), then, on the screen's
     * thread, says so when it failed or closes the screen when asked.
     */
    public static void deleteEvent(final Activity activity, final long alertId, final Device device, final boolean closeScreen) {
        new Thread() {
            @Override
            public void run() {
                final boolean deleted = AccountManager.instance.deleteEvent(alertId, device);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!deleted) {
                            String message = getStringOrEmpty(activity, R.string.could_not_delete_event);
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).showDialog("", message, 0);
                            } else {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                        } else if (closeScreen) {
                            activity.finish();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Applies camera settings from a logger reply or a realtime "settings_data" message: the
     * object under "settings_data" (itself, or inside "result"), or a bare settings object. They
     * are stored when they carry no timestamp or a newer one than the stored settings.
     */
    public static void applySettingsResponse(String text, DeviceSettingsSync settings) {
        if (text == null || settings == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONObject values;
            if (json.has("result")) {
                JSONObject result = json.optJSONObject("result");
                values = result != null ? result.optJSONObject("settings_data") : null;
            } else if (json.has("settings_data")) {
                values = json.optJSONObject("settings_data");
            } else {
                values = json;
            }
            if (values != null && values.length() > 0
                    && (!values.has("timestamp") || values.optDouble("timestamp", 0) > settings.getTimestamp())) {
                settings.applyRemoteSettings(values);
            }
        } catch (JSONException e) {
            Log.w(TAG, "settings reply not applied: " + e);
        }
    }

    /**
     * This phone's own camera is not recording while its settings are opened from the viewer:
     * its "Camera on" switch and recording command are set to off.
     */
    public static void resetSession(DeviceSettingsSync session) {
        SharedPreferences.Editor editor = session.getPreferences().edit();
        editor.putBoolean("sessionInProgress", false);
        putPreferenceValue("recordingCommandStart", 0, editor);
        putPreferenceValue("recordingCommandEnd", 1, editor);
        editor.commit();
    }

    //endregion

    //region recorder

    /**
     * Points the live stream client at this phone's streaming server (the login's "wowza" host,
     * the client's port) and stream name, signed in with the phone's uid and auth token.
     */
    public static void configureStreamCredentials(net.ixvaza.streaming.g.a client) {
        client.setServerAddress(com.pelvilor.manythingrecorder.support.UserSession.instance.wowzaAddress, client.h.port);
        client.setStreamPath(com.pelvilor.manythingrecorder.support.UserSession.instance.streamName);
        client.setCredentials(com.pelvilor.manythingrecorder.support.UserSession.instance.userId, AccountManager.instance.authToken);
    }

    /**
     * Queues a "ui" event (a button or screen the user opened) with the recorder's metadata;
     * upload sends the queue at once.
     */
    public static void updateStreamTitle(String action, MetadataQueue recorder, boolean upload) {
        if (recorder != null) {
            recorder.addEvent(MetadataQueue.EventFactory.uiEvent(action), upload);
        }
    }

    /**
     * Reports the new power source ("mains" or "unplugged") at once.
     */
    public static void notifyPowerEvent(String source, MetadataQueue recorder) {
        if (recorder != null) {
            recorder.addEvent(MetadataQueue.EventFactory.typedEvent("power", source), true);
        }
    }

    /**
     * Reports the new battery state (e.g. "battery_overheating") at once.
     */
    public static void notifyBatteryEvent(String status, MetadataQueue recorder) {
        if (recorder != null) {
            recorder.addEvent(MetadataQueue.EventFactory.typedEvent("battery", status), true);
        }
    }

    /**
     * True while this phone's camera may not stream: it is on mobile data and its settings do
     * not allow mobile data (status "cellularoff").
     */
    public static boolean isCameraRecording() {
        return ActivityCamera.useCellular && !getBooleanPreference("AllowMobileData", CameraController.getSharedPreferences());
    }

    /**
     * True when at least interval ms have passed since the time since (ms).
     */
    public static boolean hasElapsed(long interval, long since) {
        return System.currentTimeMillis() - since >= interval;
    }

    /**
     * Free space in the app's storage: 100 MB for recording video, 10 MB otherwise.
     */
    public static boolean isDiskSpaceAvailable(boolean forVideo) {
        long needed = (forVideo ? 100L : 10L) * 1024 * 1024;
        return PelvilorApplication.getAppContext().getFilesDir().getUsableSpace() >= needed;
    }

    /**
     * Free space in the app's storage in MB.
     */
    public static long getAvailableDiskSpace() {
        return PelvilorApplication.getAppContext().getFilesDir().getUsableSpace() / (1024 * 1024);
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    //endregion

    //region views

    public static void underlineText(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Tints the button in the account's brand colour (AccountManager.primaryColour).
     */
    public static void applyDefaultButtonColor(View button) {
        int color;
        try {
            color = Color.parseColor(AccountManager.instance.primaryColour);
        } catch (RuntimeException e) {
            color = Color.parseColor("#40a5b4");
        }
        applyButtonColor(button, color);
    }

    /**
     * Tints the button's background in color, keeping its shape; a button without a background
     * gets a plain one.
     */
    public static void applyButtonColor(View button, int color) {
        if (button == null) {
            return;
        }
        Drawable background = button.getBackground();
        if (background != null) {
            background = background.mutate();
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            button.setBackground(background);
        } else {
            button.setBackgroundColor(color);
        }
    }

    /**
     * Makes view answer touches up to dp around it, once the layout is done. The delegate is set
     * on view's parent, or on root when view has none.
     */
    public static void expandTouchArea(final View root, final View view, final int dp) {
        root.post(new Runnable() {
            @Override
            public void run() {
                View host = view.getParent() instanceof View ? (View) view.getParent() : root;
                Rect area = new Rect();
                view.getHitRect(area);
                int px = (int) (dp * view.getResources().getDisplayMetrics().density);
                area.inset(-px, -px);
                host.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }

    /**
     * Shows the view by growing it from nothing to its full height.
     */
    public static void expandView(final View view) {
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(Math.max(150, (int) (targetHeight / view.getResources().getDisplayMetrics().density)));
        view.startAnimation(animation);
    }

    /**
     * Hides the view by shrinking it to nothing, then GONE.
     */
    public static void collapseView(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(Math.max(150, (int) (initialHeight / view.getResources().getDisplayMetrics().density)));
        view.startAnimation(animation);
    }

    /**
     * Shows all in the list's adapter on the screen's thread: shown (the adapter's own list)
     * takes the items of all, and the list keeps its scroll position.
     */
    public static <T> void refreshAdapter(Activity activity, final List<T> shown, final List<? extends T> all,
                                          final BaseAdapter adapter, final ListView listView) {
        refreshAdapterOnUi(activity, shown, all, adapter, listView, -1);
    }

    /**
     * As refreshAdapter, then scrolls the list to position (none for -1). Before the
     * screen has built its list (no shown list or adapter yet) there is nothing to refresh.
     */
    public static <T> void refreshAdapterOnUi(Activity activity, final List<T> shown, final List<? extends T> all,
                                              final BaseAdapter adapter, final ListView listView, final int position) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shown == null || adapter == null) {
                    return;
                }
                int first = listView != null ? listView.getFirstVisiblePosition() : 0;
                View top = listView != null ? listView.getChildAt(0) : null;
                int topOffset = top != null ? top.getTop() : 0;
                if (shown != all) {
                    shown.clear();
                    if (all != null) {
                        shown.addAll(all);
                    }
                }
                adapter.notifyDataSetChanged();
                if (listView != null) {
                    if (position >= 0) {
                        listView.setSelection(position);
                    } else {
                        listView.setSelectionFromTop(first, topOffset);
                    }
                }
            }
        });
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lets every app that can handle the share intent read and write uri.
     */
    public static void grantUriAccessToIntentApps(Uri uri, Intent intent) {
        Context context = PelvilorApplication.getAppContext();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo app : apps) {
            context.grantUriPermission(app.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static void revokeUriAccess(Uri uri) {
        PelvilorApplication.getAppContext().revokeUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * The event's type icon in color's variant (black, white or red): "audio" a sound-only
     * event, "still" a stills event, any other a recording. The score shows the event's score,
     * and with its label is hidden when there is none.
     */
    public static void updateEventIcon(ImageView typeView, TextView scoreView, TextView scoreLabel, Clip event, int color) {
        String type = event != null && event.title != null ? event.title : "";
        int icon;
        if ("audio".equals(type)) {
            icon = color == Color.WHITE ? R.drawable.nocam_white : color == Color.RED ? R.drawable.nocam_red : R.drawable.nocam_black;
        } else if ("still".equals(type) || "stills".equals(type)) {
            icon = color == Color.WHITE ? R.drawable.still_white : color == Color.RED ? R.drawable.still_red : R.drawable.still_black;
        } else {
            icon = color == Color.WHITE ? R.drawable.rec_white : color == Color.RED ? R.drawable.rec_red : R.drawable.rec_black;
        }
        if (typeView != null) {
            typeView.setImageResource(icon);
        }
        String score = event != null && event.rawValue != null ? event.getValue() : "";
        int visibility = score.isEmpty() ? View.INVISIBLE : View.VISIBLE;
        if (scoreView != null) {
            scoreView.setText(score);
            scoreView.setTextColor(color);
            scoreView.setVisibility(visibility);
        }
        if (scoreLabel != null) {
            scoreLabel.setVisibility(visibility);
        }
    }

    /**
     * Shows a camera's power: the plug (charging or not), the battery icon by level (green on
     * mains, red at 20% and below, greyed when the reading is stale) and the level in percent.
     * An unknown level (-1) hides the battery on the first showing (initial); later refreshes
     * without a reading keep what is shown.
     */
    public static void updateBatteryViews(Activity activity, ImageView plugView, ImageView batteryView, boolean initial,
                                          TextView percentView, int battery, boolean onMains, boolean stalePower) {
        if (battery < 0) {
            if (initial) {
                setVisibility(plugView, View.GONE);
                setVisibility(batteryView, View.GONE);
                setVisibility(percentView, View.GONE);
            }
            return;
        }
        int level = Math.min(battery, 100);
        int plug = onMains ? (stalePower ? R.drawable.charging_greyed_out : R.drawable.charger)
                : (stalePower ? R.drawable.not_charging_greyed_out : R.drawable.not_charging);
        int icon;
        if (stalePower) {
            int[] greyed = {R.drawable.battery_greyed_out_0, R.drawable.battery_greyed_out_10, R.drawable.battery_greyed_out_20,
                    R.drawable.battery_greyed_out_30, R.drawable.battery_greyed_out_40, R.drawable.battery_greyed_out_50,
                    R.drawable.battery_greyed_out_60, R.drawable.battery_greyed_out_70, R.drawable.battery_greyed_out_80,
                    R.drawable.battery_greyed_out_90, R.drawable.battery_greyed_out_100};
            icon = greyed[level / 10];
        } else if (level == 0) {
            icon = R.drawable.battery_empty;
        } else if (onMains) {
            icon = level <= 30 ? R.drawable.battery_green_30 : level <= 50 ? R.drawable.battery_green_50
                    : level <= 70 ? R.drawable.battery_green_70 : level <= 90 ? R.drawable.battery_green_90 : R.drawable.battery_full;
        } else if (level <= 20) {
            icon = level <= 10 ? R.drawable.battery_red_10 : R.drawable.battery_red_20;
        } else {
            int[] black = {R.drawable.battery_black_30, R.drawable.battery_black_40, R.drawable.battery_black_50,
                    R.drawable.battery_black_60, R.drawable.battery_black_70, R.drawable.battery_black_80,
                    R.drawable.battery_black_90, R.drawable.battery_black_full};
            icon = black[Math.min((level - 21) / 10, black.length - 1)];
        }
        if (plugView != null) {
            plugView.setImageResource(plug);
            plugView.setVisibility(View.VISIBLE);
        }
        if (batteryView != null) {
            batteryView.setImageResource(icon);
            batteryView.setVisibility(View.VISIBLE);
        }
        if (percentView != null) {
            percentView.setText(level + "%");
            percentView.setVisibility(View.VISIBLE);
        }
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    //endregion
}
