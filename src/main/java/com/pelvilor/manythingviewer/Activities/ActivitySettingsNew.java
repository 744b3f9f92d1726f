/*
 * Builds the camera group's settings screens as a list of MenuItem rows and keeps those rows in
 * step with the device's preference store. onCreate gets the store and one reusable editor from a
 * DeviceSettingsSync session. Each onResume rebuilds the rows for the requested screen, takes a
 * fresh snapshot of the store and reconnects the session. MenuItem turns stored values into
 * display text through paired label and value arrays, and writes edits back through the shared
 * editor into a key queue. sendPendingSettings drains that queue to the session, and onPause stops
 * the session and drops the change listener that onResume registered.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.CameraController.CameraStatusListener;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaskingSurface;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.PreferenceAdapter;
import com.pelvilor.manythingviewer.adapters.PreferenceAdapter.OnChangeListener;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import static com.pelvilor.utils.AppUtils.getStringOrEmpty;

/**
 * Settings screen for the current camera group. The "menuScreen" intent extra picks which list to
 * build. Rows appear only for keys present in the device preferences. Edits are committed locally,
 * queued, and pushed to the device in sendPendingSettings.
 */
public class ActivitySettingsNew extends ActivityPelvilorActivity
        implements OnSharedPreferenceChangeListener, CameraStatusListener, OnChangeListener {

    /**
     * Each xxxLabels array pairs by index with the xxxValues array after it, and getDisplayValue
     * uses that index to turn a stored value into a label. Labels come from string resources
     * through the application context once, when the class is initialized, so that context must
     * exist before the class is first used. Here a stored NVRMode of 1 shows the second label,
     * cloud_nvr.
     */
    public static final String[] storageModeLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cloud_only), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cloud_nvr)};
    /**
     * The element type matters: getDisplayValue casts each entry to Integer, so NVRMode must be
     * stored as an int for a match.
     */
    public static final Object[] storageModeValues = new Integer[] {0, 1};
    /**
     * Plain protocol names with no paired values array.
     */
    public static final String[] streamingProtocols = new String[] {"RTSP", "HLS"};
    /**
     * Mixes resource lookups with fixed English text; it pairs with the three string codes on the
     * next line.
     */
    public static final String[] alertMethodLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.push_notifications), "Email notifications", "Both"};
    public static final Object[] alertMethodValues = new String[] {"notification", "email", "both"};
    /**
     * Six gaps paired with the seconds on the next line: 60 sits under the 1 minute label and 7200
     * under 2 hours.
     */
    public static final String[] notificationGapLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_minute), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._15_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30_minutes),getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_hour),  getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2_hours)};
    /**
     * Integers, so minTimeBetweenNotifications must be stored as an int. For example, 900 matches
     * index 2 and shows the _15_minutes label.
     */
    public static final Object[] notificationGapValues = new Integer[] {60, 300, 900, 1800, 3600, 7200};
    public static final String[] emailGapLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._10_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_hour), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._3_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._12_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._24_hours)};
    /**
     * Seconds matching the email gap labels by index: 600 for 10 minutes, 10800 for 3 hours, 86400
     * for 24 hours.
     */
    public static final Object[] emailGapValues = new Integer[] {600, 1800, 3600, 10800, 43200, 86400};
    public static final String[] resolutionLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._320_240), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._480_360), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._640_480)};
    /**
     * String codes, so AndroidEncoderResolution is compared with equals: "Level2" shows the
     * _480_360 label.
     */
    public static final Object[] resolutionValues = new String[] {"Level1", "Level2", "Level3"};
    public static final String[] wifiQualityLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.very_low_100k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.low_200k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.fair_300k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.good_400k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.high_500k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.very_high_600k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.excellent_700k)};
    /**
     * The Wi-Fi quality codes start at "Level2", not "Level1". The very_low_100k label therefore
     * belongs to "Level2" and excellent_700k to "Level8".
     */
    public static final Object[] wifiQualityValues = new String[] {"Level2", "Level3", "Level4", "Level5", "Level6", "Level7", "Level8"};
    public static final String[] cellularQualityLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.very_low_100k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.low_200k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.fair_300k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.good_400k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.high_500k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.very_high_600k), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.excellent_700k)};
    /**
     * Same seven codes and labels as the Wi-Fi list, kept in separate arrays for the
     * VideoQualityCellular row.
     */
    public static final Object[] cellularQualityValues = new String[] {"Level2", "Level3", "Level4", "Level5", "Level6", "Level7", "Level8"};
    public static final String[] videoQualityLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.standard_400kbps), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.good_600kbps)};
    /**
     * String codes for the VideoQuality row, which is only built for IP cameras that are not
     * enabled.
     */
    public static final Object[] videoQualityValues = new String[] {"standard", "good"};
    public static final String[] dataLimitLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2_gb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_gb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._10_gb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._20_gb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.unlimited)};
    /**
     * Stored as strings, so WiFiUsageLimit is matched with equals. "2000" sits beside the 2 GB
     * label, and "999999999" stands for the unlimited label.
     */
    public static final Object[] dataLimitValues = new String[] {"2000", "5000", "10000", "20000", "999999999"};
    public static final String[] cellularLimitLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._100_mb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._250_mb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._500_mb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._750_mb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_gb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2_gb), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.unlimited)};
    /**
     * Unlike the Wi-Fi list, 1024 sits beside the 1 GB label and 2048 beside 2 GB. "999999999"
     * again pairs with unlimited.
     */
    public static final Object[] cellularLimitValues = new String[] {"100", "250", "500", "750", "1024", "2048", "999999999"};
    public static final String[] rolloverDayLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1st), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2nd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._3rd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._4th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._6th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._7th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._8th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._9th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._10th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._11th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._12th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._13th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._14th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._15th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._16th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._17th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._18th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._19th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._20th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._21st), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._22nd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._23rd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._24th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._25th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._26th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._27th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._28th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._29th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._31st)};
    /**
     * Day numbers 1 to 31 as Integers; a stored RolloverDateWiFi of 21 matches index 20 and shows
     * the _21st label.
     */
    public static final Object[] rolloverDayValues = new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    public static final String[] cellularRolloverLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1st), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2nd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._3rd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._4th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._6th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._7th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._8th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._9th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._10th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._11th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._12th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._13th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._14th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._15th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._16th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._17th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._18th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._19th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._20th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._21st), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._22nd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._23rd), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._24th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._25th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._26th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._27th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._28th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._29th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30th), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._31st)};
    /**
     * Identical day numbers, used by the RolloverDate row in the cellular block.
     */
    public static final Object[] cellularRolloverValues = new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    public static final String[] stillsIntervalLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._3_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._10_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._20_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_minute), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._3_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._10_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._20_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._40_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_hour), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._3_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._4_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._6_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._12_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._18_hours), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._24_hours)};
    /**
     * Intervals in seconds matching the labels by index: 60 is 1 minute, 2400 is 40 minutes, 64800
     * is 18 hours and 86400 is 24 hours. StillImageInterval must be an int for a match.
     */
    public static final Object[] stillsIntervalValues = new Integer[] {3, 5, 10, 20, 30, 60, 120, 180, 300, 600, 1200, 1800, 2400, 3600, 7200, 10800, 14400, 18000, 21600, 43200, 64800, 86400};
    public static final String[] dimmerDelayLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._10_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_minute), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.never)};
    /**
     * Minutes in descending order with 0 last, paired with the never label, so a stored
     * ScreenDimmer of 0 shows never.
     */
    public static final Object[] dimmerDelayValues = new Integer[] {10, 5, 2, 1, 0};
    public static final String[] torchModeLabels = new String[] {"Disabled", "Keep torch on", "Turn torch on after sound", "Enhanced stills"};
    public static final Object[] torchModeValues = new Integer[] {0, 1, 2, 3, 4};
    /**
     * Boolean pair in true, false order, the order getDisplayValue assumes when it picks label 0
     * for true and label 1 for false.
     */
    public static final Object[] boolValues = new Boolean[] {true, false};
    public static final String[] cameraLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.front_camera), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.back_camera)};
    /**
     * FrontFacingCamera true shows the front_camera label and false shows back_camera. The stored
     * value must be a Boolean for that branch.
     */
    public static final Object[] cameraValues = new Boolean[] {true, false};
    public static final String[] recordingModeLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.record_on_motion), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.continuous_recording)};
    /**
     * RecordOnMotionEnabled true shows record_on_motion and false shows continuous_recording.
     */
    public static final Object[] recordingModeValues = new Boolean[] {true, false};

    public static final String[] noNetworkLabels = {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.stop_recording), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.record_on_motion), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.record_continuously)};
    /**
     * Integer codes 0, 1, 2 for NoNetworkBehaviour, in the same order as the stop, motion and
     * continuous labels above.
     */
    public static final Object[] noNetworkValues = new Integer[] {0, 1, 2};
    public static final String[] focusModeLabels = new String[] {"Infinity", "Auto"};
    /**
     * The values are the strings Android's camera API uses for its infinity and continuous-video
     * focus modes.
     */
    public static final Object[] focusModeValues = new String[] {"infinity", "continuous-video"};
    public static final String[] locationLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.indoor), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.outdoor)};
    /**
     * String codes for CameraLocation, matched by equals against the stored value.
     */
    public static final Object[] locationValues = new String[] {"indoor", "outdoor"};

    public static final String[] triggerTypeLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.software_motion_detection), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.hikvision_basic_event_detection), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.hikvision_and_software_detection)};
    /**
     * Three string codes, one for each detection source label above, for the TriggerType row.
     */
    public static final Object[] triggerTypeValues = new String[] {"pelvilor", "hikvision", "pelvilor_and_hikvision"};
    public static final String[] alarmLengthLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._3_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30_seconds), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_minute), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._4_minutes)};
    /**
     * Alarm output lengths in seconds: 240 pairs with the 4 minutes label.
     */
    public static final Object[] alarmLengthValues = new Integer[] {3, 5, 30, 60, 240};
    public static final String[] alarmGapLabels = new String[] {getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._0_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_minute), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._5_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._15_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._30_minutes), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_hour), getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._2_hours)};
    /**
     * Gaps in seconds starting at 0, paired with the 0 minutes label; 3600 shows 1 hour.
     */
    public static final Object[] alarmGapValues = new Integer[] {0, 60, 300, 900, 1800, 3600, 7200};

    // Rows and title shown on menu screen 6
    public static String[] dynamicEntries;
    /**
     * Filled by other code before menu screen 6 opens. Case 6 reads dynamicEntries for its row
     * titles and formatTemplate for the title bar.
     */
    public static Object[] dynamicValues;

    public static String selectedLabel = null;
    public static String pendingKey = null;
    public static String formatTemplate = null;

    /**
     * Copy of the whole preference map taken in reloadPrefs. It stays null until the first
     * reloadPrefs, which onResume runs before asking the adapter to redraw.
     */
    private HashMap<String, ?> prefsSnapshot;

    /**
     * Gives MenuItem code the instance's preference store; putPreference reads the just-committed
     * value and the device name through it.
     */
    public static SharedPreferences getSharedPrefs(ActivitySettingsNew settingsInstance) {
        return settingsInstance.prefs;
    }
    /**
     * Gives MenuItem code the current snapshot. getDisplayValue and turnOffBoolean look values up
     * here, not in the live store.
     */
    public static HashMap<String, ?> getPrefsSnapshot(ActivitySettingsNew settingsInstance) {
        return settingsInstance.prefsSnapshot;
    }

    /**
     * The session's preference store, set in onCreate. onResume, onPause and every MenuItem write
     * depend on it.
     */
    private SharedPreferences prefs;
    /**
     * One editor made in onCreate and reused for every write. Each write path calls commit itself,
     * so nothing waits for a later apply.
     */
    private Editor prefsEditor;
    /**
     * Built per activity in onCreate. onResume connects it, onPause stops it, and
     * sendPendingSettings sends the queued keys through it.
     */
    private DeviceSettingsSync cameraSession;
    /**
     * Keys changed since the last send, in change order and without removing repeats. It is null
     * until the first putPreference or sendPendingSettings creates it, and null again after each
     * send.
     */
    private ArrayList<String> pendingPrefKeys;
    private TextView titleView;

    /**
     * Backing list of the adapter. onResume clears and refills it in place, so the adapter keeps
     * the same list object.
     */
    private ArrayList<MenuItem> menuItems;
    /**
     * Created in onCreate around the still-empty menuItems. The onResume rebuild depends on it
     * being non-null.
     */
    private PreferenceAdapter adapter;

    /**
     * Sets up the header bar, the session and the preference store, and attaches an empty adapter.
     * Rows are only built later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);
        Analytics.logPageView("settings_v");

        // Setup header bar
        HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        header.setCenterTextVisibility(View.VISIBLE);
        titleView = header.centerText;

        ListView optionsList = (ListView) findViewById(R.id.optionsList);
        // This activity is passed twice along with the current group. The preference store below
        // comes from this session, not from the app's default preferences.
        cameraSession = new DeviceSettingsSync(currentGroup, this, this);
        prefs = cameraSession.getPreferences();
        // Taken once here so every MenuItem write and sendPendingSettings share the same editor.
        prefsEditor = prefs.edit();
        // Only a connected group has its session reset on creation.
        if (currentGroup.connected) {
            AppUtils.resetSession(cameraSession);
        }
        // The list starts empty. Rows that depend on the menuScreen extra are added on each
        // resume.
        menuItems = new ArrayList<>();
        adapter = new PreferenceAdapter(this, menuItems);
        optionsList.setAdapter(adapter);
    }

    /**
     * Refreshes the snapshot that getDisplayValue reads, and on the main menu retitles row 0 with
     * the session's device name. Both a preference change and the end of the onResume rebuild call
     * it.
     */
    private void reloadPrefs() {
        // Reload preferences and data
        if (prefs != null) {
            // Copies the whole map at once, so rows see values as of this moment until the next
            // change or resume.
            prefsSnapshot = (HashMap<String, ?>) prefs.getAll();
        }
        // Update dynamic camera name in main menu
        if (menuItems != null && getMenuScreen() == 0) {
            // Relies on case 0 adding the DeviceName row first. Any row inserted ahead of it would
            // be renamed instead.
            menuItems.get(0).title = cameraSession.getDeviceName();
        }
    }

    /**
     * Called by SharedPreferences for each committed key while registered, which happens between
     * onResume and onPause. It only refreshes the snapshot; the adapter is not told to redraw
     * here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        DebugLog.logPreferenceChange();
        reloadPrefs();
    }

    /**
     * Rebuilds the row list from scratch on every resume, so returning from a subscreen or a
     * threshold screen shows keys added or removed meanwhile. It then registers for preference
     * changes, shows the zone dialog if needed and connects the session.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Build and update menu items
        if (adapter != null) {
            // Clearing first keeps rows from piling up over repeated resumes.
            menuItems.clear();
            // The screen number comes from the intent. Cases 1, 3, 4 and 5 match the rowStyle
            // numbers on the Account, About, Screen dimmer and Developer rows of case 0, and case
            // 6 matches the rowStyle 6 on every choice row.
            switch (getMenuScreen()) {
                // Main settings menu
                case 0 :
                    titleView.setText(getStringOrEmpty(this, R.string.settings));
                    // Falls back to the phone's model name when the store has no DeviceName yet.
                    // reloadPrefs then replaces this title with the session's name.
                    String camName = prefs.getString("DeviceName", AppUtils.getDeviceModelName());
                    // Must stay the first row; reloadPrefs overwrites index 0 with the current
                    // device name. Its edit box (type 6) renames the camera.
                    menuItems.add(new MenuItem(camName, 6, "DeviceName", null, null, 0));
                    // The camera on toggle is offered only while the group is not connected.
                    if (!currentGroup.connected) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.camera_on), 1, "sessionInProgress", null, null, 0));
                    }
                    if (currentGroup.isIpCam()) {
                        // Groups whose info starts with "DS-7" get no storage mode row. A null
                        // info counts as no match, so such groups do get the row.
                        boolean dvr = currentGroup.info != null && currentGroup.info.startsWith("DS-7");
                        if (!dvr) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.storage_mode), 3, "NVRMode", storageModeLabels, storageModeValues, 6, getStringOrEmpty(this, R.string.select_cloud_only_if)));
                        }
                    }
                    if (currentGroup.isIpCam()) {
                        if (prefs.contains("VideoQuality")) {
                            // Requires an IP camera, a VideoQuality key and a group that is not
                            // enabled. The footnote points the user to the installer.
                            if (!currentGroup.enabled) {
                                menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.video_quality), 3, "VideoQuality", videoQualityLabels, videoQualityValues, 6, getStringOrEmpty(this, R.string.for_higher_quality_contact_installer)));
                            }
                        }
                    }
                    if (prefs.contains("AudioEnabled")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.sound_on), 1, "AudioEnabled", null, null, 0));
                    }
                    if (prefs.contains("CameraLocation")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.camera_location), 3, "CameraLocation", locationLabels, locationValues, 6));
                    }
                    if (prefs.contains("FrontFacingCamera")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.switch_camera), 3, "FrontFacingCamera", cameraLabels, cameraValues, 6));
                    }
                    if (prefs.contains("RecordOnMotionEnabled")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.recording_mode), 3, "RecordOnMotionEnabled", recordingModeLabels, recordingModeValues, 6));
                    }
                    if (prefs.contains("MuteAudio")) {
                        // The iOSVersion value, or "" when absent, travels as the mute row's
                        // footnote.
                        String iOSVersion = AppUtils.getStringPreference("iOSVersion", prefs, "");
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.mute_audio), 1, "MuteAudio", null, null, 0, iOSVersion));
                    }
                    if (prefs.contains("StillsOnly")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.stills_mode), 1, "StillsOnly", null, null, 0));
                    }
                    if (prefs.contains("StillImageInterval")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.stills_interval), 3, "StillImageInterval", stillsIntervalLabels, stillsIntervalValues, 6));
                    }
                    if (prefs.contains("TorchStatus")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.torch), 1, "TorchStatus", null, null, 0));
                    }
                    if (prefs.contains("OrientationLock")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.lock_orientation_while_recording), 1, "OrientationLock", null, null, 0));
                    }
                    if (prefs.contains("CameraFocusMode")) {
                        menuItems.add(new MenuItem("Focus mode", 3, "CameraFocusMode", focusModeLabels, focusModeValues, 6));
                    }
                    // Item type 0 with a null key is used for section headings here and on every
                    // screen below.
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.motion_detection_capitalised), 0, null, null, null, 0));
                    // The two-argument constructor makes a type 3 row with no key that only runs
                    // its listener. Mode 0 opens the threshold screen for motion.
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.sensitivity_threshold), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ActivitySettingsNew.this, ActivitySetThreshold.class).putExtra("mode", 0));
                        }
                    }));
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.detection_zones), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ActivitySettingsNew.this, ActivitySetDetectionZones.class));
                        }
                    }));
                    // Uses getString, not getStringOrEmpty, for both the title and the footnote of
                    // this row.
                    if (prefs.contains("TriggerType")) {
                        menuItems.add(new MenuItem(getString(R.string.trigger_type), 3, "TriggerType", triggerTypeLabels, triggerTypeValues, 6, getString(R.string.select_which_trigger_events)));
                    }
                    // The heading, the toggle and the threshold link appear together only when
                    // enableSoundDetection exists.
                    if (prefs.contains("enableSoundDetection")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.sound_detection_capitalised), 0, null, null, null, 0));
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.enable_sound_detection), 1, "enableSoundDetection", null, null, 0));
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.sound_sensitivity_threshold), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same threshold screen as the motion link but with mode 1, used
                                // here for sound.
                                startActivity(new Intent(ActivitySettingsNew.this, ActivitySetThreshold.class).putExtra("mode", 1));
                            }
                        }));
                    }
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.alerts_motion_detected), 0, null, null, null, 0));
                    // IP cameras get a push_notifications title plus three alarm output rows.
                    // Other groups get only the four alert rows, with send_push_notifications as
                    // the push title.
                    if (currentGroup.isIpCam()) {
                        if (prefs.contains("notificationAlerts")) {
                            menuItems.add(new MenuItem(getString(R.string.push_notifications), 1, "notificationAlerts", null, null, 0));
                        }
                        if (prefs.contains("minTimeBetweenNotifications")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.min_gap_between_notifications), 3, "minTimeBetweenNotifications", notificationGapLabels, notificationGapValues, 6));
                        }
                        if (prefs.contains("emailAlerts")) {
                            menuItems.add(new MenuItem(getString(R.string.send_alert_emails), 1, "emailAlerts", null, null, 0));
                        }
                        if (prefs.contains("minTimeBetweenEmails")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.min_gap_between_emails), 3, "minTimeBetweenEmails", emailGapLabels, emailGapValues, 6));
                        }
                        if (prefs.contains("TriggerAlarmOutput")) {
                            menuItems.add(new MenuItem(getString(R.string.trigger_alarm_output), 1, "TriggerAlarmOutput", null, null, 0));
                        }
                        if (prefs.contains("minTimeBetweenAlarmOutputTrigger")) {
                            menuItems.add(new MenuItem(getString(R.string.min_gap_between_alarm_output), 3, "minTimeBetweenAlarmOutputTrigger", alarmGapLabels, alarmGapValues, 6));
                        }
                        if (prefs.contains("AlarmOutputLength")) {
                            menuItems.add(new MenuItem(getString(R.string.alarm_length), 3, "AlarmOutputLength", alarmLengthLabels, alarmLengthValues, 6));
                        }
                    } else {
                        if (prefs.contains("notificationAlerts")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.send_push_notifications), 1, "notificationAlerts", null, null, 0));
                        }
                        if (prefs.contains("minTimeBetweenNotifications")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.min_gap_between_notifications), 3, "minTimeBetweenNotifications", notificationGapLabels, notificationGapValues, 6));
                        }
                        if (prefs.contains("emailAlerts")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.send_alert_emails), 1, "emailAlerts", null, null, 0));
                        }
                        if (prefs.contains("minTimeBetweenEmails")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.min_gap_between_emails), 3, "minTimeBetweenEmails", emailGapLabels, emailGapValues, 6));
                        }
                    }
                    // The status heading is added once when at least one of the two offline keys
                    // exists; each toggle then checks its own key.
                    if (prefs.contains("notificationWhenOffline") || prefs.contains("emailWhenOffline")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.alerts_camera_status), 0, null, null, null, 0));
                        if (prefs.contains("notificationWhenOffline")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.send_push_notifications), 1, "notificationWhenOffline", null, null, 0));
                        }
                        if (prefs.contains("emailWhenOffline")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.send_alert_emails), 1, "emailWhenOffline", null, null, 0));
                        }
                    }
                    if (prefs.contains("DisplayTimestamp")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.display_capitalised), 0, null, null, null, 0));
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.show_date_time), 1, "DisplayTimestamp", null, null, 0));
                    }
                    // The heading and the Wi-Fi quality row share the VideoQualityWiFi test. A
                    // resolution row without that key therefore sits under the previous heading.
                    if (prefs.contains("VideoQualityWiFi")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.video_quality_capitalised), 0, null, null, null, 0));
                    }
                    // The resolution and Wi-Fi quality rows carry the same footnote text.
                    if (prefs.contains("AndroidEncoderResolution")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.video_resolution), 3, "AndroidEncoderResolution", resolutionLabels, resolutionValues, 6, getString(R.string.activity_settings_wifi_video_quality_text)));
                    }
                    if (prefs.contains("VideoQualityWiFi")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.wifi_video_quality), 3, "VideoQualityWiFi", wifiQualityLabels, wifiQualityValues, 6, getString(R.string.activity_settings_wifi_video_quality_text)));
                    }
                    if (prefs.contains("WiFiUsageLimit")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.set_data_limit), 3, "WiFiUsageLimit", dataLimitLabels, dataLimitValues, 6, getString(R.string.activity_settings_set_data_limit_text)));
                    }
                    if (prefs.contains("RolloverDateWiFi")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.month_rollover_date), 3, "RolloverDateWiFi", rolloverDayLabels, rolloverDayValues, 6, getString(R.string.activity_settings_month_rollover_date_text)));
                    }
                    if (prefs.contains("AllowMobileData")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.allow_cellular_data), 1, "AllowMobileData", null, null, 0));
                    }
                    if (prefs.contains("VideoQualityCellular")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.cellular_video_quality), 3, "VideoQualityCellular", cellularQualityLabels, cellularQualityValues, 6, getString(R.string.activity_settings_cellular_video_quality_text)));
                    }
                    if (prefs.contains("3GUsageLimit")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.cellular_data_limit), 3, "3GUsageLimit", cellularLimitLabels, cellularLimitValues, 6));
                    }
                    if (prefs.contains("RolloverDate")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.cellular_rollover_date), 3, "RolloverDate", cellularRolloverLabels, cellularRolloverValues, 6));
                    }
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.general_capitalised), 0, null, null, null, 0));
                    // Type 2 with a key appears to be a display-only row; getDisplayValue returns
                    // the stored string or number unchanged.
                    if (prefs.contains("DeviceDetails")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.device_details), 2, "DeviceDetails", null, null, 0));
                    }
                    // Navigation rows: type 3 with no key and no arrays, where rowStyle holds the
                    // subscreen number, 1 for Account and 3 for About.
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.account), 3, null, null, null, 1));
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.about), 3, null, null, null, 3));
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.advanced_capitalised), 0, null, null, null, 0));

                    if (prefs.contains("NoNetworkBehaviour")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.lost_connection_preferences), 3, "NoNetworkBehaviour", noNetworkLabels, noNetworkValues, 6, getString(R.string.activity_settings_no_connection_behaviour)));
                    }
                    // Shown only when the group is connected as well as when the key exists.
                    if (currentGroup.connected && prefs.contains("LowLatencyViewing")) {
                        menuItems.add(new MenuItem("Low Latency Viewing", 1, "LowLatencyViewing", null, null, 0));
                    }
                    if (prefs.contains("ScreenDimmer")) {
                        // Opens screen 4, where the ScreenDimmer choice itself lives; this row has
                        // no key, so it shows no value.
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.screen_dimmer), 3, null, null, null, 4));
                    }
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.developer), 3, null, null, null, 5));
                    break;
                // Account settings menu
                case 1 :
                    titleView.setText(getStringOrEmpty(this, R.string.account));
                    // Each subscreen starts with an untitled heading row.
                    menuItems.add(new MenuItem("", 0, null, null, null, 0));
                    if (prefs.contains("accountShownInSettings")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.account), 2, "accountShownInSettings", null, null, 0));
                    }
                    if (prefs.contains("DeviceName")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.device_name), 2, "DeviceName", null, null, 0));
                    }
                    if (prefs.contains("DeviceNumber")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.device_number), 2, "DeviceNumber", null, null, 0));
                    }
                    break;
                // Usage stats
                case 2 :
                    titleView.setText(getStringOrEmpty(this, R.string.usage));
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.monthly_totals), 0, null, null, null, 0));
                    // These usage rows have no key, so the snapshot lookup finds nothing and
                    // getDisplayValue returns "".
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.cellular_data_usage), 2, null, null, null, 0));
                    menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.wifi_data_usage), 2, null, null, null, 0));
                    break;
                // General info
                case 3 :
                    titleView.setText(getStringOrEmpty(this, R.string.about));
                    menuItems.add(new MenuItem("", 0, null, null, null, 0));
                    // Non-IP groups show the version row only when the store has a Version key.
                    if (currentGroup.isIpCam()) {
                        // For IP cameras the version is the app version the camera list reports
                        // (thumbUrl), not from prefs, so the row is shown even without a "Version"
                        // key.
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.version), 2, "Version", null, null, 0) {
                            @Override
                            public String getDisplayValue() {
                                return currentGroup.thumbUrl;
                            }
                        });
                    } else {
                        if (prefs.contains("Version")) {
                            menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.version), 2, "Version", null, null, 0));
                        }
                    }
                    if (currentGroup.connected && !currentGroup.isIpCam()) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.copyrights), 4, null, null, null, 0, getResources().getString(R.string.copyrights)));
                    }
                    break;
                // Dimmer settings
                case 4 :
                    titleView.setText(getStringOrEmpty(this, R.string.screen_dimmer));
                    menuItems.add(new MenuItem("", 0, null, null, null, 0));
                    // The delay choice uses the descending minute values, with 0 shown as never.
                    if (prefs.contains("ScreenDimmer")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.time_delay), 3, "ScreenDimmer", dimmerDelayLabels, dimmerDelayValues, 6, getString(R.string.activity_settings_time_delay_text)));
                    }
                    if (prefs.contains("UnDimOnMovement")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.bright_on_movement), 1, "UnDimOnMovement", null, null, 0));
                        // A type 4 text row with no title, whose footnote explains the dimmer; it
                        // appears only together with the movement toggle.
                        menuItems.add(new MenuItem(null, 4, null, null, null, 0, getString(R.string.activity_settings_screen_dimmer_text)));
                    }
                    break;
                // Developer settings
                case 5 :
                    titleView.setText(getStringOrEmpty(this, R.string.developer));
                    menuItems.add(new MenuItem("", 0, null, null, null, 0));
                    if (prefs.contains("DisplayStreamInfo")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.display_stream_info), 1, "DisplayStreamInfo", null, null, 0));
                    }
                    if (prefs.contains("PrioritiseLiveOverChunks")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.prioritise_live_stream), 1, "PrioritiseLiveOverChunks", null, null, 0));
                    }
                    if (prefs.contains("DeleteWhenDiskFull")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.delete_old_data_when_disk_full), 1, "DeleteWhenDiskFull", null, null, 0));
                    }
                    if (prefs.contains("AutoSensitivityAdjust")) {
                        menuItems.add(new MenuItem(getStringOrEmpty(this, R.string.auto_sensitivity_adjust), 1, "AutoSensitivityAdjust", null, null, 0));
                    }
                    break;
                // Dynamic list screen
                case 6 :
                    // One type 5 row per entry, with rowStyle -1. The matching dynamicValues are
                    // not attached to the rows here.
                    for (int i = 0; i < dynamicEntries.length; i++) {
                        menuItems.add(new MenuItem(dynamicEntries[i], 5, null, null, null, -1));
                    }
                    // A trailing type 4 row with no title and no footnote closes the list.
                    menuItems.add(new MenuItem(null, 4, null, null, null, 0));
                    // The title comes from formatTemplate, passed to truncate with a length of 20.
                    titleView.setText(AccountManager.truncate(formatTemplate, 20));
                    break;
                default :
                    break;
            }
            // Must run before notifyDataSetChanged. The rows read the snapshot when drawn, and on
            // the main menu row 0 gets its device name title here.
            reloadPrefs();
            adapter.notifyDataSetChanged();
            // The adapter's listener is always this activity after a rebuild, so MenuItem changes
            // reach sendPendingSettings.
            adapter.listener = null;
            adapter.listener = this;
        }
        // Outside the adapter check because prefs is always set in onCreate. The matching
        // unregister is in onPause.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Show zone confirmation dialog
        if (ActivitySetDetectionZones.zonesSaved && PelvilorMaskingSurface.touchActive) {
            Analytics.logPopupView("settings_det_zone_update_p");
            showDialog(getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.zone_updated), getStringOrEmpty(this, R.string.new_detection_zone_active), 4);
            ActivitySetDetectionZones.zonesSaved = false;
            PelvilorMaskingSurface.touchActive = false;
        }
        // Hands the session to connectWith under the name "events" on every resume; onPause stops
        // it again.
        connectWith("events", cameraSession);
    }

    /**
     * Reads the menuScreen int from the intent extras; a bundle without that key yields 0, the
     * main menu. The intent must carry an extras bundle, because getExtras returns null otherwise.
     */
    private int getMenuScreen() {
        return getIntent().getExtras().getInt("menuScreen");
    }

    /**
     * Undoes onResume: stops the session and unregisters, so preference changes while paused do
     * not refresh the snapshot.
     */
    @Override
    public void onPause() {
        super.onPause();
        cameraSession.stop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Session callback; limitReached is not looked at, and the list is only redrawn through
     * onLoaded.
     */
    @Override
    public void onModeChanged(boolean limitReached) {
        onLoaded();
    }

    /**
     * Session callback that, like onModeChanged, redraws through onLoaded.
     */
    @Override
    public void onSettingsChanged() {
        onLoaded();
    }

    /**
     * Redraws the list from the existing rows and the last snapshot without rebuilding or
     * reloading anything.
     */
    @Override
    public void onLoaded() {
        // runOnUiThread runs at once on the main thread or posts to it otherwise, so the adapter
        // is touched on the UI thread whichever thread the callback comes from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Stamps LastSetBy with the session user, appends that key, sends every queued key, then
     * empties the queue. With AudioEnabled and ScreenDimmer queued, the session gets
     * {"AudioEnabled", "ScreenDimmer", "LastSetBy"}. With nothing queued it still sends
     * {"LastSetBy"}.
     */
    @Override
    public void sendPendingSettings() {
        // Committed before the send so the stamp is in the store when the session reads the keys.
        prefsEditor.putString("LastSetBy", cameraSession.getCurrentUser()).commit();
        if (pendingPrefKeys == null) {
            pendingPrefKeys = new ArrayList<>();
        }
        // Added on each call, so LastSetBy is always the last key sent.
        pendingPrefKeys.add("LastSetBy");
        // Copies the list into an array in the same order; repeats are kept, so a key changed
        // twice is sent twice.
        String[] params = new String[pendingPrefKeys.size()];
        for (int i = 0; i < pendingPrefKeys.size(); i++) {
            params[i] = pendingPrefKeys.get(i);
        }
        cameraSession.sendSettings(params);
        // Setting null rather than clearing means the next putPreference or send starts a new
        // list.
        pendingPrefKeys = null;
    }

    /**
     * The back click is logged after the base class has handled the back press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.logButtonClick("settings_back_b");
    }

    // Menu item
    public class MenuItem {

        /**
         * Preference key the row reads and writes. It is null for headings, navigation rows, click
         * rows and dynamic rows, which then show "" or their title only.
         */
        public String key;
        /**
         * Holds the same array objects as the static fields, so changing an element here changes
         * it for every row and screen that uses it.
         */
        public String[] entryLabels;
        public Object[] entryValues;
        public String title;
        /**
         * Extra text shown with the row. The same field also carries the iOS version on the mute
         * row and the body text of type 4 rows.
         */
        public String footnote;
        // Row type shown by the adapter
        public int itemType;
        /**
         * On choice rows it is 6, matching the dynamic list screen. On navigation rows it is the
         * subscreen number, and -1 marks dynamic entries.
         */
        public int rowStyle;
        /**
         * Set only by the two-argument constructor; it stays null on every other row.
         */
        public OnClickListener clickListener;


        /**
         * Builds a row without a footnote; footnote stays null. Null arrays leave the fields at
         * their default of null.
         */
        public MenuItem(String title, int itemType, String key, String[] entryLabels, Object[] entryValues, int rowStyle) {
            super();
            this.title = title;
            this.key = key;
            this.rowStyle = rowStyle;
            this.itemType = itemType;
            if (entryLabels != null) {
                this.entryLabels = entryLabels;
            }
            if (entryValues != null) {
                this.entryValues = entryValues;
            }
        }

        /**
         * Same as the six-argument form with a footnote added, used for choice rows that need a
         * note and for type 4 text rows.
         */
        public MenuItem(String title, int itemType, String key, String[] entryLabels, Object[] entryValues, int rowStyle, String footnote) {
            super();
            this.title = title;
            this.key = key;
            this.rowStyle = rowStyle;
            this.itemType = itemType;
            this.footnote = footnote;
            if (entryLabels != null) {
                this.entryLabels = entryLabels;
            }
            if (entryValues != null) {
                this.entryValues = entryValues;
            }
        }

        /**
         * A click row: type 3, rowStyle 0, no key and no arrays, so it stores nothing and
         * getDisplayValue returns "".
         */
        public MenuItem(String title, OnClickListener clickListener) {
            super();
            this.title = title;
            this.key = null;
            this.rowStyle = 0;
            this.itemType = 3;
            this.clickListener = clickListener;
        }

        /**
         * Writes under this row's own key, which is also the key putPreference later reads back
         * for the event.
         */
        public void saveValue(Object value) {
            putPreference(key, value);
        }

        /**
         * Writes one value into the device preferences and queues its key for sendPendingSettings. Only
         * Integer, Boolean, Long, String and Float are stored. Any other value, including null,
         * stores nothing, yet the commit, the analytics event and the queued key still happen. Any
         * exception is swallowed before the key is queued, so that change is neither logged nor
         * sent.
         */
        public void putPreference(String key, Object value) {
            // The five tests are separate ifs, but the types exclude each other, so at most one
            // put runs for any value.
            try {
                if (value instanceof Integer) {
                    prefsEditor.putInt(key, (Integer) value);
                }
                if (value instanceof Boolean) {
                    prefsEditor.putBoolean(key, (Boolean) value);
                }
                if (value instanceof Long) {
                    prefsEditor.putLong(key, (Long) value);
                }
                if (value instanceof String) {
                    prefsEditor.putString(key, (String) value);
                }
                if (value instanceof Float) {
                    prefsEditor.putFloat(key, (Float) value);
                }
                // Commits even when no put ran. While registered, the commit triggers
                // onSharedPreferenceChanged for a changed key.
                prefsEditor.commit();
                // Log change event with the item, its value and the destination device name
                String eventName = this.key;
                // Read back after the commit, so the event records the stored value; it is "" when
                // the key is absent.
                String eventValue = AppUtils.getStringPreference(this.key, getSharedPrefs(ActivitySettingsNew.this), "");
                String eventDestination = getSharedPrefs(ActivitySettingsNew.this).getString("DeviceName", "");
                Bundle eventInfo = new Bundle();
                eventInfo.putString("item_name", eventName);
                eventInfo.putString("value", eventValue);
                eventInfo.putString("destination", eventDestination);
                Analytics.logEvent("settings", eventInfo);
                if (pendingPrefKeys == null) {
                    pendingPrefKeys = new ArrayList<>();
                }
                // Queued only after the commit and the event succeed. Repeats are not checked, so
                // the same key can be queued many times.
                pendingPrefKeys.add(key);
            } catch (Exception ex) {
                // Failed to cast preference
            }
        }

        /**
         * Looks the key up in the snapshot, not the live store, so the result can lag a commit
         * until reloadPrefs runs. Rows without usable arrays show the raw string or int; the
         * others map the value to a label by index.
         */
        public String getDisplayValue() {
            Object value = getPrefsSnapshot(ActivitySettingsNew.this).get(this.key);
            // An empty entryValues array counts as having no arrays. A string such as a device
            // name is then returned as stored, and an int such as 42 becomes "42".
            if (entryValues == null || entryLabels == null || entryValues.length <= 0) {
                if (value instanceof String) {
                    return (String) value;
                }
                if (value instanceof Integer) {
                    return Integer.toString((Integer) value);
                }
            }
            // String values are matched with equals against each entry cast to String. For
            // example, VideoQualityWiFi "Level4" matches index 2 and returns the fair_300k label.
            if (value instanceof String) {
                String stringValue = (String) value;
                for (int i = 0; i < entryValues.length; i++) {
                    // If the value is not in the list, the loop ends and the method falls through
                    // to return "".
                    if (stringValue.equals((String) entryValues[i])) {
                        return entryLabels[i];
                    }
                }
            } else if (value instanceof Integer) {
                // Integer values are compared as ints after casting each entry to Integer. For
                // example, StillImageInterval 60 matches index 5 and returns the _1_minute label.
                int intValue = (Integer) value;
                for (int i = 0; i < entryValues.length; i++) {
                    int otherValue = (Integer) entryValues[i];
                    if (intValue == otherValue) {
                        return entryLabels[i];
                    }
                }
                // An int that is not in the list shows as empty text, not as the raw number.
                return "";
            } else if (value instanceof Boolean) {
                // Picks the label by position alone: true gives entryLabels[0] and false gives
                // entryLabels[1], whatever entryValues holds.
                return (Boolean) value ? entryLabels[0] : entryLabels[1];
            }
            // Reached for a missing key, an unmatched string or any other stored type, such as a
            // long or a float.
            return "";
        }

        /**
         * Writes false only when the snapshot already holds a Boolean for this key. Unlike
         * putPreference, it neither queues the key for sendPendingSettings nor logs an analytics event.
         */
        public void turnOffBoolean() {
            Object value = getPrefsSnapshot(ActivitySettingsNew.this).get(this.key);
            // A missing key gives null, which fails instanceof, so nothing is committed and the
            // store keeps no new key.
            if (value instanceof Boolean) {
                prefsEditor.putBoolean(this.key, false);
                prefsEditor.commit();
            }
        }

    }

}
