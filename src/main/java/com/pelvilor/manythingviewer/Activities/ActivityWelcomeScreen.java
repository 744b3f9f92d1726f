/*
 * Shows the first screen with login, demo, registration and video buttons, and runs a demo sign-in
 * in the background. onCreate does all setup only when enforcePortraitIfRequired reports no
 * redirect: it applies fonts, shows any dialog named by the "msg" extra, records the build label
 * and asks for storage permission. It also creates the KeyStoreCipher later used to encrypt the
 * saved password. The button handlers check isNetworkConnected before opening videos or starting
 * DemoLoginTask. DemoLoginTask signs in with fixed demo credentials through
 * AccountManager.instance and, on success, saves the login and opens ActivitySelectUser.
 */
package com.pelvilor.manythingviewer.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

@SuppressWarnings("FieldCanBeLocal")
public class ActivityWelcomeScreen extends BaseActivity {
    private static final String TAG = ActivityWelcomeScreen.class.getSimpleName();
    /**
     * Filled with the storage-write permission in onCreate and passed to both the check and the
     * request.
     */
    String[] permissions = new String[1];
    /**
     * True only once a non-redirected onCreate has finished; DemoLoginTask shows no rejected-login
     * dialog while it is false.
     */
    private boolean initialized;
    private KeyStoreCipher loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate; when it returns true every later step is skipped, so the
        // views, loginHelper and initialized stay unset.
        boolean redirected = enforcePortraitIfRequired();
        super.onCreate(savedInstanceState);
        if(!redirected) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_welcome_screen);

            permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            Analytics.logPageView("welcome_v");

            TextView loginBtn = (TextView) findViewById(R.id.login);
            TextView demoBtn = (TextView) findViewById(R.id.demo);
            TextView versionTextIntro = (TextView) findViewById(R.id.versionTextIntro);

            if (loginBtn != null)
                loginBtn.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));
            if (demoBtn != null)
                demoBtn.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));

            TextView intro;
            // "main" never equals "cctv", so intro is always looked up here and the typeface block
            // below always runs.
            if ("main".equals("cctv")) {
                intro = null;
            } else {
                intro = (TextView) findViewById(R.id.intro);
            }
            TextView hint = (TextView) findViewById(R.id.hint);
            TextView login = (TextView) findViewById(R.id.login);
            TextView tutorial = (TextView) findViewById(R.id.tutorial);

            if (!"main".equals("cctv")) {
                intro.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
                hint.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
            }
            login.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
            hint.setText(getString(R.string.spare_device_monitoring_camera));
            tutorial.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));

            final Bundle bundle = getIntent().getExtras();
            // Only "timeout", "unknown" and "connection" produce a dialog. "timeout" and
            // "connection" show the same network message and differ only in the logged popup name.
            // A missing or other value shows nothing.
            if (bundle != null) {
                final String msgType = bundle.getString("msg");
                if (msgType != null && msgType.equals("timeout")) {
                    Analytics.logPopupView("welcome_timeout_p");
                    showDialog("", AppUtils.getStringOrEmpty(this, R.string.network_problem_error_code), 0);
                } else if (msgType != null && msgType.equals("unknown")) {
                    Analytics.logPopupView("welcome_unknown_user_p");
                    showDialog("", AppUtils.getStringOrEmpty(this, R.string.alert_for_different_user), 0);
                } else if (msgType != null && msgType.equals("connection")) {
                    Analytics.logPopupView("welcome_network_problem_p");
                    showDialog("", AppUtils.getStringOrEmpty(this, R.string.network_problem_error_code), 0);
                }
            }

            AppUtils.initHockeyApp(this);

            AccountManager.instance.prefsEditor.putString("currentBuild", " a(446)");
            AccountManager.instance.prefsEditor.commit();

            // Requests only when the permission is not already held and the device runs API 23 or
            // later, with request code 0.
            if (!AppUtils.hasPermissions(this, permissions) && Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(this, permissions, 0);
            }

            loginHelper = new KeyStoreCipher(this);
            initialized = true;

            versionTextIntro.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf"));
            // Installer accounts get the version text in grey #999999; others keep the layout's
            // colour.
            if (AppUtils.isAccountInstaller()) {
                versionTextIntro.setTextColor(Color.parseColor("#999999"));
            }
            versionTextIntro.setText("6.6.0 a(446)");
        }
    }


    /**
     * Starts the video player with the intro URL under the "url" extra; without a connection only
     * the network error dialog appears.
     */
    public void playIntro(View view) {
        if (isNetworkConnected()) {
            startActivity(new Intent(this, ActivityVideoPlayer.class)
                    .putExtra("url", getString(R.string.intro_video_url)));
        } else {
            showDialog("", AppUtils.getStringOrEmpty(this, R.string.network_problem_error_code), 0);
        }
    }

    public void playTutorial(View view) {
        if (isNetworkConnected()) {
            startActivity(new Intent(this, ActivityVideoPlayer.class)
                    .putExtra("url", getString(R.string.tutorial_video_url)));
        } else {
            showDialog("", AppUtils.getStringOrEmpty(this, R.string.network_problem_error_code), 0);
        }
    }
    /**
     * Left empty so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }


    public void logIn(View view) {

        Analytics.logButtonClick("welcome_login_b");

        startActivity(new Intent(this, ActivityLogIn.class));
    }

    public void demo(View view) {

        Analytics.logButtonClick("welcome_demo_b");

        // The demo task starts only with a connection; otherwise the failure is logged as a popup
        // view and the network error dialog is shown.
        if (isNetworkConnected()) {
            new DemoLoginTask().execute();
        } else {
            Analytics.logPopupView("login_network_problem_p");

            showDialog("", AppUtils.getStringOrEmpty(this, R.string.network_problem_error_code), 0);
        }
    }

    public void registerOnClick(View v) {
        startActivity(new Intent(this, ActivityRegister.class));
    }


    // Returns whether a network connection is currently available.
    private boolean isNetworkConnected() {

        boolean success = true;

        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = conMgr.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            success = false;
        }

        return success;
    }


    /**
     * Demo form of the sign-in flow: fixed credentials, no logout beforehand, and success leads to
     * ActivitySelectUser.
     */
    private final class DemoLoginTask extends AsyncTask {

        private String email;

        private String password;

        /**
         * Start true so steps doLogin never reaches count as failures; a failed register leaves
         * unauthorized true as well.
         */
        boolean requestFailed = true;
        boolean unauthorized = true;

        @Override
        @SuppressWarnings("all")
        protected final Object doInBackground(Object... params) {
            return doLogin();
        }

        @Override
        protected final void onPostExecute(Object postExecuteData) {

            dismissDialog();

            // Checked in order: failed register with a server message, failed register without
            // one, rejected login, then success.
            if (requestFailed && AccountManager.instance.lastError != null) {
                Analytics.logPopupView("login_register_error_p");

                String serverMessage = AccountManager.instance.lastError;

                if ("Sorry, unknown email/password".equalsIgnoreCase(serverMessage)) {
                    serverMessage = getResources().getString(R.string.unknown_email_password);
                } else if ("Unknown username/password".equalsIgnoreCase(serverMessage)) {
                    serverMessage = getResources().getString(R.string.unknown_username_password);
                } else if ("Unknown user/password".equalsIgnoreCase(serverMessage)) {
                    serverMessage = getResources().getString(R.string.unknown_user_password);
                } else if ("Facebook id is different".equalsIgnoreCase(serverMessage)) {
                    serverMessage = getResources().getString(R.string.facebook_id_is_different);
                } else if ("Not authenticated".equalsIgnoreCase(serverMessage)) {
                    serverMessage = getResources().getString(R.string.not_authenticated);
                }

                showDialog("", serverMessage, 0);

                // Cleared after display so a later failure without a new message does not repeat
                // it.
                AccountManager.instance.lastError = null;
            } else if (requestFailed) {

                Analytics.logPopupView("login_register_timeout_p");

                showDialog("", AppUtils.getStringOrEmpty(ActivityWelcomeScreen.this, R.string.network_problem_error_code), 0);
            } else if (unauthorized) {

                // A rejected login without lastErrorMessage is shown as a network problem; with
                // one, AppUtils.handleLoginError takes over.
                if (AccountManager.instance.lastErrorMessage == null && initialized) {

                    Analytics.logPopupView("login_register_timeout_p");

                    showDialog("", AppUtils.getStringOrEmpty(ActivityWelcomeScreen.this, R.string.network_problem_error_code), 0);
                } else if (initialized) {
                    AppUtils.handleLoginError(ActivityWelcomeScreen.this);
                }
            } else {
                final String tag = TAG;

                AccountManager.instance.prefsEditor.putString("isLoggedIn", "true");
                AccountManager.instance.prefsEditor.commit();
                AccountManager.instance.prefsEditor.putString("user", AccountManager.instance.email);
                AccountManager.instance.prefsEditor.commit();

                // The password is encrypted with loginHelper only when KeyStoreCipher.keyPairReady
                // is set, otherwise stored as entered.
                if (KeyStoreCipher.keyPairReady) {
                    AccountManager.instance.prefsEditor.putString("password", loginHelper.encrypt(AccountManager.instance.password));
                } else {
                    AccountManager.instance.prefsEditor.putString("password", AccountManager.instance.password);
                }
                AccountManager.instance.prefsEditor.commit();

                Analytics.logEvent("login", null);

                AccountManager.instance.applyColourScheme(getBaseContext());

                startActivity(new Intent(ActivityWelcomeScreen.this, ActivitySelectUser.class));
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // The progress dialog opened here is closed by dismissDialog at the start of
            // onPostExecute.
            showDialog("", "", 3);

            AccountManager.instance.loginType = 1;
            // "main" never equals "epcom", so the second pair of credentials is always used.
            if ("main".equals("epcom")) {
                this.email = "demo@partner.example";
                this.password = "DEMO_PASSWORD_PLACEHOLDER";
            } else {
                this.email = "demo@viewer.example";
                this.password = "DEMO_PASSWORD_PLACEHOLDER";
            }
        }

        private String
        doLogin() {
            // Login is tried only after register(false) succeeds, and installer details and the
            // user session follow only a successful login; the null return is ignored by
            // onPostExecute.
            AccountManager.instance.setCredentials(email, password);
            requestFailed = !AccountManager.instance.register(false);
            if (!requestFailed)
                unauthorized = !AccountManager.instance.login();

            if (!unauthorized)
                AccountManager.instance.fetchInstallerDetails();

            if (!unauthorized)
                UserSession.instance.login();

            return null;
        }

    }

}
