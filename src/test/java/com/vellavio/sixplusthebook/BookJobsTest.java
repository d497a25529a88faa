package com.vellavio.sixplusthebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.SharedPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the book tab (a day's seeds, dates, commitments, karma), edit a seed. */
@Config(qualifiers = "w360dp-h1400dp")
public class BookJobsTest extends AppTestBase {

    private static String seed(String token, boolean good, String content, String date, String time, Object... more) {
        List<Object> kv = new ArrayList<>(List.of("content", content, "date", date, "time", time, "virtue_index", 1,
                "virtue_caption", "Share", "mood", 1));
        kv.addAll(List.of(more));
        return String.valueOf(call(good ? "/goodseed/create" : "/badseed/create", token, kv.toArray()).get("id"));
    }

    /**
     * Set by openBook. Tests use it to pause and resume the main screen and to click its menu
     * items.
     */
    private ActivityController<MainActivity> main;

    /** From the launcher (with a stored token it opens the main screen) to the book tab: returns the book once its day is shown. */
    private BookFragment openBook() {
        main = launchMain();
        settle();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        BookFragment book = (BookFragment) main.get().getSupportFragmentManager().findFragmentByTag("book");
        // An empty date label means the day is not filled in yet. The settle after it lets the
        // rest of the day's data arrive before the rows are read.
        waitFor("the book's day", () -> book.getView() != null && !text(book.getView(), R.id.btn_selected_date).isEmpty());
        settle();
        return book;
    }

    /**
     * Takes the last space-separated part as h:m:s, and the first part as a day count when there
     * is more than one part. So "1 days 1:59:55" is 86400 + 3600 + 3540 + 55 = 93595, and
     * "0:00:05" on its own is 5.
     */
    private static long secondsLeft(String shown) { // "1 days 1:59:55"
        String[] p = shown.split(" ");
        String[] hms = p[p.length - 1].split(":");
        return (p.length > 1 ? Long.parseLong(p[0]) * 86400 : 0) + Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    /** Lets the given seconds pass on the screen's clock, one at a time; returns the seconds left then shown on the first commitment. */
    private static long countdownAfter(RecyclerView commitments, int seconds) {
        // The looper clock moves in whole seconds, so a once-a-second countdown should drop by
        // exactly the number of seconds given.
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return secondsLeft(rows(commitments, R.id.tv_commitment_time).get(0));
    }

    /** The day's label: set from a thread of its own after the rows may already show, so it is waited for. */
    private static void dayShown(View book, String day) {
        waitFor("the label " + day, () -> text(book, R.id.btn_selected_date).equals(day.replace("-", "/")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell the tree images apart
    public void dayViewShowsSeedsSessionsCommitmentsTreeAndGoal() throws Exception {
        String token = signIn("bea" + System.nanoTime() + "@example.com");
        String today = LocalDate.now().toString();
        seed(token, true, "Shared my lunch", today, "7:30", "privacy", 1);
        seed(token, true, "Helped a neighbour", today, "13:10", "privacy", 0);
        String bad = seed(token, false, "Shouted at the driver", today, "16:05", "commitment_time", "1-2");
        call("/todo/create", token, "bad_seed_id", bad, "content", "Apologise to the driver", "notice_time", "", "is_notice_loop", false);
        call("/meditation/create", token, "length", 600, "caption", "Morning calm", "is_finish", true, "date", today);
        call("/yoga/create", token, "length", 1800, "caption", "Sun salute", "is_finish", true, "date", today);
        seed(token, true, "Another day", LocalDate.now().minusDays(1).toString(), "9:00");
        SharedPrefs.putValue("goal", "Plant one good seed a day");   // as the last login stored them
        // Six time-block start times as a JSON array. The third one, 12:00, is the block tapped
        // below.
        SharedPrefs.putValue("prefs_six_time", "[\"6:00\",\"9:00\",\"12:00\",\"15:00\",\"18:00\",\"21:00\"]");

        BookFragment book = openBook();
        View v = book.getView();
        RecyclerView list = v.findViewById(R.id.list);
        // The label shows the date with slashes, so the ISO date's dashes are replaced before
        // comparing.
        assertEquals(today.replace("-", "/"), text(v, R.id.btn_selected_date));
        // Today's three seeds in order, then the two sessions with lengths of 600 and 1800 seconds
        // shown as mm:ss. Yesterday's seed must not appear.
        assertEquals(List.of("Shared my lunch", "Helped a neighbour", "Shouted at the driver", "10:00", "30:00"), rows(list, R.id.tv_seed_block_content));
        assertEquals(List.of("Good seed", "Good seed", "Bad seed", "Meditation", "Yoga"), rows(list, R.id.tv_seed_block_type));
        assertEquals(List.of("Share", "Share", "Share", "Morning calm", "Sun salute"), rows(list, R.id.tv_seed_block_caption));
        assertEquals("Plant one good seed a day", text(v, R.id.tv_book_goal));

        // the time blocks: 12:00 shows the seeds planted from 12:00 to 15:00, a second tap all again
        LinearLayout noon = v.findViewById(R.id.ll_blk_time_2);
        assertEquals("12:00", ((TextView) noon.getChildAt(0)).getText().toString().trim());
        // Only the 13:10 seed falls between 12:00 and 15:00. The two sessions were created without
        // a time and stay listed.
        noon.performClick();
        assertEquals(List.of("Helped a neighbour", "10:00", "30:00"), rows(list, R.id.tv_seed_block_content));
        noon.performClick();
        assertEquals(5, rows(list, R.id.tv_seed_block_content).size());

        // the commitment counts down every second, and catches up the time it was paused
        v.findViewById(R.id.btn_commitment_toggle).performClick();
        RecyclerView commitments = v.findViewById(R.id.list_commitment);
        assertEquals(List.of("Apologise to the driver"), rows(commitments, R.id.tv_commitment_content));
        long left = secondsLeft(rows(commitments, R.id.tv_commitment_time).get(0));
        // Expects just under 26 hours, allowing up to a minute between creating the seed and
        // reading the row.
        assertTrue(left > 26 * 3600 - 60 && left <= 26 * 3600);
        assertEquals(left - 3, countdownAfter(commitments, 3));
        main.pause();
        // Both real time and looper time move by about 2 s while the screen is paused, so the
        // pause is covered whichever clock the screen reads.
        Thread.sleep(2100);                                                  // 2 s away from the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.resume();
        long resumed = countdownAfter(commitments, 1);
        // Traced: left - 3 - 1 - 2 - 1 = left - 7. After three ticks, the pause and one more tick,
        // at least seven seconds must be gone from the first value read.
        assertTrue(resumed <= left - 3 - 1 - 2 - 1);
        // If a second timer were running after resume, two seconds would take off four. Exactly
        // two shows that a single countdown is running.
        assertEquals(resumed - 2, countdownAfter(commitments, 2));         // one countdown, as before

        // the tree: the karma score (1 meditation, 1 yoga, 3 good seeds) picks karma_flower_2a, served by the file server
        ImageView tree = v.findViewById(R.id.iv_my_tree);
        // Glide loads in the background; this polls until the loaded drawable has replaced
        // whatever the view showed before.
        waitFor("the tree image", () -> tree.getDrawable() instanceof GlideDrawable);
        Bitmap expected = BitmapFactory.decodeStream(new URL("http://book-server.example/frontend/web/files/karma_flower_2a.png").openStream());
        // The tree is drawn into a 64 by 64 bitmap and compared with the decoded file at the
        // single pixel (4, 4), near the corner.
        Bitmap shown = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        tree.getDrawable().setBounds(0, 0, 64, 64);
        tree.getDrawable().draw(new Canvas(shown));
        // Shifts of 0, 8, 16 and 24 pick the blue, green, red and alpha bytes of each ARGB int,
        // and each byte may differ by up to 3.
        for (int shift = 0; shift < 32; shift += 8) // the same colour, give or take the scaling's rounding
            assertEquals(expected.getPixel(4, 4) >> shift & 0xff, shown.getPixel(4, 4) >> shift & 0xff, 3);
    }

    /** The user's finger: drags the row from the right edge across the full width of the screen, holds, and lets go. */
    private static void swipeAcross(RecyclerView list, int row) {
        // Lays the screen out first so that getChildAt(row) is a laid-out row with real bounds.
        rows(list, R.id.tv_seed_block_content);
        View item = list.getChildAt(row);
        // x0 is the rightmost pixel. The later x of -1 lies just past the left edge, so the finger
        // crosses the whole width.
        float y = item.getTop() + item.getHeight() / 2f, x0 = list.getWidth() - 1;
        long t = SystemClock.uptimeMillis();
        // Each move is {x, ms after the down}: 30 px in at 100 ms, halfway at 400 ms, past the
        // left edge at 800 ms and held there until 1300 ms, then lifted at 1400 ms.
        float[][] moves = {{x0 - 30, 100}, {x0 / 2, 400}, {-1, 800}, {-1, 1300}}; // {x, ms}
        Canvas frame = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing between events lets anything the list does while drawing run as it would on a
        // real screen.
        list.draw(frame); // the screen's frame since the last swipe
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float[] m : moves) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) m[1], MotionEvent.ACTION_MOVE, m[0], y, 0));
            list.draw(frame);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, -1, y, 0));
        list.draw(frame);
        opened(); // the row slides back meanwhile
    }

    /** Lets an overlay's opening animation run its course. */
    private static void opened() {
        // 500 ms of looper time lets animations timed on the main looper finish; settle then lets
        // any loads they start come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    private static SeedNewGoodFragment editForm(BookFragment book) {
        // The edit form is found in the book's parent manager by its tag, for good and bad seeds
        // alike.
        return (SeedNewGoodFragment) book.getParentFragmentManager().findFragmentByTag("fragment_seed_edit");
    }

    @Test
    public void swipingASeedAcrossEditsItOnTheServer() {
        String token = signIn("bea" + System.nanoTime() + "@example.com");
        String today = LocalDate.now().toString();
        String good = seed(token, true, "Shared my lunch", today, "7:30", "privacy", 1);
        String bad = seed(token, false, "Shouted at the driver", today, "16:05", "commitment_time", "1-2");
        call("/todo/create", token, "bad_seed_id", bad, "content", "Apologise to the driver", "notice_time", "", "is_notice_loop", false);
        BookFragment book = openBook();
        RecyclerView list = book.getView().findViewById(R.id.list);

        // the form's Up goes back to the book, nothing sent
        swipeAcross(list, 0);
        assertTrue(book.isHidden());
        // Clicking home on the activity stands in for the toolbar's Up. The book shows again and
        // the row keeps its old text.
        shadowOf(main.get()).clickMenuItem(android.R.id.home);
        settle();
        assertTrue(!book.isHidden());
        assertEquals("Shared my lunch", rows(list, R.id.tv_seed_block_content).get(0));

        swipeAcross(list, 0);
        assertTrue(book.isHidden());
        View form = editForm(book).getView();
        assertEquals("Edit seed", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Shared my lunch", text(form, R.id.et_seed_content));
        ((EditText) form.findViewById(R.id.et_seed_content)).setText("Shared my lunch with Tom");
        // Mood 3 is checked on the server at the end of the test.
        form.findViewById(R.id.ibtn_seed_mood_3).performClick();
        shadowOf(main.get()).clickMenuItem(R.id.action_check);
        waitFor("the book again", () -> !book.isHidden() && rows(list, R.id.tv_seed_block_content).get(0).equals("Shared my lunch with Tom"));

        // the bad seed: the same form, shown again for it
        swipeAcross(list, 1);
        form = editForm(book).getView();
        assertEquals("Shouted at the driver", text(form, R.id.et_seed_content));
        // The public checkbox is hidden when the bad seed is edited.
        assertEquals(View.GONE, form.findViewById(R.id.cbox_seed_public).getVisibility());
        ((EditText) form.findViewById(R.id.et_seed_content)).setText("Shouted at the bus driver");
        shadowOf(main.get()).clickMenuItem(R.id.action_check);
        waitFor("the book again", () -> !book.isHidden() && rows(list, R.id.tv_seed_block_content).get(1).equals("Shouted at the bus driver"));

        // the server changed the same two seeds, kept their day, time and the bad seed's commitment
        List<?> stored = (List<?>) call("/seed", token, "date", today).get("seeds");
        // Still two seeds: the edits changed the existing seeds rather than adding new ones, and
        // their ids match the ones created above.
        assertEquals(2, stored.size());
        Map<?, ?> first = (Map<?, ?>) stored.get(0), second = (Map<?, ?>) stored.get(1);
        // In this reply, type 1 is the good seed and type 2 the bad one. The ids, times and types
        // are unchanged, and the content and mood are as edited.
        assertEquals(List.of(good, "Shared my lunch with Tom", 3, "7:30", 1), List.of(first.get("id"), first.get("content"), first.get("mood"), first.get("local_time"), first.get("type")));
        assertEquals(List.of(bad, "Shouted at the bus driver", "16:05", 2), List.of(second.get("id"), second.get("content"), second.get("local_time"), second.get("type")));
        assertEquals(1, ((List<?>) call("/seed", token, "date", today).get("todos")).size());
    }

    private static void tapNext(View book) {
        book.findViewById(R.id.btn_date_next).performClick();
    }

    @Test
    public void datesMoveBetweenTheServersDatesAndThePickerLoadsThePickedDate() {
        String token = signIn("bea" + System.nanoTime() + "@example.com");
        LocalDate now = LocalDate.now();
        String[] days = {now.toString(), now.minusDays(2).toString(), now.minusDays(5).toString()};
        seed(token, true, "Today's seed", days[0], "7:30");
        seed(token, true, "Older seed", days[1], "8:30");
        seed(token, true, "Oldest seed", days[2], "9:30");
        BookFragment book = openBook();
        View v = book.getView();
        RecyclerView list = v.findViewById(R.id.list);
        assertEquals(List.of("Today's seed"), rows(list, R.id.tv_seed_block_content));
        // No date is later than today, so the control for a later date is hidden.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_date_last).getVisibility());

        // Next moves to the next older date that has seeds: from today to days[1], two days back,
        // skipping the empty day in between.
        tapNext(v);
        waitFor("the older day", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Older seed")));
        dayShown(v, days[1]);
        // next day twice: the second tap comes while the last date loads (its progress dialog put away), so the button is still shown
        tapNext(v);
        // Cancels the loading dialog from the first tap so the second tap arrives while that load
        // is still running.
        ShadowDialog.getLatestDialog().cancel();
        tapNext(v);
        // The second tap goes past the oldest date the account has, so the no-data toast shows;
        // the first tap's load still brings in the oldest day.
        assertEquals(v.getContext().getString(R.string.text_no_data), ShadowToast.getTextOfLatestToast());
        waitFor("the oldest day", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Oldest seed")));
        dayShown(v, days[2]); // the label and the arrows are set together, after the rows may show
        // On the oldest date the next control is hidden.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_date_next).getVisibility());
        v.findViewById(R.id.btn_date_last).performClick();
        waitFor("back to the older day", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Older seed")));

        // the picker lists the dates oldest first, marks the shown one, and loads the one picked
        v.findViewById(R.id.btn_selected_date).performClick();
        opened();
        View picker = book.getParentFragmentManager().findFragmentByTag("date_picker").getView();
        ListView dates = picker.findViewById(R.id.lv_date_picker);
        // Laying out the window through the book's list also lays out the picker, so its ListView
        // has child rows to read.
        rows(list, R.id.tv_seed_block_content);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < dates.getChildCount(); i++) shown.add(((TextView) dates.getChildAt(i)).getText().toString());
        // Listed oldest first: days[2], days[1], days[0], with slashes like the label.
        assertEquals(List.of(days[2].replace("-", "/"), days[1].replace("-", "/"), days[0].replace("-", "/")), shown);
        // Position 1 is days[1], the day shown when the picker opened.
        assertEquals(1, dates.getCheckedItemPosition());
        // Item 0 is the oldest date; it is loaded only after OK is pressed.
        dates.performItemClick(dates.getChildAt(0), 0, 0);
        picker.findViewById(R.id.btn_date_ok).performClick();
        waitFor("the picked day", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Oldest seed")));
        dayShown(v, days[2]);
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_date_next).getVisibility());

        v.findViewById(R.id.btn_selected_date).performClick();
        opened();
        View again = book.getParentFragmentManager().findFragmentByTag("date_picker").getView();
        // The oldest day is shown now, so the check has moved to position 0.
        assertEquals(0, ((ListView) again.findViewById(R.id.lv_date_picker)).getCheckedItemPosition());
        again.findViewById(R.id.btn_date_today).performClick();
        waitFor("today again", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Today's seed")));

        // this account has no commitments: the toggle says so
        v.findViewById(R.id.btn_commitment_toggle).performClick();
        assertEquals(v.getContext().getString(R.string.book_no_commitment),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tappingTheBookTabAgainKeepsItsDates() {
        String token = signIn(newAccount("bea"));
        seed(token, true, "Today's seed", LocalDate.now().toString(), "7:30");
        seed(token, true, "Older seed", LocalDate.now().minusDays(2).toString(), "8:30");
        BookFragment book = openBook();
        View v = book.getView();
        RecyclerView list = v.findViewById(R.id.list);
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        tapNext(v);
        waitFor("the older day", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Older seed")));
        v.findViewById(R.id.btn_selected_date).performClick();
        opened();
        book.getParentFragmentManager().findFragmentByTag("date_picker").getView().findViewById(R.id.btn_date_today).performClick();
        waitFor("today again", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Today's seed")));
    }

    @Test
    public void aSeedPlantedOnTheSeedTabShowsWhenTheBookIsShownAgain() {
        String token = signIn("bea" + System.nanoTime() + "@example.com");
        seed(token, true, "Yesterday's seed", LocalDate.now().minusDays(1).toString(), "7:30");
        BookFragment book = openBook();
        RecyclerView list = book.getView().findViewById(R.id.list);
        // The book opens on yesterday, the account's only day with a seed, before today's seed
        // exists.
        assertEquals(List.of("Yesterday's seed"), rows(list, R.id.tv_seed_block_content));

        TabLayout tabs = main.get().findViewById(R.id.tabs);
        // Tab 2 holds the seed menu; its good button opens the form looked up below.
        tabs.getTabAt(2).select();
        settle();
        FragmentManager fm = main.get().getSupportFragmentManager();
        fm.findFragmentByTag("seed_new").getView().findViewById(R.id.btn_seed_menu_good).performClick();
        settle();
        View form = fm.findFragmentByTag("seed_new_good").getView();
        ((EditText) form.findViewById(R.id.et_seed_content)).setText("Carried her bags");
        form.findViewById(R.id.btn_seed_virtue).performClick();
        opened();
        // Lays out the window so the virtue menu that just opened has bounds before its button is
        // clicked.
        rows(list, R.id.tv_seed_block_content);
        fm.findFragmentByTag("seed_virtue_menu").getView().findViewById(R.id.btn_virtue_kind).performClick();
        settle();
        shadowOf(main.get()).clickMenuItem(R.id.action_check);
        // A MessageFragment appearing marks the planting as done; the server is then asked
        // directly whether today now has one seed.
        waitFor("the planted message", () -> fm.getFragments().stream().anyMatch(f -> f instanceof MessageFragment));
        assertEquals(1, ((List<?>) call("/seed", token, "date", LocalDate.now().toString()).get("seeds")).size());

        tabs.getTabAt(1).select();
        // Back on the book, today's date and its new seed must show without any manual reload.
        waitFor("the book shows today", () -> rows(list, R.id.tv_seed_block_content).equals(List.of("Carried her bags")));
        dayShown(book.getView(), LocalDate.now().toString());
    }
}
