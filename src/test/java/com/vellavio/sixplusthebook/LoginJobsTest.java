/*
 * Robolectric tests that drive the app's entry screens end to end against the shared stub
 * `server`: launcher routing by stored token and push extras, the guide with its consent dialog
 * and privacy page, e-mail and demo login, registration, password reset and Facebook sign-in. The
 * helpers at the top seed accounts straight through `server.handle` and build or inspect
 * activities. Each test then clicks real views. For work that finishes later, it waits through
 * `waitFor` on something it can observe, such as a toast, a started intent or stored prefs. E-mail
 * addresses carry `System.nanoTime()`, so tests that share one server never collide on an account.
 */
package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import app.fragments.PrivacyPolicyFragment;
import app.helper.AppUtils;
import app.helper.SharedPrefs;
import app.prefs.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: launch routing, guide and privacy page, e-mail/demo login, register, forget password, Facebook sign-in. */
public class LoginJobsTest extends AppTestBase {

    /**
     * Creates a type-0 account directly on the stub server, with no UI involved, using the fixed
     * password "secret12" that the login tests later type. The nanoTime suffix makes every call's
     * e-mail unique, so repeated runs against the same server never register a duplicate. Returns
     * that e-mail, which serves as the login name.
     */
    private static String registeredAccount(String prefix) {
        String account = prefix + System.nanoTime() + "@example.com";
        Map<String, Object> user = new HashMap<>();
        user.put("type", 0);
        user.put("name", prefix);
        user.put("account", account);
        user.put("password", "secret12");
        server.handle("/register", user, new HashMap<>());
        return account;
    }

    /**
     * Runs LoginActivity through its whole creation lifecycle with setup() and calls settle()
     * before returning, so a test starts from the settled login screen rather than one still
     * finishing its start-up work.
     */
    private static LoginActivity loginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * The type parameter lets callers assign the result straight to an EditText, CheckBox or View
     * without a cast. Asking for the wrong type fails with a ClassCastException at the assignment.
     */
    private static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Each call removes one entry from Robolectric's queue of started activities, so a second call
     * returns the following start, or null. The tests rely on that null to assert that no screen
     * was opened.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The one-element array lets the lambda keep the intent it pops. Without it, the intent would
     * be lost, because nextStarted has already removed it from the queue when the condition turns
     * true.
     */
    private static Intent waitForStart(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor("next screen", () -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    private static Intent fromLauncher(Intent intent) {
        // Routing happens during LaunchActivity's setup, so the started intent is already queued
        // when this returns.
        return nextStarted(Robolectric.buildActivity(LaunchActivity.class, intent).setup().get());
    }

    @Test
    public void launchRoutesByTokenAndPushType() {
        // With no token stored, the first launch lands on the guide and records an install date.
        // The second launch must leave that date unchanged, so it is written only once.
        assertTrue(launch() instanceof GuideActivity);
        long installed = (long) SharedPrefs.getValue("prefs_inst_date", 0L);
        assertTrue(installed > 0);
        launch();
        assertEquals(installed, (long) SharedPrefs.getValue("prefs_inst_date", 0L));

        // Once signed in, a plain MAIN intent goes to the main screen. The push "type" extra then
        // picks the target: "1" opens a person's info with account and name passed on, "10" opens
        // messages with the account, and "2" goes to the main screen.
        signIn("launch" + System.nanoTime() + "@example.com");
        assertEquals(MainActivity.class.getName(), fromLauncher(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
        Intent track = fromLauncher(new Intent().putExtra("type", "1").putExtra("account", "fan@example.com").putExtra("name", "Fan"));
        assertEquals(ActivityPersonInfo.class.getName(), track.getComponent().getClassName());
        assertEquals("fan@example.com", track.getStringExtra("account"));
        assertEquals("Fan", track.getStringExtra("name"));
        Intent message = fromLauncher(new Intent().putExtra("type", "10").putExtra("account", "pal@example.com"));
        assertEquals(ActivityMessage.class.getName(), message.getComponent().getClassName());
        assertEquals("pal@example.com", message.getStringExtra("account"));
        assertEquals(MainActivity.class.getName(), fromLauncher(new Intent().putExtra("type", "2")).getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so the link in the dialog can be tapped where it is drawn
    public void guideShowsPrivacyPagesAndStartsLogin() {
        GuideActivity guide = (GuideActivity) launch();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // Back must leave the consent dialog open, because the user has to answer it.
        privacy.onBackPressed();
        assertTrue("the consent dialog can't be cancelled", privacy.isShowing());

        // the link in the dialog opens the privacy policy page
        TextView text = findText(privacy.getWindow().getDecorView());
        // The dialog's message is HTML. The first URLSpan's character range is tapped where it is
        // drawn, which only works with the native graphics mode's real text layout.
        Spanned html = (Spanned) text.getText();
        URLSpan link = html.getSpans(0, html.length(), URLSpan.class)[0];
        tapWithin(text, html.getSpanStart(link), html.getSpanEnd(link));
        Activity page = follow(guide);
        assertTrue(page instanceof FragmentActivity);
        // The link opens a FragmentActivity that hosts PrivacyPolicyFragment under the tag
        // "login_privacy". The URL its WebView loaded last is what the test checks.
        PrivacyPolicyFragment policy = (PrivacyPolicyFragment) ((FragmentActivity) page).getSupportFragmentManager().findFragmentByTag("login_privacy");
        WebView web = policy.getView().findViewById(R.id.web_view);
        assertEquals("https://content.example:8080/privacy/en-US", shadowOf(web).getLastLoadedUrl());

        // Accepting through the positive button closes the dialog and leaves the guide pager
        // usable.
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(privacy.isShowing());
        LinearLayout dots = view(guide, R.id.ll_guide_dots);
        // Six dots, one for each page. The loop moves through pages 1 to 5 and checks, before each
        // move, that the start button is still GONE, so it stays hidden on pages 0 to 4. After the
        // last move, the sixth dot is active and the first is not.
        assertEquals(6, dots.getChildCount());
        ViewPager pager = view(guide, R.id.viewpager);
        View start = view(guide, R.id.btn_start_main);
        for (int i = 1; i < 6; i++) {
            assertEquals(View.GONE, start.getVisibility());
            pager.setCurrentItem(i);
            settle();
        }
        assertTrue(dots.getChildAt(5).isActivated());
        assertFalse(dots.getChildAt(0).isActivated());
        // The start button on the last page leads to the login screen.
        start.performClick();
        assertTrue(follow(guide) instanceof LoginActivity);
    }

    /**
     * Scans every line and every horizontal pixel of the laid-out text for an x whose character
     * offset lies strictly inside (start, end). The strict bounds keep the tap off the link's
     * edges, where the offset may belong to the text beside it. For a link covering offsets 10 to
     * 20, the first x that maps to 11 is used. A DOWN and then an UP 50 ms later are sent at that
     * x plus the left padding, and at the line's vertical middle plus the top padding. Layout
     * coordinates leave out the view's padding, so both paddings have to be added.
     */
    private static void tapWithin(TextView text, int start, int end) {
        Layout layout = text.getLayout();
        for (int line = 0; line < layout.getLineCount(); line++) {
            for (int x = 0; x < layout.getWidth(); x++) {
                int at = layout.getOffsetForHorizontal(line, x);
                if (at > start && at < end) {
                    float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
                    long now = SystemClock.uptimeMillis();
                    text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + text.getTotalPaddingLeft(), y, 0));
                    text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + text.getTotalPaddingLeft(), y, 0));
                    return;
                }
            }
        }
        throw new AssertionError("link not on screen");
    }

    /**
     * Depth-first, pre-order search for the first TextView whose text is Spanned, that is, the one
     * showing formatted HTML. A matching parent is returned before its children are looked at.
     * Returns null if the tree holds none.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void emailLoginChecksInputStoresAccountAndShowsServerError() {
        String account = registeredAccount("reader");
        // Seeds server data for the account before any UI runs: a token from a direct login,
        // config flags (twitter on, a six-time of 7:30), a custom virtue, a bad seed and a to-do
        // for it with a notice time. The app's sync after login then has something of each kind to
        // store.
        String token = String.valueOf(((Map<?, ?>) server.handle("/login", Map.of("type", 0, "account", account, "password", "secret12"), null)).get("token"));
        server.handle("/account/config", Map.of("token", token, "configs", List.of(Map.of("key", "twitter", "value", "1"), Map.of("key", "sixtime_1", "value", "7:30"))), null);
        server.handle("/virtue_custom/create", Map.of("token", token, "caption", "Patience"), null);
        Object seed = ((Map<?, ?>) server.handle("/badseed/create", Map.of("token", token, "content", "Was rude"), null)).get("id");
        server.handle("/todo/create", Map.of("token", token, "bad_seed_id", seed, "content", "Apologise", "notice_time", "2099/1/1 8:00", "is_notice_loop", false), null);

        LoginActivity login = loginScreen();
        EditText email = view(login, R.id.etEmail), password = view(login, R.id.etPwd);
        View button = view(login, R.id.btnLogin);
        // Checks run in this order: an empty e-mail gets the required error, a malformed e-mail
        // the invalid-e-mail error, and a five-character password the invalid-password error. None
        // of these sends a request: no dialog appears and no screen starts.
        button.performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError());
        email.setText("reader.example.com");
        password.setText("secret12");
        button.performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError());
        email.setText(account);
        password.setText("short");
        button.performClick();
        assertEquals(login.getString(R.string.error_invalid_password), password.getError());
        settle();
        assertNull("nothing sent", ShadowDialog.getLatestDialog());
        assertNull(nextStarted(login));

        // A wrong password does reach the server, and the server's own message is shown as a
        // toast. No screen opens.
        password.setText("wrong-pass");
        button.performClick();
        waitFor("server's message", () -> "Wrong e-mail or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted(login));

        password.setText("secret12");
        button.performClick();
        // The right password opens MainActivity. The user data are stored after that, so the test
        // waits for the name, the custom virtues, the book dates and a notification id keyed by
        // toTodoKey of the bad seed's id.
        assertEquals(MainActivity.class.getName(), waitForStart(login).getComponent().getClassName());
        AppPrefs prefs = AppPrefs.getInstance();
        waitFor("user info stored", () -> "reader".equals(prefs.getUserName()) && prefs.getCustomVirtueCaptions().length > 0
                && prefs.getBookDates().length() > 0 && prefs.getNotificationIds().containsKey(AppUtils.toTodoKey(seed.toString())));
        // The custom caption is the last one in the list.
        assertEquals("Patience", prefs.getCustomVirtueCaptions()[prefs.getCustomVirtueCaptions().length - 1]);
        assertEquals(account, prefs.getAccount());
        assertTrue(server.handle("/account/info", Map.of("token", prefs.getToken()), null).toString().contains(account));
        // "twitter" was sent as "1". "fb" was never sent and reads "0".
        assertEquals("1", prefs.getFlag("twitter"));
        assertEquals("0", prefs.getFlag("fb"));
        // The six-times are stored as a JSON array, and its first entry is the configured "7:30".
        assertTrue(SharedPrefs.getValue("prefs_six_time", "").toString().startsWith("[\"7:30\""));
        // Waits until the AlarmManager shadow holds at least seven scheduled alarms.
        waitFor("six-time and todo alarms", () -> shadowOf(SixBookApplication.getInstance().getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size() >= 7);
    }

    @Test
    public void demoLoginRegistersDeviceThenLogsIn() {
        LoginActivity login = loginScreen();
        // A fresh ANDROID_ID for each run makes the demo button register a new device account
        // instead of reusing an earlier one.
        android.provider.Settings.Secure.putString(login.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6" + System.nanoTime());
        view(login, R.id.btnDemo).performClick();
        Intent main = waitForStart(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("is_first_login", false));
        assertFalse(AppPrefs.getInstance().getToken().isEmpty());
        // Starting MainActivity with the first-login intent opens the person tab's profile form,
        // "person_config", inside the "person" fragment.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        settle();
        assertNotNull("the person tab opens the profile form", home.getSupportFragmentManager().findFragmentByTag("person")
                .getChildFragmentManager().findFragmentByTag("person_config"));
    }

    @Test
    public void registerChecksFormThenSignsUp() {
        LoginActivity login = loginScreen();
        view(login, R.id.btnReg).performClick();
        settle();
        EditText name = view(login, R.id.etName), email = view(login, R.id.etRegEmail);
        EditText password = view(login, R.id.etRegPwd), repeat = view(login, R.id.etRegPwdRep);
        View send = view(login, R.id.btnRegSend);
        // The sign-up form opens on the same activity once the register button has been clicked
        // and the screen settled.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType()); // the keyboard for an e-mail address
        String account = "writer" + System.nanoTime() + "@example.com";
        name.setText("Writer");
        email.setText(account);
        password.setText("secret12");
        repeat.setText("secret13");
        send.performClick();
        // Different passwords are flagged on the repeat field. Matching passwords without the
        // privacy box ticked give a consent toast and open nothing.
        assertEquals(login.getString(R.string.error_incorrect_password), repeat.getError());
        repeat.setText("secret12");
        send.performClick();
        assertEquals(login.getString(R.string.login_require_consent_of_privacy_policy), ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(nextStarted(login));

        ((CheckBox) view(login, R.id.cbox_privacy)).setChecked(true);
        // With the box ticked, sign-up opens MainActivity as a first login.
        send.performClick();
        Intent main = waitForStart(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("is_first_login", false));
        // A direct server login confirms that the account exists under the name typed in.
        Map<?, ?> back = (Map<?, ?>) server.handle("/login", Map.of("type", 0, "account", account, "password", "secret12"), null);
        assertEquals("Writer", back.get("name"));
        assertEquals(account, AppPrefs.getInstance().getAccount());
    }

    @Test
    public void forgetPasswordSendsMailOrShowsServerError() {
        String account = registeredAccount("forgetful");
        LoginActivity login = loginScreen();
        view(login, R.id.btnForget).performClick();
        settle();
        EditText email = view(login, R.id.et_email_forget_pwd);
        View send = view(login, R.id.btn_forget_send);
        email.setText("forgetful-at-example.com");
        send.performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError());

        // offline, the app says so; that message closed with Back, the next try goes out once the network is back
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is saved, so that after it is nulled to simulate being offline the
        // same object can be put back.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        email.setText("nobody" + System.nanoTime() + "@example.com");
        send.performClick();
        settle();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.error_no_internet_connection), ((TextView) offline.findViewById(android.R.id.message)).getText().toString());
        offline.onBackPressed();
        settle();
        assertFalse(offline.isShowing());
        // With the network restored, the same unknown address reaches the server, and its "no
        // account" message comes back as a toast.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        send.performClick();
        waitFor("server's message", () -> "No account with this e-mail address.".equals(ShadowToast.getTextOfLatestToast()));

        // A registered address gives an AlertDialog whose message is the mail-sent text, a space
        // and the address. Its OK button returns to the visible "login" fragment.
        email.setText(account);
        send.performClick();
        waitFor("success dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = done.findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.login_email_send) + " " + account, message.getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("login").isVisible());
    }

    /** The Facebook button, and Facebook answers the sign-in as its login page would; returns the token it gave. */
    private static AccessToken facebookSignIn(LoginActivity login) {
        // The social panel has to be opened before the Facebook button can be reached. The request
        // is read from the SDK's intent so the token result can be built against it and fed back
        // with receiveResult. Afterwards the panel is hidden, AppPrefs holds the token, and a
        // dialog stays up while the app waits for the profile data.
        view(login, R.id.btnRegSocial).performClick();
        assertEquals(View.VISIBLE, view(login, R.id.flRegSocial).getVisibility());
        view(login, R.id.ibtn_login_fb).performClick();
        Intent sdk = nextStarted(login);
        assertEquals("com.facebook.FacebookActivity", sdk.getComponent().getClassName());

        LoginClient.Request request = sdk.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token-" + System.nanoTime(), FacebookSdk.getApplicationId(), "fb" + System.nanoTime(),
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
        assertEquals(View.GONE, view(login, R.id.flRegSocial).getVisibility());
        assertEquals(token.getToken(), AppPrefs.getInstance().getAccessToken().getToken());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return token;
    }

    @Test
    public void facebookButtonStartsSdkLoginAndSuccessSignsIn() {
        // Every task the Facebook SDK hands to its executor is collected in the list instead of
        // run. The real executor is put back in finally so later tests get it.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        List<Runnable> toFacebook = new ArrayList<>();
        FacebookSdk.setExecutor(toFacebook::add); // Facebook's servers can't be reached: their requests stay pending
        try {
            LoginActivity login = loginScreen();
            // the Graph "me" request (id, email) fails, as Facebook can't be reached: the wait ends when its time is up
            facebookSignIn(login);
            Dialog waiting = ShadowDialog.getLatestDialog();
            // The list is copied before its tasks are run, so a task that queues more work does
            // not change the list during iteration.
            new ArrayList<>(toFacebook).forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(waiting.isShowing());

            // signed in again, the Graph request is pending; its answer goes to the app's EmailCallback: one without an
            // e-mail (the waiting dialog makes way for the hint to sign in by e-mail), then, as for the next sign-in, one with it
            AccessToken token = facebookSignIn(login);
            Dialog waitingAgain = ShadowDialog.getLatestDialog();
            login.onEmailMissing();
            assertFalse(waitingAgain.isShowing());
            TextView hint = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(login.getString(R.string.login_use_email_login), hint.getText().toString());
            String email = "social" + System.nanoTime() + "@example.com";
            // A type-1 social account is registered with the token's user id, so the login started
            // by onEmailReceived finds it. That login opens MainActivity and stores the e-mail as
            // the account.
            server.handle("/register", Map.of("type", 1, "name", "Social", "account", email, "password", "", "oauth_id", token.getUserId(), "oauth_token", token.getToken()), null);
            login.onEmailReceived(email, token.getUserId());
            assertEquals(MainActivity.class.getName(), waitForStart(login).getComponent().getClassName());
            assertEquals(email, AppPrefs.getInstance().getAccount());
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
    }
}
