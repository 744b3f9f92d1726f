/*
 * Signs the user in with the Facebook SDK and then registers and logs in through the app's own
 * AccountManager. A click on the image button starts a Facebook login that asks for the "email"
 * read permission. The outcome reaches the callback registered in onCreate through
 * callbackManager, which onActivityResult feeds. On success a Graph "me" request fetches the
 * user's name and fills AccountManager's email, token and user id, then LoginStatusTask runs
 * register(false) and login() in the background and either shows an error or opens
 * ActivitySelectUser. Progress is kept in AccountManager's preferences under "facebookLogin" and
 * "isLoggedIn".
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import org.json.JSONObject;

import java.util.Arrays;

public class ActivityFacebookLogin extends BaseActivity {

    /**
     * Class name tag
     */
    static final String TAG9 = ActivityFacebookLogin.class.getSimpleName();

    /**
     * Saved "isLoggedIn" state
     */
	private String loginState;

    /**
     * Button used for Facebook login
     */
	private ImageView fbLoginButton;

    /**
     * Variable used for Facebook authentication purposes
     */
    private CallbackManager callbackManager;

    /**
     * Set when logging in after registering did not succeed
     */
    private boolean loginFailed;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The portrait check runs before super.onCreate; when it returns true the method returns
		// right after super.onCreate, so no views, SDK setup or callbacks are created for an
		// activity that is being finished.
		boolean forceFinishing = enforcePortraitIfRequired();
		super.onCreate(savedInstanceState);

		if (forceFinishing) { return; }

		// The platform requires window features to be requested before setContentView, which is
		// called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The SDK is initialized before LoginManager is used below and before the login button can
		// be clicked.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// Must be a CallbackManagerImpl. The registration further down throws for any other type, and
		// onActivityResult forwards results to this instance.
		this.callbackManager = new CallbackManagerImpl();

		setContentView(R.layout.activity_facebook_login);
		Analytics.logPageView("facebook_v");
		// To set the custom actionbar
		new HeaderBar((RelativeLayout) findViewById(R.id.header), this);

		TextView fbText = (TextView) findViewById(R.id.fbText);
		TextView logInWithText = (TextView) findViewById(R.id.textLogInWith);
		TextView noAccountText = (TextView) findViewById(R.id.textNoAccount);
		TextView registerText = (TextView) findViewById(R.id.textRegister);
		TextView dontUseFbText = (TextView) findViewById(R.id.textDontUseFb);

		// Two weights are loaded from assets: the first for the "log in with" and Facebook texts,
		// the second for the account and register texts.
		Typeface light = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
		Typeface light2 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");

		logInWithText.setTypeface(light);
		fbText.setTypeface(light);
		fbText.setTextColor(Color.parseColor("#3b5999"));
		noAccountText.setTypeface(light2);
		registerText.setTypeface(light2);
		dontUseFbText.setTypeface(light2);

		// For making the register text underlined
		String registerTextString = (String) registerText.getText();
		SpannableString content = new SpannableString(registerTextString);
		// The span covers the whole text, from index 0 to its length, so a 13-character label is
		// underlined over characters 0 to 13.
		content.setSpan(new UnderlineSpan(), 0, registerTextString.length(), 0);
		registerText.setText(content);

		// Reads the saved "isLoggedIn" value, falling back to "0" when no value is stored.
		loginState = AccountManager.instance.prefs.getString("isLoggedIn", "0");
		fbLoginButton = (ImageView)findViewById(R.id.fbookbtn);
		fbLoginButton.setBackgroundResource(R.drawable.facebg);
		fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logButtonClick("facebook_facebook_b");
                // The login result comes back to this activity through onActivityResult, which
                // hands it to the callback registered below.
                LoginManager.getInstance().logInWithReadPermissions(ActivityFacebookLogin.this, Arrays.asList("email"));
            }
        });

        // Register the login callback with the callback manager
        LoginManager loginManager = LoginManager.getInstance();
        CallbackManager manager = this.callbackManager;
        // The callback is declared without a type argument, so onSuccess receives an Object and
        // casts it to LoginResult itself.
        FacebookCallback loginCallback = new FacebookCallback() {
            @Override
            public final void onSuccess(Object result) {
                final LoginResult loginResult = (LoginResult) result;
                // The "me" request uses the access token that was just granted; its callback
                // decides whether the app's own login goes ahead.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            String name = "";
                            @Override
                            public void onCompleted(JSONObject user, GraphResponse response) {
                                // When response.getError() is set, an error dialog is shown and the session
                                // is logged out. Nothing is stored in AccountManager on this path.
                                if (response.getError() != null) {
                                    Analytics.logPopupView("facebook_connect_fail_p");
                                    showDialog(AppUtils.getStringOrEmpty(ActivityFacebookLogin.this, R.string.activity_facebook_login_error_title), AppUtils.getStringOrEmpty(ActivityFacebookLogin.this, R.string.ensure_connected_internet), 0);
                                    LoginManager.getInstance().logOut();
                                } else {
                                    // optString gives an empty string when "name" is absent, so
                                    // the stored email is then just " (Facebook)"; otherwise it is
                                    // the name followed by " (Facebook)".
                                    name = user.optString("name");
                                    AccountManager.instance.email = name + " (Facebook)";
                                    // The token and user id are stored on AccountManager before
                                    // LoginStatusTask is started, so they are already in place
                                    // when it runs.
                                    AccountManager.instance.facebookToken = loginResult.getAccessToken().getToken();
                                    AccountManager.instance.facebookId = loginResult.getAccessToken().getUserId();
                                    String str = ActivityFacebookLogin.TAG9;
                                    AccountManager.instance.prefsEditor.putString("facebookLogin", "true");
                                    AccountManager.instance.prefsEditor.commit();
                                    // The argument array is empty because doInBackground ignores
                                    // its arguments.
                                    new LoginStatusTask().execute(new String[0]);
                                }
                            }
                        }
                );

                // The request runs asynchronously, and onCompleted above handles both the error
                // and the success case.
                request.executeAsync();
            }

            @Override
            public final void onCancel() {
                // Both onCancel() and onError() store "false"; onError() also shows the connection problem dialog.
                AccountManager.instance.prefsEditor.putString("facebookLogin", "false");
                AccountManager.instance.prefsEditor.commit();
            }

            @Override
            public final void onError(FacebookException error) {
                AccountManager.instance.prefsEditor.putString("facebookLogin", "false");
                Analytics.logPopupView("facebook_register_error_p");
                showDialog("", AppUtils.getStringOrEmpty(ActivityFacebookLogin.this, R.string.problem_connecting_to_facebook),0);
                AccountManager.instance.prefsEditor.commit();
            }
        };
        // The manager must be the CallbackManagerImpl created in onCreate, or this throws. The
        // callback is then kept in it under the Login request code.
        loginManager.registerCallback(manager, loginCallback);

		// Opens ActivityRegister without finishing this screen, so Back returns here.
		registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logButtonClick("facebook_register_here_b");
                Intent registerIntent = new Intent(ActivityFacebookLogin.this, ActivityRegister.class);
                startActivity(registerIntent);
            }
        });
	}
	
	/**
	 * Inner, non-static task, so it can write the activity's loginFailed field and call its dialog
	 * methods. It runs the two network calls off the UI thread and reports the result on it.
	 */
	final class LoginStatusTask extends AsyncTask<String, Void, Void> {
		/**
		 * Initially TRUE; stays TRUE when registering did not succeed
		 */
		private boolean registerFailed = true;

        private LoginStatusTask() {}
	    /**
	     * onPreExecute() shows a dialog while the task runs
	     */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Shows a dialog with an empty title and message until onPostExecute calls
	        // dismissDialog.
	        showDialog("", "", 3);
	        // loginType is set on the UI thread before register and login run in the background.
	        AccountManager.instance.loginType = 0;
	    }
	    
	    /**
	     * Registers the account and, if that succeeded, logs in
	     */
	    @Override
	    protected Void doInBackground(String... args) {
            // registerFailed ends true only when register(false) returns false. login is tried only
            // after a successful register; otherwise loginFailed keeps its value.
            registerFailed = !AccountManager.instance.register(false);
            if (!registerFailed) {
                loginFailed = !AccountManager.instance.login();
            }

	        return null;
	    }
		
		/**
	     * onPostExecute() dismisses the dialog and shows the result of the login
	     */
	    @Override
	    protected void onPostExecute(Void unused) {
            // The outcomes are checked in this order: register failed with a server message,
            // register failed without one, login failed, and otherwise success.
            dismissDialog();
            if (registerFailed && AccountManager.instance.lastError != null) {
                Analytics.logPopupView("facebook_register_error_p");
                showDialog("", AccountManager.instance.lastError, 0);
                // lastError is cleared after it is shown, so a later failure without a message is
                // not shown this stale text.
                AccountManager.instance.lastError = null;
            } else if (registerFailed) {
                Analytics.logPopupView("facebook_connection_timeout_p");
                showDialog("", AppUtils.getStringOrEmpty(ActivityFacebookLogin.this, R.string.network_problem_error_code), 0);
            } else if (loginFailed) {
                // A login failure without lastErrorMessage is treated as a network problem; when a
                // message is present, AppUtils.handleLoginError deals with it.
                if (AccountManager.instance.lastErrorMessage == null) {
                    String str = ActivityFacebookLogin.TAG9;
                    Analytics.logPopupView("facebook_connection_timeout_p");
                    showDialog("", AppUtils.getStringOrEmpty(ActivityFacebookLogin.this, R.string.network_problem_error_code), 0);
                } else {
                    AppUtils.isNetworkAvailable(ActivityFacebookLogin.this);
                    AppUtils.handleLoginError(ActivityFacebookLogin.this);
                }

                // After any login failure the SDK is initialized again and the Facebook session is
                // logged out, so the next button press starts a fresh Facebook login;
                // "facebookLogin" is then stored as "0".
                FacebookSdk.sdkInitialize(ActivityFacebookLogin.this.getApplicationContext());
                LoginManager.getInstance().logOut();
                AccountManager.instance.prefsEditor.putString("facebookLogin", "0");
                AccountManager.instance.prefsEditor.commit();
            } else {
                Intent facebookIntent =
                        new Intent(ActivityFacebookLogin.this, ActivitySelectUser.class);
                // ActivitySelectUser is started first and both flags are committed afterwards;
                // this activity is not finished.
                startActivity(facebookIntent);
                AccountManager.instance.prefsEditor.putString("isLoggedIn", "true");
                AccountManager.instance.prefsEditor.putString("facebookLogin", "true");
                AccountManager.instance.prefsEditor.commit();
            }
	    }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Every result is forwarded so the Login request code reaches loginCallback;
            // exceptions from the delivery are caught so they do not end the activity.
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            new StringBuilder("Failed to deliver activity result: ").append(e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The click is logged after super.onBackPressed has already handled the back action.
        Analytics.logButtonClick("facebook_back_b");
    }
}
