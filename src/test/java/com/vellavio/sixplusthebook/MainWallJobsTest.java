package com.vellavio.sixplusthebook;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.DateUtils;
import app.helper.LocationHelper;
import app.prefs.VirtueData;
import stubserver.StubServer;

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
        denyLocation(main.get());
        return main;
    }

    /** The user answers the wall's location request (if it asked): "deny", so the wall loads without a place. */
    private static void denyLocation(MainActivity main) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (asked == null) return;
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        settle();
    }

    @Before
    public void locationNotAskedYet() {
        LocationHelper.getInstance().setLocationDeclined(false); // as in a new app process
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

    @Test
    public void wallPagesRefreshesLikesAndOpensOneSeed() {
        String fred = newAccount("fred"), me = newAccount("nina"), tag = " #" + System.nanoTime();
        String fredToken = signIn(fred), myToken = signIn(me);
        for (int i = 1; i <= 12; i++) share(i % 2 == 0 ? myToken : fredToken, "seed " + i + tag);

        MainActivity main = home();
        RecyclerView list = wallList(main);
        waitFor("the wall", () -> rows(list, R.id.content).size() > 1);
        assertEquals(List.of("seed 12" + tag, "seed 11" + tag), rows(list, R.id.content).subList(0, 2));
        assertEquals(10, list.getAdapter().getItemCount());
        for (int i = 0; i < 30 && !rows(list, R.id.content).contains("seed 1" + tag); i++) {
            list.scrollBy(0, 300);
            settle();
        }
        assertTrue(rows(list, R.id.content).contains("seed 1" + tag)); // from the second page

        // fred shares a seed with a photo; reselecting the wall tab reloads the wall from the top
        Map<String, Object> photoSeed = new HashMap<>(Map.of("token", fredToken, "content", "With a photo" + tag, "privacy", 0,
                "virtue_index", 3, "location", "Taipei"));
        String photoId = String.valueOf(((Map<?, ?>) server.handle("/goodseed/create", photoSeed,
                Map.of("photo", new StubServer.Upload("garden.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'})))).get("id"));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        waitFor("the new seed on top", () -> rows(list, R.id.content).get(0).equals("With a photo" + tag));

        // like it in the list
        View row = list.getChildAt(0);
        row.findViewById(R.id.ibtn_like).performClick();
        waitFor("one like", () -> ((TextView) row.findViewById(R.id.tv_like_count)).getText().toString().equals("1"));
        assertEquals(true, call("/goodseed/one", myToken, "id", photoId).get("is_like"));

        // tap it: the seed's own screen with its photo, virtue, place, time and likes
        row.performClick();
        settle();
        View one = tab(main, 0).getChildFragmentManager().findFragmentByTag("one_good").getView();
        assertEquals("With a photo" + tag, ((TextView) one.findViewById(R.id.content)).getText().toString());
        assertTrue(((TextView) one.findViewById(R.id.tv_thing_name)).getText().toString().startsWith("fred"));
        assertEquals("1", ((TextView) one.findViewById(R.id.tv_like_count)).getText().toString());
        assertEquals("Taipei", ((TextView) one.findViewById(R.id.tv_seed_image_loc)).getText().toString());
        assertEquals(View.VISIBLE, one.findViewById(R.id.ivThingImage).getVisibility());
        assertEquals(VirtueData.getInstance().getWhiteIcon(3), shadowOf(((ImageView) one.findViewById(R.id.iv_seed_virtue)).getDrawable()).getCreatedFromResId());
        String time = String.valueOf(call("/goodseed/one", myToken, "id", photoId).get("time"));
        assertEquals(DateUtils.formatDateTime(time), ((TextView) one.findViewById(R.id.tv_seed_image_time)).getText().toString());
        // and unlike it there
        one.findViewById(R.id.ibtn_like).performClick();
        waitFor("no likes", () -> ((TextView) one.findViewById(R.id.tv_like_count)).getText().toString().equals("0"));
        assertEquals(0, call("/goodseed/one", myToken, "id", photoId).get("like"));
    }
}
