/*
 * Logs the app into a chosen subscriber's account with a typed password and, after success, opens
 * camera discovery or DVR setup. The continue handler saves the current credentials as the
 * previous ones, checks connectivity and password length, then starts PasswordLoginTask. The task
 * registers, logs in and fetches installer details off the main thread and reports back through
 * its two flags. Any error dialog, once dismissed, starts a second task with the previous
 * credentials and returnToCaller set, so the earlier account is restored without leaving this
 * screen. The subscriber name and email come from AccountManager, filled in by the subscriber
 * list.
 */
package com.pelvilor.manythingviewer.Activities.InstallerManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityAddDVR;
import com.pelvilor.manythingviewer.Activities.ActivityIPCameraDiscovery;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivitySelectSubscriberEnterPassword extends ActivityPelvilorActivity {

    //----Static Variables----
    private final static String LOG_TAG = AccountManager.class
            .getSimpleName();
    private String subscriberEmail;
    private String subscriberPassword;
    /**
     * Set at the end of onCreate; the timeout messages in onPostExecute are shown only when it is
     * true.
     */
    private boolean initialized;
    private EditText passwordField;
    /**
     * True while the task is restoring the previous account. It makes the continue button do
     * nothing, leaves sendEmails untouched and suppresses navigation, and it is cleared after a
     * successful restore.
     */
    private boolean returnToCaller = false;
    private KeyStoreCipher loginProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_subscriber_enter_password);
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.setCenterTextVisibility(View.VISIBLE);
        TextView centerText = headerBar.centerText;
        centerText.setText(AppUtils.getStringOrEmpty(this, R.string.enter_password));

        TextView userEmail = (TextView) findViewById(R.id.subscriberPasswordEmail);
        Typeface typeface = AppUtils.getTypefaceForStyle(Typeface.ITALIC);
        userEmail.setTypeface(typeface);

        // Shows the name on one line and the email in parentheses on the next.
        userEmail.setText(AccountManager.instance.selectedSubscriberName+"\n(" + AccountManager.instance.selectedSubscriberEmail +
                ")");

        passwordField = (EditText) findViewById(R.id.subscriberPassword);

        RelativeLayout continueButton = (RelativeLayout) findViewById(R.id.subscriberPasswordContinueButton);
        AppUtils.applyDefaultButtonColor(continueButton);
        loginProgress = new KeyStoreCipher(this);
        initialized = true;
    }

    public void subscriberPasswordContinueButtonPressed(View v)
    {
        // Does nothing when the app is already signed in as this subscriber with the password last
        // entered for them, or while a restore login is running.
        if ((AccountManager.instance.email.contentEquals(AccountManager.instance.selectedSubscriberEmail) &&
                AccountManager.instance.password.equals(AccountManager.instance.selectedSubscriberPassword)) || returnToCaller) {
            return;
        }
        // Saved before any attempt so that an error dialog can log back into this account.
        AccountManager.instance.previousEmail = AccountManager.instance.email;
        AccountManager.instance.previousPassword = AccountManager.instance.password;

        Analytics.logButtonClick("login_login_b");

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True whenever an active network is connected, whatever its type.
        boolean isWifiConn = networkInfo != null && networkInfo.isConnected();

        if (isWifiConn) {

            // Counts the characters in the field: a 7-character password shows the length dialog
            // and starts no task.
            if( passwordField.getText().length() < 8  )
            {
                Analytics.logPopupView("login_too_short_password_p");
                showDialog("", AppUtils.getStringOrEmpty(this, R.string.password_8_characters_length),
                        0);

            }
            else
            {
                AccountManager.instance.selectedSubscriberPassword = passwordField.getText().toString();

                // Copied into fields the task reads, because the error path later overwrites them
                // with the previous credentials.
                subscriberEmail = AccountManager.instance.selectedSubscriberEmail;
                subscriberPassword = AccountManager.instance.selectedSubscriberPassword;
                new PasswordLoginTask().execute();
            }

        } else {

            Analytics.logPopupView("login_network_problem_p");
            showDialog("", AppUtils.getStringOrEmpty(this, R.string.network_problem_error_code),
                    0);

        }

    }

    private
    final class PasswordLoginTask extends AsyncTask<Object, Object, String> {

        /**
         * Both flags start true, so a step that is never reached counts as failed; performLogin
         * clears them as its steps succeed.
         */
        boolean timedOut = true;
        boolean authFailed = true;

        @Override
        protected
        final String doInBackground(Object... params) {
            return performLogin();
        }

        @Override
        protected
        final void onPostExecute(String result) {
            // Closes the progress dialog opened in onPreExecute.
            dismissDialog();

            boolean wasError = false;

            // Registration failed. A known server message is swapped for its localized string, any
            // other text is shown unchanged, and lastError is cleared so a later attempt does not
            // show it again.
            if (authFailed) {
                if (AccountManager.instance.lastError != null) {
                    Analytics.logPopupView("login_register_error_p");
                    String lastError = AccountManager.instance.lastError;
                    if ("Sorry, unknown email/password".equalsIgnoreCase(lastError)) {
                        lastError = getResources().getString(R.string.unknown_email_password);
                    } else if ("Unknown username/password".equalsIgnoreCase(lastError)) {
                        lastError = getResources().getString(R.string.unknown_username_password);
                    } else if ("Unknown user/password".equalsIgnoreCase(lastError)) {
                        lastError = getResources().getString(R.string.unknown_user_password);
                    } else if ("Facebook id is different".equalsIgnoreCase(lastError)) {
                        lastError = getResources().getString(R.string.facebook_id_is_different);
                    } else if ("Not authenticated".equalsIgnoreCase(lastError)) {
                        lastError = getResources().getString(R.string.not_authenticated);
                    }
                    AccountManager.instance.lastError = null;
                    showError("", lastError);
                    wasError = true;
                }
            }
            // Registration failed without a server message, so the network problem text is shown
            // instead.
            if (authFailed && !wasError) {
                Analytics.logPopupView("login_register_timeout_p");
                showError("", AppUtils.getStringOrEmpty(ActivitySelectSubscriberEnterPassword.this, R.string.network_problem_error_code));
                wasError = true;
            }


            // Reached when registration worked but login did not; a missing or empty
            // lastErrorMessage falls back to the network problem text.
            if (timedOut && !wasError) {

                if (AccountManager.instance.lastErrorMessage == null) {
                    if (initialized) {
                        String message = (LOG_TAG);
                        Analytics.logPopupView("login_register_timeout_p");
                        showError("", AppUtils.getStringOrEmpty(ActivitySelectSubscriberEnterPassword.this,
                                R.string.network_problem_error_code));
                    }
                } else {
                    if (initialized) {
                        AppUtils.isNetworkAvailable(ActivitySelectSubscriberEnterPassword.this);
                        String message = AccountManager.instance.lastErrorMessage;
                        showError("", message == null || message.isEmpty() ? AppUtils.getStringOrEmpty(ActivitySelectSubscriberEnterPassword.this, R.string.network_problem_error_code) : message);
                    }
                }
            } else if (!wasError) {
                // Success, since both flags were cleared. The colour scheme and account are
                // applied before navigating, and a restore login only resets returnToCaller
                // instead of opening a setup screen.
                String message = (LOG_TAG);
                Analytics.logEvent("login", (Bundle) null);
                AccountManager.instance.applyColourScheme(getBaseContext());

                if (!returnToCaller) {
                    AccountManager.instance.sendEmails = true;
                }

                AccountManager.instance.setAccount(AccountManager.instance.getCurrentAccount());
                if (!returnToCaller) {
                    // Same choice of target screen as the own-account button on the second
                    // installer menu.
                    if (! AccountManager.instance.notifications) {
                        Intent intent = new Intent(ActivitySelectSubscriberEnterPassword.this, ActivityIPCameraDiscovery.class);
                        intent.putExtra("LAUNCH_FLAG", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ActivitySelectSubscriberEnterPassword.this, ActivityAddDVR.class);
                        startActivity(intent);
                    }
                } else {
                    returnToCaller = false;
                }
            }
        }

        @Override
        protected
        final void onPreExecute() {
            super.onPreExecute();
            showDialog("", "", 3);
            AccountManager.instance.loginType = 1;
        }

        private
        String performLogin() {
            // Each step runs only if the one before it succeeded: register, then login, then
            // installer details and the recorder session. The result stays null, so the outcome
            // reaches onPostExecute only through authFailed and timedOut.
            String result = null;

            AccountManager.instance.setCredentials(subscriberEmail, subscriberPassword);

            authFailed = !AccountManager.instance.register(false);

            if (!authFailed) {
                timedOut = !AccountManager.instance.login();
            }

            if (!timedOut) {
                AccountManager.instance.fetchInstallerDetails();
            }

            if (!timedOut) {
                com.pelvilor.manythingrecorder.support.UserSession.instance.login();
            }

            return result;
        }

        private
        void showError(String subTitle, String message) {

            try {
                // Dismissing the dialog starts a new task with the previous email and password and
                // with returnToCaller true. If that restore also fails, its own error dialog
                // repeats the cycle.
                showDialogWithListener(subTitle, message, 0,  new MessageDialog.DismissCallback() { @Override public void onResult(int whichButton) {
                        // Log back in with the account that was active before
                        subscriberEmail = AccountManager.instance.previousEmail;
                        subscriberPassword = AccountManager.instance.previousPassword;
                        returnToCaller = true;
                        new PasswordLoginTask().execute();
                    }
                });
            } catch (Exception e) {
                String myError = e.toString();
            }
        }
    }

}
