/*
 * Runs Facebook login and a follow-up Graph request for the user's email and ID, passing results
 * to two optional callback interfaces set by the caller. login must run first: it registers the
 * result handler on the shared LoginManager and stores a valid token in AppPrefs, which
 * requestEmail can then use.
 */
package app.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.prefs.AppPrefs;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.GraphResponse;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class FacebookLoginHelper {
    public interface LoginCallback {
        void onLoginSuccess(com.facebook.login.LoginResult loginResult);

        void onLoginCancel();

        void onLoginError(FacebookException exception);
    }

    public interface EmailCallback {
        void onEmailReceived(String email, String id);

        void onEmailMissing();
    }

    LoginCallback loginListener = null;
    EmailCallback emailCallback = null;

    /**
     * Each call initializes the SDK and registers a fresh callback on the LoginManager singleton.
     * The caller forwards activity results to the returned CallbackManager so that this handler
     * runs.
     */
    public CallbackManager login(Context context) {
        FacebookSdk.sdkInitialize(context);
        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onCancel() {
                if (loginListener != null)
                    loginListener.onLoginCancel();
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("fbloginerror", error.getMessage());
                if (loginListener != null)
                    loginListener.onLoginError(error);
            }

            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                AccessToken t = loginResult.getAccessToken();
                // A missing or expired token counts as failure: the session is logged out and
                // onLoginError receives null rather than an exception.
                if (t == null || t.isExpired()) {
                    LoginManager.getInstance().logOut();
                    if (loginListener != null)
                        loginListener.onLoginError(null);

                    return;
                }

                // The token is saved before the listener runs, so the listener can read it from
                // AppPrefs.
                AppPrefs.getInstance().setAccessToken(loginResult.getAccessToken());
                if (loginListener != null) {
                    loginListener.onLoginSuccess(loginResult);
                }
            }
        });

        return callbackManager;
    }

    /**
     * Requests only the id and email fields; optString yields an empty string for either missing
     * field, which routes to onEmailMissing. emailCallback is called without a null check, so
     * setEmailCallback must be called first.
     */
    public void requestEmail(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) return; // the request failed: the caller's timeout ends the wait
                String email = object.optString("email");
                String id = object.optString("id");

                if (email.isEmpty() || id.isEmpty()) {
                    emailCallback.onEmailMissing();
                    return;
                }

                emailCallback.onEmailReceived(email, id);
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email");

        request.setParameters(parameters);
        request.executeAsync();
    }

    public void setEmailCallback(EmailCallback callback) {
        this.emailCallback = callback;
    }

    public void setLoginListener(LoginCallback listener) {
        this.loginListener = listener;
    }
}
