/*
 * Robolectric tests that drive the new-seed screens for meditation, yoga, full-moon and custom
 * sessions through their buttons, pickers and search, then check what each screen shows, which
 * intent the start button launches and what the server stores afterwards. openSeedMenu signs in a
 * fresh account and sets the token field that stored() and call() later use to read server state,
 * so every test that inspects saved sessions must go through it or set token itself. Robolectric
 * records started activities but never runs them, so startedSession builds the session screen from
 * the recorded intent and registers media lengths first. Time in a session moves only when the
 * main looper is idled. The last tests cover purchase state when billing cannot answer, and
 * downloads through the shadow DownloadManager and its completion broadcast.
 */
package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.DateUtils;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: meditation, yoga, full moon and custom sessions; media purchase (unpaid) and download. */
public class MedYogaJobsTest extends AppTestBase {

    /**
     * Joined to a media file name, this gives the exact source string under which
     * ShadowMediaPlayer media info or exceptions are registered; the player finds nothing under
     * any other spelling.
     */
    private static final String FILES = "http://server.example/frontend/web/files/";

    /**
     * Set by openSeedMenu, or directly by a test that launches through its own controller;
     * stored() and call() send it, so reading server state before it is set asks as no one.
     */
    private String token;

    /** Today's sessions of one kind ("meditations" or "yogas") as the server stored them. */
    private List<?> stored(String kind) {
        // Asks the server again on each call, which is why tests wrap it in waitFor while a save
        // is still on its way.
        return (List<?>) call("/seed", token).get(kind);
    }

    /** Signs in, launches the app and opens the new-seed tab. */
    private FragmentActivity openSeedMenu() {
        // The nanoTime suffix gives each test a new account, so sessions and purchases from
        // earlier tests never show up in counts such as stored("meditations").size() == 1.
        String account = "mia" + System.nanoTime() + "@example.com";
        token = signIn(account);
        FragmentActivity main = (FragmentActivity) launch();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        return main;
    }

    /**
     * Returns null when no fragment with that tag was added after the click; callers then fail on
     * getView().
     */
    private static Fragment tap(FragmentActivity main, int buttonId, String tag) {
        main.findViewById(buttonId).performClick();
        settle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The latest dialog may already be dismissed or be a ProgressDialog; returning null unless an
     * AlertDialog is showing lets assertNull(shownDialog()) mean that the click opened no
     * question.
     */
    private static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String shownMessage() {
        AlertDialog d = shownDialog();
        // An empty string when no dialog is up makes a missing dialog fail as a text mismatch
        // instead of a NullPointerException.
        return d == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Sets the shown h:m:s dialog (hours only where it has them) and taps OK. */
    private static void setTime(int h, int m, int s) {
        AlertDialog d = shownDialog();
        // A negative h skips the hour picker, for the m:s prepare dialogs; for example setTime(-1,
        // 1, 5) shows "01:05" and later puts 65 in the prepare extra.
        if (h >= 0) ((NumberPicker) d.findViewById(R.id.np_hour)).setValue(h);
        ((NumberPicker) d.findViewById(R.id.np_minutes)).setValue(m);
        ((NumberPicker) d.findViewById(R.id.np_seconds)).setValue(s);
        // The positive button is what applies the picked values; settle then lets the button
        // labels update before they are read.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The given text of each child of the list (pager or rows), laid out as on screen. */
    private static List<String> shown(ViewGroup list, int textId) {
        // Measuring and laying out the whole window at 480x800 is what makes the pager and
        // RecyclerView attach their item views; the names are read from the attached children.
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), textId));
        return names;
    }

    private static void idleSeconds(int s) {
        // Advances the main looper clock by s seconds and runs everything that falls due, so each
        // countdown check below is exact to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /** The session screen the start button opened, with its media ready to play as the device's player would. */
    private static ActivityMedYoga startedSession(ShadowActivity.IntentForResult started, String source, int seconds) {
        // Registered before the activity is built so the player finds a length for the source;
        // seconds are turned into milliseconds, e.g. 600 gives 600000 and a countdown starting at
        // "10:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        // setup() takes the session screen through create, start and resume with the intent the
        // start button produced, so every extra it carries is what the session reads.
        ActivityMedYoga session = Robolectric.buildActivity(ActivityMedYoga.class, started.intent).setup().get();
        TextureView surface = session.findViewById(R.id.texture_view_med_yoga);
        // The session waits for its texture surface; invoking the listener with a new 480x480
        // SurfaceTexture gives it one, as the view would on a device.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 480, 480);
        // Runs the work the surface callback posted, so the player is prepared and the first
        // countdown value is on screen before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    /**
     * The finished session screen hands its result to the screen that started it, as the system does. (Handed to that
     * fragment here: the wall's location request, which Robolectric never answers, sits first in the fragment manager's
     * queue of launched requests and would take this result.)
     */
    private static void returnTo(FragmentActivity main, Activity session) {
        // Only the result code is carried over; the data intent is null, and the fragment tagged
        // new_med_yoga must still be in the manager or this throws.
        main.getSupportFragmentManager().findFragmentByTag("new_med_yoga").onActivityResult(5, shadowOf(session).getResultCode(), null);
        settle();
    }

    @Test
    public void meditationScreenShowsMediaTimesAndThemeAndStartsTheSession() {
        FragmentActivity main = openSeedMenu();
        View screen = tap(main, R.id.btn_seed_menu_med, "new_med_yoga").getView();
        // Both pages are attached after layout, so the list holds every meditation the pager
        // offers, in page order.
        assertEquals(List.of("Breath Meditation", "Kindness Meditation"), shown(screen.findViewById(R.id.vp_med_yoga), R.id.tv_name));
        assertEquals("0:10:00", text(screen, R.id.btn_length_time));   // the media's own length
        screen.findViewById(R.id.btn_length_time).performClick();
        assertNull(shownDialog());                                        // ... is not changed

        screen.findViewById(R.id.btn_prepare_time).performClick();
        // Hours are skipped: 1 minute 5 seconds is shown as "01:05" and sent as 65 in the prepare
        // extra.
        setTime(-1, 1, 5);
        assertEquals("01:05", text(screen, R.id.btn_prepare_time));
        ((EditText) screen.findViewById(R.id.et_med_yoga_theme)).setText("Calm mind");
        // The count is the theme's length over the 20-character limit; "Calm mind" has 9
        // characters.
        assertEquals("9/20", text(screen, R.id.tv_med_yoga_word_count));

        ((ViewPager) screen.findViewById(R.id.vp_med_yoga)).setCurrentItem(1);
        // Moving to the second page switches the length to that media's 15 minutes, sent below as
        // 900 seconds.
        assertEquals("0:15:00", text(screen, R.id.btn_length_time));

        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityMedYoga.class.getName(), started.intent.getComponent().getClassName());
        // The media extra is the id of the selected page, the second meditation, not the first.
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
        // Three seconds of preparation run before the media's own countdown starts.
        setTime(-1, 0, 3);
        ((EditText) screen.findViewById(R.id.et_med_yoga_theme)).setText("Calm");
        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The source is the first page's file, since that page is still selected; 600 seconds
        // gives a ten-minute session.
        ActivityMedYoga session = startedSession(started, FILES + "med_breath.mp3", 600);

        // During preparation the countdown shows the prepare time, not the media's length.
        assertEquals("00:03", text(session, R.id.tvMedYogaCountdown));   // prepare countdown
        idleSeconds(1);
        assertEquals("00:02", text(session, R.id.tvMedYogaCountdown));
        // The SoundPool is private to the session screen, so it is read by reflection to ask the
        // shadow what it played.
        Object sounds = ReflectionHelpers.getField(session, "soundPool");
        assertFalse(shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.sound_ding));
        // Four seconds in all: three of preparation, then one of the session, hence "09:59" and
        // the first ding at the switch.
        idleSeconds(3);
        assertEquals("09:59", text(session, R.id.tvMedYogaCountdown));   // the session itself
        assertTrue(shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.sound_ding));

        session.findViewById(R.id.btnMedYogaPause).performClick();
        assertEquals("Continue", text(session, R.id.btnMedYogaPause));
        // While paused five idle seconds leave the countdown where it was.
        idleSeconds(5);
        assertEquals("09:59", text(session, R.id.tvMedYogaCountdown));
        session.findViewById(R.id.btnMedYogaPause).performClick();
        assertEquals("Pause", text(session, R.id.btnMedYogaPause));
        idleSeconds(10);
        // Ten seconds after resuming, 09:59 becomes 09:49.
        assertEquals("09:49", text(session, R.id.tvMedYogaCountdown));

        // Six hundred seconds is more than is left, so the player reaches its end and the session
        // finishes on its own.
        idleSeconds(600);                                                  // the media plays to its end
        waitFor("the done overlay", () -> session.findViewById(R.id.tv_finish_message) != null);
        assertEquals("Meditation finished", text(session, R.id.tv_finish_message));
        // One ding when the session began and one at its end make two.
        assertEquals(2, shadowOf((android.media.SoundPool) sounds).getResourcePlaybacks(R.raw.sound_ding).size()); // and at the end
        waitFor("the saved session", () -> stored("meditations").size() == 1);
        Map<?, ?> saved = (Map<?, ?>) stored("meditations").get(0);
        assertEquals("Calm", saved.get("caption"));
        // The stored length is the full media length in seconds, not the time actually counted
        // down.
        assertEquals(600, saved.get("length"));
        assertEquals(true, saved.get("is_finish"));

        session.onBackPressed();                                           // back on the done screen closes it as OK does
        assertTrue(session.isFinishing());
        settle();
        // Settling after the back press and still finding one row shows that closing the done
        // screen does not save the session again.
        assertEquals(1, stored("meditations").size());                     // and saves nothing more
        returnTo(main, session);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition()); // the book tab
    }

    @Test
    public void yogaSessionLeftEarlyIsSavedUnfinishedAndClosesTheScreen() {
        FragmentActivity main = openSeedMenu();
        Fragment yoga = tap(main, R.id.btn_seed_menu_yoga, "new_med_yoga");
        View screen = yoga.getView();
        // The yoga button opens the same fragment tag as meditation, now listing the yogas.
        assertEquals(List.of("Morning Yoga", "Evening Yoga"), shown(screen.findViewById(R.id.vp_med_yoga), R.id.tv_name));

        // search among the yogas: the tapped result's page is selected
        MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search view exists only once the item is expanded; submitting the query then shows
        // its results.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("evening", true);
        settle();
        // Results live in a child fragment of the yoga screen, tagged wall_result.
        RecyclerView results = yoga.getChildFragmentManager().findFragmentByTag("wall_result").getView().findViewById(R.id.recycler_view);
        // Polled because results arrive after a server call; shown() lays the rows out each time
        // it is asked.
        waitFor("the result", () -> shown(results, R.id.tv_caption).equals(List.of("Evening Yoga")));
        results.getChildAt(0).performClick();
        settle();
        // Tapping the result selects page 1, whose media lasts 20 minutes.
        assertEquals("0:20:00", text(screen, R.id.btn_length_time));
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.vp_med_yoga)).getCurrentItem());
        ((ViewPager) screen.findViewById(R.id.vp_med_yoga)).setCurrentItem(0);

        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The default is true, so reading false proves the extra is really set to false for yoga.
        assertFalse(started.intent.getBooleanExtra("is_med", true));
        ActivityMedYoga session = startedSession(started, FILES + "yoga_morning.mp3", 900);
        // No prepare time was chosen, so the countdown starts straight at the media's 15 minutes.
        assertEquals("15:00", text(session, R.id.tvMedYogaCountdown));
        idleSeconds(61);
        // 61 seconds from 15:00 leaves 13:59.
        assertEquals("13:59", text(session, R.id.tvMedYogaCountdown));

        // Leaving mid-session both saves the yoga as unfinished and closes the session screen.
        session.findViewById(R.id.btnMedYogaExit).performClick();
        waitFor("the screen closed", session::isFinishing);
        Map<?, ?> saved = (Map<?, ?>) stored("yogas").get(0);
        assertEquals("Morning Yoga", saved.get("caption"));
        assertEquals(false, saved.get("is_finish"));
        // A yoga is stored only under yogas, never among meditations.
        assertTrue(stored("meditations").isEmpty());
        returnTo(main, session);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("new_med_yoga")); // back on the new-seed menu
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("seed_new").isVisible());
    }

    @Test
    public void mediaThatCannotBeOpenedOrFailsWhilePlayingEndsTheSessionSavedUnfinished() {
        FragmentActivity main = openSeedMenu();
        View screen = tap(main, R.id.btn_seed_menu_yoga, "new_med_yoga").getView();
        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        // Registered after the tap but before the session is built, so opening the morning file
        // throws when the player sets its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES + "yoga_morning.mp3"), new IOException("unreachable"));
        ActivityMedYoga session = startedSession(shadowOf(main).getNextStartedActivityForResult(), FILES + "yoga_evening.mp3", 1200); // the morning's fails, the evening's plays
        waitFor("the screen closed", session::isFinishing);
        waitFor("the saved session", () -> stored("yogas").size() == 1);
        assertEquals(false, ((Map<?, ?>) stored("yogas").get(0)).get("is_finish"));

        ((ViewPager) screen.findViewById(R.id.vp_med_yoga)).setCurrentItem(1);
        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        ActivityMedYoga next = startedSession(shadowOf(main).getNextStartedActivityForResult(), FILES + "yoga_evening.mp3", 1200);
        idleSeconds(61);
        // 61 seconds from the evening media's 20 minutes leaves 18:59.
        assertEquals("18:59", text(next, R.id.tvMedYogaCountdown));
        // Fires the player's error listener directly, as a player that fails during playback
        // would.
        shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(next, "mediaPlayer")).invokeErrorListener(1, -1004); // the device's player fails
        waitFor("the screen closed", next::isFinishing);
        waitFor("the saved session", () -> stored("yogas").size() == 2);
        // The second row, from the failed playback, is also stored unfinished.
        assertEquals(false, ((Map<?, ?>) stored("yogas").get(1)).get("is_finish"));
    }

    @Test
    public void fullMoonButtonsSetTimesStartItsSessionAndUpGoesBack() {
        FragmentActivity main = openSeedMenu();
        View screen = tap(main, R.id.btn_seed_menu_fullmoon, "new_fullmoon").getView();
        // The activity's action bar shows the full-moon title while this fragment is open.
        assertEquals(main.getString(R.string.title_new_fullmoon), ((AppCompatActivity) main).getSupportActionBar().getTitle());
        screen.findViewById(R.id.btn_fullmoon_prepare_time).performClick();
        setTime(-1, 0, 10);
        screen.findViewById(R.id.btn_fullmoon_length_time).performClick();
        // Zero hours, 30 minutes and no seconds give a length of 1800 seconds.
        setTime(0, 30, 0);
        screen.findViewById(R.id.btn_start_fullmoon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityMedYoga.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("is_fullmoon", false));
        // The media extra carries the full-moon media id, not a meditation's.
        assertEquals("201", started.intent.getStringExtra("media"));
        assertEquals(10, started.intent.getIntExtra("prepare", 0));
        assertEquals(1800, started.intent.getIntExtra("length", 0));

        // Up in the action bar closes the full-moon screen.
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("new_fullmoon"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("seed_new").isVisible());
        // An empty back stack shows the new-seed menu is shown again without leaving entries
        // behind.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // No observer is left on the system settings URI once the full-moon screen has gone.
        assertTrue(shadowOf(main.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty()); // the volume watch is gone
    }

    @Test
    public void fullMoonButtonsShowTheChosenTimes() {
        View screen = tap(openSeedMenu(), R.id.btn_seed_menu_fullmoon, "new_fullmoon").getView();
        // Two rounds check that a second choice replaces the first: i = 0 shows "00:10" and
        // "0:30:00", i = 1 shows "01:10" and "1:30:00".
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.btn_fullmoon_prepare_time).performClick();
            setTime(-1, i, 10);
            screen.findViewById(R.id.btn_fullmoon_length_time).performClick();
            setTime(i, 30, 0);
            assertEquals("0" + i + ":10", text(screen, R.id.btn_fullmoon_prepare_time));
            assertEquals(i + ":30:00", text(screen, R.id.btn_fullmoon_length_time));
        }
    }

    @Test
    public void fullMoonSearchShowsItsResults() {
        Fragment moon = tap(openSeedMenu(), R.id.btn_seed_menu_fullmoon, "new_fullmoon");
        MenuItem search = ((Toolbar) moon.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("breath", true);
        settle();
        RecyclerView results = moon.getChildFragmentManager().findFragmentByTag("wall_result").getView().findViewById(R.id.recycler_view);
        // Searching from the full-moon screen finds a meditation, so these results are not limited
        // to full-moon media.
        waitFor("the result", () -> shown(results, R.id.tv_caption).equals(List.of("Breath Meditation")));
    }

    /**
     * The custom form is reached only through the yoga screen's custom time button.
     */
    private Fragment openCustomYoga(FragmentActivity main) {
        tap(main, R.id.btn_seed_menu_yoga, "new_med_yoga").getView().findViewById(R.id.btn_set_custom_time).performClick();
        settle();
        return main.getSupportFragmentManager().findFragmentByTag("new_custom_med_yoga");
    }

    @Test
    public void customYogaWithTooShortALengthIsSavedAsAOneMinuteYoga() {
        FragmentActivity main = openSeedMenu();
        View form = openCustomYoga(main).getView();
        // A new custom session starts at one minute.
        assertEquals("0:01:00", text(form, R.id.btn_length_time));
        form.findViewById(R.id.btn_length_time).performClick();
        // Twenty seconds is below the minimum, so the button keeps showing one minute and the
        // saved length is 60.
        setTime(0, 0, 20);                                                // too short: a session lasts a minute at least
        assertEquals("0:01:00", text(form, R.id.btn_length_time));
        ((EditText) form.findViewById(R.id.et_med_yoga_custom_theme_text)).setText("Stretch");
        // "Stretch" has 7 of the 20 characters allowed.
        assertEquals("7/20", text(form, R.id.tv_med_yoga_custom_theme_text_count));
        form.findViewById(R.id.btn_start_med_yoga).performClick();

        // A custom session plays no media, so starting it shows the done overlay in the main
        // activity straight away.
        waitFor("the done overlay", () -> main.findViewById(R.id.tv_finish_message) != null);
        assertEquals("Yoga finished", text(main, R.id.tv_finish_message));
        Map<?, ?> saved = (Map<?, ?>) stored("yogas").get(0);
        assertEquals("Stretch", saved.get("caption"));
        assertEquals(60, saved.get("length"));
        assertEquals(true, saved.get("is_finish"));
        assertTrue(stored("meditations").isEmpty());
        // OK on the done overlay goes to the book tab, as a finished media session does.
        main.findViewById(R.id.btn_finish_ok).performClick();
        settle();
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition()); // the book tab
    }

    @Test
    public void aCustomYogaFormTurnedIsStillSavedAsAYoga() {
        // The account is set up here by hand because the test needs the ActivityController from
        // launchMain to recreate the activity.
        token = signIn("mia" + System.nanoTime() + "@example.com");
        ActivityController<MainActivity> screen = launchMain();
        settle();
        ((TabLayout) screen.get().findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        openCustomYoga(screen.get());
        // Recreating the activity rebuilds its fragments, so the form is looked up again by its
        // tag on the new activity.
        screen.recreate(); // the screen turns
        settle();
        FragmentActivity main = screen.get();
        View form = main.getSupportFragmentManager().findFragmentByTag("new_custom_med_yoga").getView();
        ((EditText) form.findViewById(R.id.et_med_yoga_custom_theme_text)).setText("Turned stretch");
        form.findViewById(R.id.btn_start_med_yoga).performClick();
        waitFor("the done overlay", () -> main.findViewById(R.id.tv_finish_message) != null);
        assertEquals("Yoga finished", text(main, R.id.tv_finish_message));
        assertEquals("Turned stretch", ((Map<?, ?>) stored("yogas").get(0)).get("caption"));
    }

    @Test
    public void customYogaOfflineIsStoredAsAYoga() throws Exception {
        FragmentActivity main = openSeedMenu();
        View form = openCustomYoga(main).getView();
        ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline, and the session is kept locally
        // instead of sent.
        shadowOf(net).setActiveNetworkInfo(null);                          // the device goes offline
        ((EditText) form.findViewById(R.id.et_med_yoga_custom_theme_text)).setText("Offline stretch");
        form.findViewById(R.id.btn_start_med_yoga).performClick();
        waitFor("the done overlay", () -> main.findViewById(R.id.tv_finish_message) != null);

        // the day as the app answers it offline
        JSONObject day = new JSONObject(OfflineSyncManager.getInstance().localResponse("http://api.example:8080/seed",
                new JSONObject().put("date", DateUtils.today()), null));
        assertEquals(1, day.getJSONArray("yogas").length());
        assertEquals("Offline stretch", day.getJSONArray("yogas").getJSONObject(0).getString("caption"));
        // The offline copy also keeps the custom yoga out of the meditations list.
        assertEquals(0, day.getJSONArray("meditations").length());
    }

    @Test
    public void pricedMediaShowsItsPriceBillingAnswersUnpaidAndBoughtMediaAreOwned() {
        FragmentActivity main = openSeedMenu();
        View screen = tap(main, R.id.btn_seed_menu_med, "new_med_yoga").getView();
        // No billing service is registered on the device, so opening the screen shows this toast.
        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
        // The first meditation is free, so its purchase row stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_purchase).getVisibility());   // a free media is owned
        ((ViewPager) screen.findViewById(R.id.vp_med_yoga)).setCurrentItem(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_purchase).getVisibility());
        // The price text may carry spacing around it, hence the trim.
        assertEquals("2", text(screen, R.id.tv_price).trim());
        assertEquals("Wishing well to yourself and others.", text(screen, R.id.tv_intro));

        screen.findViewById(R.id.btn_buy).performClick();
        // Without billing, tapping buy shows this message and nothing is bought.
        assertEquals("This item cannot be bought now.", shownMessage());
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(AppPrefs.getInstance().isPurchased("102"));
        // The server still marks this item unbought in the media groups its enter answer returns.
        assertEquals(false, ((Map<?, ?>) ((List<?>) ((List<?>) call("/enter", token).get("medias")).get(0)).get(1)).get("is_buy"));

        // bought on another device: the server has it, and the next start marks it owned
        call("/media/buy", token, "media_id", "102");
        FragmentActivity again = (FragmentActivity) launch();
        ((TabLayout) again.findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        View next = tap(again, R.id.btn_seed_menu_med, "new_med_yoga").getView();
        ((ViewPager) next.findViewById(R.id.vp_med_yoga)).setCurrentItem(1);
        // The new launch reads ownership from the server, so the purchase row is hidden although
        // no billing ran here.
        assertEquals(View.GONE, next.findViewById(R.id.ll_purchase).getVisibility());
        assertTrue(AppPrefs.getInstance().isPurchased("102"));
    }

    @Test
    public void downloadedMediaIsPlayedFromItsLocalCopy() throws Exception {
        FragmentActivity main = openSeedMenu();
        View screen = tap(main, R.id.btn_seed_menu_med, "new_med_yoga").getView();
        View download = screen.findViewById(R.id.btn_media_download);
        // The first meditation has no local copy yet, so the download button shows.
        assertEquals(View.VISIBLE, download.getVisibility());
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // With an earlier request queued, the app's own request gets a non-zero id, so the > 0
        // check below proves it was recorded; 0 means no download.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://example.com/earlier"))); // ids start at 1 on a device
        // With the permission already granted the click downloads at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.performClick();
        assertTrue(AppPrefs.getInstance().getDownloadId() > 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        // the system's download manager fetches the file and reports it done
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(AppPrefs.getInstance().getDownloadId()));
        assertEquals("http://server.example/sixbook/frontend/web/files/med_breath.mp3", request.getUri().toString());
        byte[] served;
        // Reads the file as the test server serves it, so its bytes can be compared with the local
        // copy.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            served = in.readAllBytes();
        }
        // Writes the bytes where the app asked the download to go, as the system would.
        Files.write(new File(request.getDestination().getPath()).toPath(), served);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is what makes the app check the request's status and store the
        // local path.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle();
        assertEquals("Done", shownMessage());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))); // released
        // The saved id goes back to 0 once the download is handled.
        assertEquals(0, AppPrefs.getInstance().getDownloadId());
        assertEquals(View.GONE, download.getVisibility());
        String local = AppPrefs.getInstance().getLocalMediaUrl("med_breath.mp3");
        // The stored local path holds exactly the served bytes.
        assertTrue(Arrays.equals(served, Files.readAllBytes(new File(local).toPath())));

        // the session plays the local copy (the player knows no other source here)
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.btn_start_med_yoga).performClick();
        // Media info exists only for the local path, so a countdown that moves proves the session
        // opened the local copy.
        ActivityMedYoga session = startedSession(shadowOf(main).getNextStartedActivityForResult(), local, 600);
        idleSeconds(1);
        // No prepare time was set, so one second takes 10:00 to 09:59.
        assertEquals("09:59", text(session, R.id.tvMedYogaCountdown));
    }

    @Test
    public void anInterruptedPermissionQuestionStartsNoDownloadAndACancelledDownloadReleasesItsReceiver() {
        FragmentActivity main = openSeedMenu();
        Fragment screen = tap(main, R.id.btn_seed_menu_med, "new_med_yoga");
        View download = screen.getView().findViewById(R.id.btn_media_download);
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);

        // the permission question is interrupted: the system answers with no permissions and no results
        download.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Empty name and result arrays are how the system answers a request that was interrupted.
        Intent none = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[0])
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[0]);
        for (int i = 0; i < 2; i++) // the wall's location question was asked first and is answered first
            shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, none);
        settle();
        // No download id was saved and the screen stays open after the empty answer.
        assertEquals(0, AppPrefs.getInstance().getDownloadId());
        assertTrue(screen.isVisible());

        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://example.com/earlier"))); // ids start at 1 on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.performClick();
        // A started download registers a receiver for the completion broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        ShadowDialog.getLatestDialog().cancel();                          // the user cancels the download
        settle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // Cancelling also clears the saved id back to 0.
        assertEquals(0, AppPrefs.getInstance().getDownloadId());
    }

    @Test
    public void cancellingTheLoadingDialogJustClosesIt() {
        // the Play Store is there but its billing service has not answered yet
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(billing);
        packages.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        FragmentActivity main = openSeedMenu();
        Fragment screen = tap(main, R.id.btn_seed_menu_med, "new_med_yoga");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());

        // Cancelling the loading dialog should neither open an error dialog nor close the screen.
        loading.cancel();
        settle();
        assertFalse(loading.isShowing());
        assertNull(shownDialog());                                        // no error dialog
        assertTrue(screen.isVisible());                                   // and the screen stays
    }
}
