package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.provider.FirebaseInitProvider;

import app.helper.SharedPrefs;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stubs/ server and runs the app from its launcher, LaunchActivity, under
 * Robolectric, following each activity that one starts, then writes a screenshot of the screen reached.
 * -Dstart.account=E-MAIL signs that account up on the server first and stores its token, as a past login would have.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        // Android starts the manifest's content providers with the app; Robolectric only on first use
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.vellavio.sixplusthebook.firebaseinitprovider");
        String account = System.getProperty("start.account", "");
        if (!account.isEmpty()) {
            Map<String, Object> user = new HashMap<>();
            user.put("account", account);
            user.put("password", "start123");
            user.put("name", account.split("@")[0]);
            user.put("type", 0);
            server.handle("/register", user, new HashMap<>());
            Object login = server.handle("/login", user, new HashMap<>());
            String token = String.valueOf(((Map<?, ?>) login).get("token"));
            SharedPrefs.init(RuntimeEnvironment.getApplication());
            SharedPrefs.putValue("prefs_token", token);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) { // not one of the app's screens
                System.out.println("START: " + activity.getClass().getSimpleName() + " asked for " + next);
                continue;
            }
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            settle();
        }
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: " + activity.getClass().getSimpleName() + " -> " + png);
    }

    /** Lets the app's background requests answer and their results reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
