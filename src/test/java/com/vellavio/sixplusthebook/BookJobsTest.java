package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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

    private static Map<?, ?> call(String path, String token, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return (Map<?, ?>) server.handle(path, body, new HashMap<>());
    }

    private static String seed(String token, boolean good, String content, String date, String time, Object... more) {
        List<Object> kv = new ArrayList<>(List.of("content", content, "date", date, "time", time, "virtue_index", 1,
                "virtue_caption", "Share", "mood", 1));
        kv.addAll(List.of(more));
        return String.valueOf(call(good ? "/goodseed/create" : "/badseed/create", token, kv.toArray()).get("id"));
    }

    /** Lays the screen out (as a frame would) and returns the text of the given view in each row of the list. */
    private static List<String> rows(RecyclerView list, int textId) {
        View screen = list.getRootView();
        int w = list.getResources().getDisplayMetrics().widthPixels, h = list.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ActivityController<MainActivity> main;

    /** From the launcher (with a stored token it opens the main screen) to the book tab: returns the book once its day is shown. */
    private BookFragment openBook() {
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        settle();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        BookFragment book = (BookFragment) main.get().getSupportFragmentManager().findFragmentByTag("book");
        waitFor("the book's day", () -> book.getView() != null && !text(book.getView(), R.id.btn_selected_date).isEmpty());
        settle();
        return book;
    }

    private static long secondsLeft(String shown) { // "1 days 1:59:55"
        String[] p = shown.split(" ");
        String[] hms = p[p.length - 1].split(":");
        return (p.length > 1 ? Long.parseLong(p[0]) * 86400 : 0) + Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    /** Lets the given seconds pass on the screen's clock, one at a time; returns the seconds left then shown on the first commitment. */
    private static long countdownAfter(RecyclerView commitments, int seconds) {
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return secondsLeft(rows(commitments, R.id.tv_commitment_time).get(0));
    }

    @Test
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
        SharedPrefs.putValue("prefs_six_time", "[\"6:00\",\"9:00\",\"12:00\",\"15:00\",\"18:00\",\"21:00\"]");

        BookFragment book = openBook();
        View v = book.getView();
        RecyclerView list = v.findViewById(R.id.list);
        assertEquals(today.replace("-", "/"), text(v, R.id.btn_selected_date));
        assertEquals(List.of("Shared my lunch", "Helped a neighbour", "Shouted at the driver", "10:00", "30:00"), rows(list, R.id.tv_seed_block_content));
        assertEquals(List.of("Good seed", "Good seed", "Bad seed", "Meditation", "Yoga"), rows(list, R.id.tv_seed_block_type));
        assertEquals(List.of("Share", "Share", "Share", "Morning calm", "Sun salute"), rows(list, R.id.tv_seed_block_caption));
        assertEquals("Plant one good seed a day", text(v, R.id.tv_book_goal));

        // the time blocks: 12:00 shows the seeds planted from 12:00 to 15:00, a second tap all again
        LinearLayout noon = v.findViewById(R.id.ll_blk_time_2);
        assertEquals("12:00", ((TextView) noon.getChildAt(0)).getText().toString().trim());
        noon.performClick();
        assertEquals(List.of("Helped a neighbour", "10:00", "30:00"), rows(list, R.id.tv_seed_block_content));
        noon.performClick();
        assertEquals(5, rows(list, R.id.tv_seed_block_content).size());

        // the commitment counts down every second, and catches up the time it was paused
        v.findViewById(R.id.btn_commitment_toggle).performClick();
        RecyclerView commitments = v.findViewById(R.id.list_commitment);
        assertEquals(List.of("Apologise to the driver"), rows(commitments, R.id.tv_commitment_content));
        long left = secondsLeft(rows(commitments, R.id.tv_commitment_time).get(0));
        assertTrue(left > 26 * 3600 - 60 && left <= 26 * 3600);
        assertEquals(left - 3, countdownAfter(commitments, 3));
        main.pause();
        Thread.sleep(2100);                                                  // 2 s away from the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.resume();
        long resumed = countdownAfter(commitments, 1);
        assertTrue(resumed <= left - 3 - 1 - 2 - 1);
        assertEquals(resumed - 2, countdownAfter(commitments, 2));         // one countdown, as before

        ImageView tree = v.findViewById(R.id.iv_my_tree);
        System.out.println("TREE " + tree.getDrawable());
        settle();
        System.out.println("TREE " + tree.getDrawable());
    }

    /** The user's finger: drags the row from the right edge across the full width of the screen, holds, and lets go. */
    private static void swipeAcross(RecyclerView list, int row) {
        rows(list, R.id.tv_seed_block_content);
        View item = list.getChildAt(row);
        float y = item.getTop() + item.getHeight() / 2f, x0 = list.getWidth() - 1;
        long t = android.os.SystemClock.uptimeMillis();
        float[][] moves = {{x0, 0}, {x0 - 30, 100}, {x0 - list.getWidth() / 2f, 400}, {-1, 800}, {-1, 1300}};
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float[] m : moves) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + (long) m[1], android.view.MotionEvent.ACTION_MOVE, m[0], y, 0));
            list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1400, android.view.MotionEvent.ACTION_UP, -1, y, 0));
        list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        settle();
    }

    @Test
    public void editSeedFromTheBook() {
        String token = signIn("bea" + System.nanoTime() + "@example.com");
        String today = LocalDate.now().toString();
        String good = seed(token, true, "Shared my lunch", today, "7:30", "privacy", 1);
        String bad = seed(token, false, "Shouted at the driver", today, "16:05", "commitment_time", "1-2");
        BookFragment book = openBook();
        RecyclerView list = book.getView().findViewById(R.id.list);
        swipeAcross(list, 0);
        androidx.fragment.app.Fragment f = book.getParentFragmentManager().findFragmentByTag("fragment_seed_edit");
        System.out.println("EDIT " + f + " hidden book " + book.isHidden());
        View form = f.getView();
        System.out.println("CONTENT " + text(form, R.id.et_seed_content));
        ((android.widget.EditText) form.findViewById(R.id.et_seed_content)).setText("Shared my lunch with Tom");
        shadowOf(book.requireActivity()).clickMenuItem(R.id.action_check);
        waitFor("book again", () -> !book.isHidden());
        settle();
        System.out.println("ROWS " + rows(list, R.id.tv_seed_block_content));
        System.out.println("SERVER " + call("/seed", token, "date", today));
    }

    @Test
    public void datesMoveBetweenServerDates() {
        String token = signIn("bea" + System.nanoTime() + "@example.com");
        LocalDate now = LocalDate.now();
        seed(token, true, "Today's seed", now.toString(), "7:30");
        seed(token, true, "Older seed", now.minusDays(2).toString(), "7:30");
        seed(token, true, "Oldest seed", now.minusDays(5).toString(), "7:30");
        BookFragment book = openBook();
        View v = book.getView();
        RecyclerView list = v.findViewById(R.id.list);
        System.out.println("D0 " + text(v, R.id.btn_selected_date) + rows(list, R.id.tv_seed_block_content) + v.findViewById(R.id.btn_date_last).getVisibility());
        v.findViewById(R.id.btn_date_next).performClick();
        settle();
        System.out.println("D1 " + text(v, R.id.btn_selected_date) + rows(list, R.id.tv_seed_block_content));
        v.findViewById(R.id.btn_date_next).performClick();
        v.findViewById(R.id.btn_date_next).performClick();
        settle();
        System.out.println("D2 " + text(v, R.id.btn_selected_date) + rows(list, R.id.tv_seed_block_content) + v.findViewById(R.id.btn_date_next).getVisibility());
    }
}
