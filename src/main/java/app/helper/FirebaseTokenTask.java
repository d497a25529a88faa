/*
 * Sends a Firebase messaging token to the server in the background, paired with the app's saved
 * account token, and subscribes to broadcast topics once the server accepts it. doInBackground
 * returns null for success or an error text, and onPostExecute branches on that result.
 */
package app.helper;

import android.os.AsyncTask;
import android.util.Log;

import app.prefs.AppPrefs;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseTokenTask
            extends AsyncTask<String, Void, String> {
        AppSingleton apiClient = new AppSingleton();

        @Override
        protected String doInBackground(String... params) {
            // Each invalid-argument case returns its own message, so the log shows which check
            // failed.
            if (params == null) {
                return "firebase token null";
            }

            if(params.length < 1) {
                return "FirebaseTokenTask params length 0";
            }

            if (params[0] == null) {
                return "Firebase token null";
            }

            if (params[0].isEmpty()) {
                return "Firebase token empty";
            }

            JSONObject postData = new JSONObject();

            try {
                postData.put("token", AppPrefs.getInstance().getToken());
                postData.put("firebase_token", params[0]);

                JSONObject response = apiClient.requestJson("https://server.example:8080/account/firebase-token", "POST",
                        postData);

                if (response == null)
                    return "FirebaseTokenTask null";

                // A missing errcode, or errcode 0, counts as success; for example a reply of
                // {errcode:3, msg:"x"} yields "Connection Error(3) x".
                if (response.has("errcode") && response.getInt("errcode") != 0) {
                    String errMsg = "Connection Error(" + response.optInt("errcode", 0) +
                            ") " +
                            response.optString("msg", "");

                    Log.d("firebaseTokenRefresh", errMsg);
                    return errMsg;
                }

                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return "FirebaseTokenTask error";
            }
        }

        @Override
        protected void onPostExecute(String errMessage) {
            super.onPostExecute(errMessage);

            String msg = "success";
            // Runs on the main thread. The three topic subscriptions happen only after a null
            // (successful) result, and either outcome is logged under the same tag.
            if (errMessage == null) {
                FirebaseMessaging.getInstance().subscribeToTopic("android_all");
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                FirebaseMessaging.getInstance().subscribeToTopic("android");
            } else
                msg = errMessage;

            Log.d("firebaseTokenRefresh", msg);
        }
    }
