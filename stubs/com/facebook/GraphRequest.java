// Stand-in for the Facebook SDK's GraphRequest, only the "me" request: it answers from the
// identity a test gave (AccessToken.setCurrentAccessToken, Profile.setCurrentProfile)
// instead of asking graph.facebook.com. A token that is not the current one, or an expired one,
// gets an OAuth error like the real Graph API gives. The answer is delivered on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback);
    }

    public final AccessToken getAccessToken() {
        return accessToken;
    }

    public final String getGraphPath() {
        return graphPath;
    }

    public final GraphResponse executeAndWait() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())
                || accessToken.isExpired()) {
            return new GraphResponse(this, null,
                    new FacebookRequestError(190, "OAuthException", "Error validating access token"));
        }
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            Profile profile = Profile.getCurrentProfile();
            if (profile != null && accessToken.getUserId().equals(profile.getId()) && profile.getName() != null) {
                me.put("name", profile.getName());
            }
        } catch (JSONException e) {
            return new GraphResponse(this, null, new FacebookRequestError(-1, "JSONException", e.getMessage()));
        }
        return new GraphResponse(this, me, null);
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }
}
