/*
 * Base for Robolectric tests that drive the app through its real screens against a stub server
 * running inside the test JVM. The server starts once per test class. Before each test, the app's
 * static state is rebuilt, so tests do not see each other's sessions, caches or sync manager.
 * Tests usually call signIn first so that a stored token exists, then launch or launchMain, which
 * build LaunchActivity and follow the activities it starts. settle and waitFor run the main looper
 * and sleep between passes so replies from background work can reach the screen. call and signIn
 * reach the server in-process through server.handle, without going through the app.
 */
package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.firebase.provider.FirebaseInitProvider;
import com.vellavio.sixplusthebook.model.MeditationCache;
import com.vellavio.sixplusthebook.model.PersonCache;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.helper.AppUtils;
import app.helper.OfflineSyncManager;
import app.helper.SharedPrefs;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stubs/ server running in the test JVM, a fresh app process for each test (Robolectric's new
 * application; the app's static state emptied as a new process has it), and the app started from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS, for the app and the stub server alike (Conscrypt first breaks its server side)
public abstract class AppTestBase {

    /**
     * Static, so each test class's startServer replaces it before that class's tests run, and
     * every test in the class talks to the same server data.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void freshProcess() {
        // Android starts the manifest's content providers with the app; Robolectric only on first use
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.vellavio.sixplusthebook.firebaseinitprovider");
        try { // a new process has a new sync manager (its database helper belongs to that process's app)
            // Replaces the private static INSTANCE field by reflection. If the field is missing or
            // cannot be written, the test fails at once with an AssertionError.
            Field instance = OfflineSyncManager.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, new OfflineSyncManager());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppUtils.initServices();
        AppUtils.clearModuleCaches();
        PersonCache.clear(); // nor an earlier search's results, which its result lists would show while the new search clears them
        MeditationCache.clear();
        if (FacebookSdk.isInitialized()) AccessToken.setCurrentAccessToken(null); // an earlier test's Facebook sign-in
    }

    /** Signs the account up on the server (if new) and stores its token, as a past login in the app would have. */
    protected static String signIn(String account) {
        Map<String, Object> user = new HashMap<>();
        user.put("account", account);
        user.put("password", "secret12");
        // The display name is the part before the @, the same rule nameOf applies: "bea42@..."
        // gives "bea42".
        user.put("name", account.split("@")[0]);
        user.put("type", 0);
        // The register reply is ignored, so an account that already exists simply goes on to log
        // in with the same fixed password.
        server.handle("/register", user, new HashMap<>());
        String token = String.valueOf(((Map<?, ?>) server.handle("/login", user, new HashMap<>())).get("token"));
        SharedPrefs.putValue("prefs_token", token);
        SharedPrefs.putValue("prefs_account", account);
        return token;
    }

    /** Taps the launcher icon: LaunchActivity, then each screen of the app that one starts, in turn; returns the last. */
    protected static Activity launch(Intent intent) {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        // Follows screens until one starts nothing further. Each follow also settles, so the
        // returned activity has had time to receive its first replies.
        for (Activity next; (next = follow(activity)) != null; ) {
            activity = next;
        }
        return activity;
    }

    protected static Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** As launch() with a stored token, keeping the main screen's controller: the screen can then turn, go behind or close. */
    protected static ActivityController<MainActivity> launchMain() {
        // Builds the launcher only to take the intent it started, then builds MainActivity from
        // that intent directly without checking which screen it names. Unlike launch, no settle
        // runs here, so callers settle themselves.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /** The app screen that the activity started last (other apps' intents are skipped), set up; null if none. */
    protected static Activity follow(Activity activity) {
        // Each getNextStartedActivity call takes one queued intent. Intents without a component
        // are dropped and the loop moves on; the first intent that has a component is built, set
        // up and settled.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                try {
                    Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    settle();
                    return started;
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile); fails after 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock deadline 15000 ms from now. It is checked only after the condition, so the
        // condition always gets at least one try.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first means that work posted to the main thread by background replies has
            // already run when the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    /** Lets the app's background requests answer and their results reach the screen. */
    protected static void settle() {
        // 25 passes of idling plus a 20 ms sleep give background threads at least about half a
        // second of real time. There is no early exit, even when nothing is pending.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    protected static String newAccount(String who) {
        // nanoTime makes each call distinct within the run, so tests sharing the class's server
        // never share an account or its data.
        return who + System.nanoTime() + "@example.com";
    }

    protected static String nameOf(String account) {
        return account.split("@")[0];
    }

    protected static Map<?, ?> call(String path, String token, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        // kv holds key/value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException,
        // and a "token" key in kv would replace the token put above.
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return (Map<?, ?>) server.handle(path, body, new HashMap<>());
    }

    /** Lays the screen out (as a frame would) and returns the text of the given view in each row of the list. */
    protected static List<String> rows(RecyclerView list, int textId) {
        View screen = list.getRootView();
        int w = list.getResources().getDisplayMetrics().widthPixels, h = list.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the whole window root, not just the list, so the RecyclerView
        // creates children for the rows that fit. Rows below the screen height are not children
        // and are missing from the result, which is why tall screen qualifiers matter.
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with textId; a row without one fails with a
            // NullPointerException.
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; the waiting loops carry on
            // regardless.
            Thread.currentThread().interrupt();
        }
    }
}
