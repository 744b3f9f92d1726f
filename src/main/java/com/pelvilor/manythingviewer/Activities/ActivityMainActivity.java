/*
 * Acts as the launch screen. onCreate stores screen metrics in the shared AccountManager, logs a
 * launch event and hands the slow work to a background thread. That thread restores the saved
 * credentials (a Facebook token or a stored email and password) and refreshes the session on the
 * first launch in the process. It then opens the device list, the camera or the welcome screen,
 * chosen by the saved login flag, the lastScreen preference and any push notification in the
 * launch intent. Static fields pass the notification's user id and first-launch state to code
 * outside this class, and the back key is disabled here.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.pelvilor.autostart.BroadcastReceiver;
import com.pelvilor.autostart.PelvilorAutoStartService;
import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.PushNotifier;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.PelvilorViewerResourceIds;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.Arrays;

public class ActivityMainActivity extends BaseActivity {
    private static final String tag = ActivityMainActivity.class.getSimpleName();

    private String loggedIn, facebookLogin;
    
    private String pushNotification = null;
    private Intent launchIntent = null;
    
    /**
     * User id taken from a push notification launch; handleNotificationLaunch sets it together
     * with notificationHandled.
     */
    public static String pendingUserId = null;
    public static boolean notificationHandled = false;
    /**
     * Static, so the session refresh in restoreLoginAndOpenLastScreen runs at most once per
     * process even if this activity is recreated.
     */
    public static boolean firstLaunch = true;

    private ImageView logoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean abort = enforcePortraitIfRequired();
        super.onCreate(savedInstanceState);
        if (!abort) {
            // If the shared initialized flag is already 1, the launch intent is read first and a
            // failure to read it ends onCreate before any layout is set; otherwise the flag is set
            // for later launches.
            if (ActivityPelvilorActivity.getInitialized() == 1){
                 if (!readLaunchIntent()){
                     return;
                 }
            } else {
                ActivityPelvilorActivity.setInitialized();   
            }

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_main);

            if ("main".equals("cctv")) {
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainBackground);
                mainLayout.setBackgroundColor(getResources().getColor(R.color.pelvilor_grey_background));
                logoView = (ImageView) findViewById(R.id.logo);
                String connectId = AccountManager.instance.prefs.getString("connectId", "");
                if (connectId != "") {
                    String fieldName = "id_" + connectId + "_launch";
                    int id = AppUtils.getStaticIntField(fieldName, PelvilorViewerResourceIds.DrawableResourceIds.class);
                    if (id > 0) {
                        Drawable dr = getBaseContext().getResources().getDrawable(id);
                        logoView.setImageDrawable(dr);
                    }
                }
            }

            new KeyStoreCipher(this);
            // Read here on the UI thread and used later by the background thread; the "0" defaults
            // mean not logged in and no Facebook login.
            loggedIn = AccountManager.instance.prefs.getString("isLoggedIn", "0");
            facebookLogin = AccountManager.instance.prefs.getString("facebookLogin", "0");

            UserSession.instance.userId = AppUtils.getPhoneUid();
            getRecorder().addEvent(getRecorder().eventFactory.appInfoEvent("launch", Build.VERSION.RELEASE, Build.MANUFACTURER + Build.MODEL), true);
            Intent i = getIntent();
            if (i != null){
                Bundle b = i.getExtras();
                if (b != null){
                    if (b.containsKey(PelvilorAutoStartService.TAG)){
                        getRecorder().addEvent(getRecorder().eventFactory.restartEvent(), false);
                    }
                }
            }

            // Diagonal is sqrt((w/xdpi)^2 + (h/ydpi)^2): 1080x1920 at 480 dpi both ways gives 2.25
            // by 4 inches, about 4.59 inches. Dp sizes divide by density, so 1080 px at density
            // 3.0 is 360 dp.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            final int w = dm.widthPixels;
            final int h = dm.heightPixels;
            AccountManager.instance.screenWidthPx = w;
            AccountManager.instance.screenHeightPx = h;
            float dens = dm.density;
            float dx = dm.xdpi, dy = dm.ydpi;
            float x = w / dx, y = h / dy;
            AccountManager.instance.screenDiagonalInches = Math.sqrt(x * x + y * y);
            AccountManager.instance.screenWidthDp = w / dens;
            AccountManager.instance.screenHeightDp = h / dens;
            
            AppEventsLogger.activateApp(this);

            // The login refresh and network calls run on this thread so onCreate returns without
            // waiting; this thread also starts the chosen next activity.
            new Thread() {
                @Override
                public void run() {
                    restoreLoginAndOpenLastScreen();
                }
            }.start();

            // Status bar colouring needs API 21 or later, the first level above KITKAT_WATCH.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
            }
        }
    }

    // Runs off the UI thread: restores the saved login and opens the screen last shown.
    private void restoreLoginAndOpenLastScreen() {
        {
            // A Facebook login needs a current access token; if getting it throws (a missing token
            // gives a null access token), the user is sent to the welcome screen and nothing else
            // runs.
            if ("true".equals(facebookLogin)) {
                try {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(new String[]{"email"}));
                    AccountManager.instance.facebookToken = AccessToken.getCurrentAccessToken().getToken();
                    AccountManager.instance.facebookId = AccessToken.getCurrentAccessToken().getUserId();
                } catch (Exception be) {
                    startActivity(new Intent(this, ActivityWelcomeScreen.class));
                    return;
                }
                AccountManager.instance.loginType = 0;
            } else {
                AccountManager.instance.loginType = 1;
            }

            KeyStoreCipher cipher = new KeyStoreCipher(this);
            String user = AccountManager.instance.prefs.getString("user", "0");
            String storedPassword = AccountManager.instance.prefs.getString("password", "0");
            // The stored password may be encrypted or plain depending on whether the key pair was
            // ready when ActivityLogIn saved it, so a null or empty decryption falls back to the
            // raw stored value.
            if (KeyStoreCipher.keyPairReady) {
                String decrypted = cipher.decrypt(storedPassword);
                AccountManager.instance.setCredentials(user, decrypted == null || decrypted.isEmpty() ? storedPassword : decrypted);
            } else {
                AccountManager.instance.setCredentials(user, storedPassword);
            }
            AccountManager.instance.loggedOut = false;
        }

        // lastScreen 0 and 1 open the device list and 2 opens the camera; any other value opens
        // nothing.
        int lastScreen = AccountManager.instance.prefs.getInt("lastScreen", 0);
        if ("true".equals(loggedIn)) {
            if (firstLaunch) {
                firstLaunch = false;
                // The refresh is skipped when returning to the camera, and any exception is
                // swallowed so that routing still happens.
                if (lastScreen != 2) {
                    try {
                        AccountManager.instance.login();
                        AccountManager.instance.fetchInstallerDetails();
                        UserSession.instance.login();
                        AccountManager.instance.fetchInstallerUsers();
                    } catch (Exception be) {
                        // startup continues even if the refresh fails
                    }
                }
            }

            AccountManager.instance.applyColourScheme(getBaseContext());

            // A notification launch takes priority over lastScreen: it opens the device list and
            // turns off autostart.
            if (handleNotificationLaunch()) {
                launchDeviceList();
                BroadcastReceiver.setAutoStartEnabled(false);
            } else if (lastScreen == 0) {
                launchDeviceList();
            } else if (lastScreen == 1) {
                launchDeviceList();
            } else if (lastScreen == 2) {
                startActivity(new Intent(this, ActivityCamera.class));
            }
        } else {
            // Not logged in: waits two seconds with the launch screen showing, then opens the
            // welcome screen.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException be) {
            }
            startActivity(new Intent(this, ActivityWelcomeScreen.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void launchDeviceList() {
        Intent intent = new Intent(this, ActivitySelectUser.class);
        startActivity(intent);
    }
    
    /**
     * Empty override: the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        //prevent any user from leaving the main screen by back button.
    }


    private boolean handleNotificationLaunch() {
        boolean launchConnect = false;
        if (!readLaunchIntent()) {
            return false;
        }

        try {
            if (pushNotification == null) {
                String data = launchIntent.getDataString();
                if (data != null) {
                    pushNotification = data.split("alert")[1].split("\\/")[1]; 
                }
            }
        } catch (Exception be) {
            // no user found in the launch data
        }
        try {
            if (pushNotification != null) {
                // Saving lastScreen 1 makes later normal launches start at the device list too;
                // the notification count and recent messages are cleared because the notification
                // has now been handled.
                AccountManager.instance.prefsEditor.putInt("lastScreen", 1);
                AccountManager.instance.prefsEditor.commit();

                pendingUserId = pushNotification;
                notificationHandled = true;
                PushNotifier.notificationCount = 0;
                PushNotifier.recentMessages.clear();   
                launchConnect = true;
            }
        } catch (Exception be) {
            // notification launch failed
        }

        return launchConnect;
    }

    /**
     * Stores the launch intent and its pushNotification extra, and returns false if reading them
     * throws, as with a null intent.
     */
    private boolean readLaunchIntent() {
        boolean success = false;
        try {
            launchIntent = getIntent();
            pushNotification = launchIntent.getStringExtra("pushNotification");
            success = true;
        } catch (Exception be) {
            // intent could not be read
        }
        return success;
    }

    @Override
    public final void onSessionResumed(final long now, final long w, final long h, float dx, float dy) {
        int latest = AccountManager.instance.prefs.getInt("lastScreen", 0);
        if (latest == 2) {
            getRecorder().addEvent(getRecorder().eventFactory.resumeEvent(now, w, h, dx, dy), false);
        }
    }
}
