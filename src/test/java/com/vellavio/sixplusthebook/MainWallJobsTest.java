package com.vellavio.sixplusthebook;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the main screen and its tabs, enter data, the wall, one seed, seed of the day, search, sharing, push extras. */
public class MainWallJobsTest extends AppTestBase {

    private static final String[] TAGS = {"wall", "book", "seed_new", "todo", "person"};

    private static String newAccount(String who) {
        return who + System.nanoTime() + "@example.com";
    }

    private static Map<?, ?> call(String path, String token, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return (Map<?, ?>) server.handle(path, body, new HashMap<>());
    }

    /** Shares a good seed on the wall as the account's own app would; returns its id. */
    private static String share(String token, String content, Object... kv) {
        Object[] all = new Object[kv.length + 4];
        System.arraycopy(new Object[]{"content", content, "privacy", 0}, 0, all, 0, 4);
        System.arraycopy(kv, 0, all, 4, kv.length);
        return String.valueOf(call("/goodseed/create", token, all).get("id"));
    }

    /** From the launcher (with the extras given) to the main screen; returns its controller. */
    private static ActivityController<MainActivity> start(Intent extras) {
        Intent next = shadowOf(Robolectric.buildActivity(LaunchActivity.class, extras).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return main;
    }

    private static MainActivity home() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private static Fragment tab(MainActivity main, int i) {
        return main.getSupportFragmentManager().findFragmentByTag(TAGS[i]);
    }

    private static String shownTab(MainActivity main) {
        for (String tag : TAGS) {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            if (f != null && f.isVisible()) return tag;
        }
        return null;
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

    private static RecyclerView wallList(MainActivity main) {
        return tab(main, 0).getView().findViewById(R.id.list);
    }

    @Test
    public void tabsShowTheirScreensAndSurviveRecreation() {
        String me = newAccount("nina");
        signIn(me);
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity main = controller.get();
        assertEquals("wall", shownTab(main));
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i : new int[]{1, 2, 3, 4, 0, 1}) {
            tabs.getTabAt(i).select();
            settle();
            assertEquals(TAGS[i], shownTab(main));
        }
        controller.recreate();
        settle();
        main = controller.get();
        assertEquals("book", shownTab(main));
        assertTrue(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).isSelected());
    }
}
