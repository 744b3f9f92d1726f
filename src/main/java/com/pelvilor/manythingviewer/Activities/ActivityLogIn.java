/*
 * Collects an email and password, checks them locally, then signs in on a background task and
 * sends the user to the tutorial or the function selection screen. loginClick checks connectivity
 * and field lengths before starting LogInTask. The task's onPreExecute copies the fields into the
 * activity's email and password, doInBackground registers and then logs in through the shared
 * AccountManager instance, and onPostExecute turns the two failure flags and AccountManager's
 * error fields into a dialog or, on success, saves the session to preferences. isResumed, kept by
 * onResume and onPause, stops some failure dialogs while the screen is in the background.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.TutorialTextUtils;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityLogIn extends BaseActivity {
    private static final String tag = ActivityLogIn.class.getSimpleName();

    private EditText usernameField;
    private EditText passwordField;
    /**
     * Filled from the input views on the UI thread in LogInTask.onPreExecute, so the background
     * doLogin never reads the views itself.
     */
    private String email;
    private String password;
    /**
     * True while the activity is in the foreground: set in onCreate and onResume, cleared in
     * onPause, and read in LogInTask.onPostExecute before showing login-failure UI.
     */
    private boolean isResumed;
    /**
     * Only used after a successful login, to encrypt the password before it is saved.
     */
    private KeyStoreCipher cipher;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate; when it returns true the rest of setup is skipped and no
        // layout is inflated.
        boolean abort = enforcePortraitIfRequired();
        super.onCreate(savedInstanceState);
        if (!abort) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_login);
            Analytics.logPageView("login_v");

            usernameField = (EditText) findViewById(R.id.username);
            passwordField = (EditText) findViewById(R.id.password);

            TextView facebookText = (TextView) findViewById(R.id.facebookText);
            TextView noTextView = (TextView) findViewById(R.id.textNoAccount);
            TextView registerTextView = (TextView) findViewById(R.id.textRegister);
            final TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);

            // A boolean resource can prefill both fields from string resources, so the login
            // button can be pressed at once.
            if (getResources().getBoolean(R.bool.quick_login_enabled)) {
                usernameField.setText(R.string.quick_login_id);
                passwordField.setText(R.string.quick_login_password);
            }

            new HeaderBar((RelativeLayout) findViewById(R.id.header), this);

            Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
            forgotPassword.setTypeface(typeface);
            facebookText.setTypeface(typeface);
            noTextView.setTypeface(typeface);
            registerTextView.setTypeface(typeface);

            AppUtils.underlineText(forgotPassword);

            AppUtils.underlineText(facebookText);

            AppUtils.underlineText(registerTextView);

            cipher = new KeyStoreCipher(this);
            isResumed = true;

            facebookText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logButtonClick("login_facebook_b");
                    startActivity(new Intent(ActivityLogIn.this, ActivityFacebookLogin.class));
                }
            });

            registerTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logButtonClick("login_register_here_b");
                    startActivity(new Intent(ActivityLogIn.this, ActivityRegister.class));
                    // finish() takes login off the back stack, so leaving registration does not
                    // return here; the Facebook and forgot-password links leave this screen in
                    // place.
                    finish();
                }
            });

            forgotPassword.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logButtonClick("login_forgotten_password_b");

                    int type = 2;
                    if ("main".equals("cctv")) {
                        type = 15;
                    }

                    startActivity(new Intent(ActivityLogIn.this, ActivityWebScreens.class).putExtra("type", type));
                }
            });

            if ("main".equals("cctv")) {
                forgotPassword.setVisibility(View.VISIBLE);
                forgotPassword.setTextColor(Color.DKGRAY);
            }

            AccountManager.instance.applyColourScheme(getBaseContext());
        }
    }

    /**
     * Login button click handler. Checks run in order: network, both fields non-empty, username at
     * least 4 characters, password at least 8; only the first failing check shows its dialog. For
     * example, username "abc" with a valid password stops at the 4-character rule and LogInTask is
     * never started.
     */
    public void loginClick(View v) {
        Analytics.logButtonClick("login_login_b");
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, counts as disconnected.
        boolean connected = (netInfo != null) && netInfo.isConnected();
        if (connected) {
            if (usernameField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
                Analytics.logPopupView("login_missing_login_details_p");
                showDialog("", AppUtils.getStringOrEmpty(this, R.string.enter_both_email_password), Toast.LENGTH_SHORT);
            } else if (usernameField.getText().length() < 4) {
                Analytics.logPopupView("login_too_short_email_p");
                showDialog("", AppUtils.getStringOrEmpty(this, R.string.email_4_characters_length), Toast.LENGTH_SHORT);
            } else if (passwordField.getText().length() < 8) {
                Analytics.logPopupView("login_too_short_password_p");
                showDialog("", AppUtils.getStringOrEmpty(this, R.string.password_8_characters_length), Toast.LENGTH_SHORT);
            } else {
                LogInTask regTask = new LogInTask();
                regTask.execute();
            }
        } else {
            Analytics.logPopupView("login_network_problem_p");
            showDialog("", AppUtils.getStringOrEmpty(ActivityLogIn.this, R.string.network_problem_error_code), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.logButtonClick("login_back_b");
    }

    /**
     * Both flags start true, so any step that is skipped or never reached counts as failed.
     */
    private final class LogInTask extends AsyncTask {

        boolean registerFailed = true;
        boolean loginFailed = true;

        @Override
        protected final Object doInBackground(Object[] params) {
            return doLogin();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Hides the progress dialog opened in onPreExecute before any result dialog or
            // navigation.
            dismissDialog();
            // Outcomes are checked in this order: register failed with a server message, register
            // failed without one (reported as a network problem), login failed, success. After a
            // register failure loginFailed is still true but is never looked at.
            if (registerFailed && AccountManager.instance.lastError != null) {
                Analytics.logPopupView("login_register_error_p");

                String lastErrorToReport = AccountManager.instance.lastError;
                // Known server messages are matched ignoring case and swapped for localized
                // strings; any other message is shown as received.
                if ("Sorry, unknown email/password".equalsIgnoreCase(lastErrorToReport)) {
                    lastErrorToReport = getResources().getString(R.string.unknown_email_password);
                } else if ("Unknown username/password".equalsIgnoreCase(lastErrorToReport)) {
                    lastErrorToReport = getResources().getString(R.string.unknown_username_password);
                } else if ("Unknown user/password".equalsIgnoreCase(lastErrorToReport)) {
                    lastErrorToReport = getResources().getString(R.string.unknown_user_password);
                } else if ("Facebook id is different".equalsIgnoreCase(lastErrorToReport)) {
                    lastErrorToReport = getResources().getString(R.string.facebook_id_is_different);
                } else if ("Not authenticated".equalsIgnoreCase(lastErrorToReport)) {
                    lastErrorToReport = getResources().getString(R.string.not_authenticated);
                }
                showDialog("", lastErrorToReport, Toast.LENGTH_SHORT);
                // The AccountManager instance outlives this task, so clearing lastError stops the
                // same message from being shown on the next attempt.
                AccountManager.instance.lastError = null;
            } else if (registerFailed) {
                Analytics.logPopupView("login_register_timeout_p");
                showDialog("", AppUtils.getStringOrEmpty(ActivityLogIn.this, R.string.network_problem_error_code), Toast.LENGTH_SHORT);
            } else if (loginFailed) {
                // A login failure without a lastErrorMessage is reported as a network problem, and
                // one with a message goes to AppUtils.handleLoginError; neither is shown if the
                // activity was paused while the task ran.
                if (AccountManager.instance.lastErrorMessage == null && isResumed) {
                    Analytics.logPopupView("login_register_timeout_p");
                    showDialog("", AppUtils.getStringOrEmpty(ActivityLogIn.this, R.string.network_problem_error_code), Toast.LENGTH_SHORT);
                } else if (isResumed) {
                    AppUtils.isNetworkAvailable(ActivityLogIn.this);
                    AppUtils.handleLoginError(ActivityLogIn.this);
                }
            } else {
                // ActivityMainActivity reads these keys at the next launch: isLoggedIn must equal
                // "true", and user and password restore the credentials.
                AccountManager.instance.prefsEditor.putString("isLoggedIn", "true");
                AccountManager.instance.prefsEditor.commit();

                AccountManager.instance.prefsEditor.putString("user", AccountManager.instance.email);
                AccountManager.instance.prefsEditor.commit();

                // The password is saved encrypted only when the key pair is ready, otherwise as
                // plain text; at startup decryption is tried and the raw value is used if it
                // yields null or empty.
                if (KeyStoreCipher.keyPairReady) {
                    AccountManager.instance.prefsEditor.putString("password", cipher.encrypt(AccountManager.instance.password));
                } else {
                    AccountManager.instance.prefsEditor.putString("password", AccountManager.instance.password);
                }
                AccountManager.instance.prefsEditor.commit();

                Analytics.logEvent("login", null);

                AccountManager.instance.applyColourScheme(getBaseContext());

                // The tutorial opens only while tutorialScreenViewed is still false and the
                // tutorial locale check passes; otherwise the user goes straight to function
                // selection.
                boolean tutorialScreenNotShown = !AccountManager.instance.prefs.getBoolean("tutorialScreenViewed", false);
                if (tutorialScreenNotShown && TutorialTextUtils.isEnglishTutorialLocale()) {
                    startActivity(new Intent(ActivityLogIn.this, InstallerTutorialActivity.class));
                } else {
                    startActivity(new Intent(ActivityLogIn.this, ActivitySelectFunction.class));
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            showDialog("", "", 3);
            // loginType 1 is the value the startup restore also uses for a non-Facebook login; it
            // uses 0 for Facebook.
            AccountManager.instance.loginType = 1;
            email = usernameField.getText().toString();
            password = passwordField.getText().toString();
        }

        /**
         * Each step needs the one before it: login only runs after register(false) succeeds, and
         * installer details, the UserSession login and installer users are fetched only after a
         * successful login. Returns null; the outcome travels through the two flags and
         * AccountManager state.
         */
        private String doLogin() {
            AccountManager.instance.setCredentials(email, password);
            registerFailed = !AccountManager.instance.register(false);
            if (!registerFailed) {
                loginFailed = !AccountManager.instance.login();
            }

            if (!loginFailed) {
                AccountManager.instance.fetchInstallerDetails();
            }

            if (!loginFailed){
                UserSession.instance.login();
            }

            if (!loginFailed){
                AccountManager.instance.fetchInstallerUsers();
            }

            return null;
        }
    };
}
