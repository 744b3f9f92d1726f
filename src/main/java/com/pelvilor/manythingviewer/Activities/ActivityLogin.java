/*
 * Re-runs sign-in on a background thread with the email and password AccountManager holds as the
 * previous ones. onCreate builds the KeyStoreCipher and sets the flag LoginTask reads when a login
 * is rejected, so the task is meant to run after onCreate. LoginTask shows a progress dialog,
 * copies the previous credentials and logs out on the UI thread. It then registers, logs in,
 * fetches installer details and starts the user session in the background. onPostExecute turns the
 * two result flags into an error dialog, or saves the login and opens ActivitySelectFunction. All
 * account state is shared through AccountManager.instance.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelvilor.manythingrecorder.setup.CameraSetup;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityLogin extends ActivityPelvilorActivity {
    private final String TAG = ActivityIPCameraDiscovery.class.getSimpleName();
    static CameraSetup session;
    static String sessionKey;

    private KeyStoreCipher loginHelper;
    /**
     * Set at the end of onCreate; while it is false, onPostExecute shows nothing for a rejected
     * login.
     */
    private boolean initialized2;

    public static CameraSetup getSession() {
        return session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginHelper = new KeyStoreCipher(this);
        initialized2 = true;
    }

    // Logs out and logs in again with the stored credentials.
    protected final class LoginTask extends AsyncTask {

        /**
         * Both flags start true, so any step doLogin does not reach counts as failed: if register
         * fails, login is skipped and unauthorized stays true too.
         */
        boolean requestFailed = true;
        boolean unauthorized = true;

        String email = "";
        String password = "";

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

                // Known server texts are matched ignoring case and swapped for localized strings,
                // e.g. "not authenticated" becomes R.string.not_authenticated; any other text is
                // shown as sent.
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
                // this one.
                AccountManager.instance.lastError = null;
            } else if (requestFailed) {

                Analytics.logPopupView("login_register_timeout_p");

                showDialog("", AppUtils.getStringOrEmpty(ActivityLogin.this, R.string.network_problem_error_code), 0);
            } else if (unauthorized) {

                // A rejected login with no lastErrorMessage is reported as a network problem; with
                // one, AppUtils.handleLoginError takes over.
                if (AccountManager.instance.lastErrorMessage == null && initialized2) {

                    final String tag = TAG;

                    Analytics.logPopupView("login_register_timeout_p");

                    showDialog("", AppUtils.getStringOrEmpty(ActivityLogin.this, R.string.network_problem_error_code), 0);
                } else if (initialized2) {
                    AppUtils.handleLoginError(ActivityLogin.this);
                }
            } else {
                final String tag = TAG;

                AccountManager.instance.prefsEditor.putString("isLoggedIn", "true");
                AccountManager.instance.prefsEditor.commit();
                AccountManager.instance.prefsEditor.putString("user", AccountManager.instance.email);
                AccountManager.instance.prefsEditor.commit();
                // The password is stored encrypted by loginHelper only when KeyStoreCipher reports
                // its key pair ready, otherwise as entered.
                if (KeyStoreCipher.keyPairReady) {
                    AccountManager.instance.prefsEditor.putString("password", loginHelper.encrypt(AccountManager.instance.password));
                } else {
                    AccountManager.instance.prefsEditor.putString("password", AccountManager.instance.password);
                }
                AccountManager.instance.prefsEditor.commit();

                Analytics.logEvent("login", null);

                AccountManager.instance.applyColourScheme(getBaseContext());

                startActivity(new Intent(ActivityLogin.this, ActivitySelectFunction.class));
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            showDialog("", "", 3);

            AccountManager.instance.loginType = 1;
            // Copied into the task before AppUtils.logOut runs; doLogin uses only this copy.
            this.email = AccountManager.instance.previousEmail;
            this.password = AccountManager.instance.previousPassword;

            AppUtils.logOut(getApplicationContext());
        }

        private String doLogin() {
            AccountManager.instance.setCredentials(email, password);
            // Login is tried only after register(false) succeeds, and installer details and the
            // user session follow only a successful login.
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
