package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: meditation, yoga, full moon and custom sessions; media purchase (unpaid) and download. */
public class MedYogaJobsTest extends AppTestBase {

    private static final String FILES = "http://server.example/frontend/web/files/";

    private String token;

    private Map<?, ?> call(String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return (Map<?, ?>) server.handle(path, body, new HashMap<>());
    }

    /** Today's sessions of one kind ("meditations" or "yogas") as the server stored them. */
    private List<?> stored(String kind) {
        return (List<?>) call("/seed").get(kind);
    }

    /** Signs in, launches the app and opens the new-seed tab. */
    private FragmentActivity openSeedMenu() {
        token = signIn("mia" + System.nanoTime() + "@example.com");
        FragmentActivity main = (FragmentActivity) launch();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        return main;
    }

    private static Fragment tap(FragmentActivity main, int buttonId, String tag) {
        main.findViewById(buttonId).performClick();
        settle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String shownMessage() {
        AlertDialog d = shownDialog();
        return d == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Sets the shown h:m:s dialog (hours only where it has them) and taps OK. */
    private static void setTime(int h, int m, int s) {
        AlertDialog d = shownDialog();
        if (h >= 0) ((NumberPicker) d.findViewById(R.id.np_hour)).setValue(h);
        ((NumberPicker) d.findViewById(R.id.np_minutes)).setValue(m);
        ((NumberPicker) d.findViewById(R.id.np_seconds)).setValue(s);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The names on the media pager's pages, laid out as on screen. */
    private static List<String> pageNames(View screen) {
        ViewPager pager = screen.findViewById(R.id.vp_med_yoga);
        View root = pager.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) names.add(text(pager.getChildAt(i), R.id.tv_name));
        return names;
    }

    private static void idleSeconds(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /** The session screen the start button opened, with its media ready to play as the device's player would. */
    private static ActivityMedYoga startedSession(FragmentActivity main, ShadowActivity.IntentForResult started, String source, int seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        ActivityMedYoga session = Robolectric.buildActivity(ActivityMedYoga.class, started.intent).setup().get();
        TextureView surface = session.findViewById(R.id.texture_view_med_yoga);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 480, 480);
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    /** The finished session screen hands its result back to the screen that started it, as the system does. */
    private static void returnTo(FragmentActivity main, Activity session) {
        Fragment starter = main.getSupportFragmentManager().findFragmentByTag(session.getIntent().getBooleanExtra("is_fullmoon", false) ? "new_fullmoon" : "new_med_yoga");
        starter.onActivityResult(5, shadowOf(session).getResultCode(), null);
        settle();
    }

    @Test
    public void meditationScreenShowsMediaTimesAndThemeAndStartsTheSession() {
        FragmentActivity main = openSeedMenu();
        View screen = tap(main, R.id.btn_seed_menu_med, "new_med_yoga").getView();
        assertEquals(List.of("Breath Meditation", "Kindness Meditation"), pageNames(screen));
        assertEquals("0:10:00", text(screen, R.id.btn_length_time));   // the media's own length
        screen.findViewById(R.id.btn_length_time).performClick();
        assertNull(shownDialog());                                        // ... is not changed

        screen.findViewById(R.id.btn_prepare_time).performClick();
        setTime(-1, 1, 5);
        assertEquals("01:05", text(screen, R.id.btn_prepare_time));
        ((EditText) screen.findViewById(R.id.et_med_yoga_theme)).setText("Calm mind");
        assertEquals("9/20", text(screen, R.id.tv_med_yoga_word_count));

        ((ViewPager) screen.findViewById(R.id.vp_med_yoga)).setCurrentItem(1);
        assertEquals("0:15:00", text(screen, R.id.btn_length_time));

        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityMedYoga.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("102", started.intent.getStringExtra("media"));
        assertEquals("Calm mind", started.intent.getStringExtra("caption"));
        assertEquals(65, started.intent.getIntExtra("prepare", 0));
        assertEquals(900, started.intent.getIntExtra("length", 0));
        assertTrue(started.intent.getBooleanExtra("is_med", false));
        assertEquals("med_kindness.mp3", started.intent.getStringExtra("url"));
    }

    @Test
    public void meditationSessionCountsDownDingsPausesAndIsSavedToTheBook() {
        FragmentActivity main = openSeedMenu();
        View screen = tap(main, R.id.btn_seed_menu_med, "new_med_yoga").getView();
        screen.findViewById(R.id.btn_prepare_time).performClick();
        setTime(-1, 0, 3);
        ((EditText) screen.findViewById(R.id.et_med_yoga_theme)).setText("Calm");
        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityMedYoga session = startedSession(main, started, FILES + "med_breath.mp3", 600);

        assertEquals("00:03", text(session, R.id.tvMedYogaCountdown));   // prepare countdown
        idleSeconds(1);
        assertEquals("00:02", text(session, R.id.tvMedYogaCountdown));
        Object sounds = ReflectionHelpers.getField(session, "soundPool");
        assertFalse(shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.sound_ding));
        idleSeconds(3);
        assertEquals("09:59", text(session, R.id.tvMedYogaCountdown));   // the session itself
        assertTrue(shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.sound_ding));

        session.findViewById(R.id.btnMedYogaPause).performClick();
        assertEquals("Continue", text(session, R.id.btnMedYogaPause));
        idleSeconds(5);
        assertEquals("09:59", text(session, R.id.tvMedYogaCountdown));
        session.findViewById(R.id.btnMedYogaPause).performClick();
        assertEquals("Pause", text(session, R.id.btnMedYogaPause));
        idleSeconds(10);
        assertEquals("09:49", text(session, R.id.tvMedYogaCountdown));

        idleSeconds(600);                                                  // the media plays to its end
        waitFor("the done overlay", () -> session.findViewById(R.id.tv_finish_message) != null);
        assertEquals("Meditation finished", text(session, R.id.tv_finish_message));
        waitFor("the saved session", () -> stored("meditations").size() == 1);
        Map<?, ?> saved = (Map<?, ?>) stored("meditations").get(0);
        assertEquals("Calm", saved.get("caption"));
        assertEquals(600, saved.get("length"));
        assertEquals(true, saved.get("is_finish"));

        session.findViewById(R.id.btn_finish_ok).performClick();
        assertTrue(session.isFinishing());
        returnTo(main, session);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition()); // the book tab
    }
}
