/*
 * Runs the sign-in screen, which offers email and password login, a demo login keyed on the
 * device's Android ID, and Facebook login, and routes all three into a LoginTask that posts
 * credentials to the server's login endpoint. On success, the returned token and profile settings
 * are written to AppPrefs, and MainActivity replaces this activity. On failure, a Facebook attempt
 * opens the registration fragment, and a demo attempt starts a RegisterTask that calls onDemoLogin
 * again once it succeeds. The tasks read loginType from their background threads, so it must be
 * set before execute. The loginTask field blocks a second email login while one is in flight.
 */
package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.LoginForgetFragment;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.helper.FacebookLoginHelper;
import app.prefs.AppPrefs;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements LoginFragment.LoginListener, FacebookLoginHelper.LoginCallback, FacebookLoginHelper.EmailCallback {

    /**
     * Maps server response keys to AppPrefs flag names. It is filled in onCreate and read by
     * saveUserInfo, which turns each boolean field into the flag value "1" or "0".
     */
    private Map<String, String> settingKeys = new HashMap<String, String>();

    /**
     * Written to the saved state only when loginType is 2. Nothing in this class sets it to true.
     */
    private boolean twitterEmailFlag = false;
    /**
     * Non-null while a LoginTask runs. onLogin and onEmailReceived skip starting another task
     * while it is set, and LoginTask clears it in onPostExecute and onCancelled.
     */
    private LoginActivity.LoginTask loginTask = null;
    /**
     * Holds 0 for email login, 1 for Facebook and 50 for demo. It is sent as "type" in the login
     * request, drives the branches after the request returns, and is restored from the saved state
     * in onCreate.
     */
    private int loginType = 0;
    private LoginFragment loginFragment;
    private FacebookLoginHelper facebookHelper = null;
    private com.facebook.CallbackManager callbackManager = null;
    /**
     * Non-cancelable, so only code can close it: the timeout timer, the Graph callback,
     * onEmailMissing or onDestroy.
     */
    private AlertDialog waitingDialog = null;
    /**
     * Created in onCreate and runs for 3000 ms. When it finishes it only dismisses waitingDialog,
     * so a Facebook lookup that stalls cannot leave the screen blocked.
     */
    private CountDownTimer timeoutTimer = null;
    /**
     * Tag of the LoginFragment added in onCreate; openPage finds and hides the fragment with this
     * tag.
     */
    private String mainFragmentTag = "login";

    /**
     * Builds the waiting dialog with setCancelable(false), so a back press cannot dismiss it while
     * Facebook data is being fetched. onCreate calls this before the timer exists.
     */
    private void createDialogs() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.text_waiting);
        builder.setCancelable(false);
        waitingDialog = builder.create();

        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_facebook_login_timeout);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
    }

    /**
     * Persists the settings part of a login or register response. It runs on background threads,
     * called from RegisterTask.doInBackground and from the step 2 worker thread of LoginTask.
     */
    private void saveUserInfo(JSONObject jObj) {
        AppPrefs prefs = AppPrefs.getInstance();

        JSONArray times = jObj.optJSONArray("sixtime");
        if (times != null) {
            prefs.saveTimes(times);
            // The array index becomes the notice slot. For example, a three-entry "sixtime" array
            // schedules slots 0, 1 and 2, each with the string stored at that index.
            for (int time = 0; time < times.length(); ++time) {
                AppUtils.scheduleSixTimeNotice(time, times.optString(time));
            }
        }

        // Save normal settings' keys
        Set<String> keys = settingKeys.keySet();
        for(String key : keys) {
            // Only keys present in the response are written. For example, {"can_message": false}
            // sets flag "message" to "0" and leaves every other flag unchanged.
            if (jObj.has(key)) {
                prefs.putFlag(
                        settingKeys.get(key),
                        jObj.optBoolean(key) ? "1" : "0");
            }
        }
    }

    /**
     * Hides the main login fragment and adds the transaction to the back stack, so Back reopens
     * the login form. An existing fragment is shown again by its tag instead of being added twice.
     */
    @Override
    public void openPage(String page) {

        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .hide(fragMgr.findFragmentByTag(mainFragmentTag))
            .addToBackStack(null);

        // Any page value other than this one opens the forget-password fragment.
        if (page == "login_reg") {
            LoginRegisterFragment regFrag =
                    (LoginRegisterFragment) fragMgr.findFragmentByTag("login_reg");
            fragTran = regFrag == null ?
                fragTran.add(R.id.loginMainFragment,
                    LoginRegisterFragment.newBlankInstance(),
                        "login_reg") :
                fragTran.show(regFrag);
        } else { // forget password
            LoginForgetFragment forgetFrag =
                    (LoginForgetFragment) fragMgr.findFragmentByTag("login_forget");
            fragTran = forgetFrag == null ?
                fragTran.add(R.id.loginMainFragment,
                    LoginForgetFragment.newInstance(),
                        "login_forget") :
                fragTran.show(forgetFrag);
        }

        fragTran.commit();

    }

    /**
     * Called after Facebook login succeeds. It blocks the UI with the waiting dialog and asks the
     * helper for the user's email, and the answer comes back through onEmailReceived or
     * onEmailMissing.
     */
    @Override
    public void onLoginSuccess(LoginResult loginResult) {
        if (waitingDialog != null) {
            waitingDialog.show();
        }

        loginFragment.hideSocialPanel();
        // Cancelling before start restarts the 3-second window from zero instead of continuing an
        // earlier countdown.
        timeoutTimer.cancel();
        if (facebookHelper == null) {
            facebookHelper = new FacebookLoginHelper();
        }
        facebookHelper.setEmailCallback(this);
        timeoutTimer.start();
        facebookHelper.requestEmail(loginResult.getAccessToken());
    }

    @Override
    public void onLoginCancel() {

    }

    /**
     * Facebook returned no email, so the flow stops here: the timer and dialog are cleared and the
     * user is told to use email login instead.
     */
    @Override
    public void onEmailMissing() {
        timeoutTimer.cancel();
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.login_use_email_login);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Starts the Facebook-type login. The Facebook user id is the account, the stored access token
     * is the password, and the email becomes strings[2], which LoginTask sends as "oauth_id".
     */
    @Override
    public void onEmailReceived(String userId, String users_mail) {
        com.facebook.AccessToken accessToken = null;

        timeoutTimer.start();
        accessToken = AppPrefs.getInstance().getAccessToken();
        // A task already in flight makes this callback do nothing.
        if (this.loginTask == null) {
            this.loginTask = new LoginTask();
            this.loginTask.execute(userId, accessToken.getToken(), users_mail);
        }

    }

    @Override
    public void onLoginError(com.facebook.FacebookException exception) {
        Toast.makeText(
                this,
                getString(R.string.error_try_again_later),
                Toast.LENGTH_LONG).show();
    }


    public boolean isValidEmail(String str) {
        return !(!str.contains("@") || str.contains("+"));
    }

    /**
     * Accepts lengths 7 to 16 inclusive. A 6-character password fails and a 16-character one
     * passes.
     */
    public boolean isValidPassword(String str) {
        int length = str.length();
        return length > 6 && length < 17;
    }

    /**
     * The Facebook login result returns through here. If the activity has no callbackManager, for
     * example after being recreated, a new helper and manager are set up before the result is
     * forwarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager == null) {
            facebookHelper = new FacebookLoginHelper();
            callbackManager = facebookHelper.login(getApplicationContext());
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // While the login form is visible, Back only collapses the social panel and never leaves
        // the activity. On any other page it pops the back stack.
        if (loginFragment.isVisible()) {
            FrameLayout socialPanel = this.findViewById(R.id.flRegSocial);
            if (socialPanel.getVisibility() == View.VISIBLE) {
                socialPanel.setVisibility(View.GONE);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Logs in with the device's Android ID as the account and a fresh random UUID as the password.
     * loginType is set first because LoginTask reads it in doInBackground. Unlike onLogin, this
     * does not check whether a task is already running.
     */
    @Override
    public void onDemoLogin() {
        loginType = 50;
        //Create random account and password and save in server
        String locId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String locPsd = UUID.randomUUID().toString();
        this.loginTask = new LoginTask();
        this.loginTask.execute(locId, locPsd);
    }

    @Override
    public void onLogin(EditText account, EditText password) {
        EditText focusEdt = null;

        if (this.loginTask != null) {
            return;
        }
        // Reset errors.
        account.setError(null);
        password.setError(null);


        // Store values at the time of the login attempt.
        String userName = account.getText().toString();
        String userPsd = password.getText().toString();

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(userPsd) && !isValidPassword(userPsd)) {
            password.setError(getString(R.string.error_invalid_password));
            focusEdt = password;
        }

        // Check for a valid e-mail address.
        if (TextUtils.isEmpty(userName)) {
            account.setError(getString(R.string.error_field_required));
            focusEdt = account;
        } else if (!isValidEmail(userName)) {
            account.setError(getString(R.string.error_invalid_email));
            focusEdt = account;
        }

        if (focusEdt != null) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusEdt.requestFocus();
        } else {


            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            if (this.loginTask == null) {
                // Reset to 0 because an earlier Facebook or demo attempt may have left another
                // type in this field.
                this.loginType = 0;
                this.loginTask = new LoginTask();
                this.loginTask.execute(userName, userPsd);
            }
        }

    }

    /**
     * Only type 1 (Facebook) is handled; any other value does nothing. The callback manager and
     * listener are registered before login starts, so the result arriving in onActivityResult
     * reaches onLoginSuccess, onLoginCancel or onLoginError.
     */
    @Override
    public void onSocialLogin(int loginType) {

        if (loginType == 1) {
            this.loginType = 1;
            if (facebookHelper == null) {
                facebookHelper = new FacebookLoginHelper();
            }

            if (callbackManager == null) {
                callbackManager = facebookHelper.login(getApplicationContext());
            }
            facebookHelper.setLoginListener(this);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }

    }

    /**
     * Restores loginType after recreation, builds the dialogs and the 3-second timer, then
     * attaches the login fragment and fills settingKeys before any task can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AppUtils.setTranslucentStatus(this);

        if (savedInstanceState != null) {
            this.loginType = savedInstanceState.getInt("login_type");
        }
        createDialogs();
        // Set up for 3000 ms with 1000 ms ticks. onTick does nothing, so only the finish matters.
        timeoutTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                }
            }
        };


        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction();

        loginFragment = (LoginFragment) fragMgr.findFragmentByTag("login");
        // Reusing the fragment found by tag after recreation avoids stacking a second
        // LoginFragment. When none exists, the assignment inside add both creates the fragment and
        // stores it.
        fragTran = loginFragment == null ?
            fragTran.add(R.id.loginMainFragment,
                    loginFragment = LoginFragment.newInstance(),
                    "login") :
            fragTran.show(loginFragment);

        fragTran.commit();

        settingKeys.put("can_tracked", "track");
        settingKeys.put("can_like_notice", "like");
        settingKeys.put("can_message", "message");
        settingKeys.put("is_sync_fb", "fb");
        settingKeys.put("is_sync_twitter", "twitter");
        settingKeys.put("is_full_med_notice", "full_notice");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * Dismisses a showing dialog so the window is not leaked, then clears the field so later
     * callbacks skip it through their null checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            waitingDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("login_type", this.loginType);
        if (this.loginType == 2) {
            outState.putBoolean("twitter_email", this.twitterEmailFlag);
        }
    }

    /**
     * Posts a registration. The parameters are name, account and password; for a non-zero userType
     * they also carry oauth_id and oauth_token, five in all. The task returns null on success or
     * an error message to show.
     */
    public class RegisterTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private AppSingleton httpClient;
        private int userType = 0;

        public RegisterTask() {
            super();
            httpClient = new AppSingleton();
            this.userType = 0;
        }

        public RegisterTask(int userType) {
            super();
            httpClient = new AppSingleton();
            this.userType = userType;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject userJson;

            try {
                JSONObject jObj = new JSONObject();
                jObj.put("type", userType);
                jObj.put("name", params[0]);
                jObj.put("account", params[1]);
                jObj.put("password", params[2]);

                // For example, RegisterTask(50) called with only three parameters returns the
                // generic error without sending any request.
                if (userType != 0) {
                    if (params.length == 5) {
                        jObj.put("oauth_id", params[3]);
                        jObj.put("oauth_token", params[4]);
                    } else {
                        return getString(R.string.text_error);
                    }
                }

                userJson = httpClient.requestJson(
                        "https://server.example:8080/register", "POST", jObj);
                // A null response means the request failed. A non-zero "errcode" is turned into a
                // message by AppUtils.
                if (userJson != null) {
                    if (userJson.has("errcode")
                            && userJson.getInt("errcode") != 0) {
                        return AppUtils.getErrorMessage(LoginActivity.this, userJson);
                    }
                } else {
                    return getString(R.string.error_try_again_later);
                }

                // Success stores the token and settings, and resets "virtue_extra" to "0" and the
                // sort type to 0 for the new account.
                AppPrefs prefs = AppPrefs.getInstance();
                prefs.setToken(userJson.optString("token"));
                saveUserInfo(userJson);
                prefs.setAccount(params[1]);
                prefs.setUserName(params[0]);
                prefs.putFlag("virtue_extra", "0");
                prefs.setSortType(0);
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return getString(R.string.error_try_again_later);
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (errorMsg == null) {
                // A demo account just registered is logged in straight away through onDemoLogin.
                if (this.userType == 50) {
                    onDemoLogin();
                } else {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("is_first_login", true);
                    startActivity(intent);
                    finish();
                }
            } else {
                Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * When offline, cancel(true) means AsyncTask calls onCancelled instead of onPostExecute,
         * so the progress dialog is never created.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtils.showNoInternetIfOffline(LoginActivity.this, false)) {
                cancel(true);
            } else {
                progressDialog = new ProgressDialog(LoginActivity.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.login_logining));
                progressDialog.show();
            }
        }
    }

    /**
     * Logs in. The parameters are strings[0] as the account, strings[1] as the password and, for
     * types 1 and 2, strings[2] as the OAuth id. userJson keeps the response for onPostExecute and
     * for the worker threads started in onProgressUpdate.
     */
    public class LoginTask extends AsyncTask<String, Integer, String> {


        private ProgressDialog progressDialog;
        private AppSingleton httpClient;
        JSONObject userJson;
        /**
         * Kept from doInBackground so a failed login can be passed on to registration with the
         * same values.
         */
        private String credential = "";
        private String account = "";

        public LoginTask() {
            super();
            httpClient = new AppSingleton();
        }

        /**
         * Schedules only entries that have a non-empty "notice_time" and an "id". For example, an
         * entry with a time but no id is skipped.
         */
        private void saveTodoAlarms(JSONArray todoAlarms) {
            for (int index = 0; index < todoAlarms.length(); ++index) {
                JSONObject noticeObj = todoAlarms.optJSONObject(index);
                String noticeTime = noticeObj.optString("notice_time");
                if (!noticeTime.isEmpty() && noticeObj.has("id")) {
                    SeedTodoFragment.scheduleNotice(
                            noticeObj.optBoolean("is_notice_loop", false),
                            noticeObj.optString("id"),
                            noticeTime,
                            noticeObj.optString("content")
                    );
                }
            }
        }
        /**
         * Opens registration with the values from the failed social login. Any earlier register
         * fragment is removed in its own transaction, so the new instance always gets these
         * arguments.
         */
        private void showRegisterFragment(int userType, String userName, String userId, String userToken, String pageId) {
            FragmentManager fragMgr = LoginActivity.this.getSupportFragmentManager();
            FragmentTransaction fragTran = fragMgr.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .hide(LoginActivity.this.loginFragment);

            LoginRegisterFragment regFrag =
                    (LoginRegisterFragment) fragMgr.findFragmentByTag("login_reg");

            if (regFrag != null) {
                fragMgr.beginTransaction().remove(regFrag).commit();
            }

            // Show the Login Register Page
            fragTran.add(R.id.loginMainFragment,
                        LoginRegisterFragment.newInstance(userType, userName, userId, userToken, pageId),
                        "login_reg")
                    .commit();
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jObj;

            try {
                // Today's date is sent with every login request.
                String todayString = DateUtils.today();

                jObj = new JSONObject();
                jObj.put("type", LoginActivity.this.loginType);
                jObj.put("account", strings[0]);
                jObj.put("password", strings[1]);
                jObj.put("date", todayString);
                switch (LoginActivity.this.loginType) {
                    case 1:
                    case 2:
                        account = strings[0];
                        // For example, a Facebook login with an empty third parameter returns an
                        // error before any request is made.
                        if (!strings[2].isEmpty()) {
                            credential = strings[2];
                            jObj.put("oauth_id", credential);
                        } else {
                            return getString(R.string.error_try_again_later);
                        }
                        break;
                    // Saved so that, if login fails, onPostExecute can register the device with
                    // these same values.
                    case 50:
                        account = strings[0];
                        credential = strings[1];
                        break;

                    default:
                        break;
                }

                userJson = httpClient.requestJson(
                        "https://server.example:8080/login", "POST", jObj);
                if (userJson != null) {
                    if (userJson.has("errcode")
                            && (userJson.getInt("errcode") != 0)) {
                        // Demo logins pass a null context to AppUtils.getErrorMessage; all other
                        // types pass this activity.
                        if (LoginActivity.this.loginType == 50) {
                            return AppUtils.getErrorMessage(null, userJson);
                        }
                        return AppUtils.getErrorMessage(LoginActivity.this, userJson);
                    }
                } else {
                    return getString(R.string.error_try_again_later);
                }

                AppPrefs prefs = AppPrefs.getInstance();
                prefs.setToken(userJson.optString("token"));
                // Each step is posted to the UI thread, where onProgressUpdate starts its own
                // worker thread. This method returns without waiting for them, so those saves may
                // finish after MainActivity has opened.
                publishProgress(1);
                publishProgress(2);
                publishProgress(3);

                prefs.setAccount(strings[0]);
                // The key must be present and not JSON null before the array is stored.
                if (userJson.has("today_goods")
                        && !userJson.isNull("today_goods")) {
                    prefs.setTodaySeeds(
                            userJson.getJSONArray("today_goods"));
                }

                return null;
            } catch (JSONException je) {
                je.printStackTrace();
            }

            return getString(R.string.error_try_again_later);

        }

        /**
         * Clears the in-flight guard so a login cancelled while offline does not block the next
         * attempt.
         */
        @Override
        protected void onCancelled(final String errorMsg) {
            super.onCancelled(errorMsg);

            loginTask = null;
        }

        /**
         * Called on the UI thread. It clears loginTask, then on success opens MainActivity; a demo
         * response with "is_first" also marks that start as the first login.
         */
        @Override
        protected void onPostExecute(final String errorMsg) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            LoginActivity.this.loginTask = null;
            if (errorMsg == null) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);

                switch (LoginActivity.this.loginType) {
                    case 50:
                        if (userJson.has("is_first")) {
                            intent.putExtra("is_first_login", true);
                        }
                        break;

                    default:
                        break;
                }
                startActivity(intent);
                finish();
            } else {
                // Email login (type 0) falls through to the error toast. Facebook login (type 1)
                // instead asks the Graph API for the user's name and opens registration.
                switch (LoginActivity.this.loginType) {
                    case 0:
                    case 1:

                            if (LoginActivity.this.loginType == 1) {
                                GraphRequest request =
                                        GraphRequest.newMeRequest(com.facebook.AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                                            @Override
                                            public void onCompleted(JSONObject facebookJson, GraphResponse response) {
                                                if (waitingDialog != null) {
                                                    waitingDialog.dismiss();
                                                }
                                                try {
                                                    String name = account;
                                                    // Falls back to the login account when Facebook
                                                    // returns no name or an empty one.
                                                    if (facebookJson.has("name") && !facebookJson.getString("name").isEmpty()) {
                                                        name = facebookJson.getString("name");
                                                    }
                                                    showRegisterFragment(LoginActivity.this.loginType, name,
                                                            account, credential, com.facebook.AccessToken.getCurrentAccessToken().getToken());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "name");
                                request.setParameters(parameters);
                                request.executeAsync();
                                return;
                            }
                        break;

                    // A failed demo login registers the Android ID and random password as oauth_id
                    // and oauth_token, with an empty name, account and password.
                    case 50:
                        new RegisterTask(50).execute("", "", "", account, credential);
                        return;
                    default:
                        break;
                }

                Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Runs on the UI thread once for each published step. Each step starts a separate unjoined
         * thread, so the three saves can finish in any order.
         */
        @Override
            protected void onProgressUpdate(Integer... steps) {

            super.onProgressUpdate(steps);

            if (steps.length > 0) {
                Thread thread = null;

                    switch (steps[0]) {
                        case 1:
                            thread = new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    try {
                                        JSONObject jobj = new JSONObject();
                                        jobj.put("token", AppPrefs.getInstance().getToken());
                                        AppSingleton client = new AppSingleton();
                                        JSONObject respJson = client.requestJson(
                                                "https://server.example:8080/virtue_custom", "POST", jobj);
                                        // A response without "errcode" counts as success, because
                                        // optInt defaults to 0.
                                        if (respJson != null && respJson.optInt("errcode", 0) == 0) {
                                            JSONArray virtues = respJson.optJSONArray("data");
                                            if (virtues != null) {
                                                AppPrefs.getInstance().setCustomVirtues(virtues);
                                            }
                                        }
                                    } catch (JSONException jex) {
                                        jex.printStackTrace();
                                    }
                                }

                            });

                            break;

                        case 2:
                            thread = new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    // Reads userJson, which doInBackground set before publishing
                                    // and which no later code reassigns.
                                    saveUserInfo(userJson);

                                    AppPrefs prefs = AppPrefs.getInstance();
                                    prefs.setUserName(userJson.optString("name"));
                                    prefs.setIconUrl(userJson.optString("icon_url"));
                                    prefs.putFlag("city", userJson.optString("location"));
                                    prefs.putFlag("about", userJson.optString("about"));
                                    prefs.putFlag("full_time", userJson.optString("full_med_notice_time"));
                                    prefs.putFlag("goal", userJson.optString("goal"));
                                    // The boolean is stored as the string flag "1" or "0", the
                                    // same form saveUserInfo uses.
                                    prefs.putFlag("virtue_extra", userJson.optBoolean("is_virtue_extra") ? "1" : "0");
                                    prefs.setSortType(userJson.optInt("virtue_order_type"));

                                    if (userJson.has("todo_alarms")
                                            && !userJson.isNull("todo_alarms")) {
                                        saveTodoAlarms(userJson.optJSONArray("todo_alarms"));
                                    }
                                    if (userJson.has("karma_score")
                                            && !userJson.isNull("karma_score")) {
                                        prefs.setKarmaScores(
                                                userJson.optJSONArray("karma_score")
                                        );

                                    }

                                }
                            });
                            break;

                        case 3:
                            thread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    if (userJson != null &&
                                            userJson.has("book_date_map")) {
                                        AppPrefs.getInstance().saveBookDates(userJson.optJSONObject("book_date_map"));
                                    }
                                }

                            });
                            break;

                        default:
                            break;
                    }

                if (thread != null) {
                    thread.start();
                }
            }
        }

        /**
         * Same offline check as RegisterTask. Here the resulting cancellation reaches onCancelled,
         * which resets loginTask.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtils.showNoInternetIfOffline(LoginActivity.this, false)) {
                cancel(true);
            } else {
                progressDialog = new ProgressDialog(LoginActivity.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.login_logining));
                progressDialog.show();
            }
        }
    }
}
