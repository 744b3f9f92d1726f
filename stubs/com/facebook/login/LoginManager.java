// Stand-in for the Facebook SDK's LoginManager. There is no Facebook login screen here: a sign-in
// succeeds only for the identity that a test's own call gave, as the
// current AccessToken (AccessToken.setCurrentAccessToken). Without one the sign-in is reported
// as cancelled. As with the real login screen, the outcome comes back as an activity result
// (request code Login) to the activity that asked, on the main thread, and a CallbackManager
// with a callback registered here turns it into onSuccess / onCancel / onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
    private static final String EXTRA_ERROR = "com.facebook.login.error";
    private static volatile LoginManager instance;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        final Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>());
        AccessToken given = AccessToken.getCurrentAccessToken();
        final int resultCode;
        if (given == null) {
            resultCode = Activity.RESULT_CANCELED;
        } else if (given.isExpired()) {
            resultCode = Activity.RESULT_OK;
            data.putExtra(EXTRA_ERROR, "Access token expired");
        } else {
            resultCode = Activity.RESULT_OK;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, resultCode, data);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    // The login screen's answer reaches the asking activity's onActivityResult, as it would after
    // startActivityForResult.
    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new FacebookException("Unable to deliver the login result", e);
        }
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return true;
        }
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (token == null) {
            callback.onError(new FacebookException("No access token after login"));
        } else {
            ArrayList<String> requested = data != null ? data.getStringArrayListExtra(EXTRA_PERMISSIONS) : null;
            Set<String> granted = new HashSet<String>();
            Set<String> denied = new HashSet<String>();
            if (requested != null) {
                for (String permission : requested) {
                    if (token.getDeclinedPermissions().contains(permission)) {
                        denied.add(permission);
                    } else if (token.getPermissions().isEmpty() || token.getPermissions().contains(permission)) {
                        granted.add(permission);
                    } else {
                        denied.add(permission);
                    }
                }
            }
            callback.onSuccess(new LoginResult(token, granted, denied));
        }
        return true;
    }
}
