/*
 * Robolectric tests for the main screen: tab switching and recreation, the wall's paging, likes
 * and seed screen, the seed of the day, search, the data loaded on entry, token and version
 * checks, pushes, sharing to Facebook, and the avatar loaders. Each test creates fresh accounts
 * and puts data on the stub server through `call` or `server.handle`. It then starts the app
 * through `start`, so MainActivity gets the intent the launcher builds, and the wall's location
 * request is denied. Screens are found as fragments by the tags in TAGS, and results that arrive
 * later are awaited through `waitFor` on shown text.
 */
package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import adapter.MainWallAdapter;
import app.helper.DateUtils;
import app.helper.FirebaseTokenTask;
import app.helper.LocationHelper;
import app.helper.SharedPrefs;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the main screen and its tabs, enter data, the wall, one seed, seed of the day, search, sharing, push extras. */
public class MainWallJobsTest extends AppTestBase {

    /**
     * The index of each tag equals the tab's position in the TabLayout: tab(main, i) and
     * tabs.getTabAt(i) refer to the same screen, which the tab loops rely on.
     */
    private static final String[] TAGS = {"wall", "book", "seed_new", "todo", "person"};

    @Before
    public void locationNotAskedYet() {
        // LocationHelper is reached through a shared getInstance(), so a decline recorded by an
        // earlier test would otherwise still be set when the next test starts.
        LocationHelper.getInstance().setLocationDeclined(false); // as in a new app process
    }

    /** Shares a good seed on the wall (privacy 0) as the account's own app would; returns its id. */
    private static String share(String token, String content, Object... kv) {
        // Content and privacy 0 come first, then the caller's extra pairs. kv must therefore hold
        // an even number of items, each key followed by its value. The id is returned as a String
        // whatever its type in the reply.
        List<Object> all = new ArrayList<>(List.of("content", content, "privacy", 0));
        all.addAll(Arrays.asList(kv));
        return String.valueOf(call("/goodseed/create", token, all.toArray()).get("id"));
    }

    /** From the launcher (with the extras given) to the main screen; returns its controller. */
    private static ActivityController<MainActivity> start(Intent extras) {
        // Fails at once unless the launcher routes to MainActivity. The controller is returned so
        // tests can recreate, send new intents to or destroy the same activity.
        Intent next = shadowOf(Robolectric.buildActivity(LaunchActivity.class, extras).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        denyLocation(main.get());
        return main;
    }

    /** The user answers the wall's location request (if it asked): "deny", so the wall loads without a place. */
    private static void denyLocation(MainActivity main) {
        // Does nothing if no permission was asked for. Otherwise every requested permission is
        // answered with DENIED under the same request code, as the system would answer, and the
        // screen is settled.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (asked == null) return;
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        settle();
    }

    private static MainActivity home() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private static Fragment tab(MainActivity main, int i) {
        return main.getSupportFragmentManager().findFragmentByTag(TAGS[i]);
    }

    private static String shownTab(MainActivity main) {
        // Hidden tabs keep their fragments, so isVisible is what tells the shown one apart.
        // Returns the first visible tag, or null if none is visible.
        for (int i = 0; i < TAGS.length; i++) if (tab(main, i) != null && tab(main, i).isVisible()) return TAGS[i];
        return null;
    }

    private static void layOut(View view) {
        View screen = view.getRootView();
        // Measures the whole root at the display's size with EXACTLY specs and lays it out, so a
        // ViewPager's children get real left edges and scroll offsets to compare.
        int w = view.getResources().getDisplayMetrics().widthPixels, h = view.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
    }

    /** The app screen the activity started last (other apps' intents skipped). */
    private static String nextScreen(Activity activity) {
        // Drains the queue of started intents and skips those without a component, such as a store
        // link, returning the first one that names a class. Returns null once the queue is empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (next.getComponent() != null) return next.getComponent().getClassName();
        return null;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" unless the latest dialog is an AlertDialog that is showing, so a waitFor
        // comparison never meets a null.
        return d instanceof AlertDialog && d.isShowing() ? text(d.getWindow().getDecorView(), android.R.id.message) : "";
    }

    /** The text of the seed shown on its own screen over the wall, "" if none. */
    private static String oneSeed(MainActivity main) {
        Fragment one = tab(main, 0).getChildFragmentManager().findFragmentByTag("one_good");
        // Returns "" both when the fragment is absent and when its view is not created yet.
        return one == null || one.getView() == null ? "" : text(one.getView(), R.id.content);
    }

    private static RecyclerView wallList(MainActivity main) {
        return tab(main, 0).getView().findViewById(R.id.list);
    }

    @Test
    public void tabsShowTheirScreensAndSurviveRecreation() {
        signIn(newAccount("nina"));
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        assertEquals("wall", shownTab(main));
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The order visits every tab and ends on "book". Recreation must then restore that tab and
        // its screen, not fall back to the wall.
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
        // Twelve seeds, with even numbers by me and odd numbers by fred. The wall shows the newest
        // first, so seed 12 and then seed 11 head the list. The tag keeps these seeds apart from
        // those of other tests on the shared server.
        for (int i = 1; i <= 12; i++) share(i % 2 == 0 ? myToken : fredToken, "seed " + i + tag);

        MainActivity main = home();
        RecyclerView list = wallList(main);
        waitFor("the wall", () -> rows(list, R.id.content).size() > 1);
        assertEquals(List.of("seed 12" + tag, "seed 11" + tag), rows(list, R.id.content).subList(0, 2));
        // The first page holds ten items, so seed 1 can only appear after the next page has
        // loaded.
        assertEquals(10, list.getAdapter().getItemCount());
        // Up to 30 scrolls of 300 px each, stopping as soon as seed 1 shows.
        for (int i = 0; i < 30 && !rows(list, R.id.content).contains("seed 1" + tag); i++) {
            list.scrollBy(0, 300);
            settle();
        }
        assertTrue(rows(list, R.id.content).contains("seed 1" + tag)); // from the second page

        // fred shares a seed with a photo; reselecting the wall tab reloads the wall from the top
        Map<String, Object> photoSeed = new HashMap<>(Map.of("token", fredToken, "content", "With a photo" + tag, "privacy", 0,
                "virtue_index", 3, "location", "Taipei"));
        // Sent with a photo upload, virtue index 3 and a place, so the seed's own screen has every
        // field filled. Reselecting the wall tab then reloads it.
        String photoId = String.valueOf(((Map<?, ?>) server.handle("/goodseed/create", photoSeed,
                Map.of("photo", new StubServer.Upload("garden.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'})))).get("id"));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        waitFor("the new seed on top", () -> rows(list, R.id.content).get(0).equals("With a photo" + tag));

        // like it in the list
        View row = list.getChildAt(0);
        // A like from the list raises the row's count to "1", and the server reports is_like for
        // my token.
        row.findViewById(R.id.ibtn_like).performClick();
        waitFor("one like", () -> text(row, R.id.tv_like_count).equals("1"));
        assertEquals(true, call("/goodseed/one", myToken, "id", photoId).get("is_like"));

        // tap it: the seed's own screen with its photo, virtue, place, time and likes
        row.performClick();
        settle();
        // The seed opens as the wall's child fragment "one_good". The author line starts with
        // fred's name, the virtue image must come from the white icon resource for index 3, and
        // the time is the server's raw time formatted by DateUtils.
        View one = tab(main, 0).getChildFragmentManager().findFragmentByTag("one_good").getView();
        assertEquals("With a photo" + tag, text(one, R.id.content));
        assertTrue(text(one, R.id.tv_thing_name).startsWith("fred"));
        assertEquals("1", text(one, R.id.tv_like_count));
        assertEquals("Taipei", text(one, R.id.tv_seed_image_loc));
        assertEquals(View.VISIBLE, one.findViewById(R.id.ivThingImage).getVisibility());
        assertEquals(VirtueData.getInstance().getWhiteIcon(3), shadowOf(((ImageView) one.findViewById(R.id.iv_seed_virtue)).getDrawable()).getCreatedFromResId());
        String time = String.valueOf(call("/goodseed/one", myToken, "id", photoId).get("time"));
        assertEquals(DateUtils.formatDateTime(time), text(one, R.id.tv_seed_image_time));
        // and unlike it there
        one.findViewById(R.id.ibtn_like).performClick();
        // Unliking on that screen brings both the shown count and the server's "like" back to 0.
        waitFor("no likes", () -> text(one, R.id.tv_like_count).equals("0"));
        assertEquals(0, call("/goodseed/one", myToken, "id", photoId).get("like"));
    }

    @Test
    public void seedOfTheDayFromLoginShowsOnTheFirstWallViewAndDoesNotRepeat() {
        String fred = newAccount("fred"), me = newAccount("nina"), tag = " #" + System.nanoTime();
        String fredToken = signIn(fred);
        // Ten seeds by fred. nina is then registered and logged in once directly, only to read the
        // server's today_goods list.
        for (int i = 1; i <= 10; i++) share(fredToken, "today " + i + tag);
        server.handle("/register", Map.of("type", 0, "name", "nina", "account", me, "password", "secret12"), null);
        List<?> today = (List<?>) ((Map<?, ?>) server.handle("/login", Map.of("type", 0, "account", me, "password", "secret12"), null)).get("today_goods");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        ((EditText) login.findViewById(R.id.etEmail)).setText(me);
        ((EditText) login.findViewById(R.id.etPwd)).setText("secret12");
        // The UI login for the same account opens the main screen. Its wall holds a "random_seed"
        // child fragment whose text must be one of today's seeds.
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        settle();
        Fragment seedOfDay = tab(main, 0).getChildFragmentManager().findFragmentByTag("random_seed");
        String shown = text(seedOfDay.getView(), R.id.iv_random_content);
        assertTrue(shown, today.contains(shown));

        // the next starts show the others, none twice, until each of today's seeds has been shown
        List<String> seen = new ArrayList<>(List.of(shown));
        // One seed has already been shown, so nextSeed is called once fewer than the list's size.
        // Empty answers are skipped, and any other answer must not repeat an earlier one.
        for (int i = 1; i < today.size(); i++) {
            String another = AppPrefs.getInstance().nextSeed();
            if (!another.isEmpty()) {
                assertFalse(another + " again", seen.contains(another));
                seen.add(another);
            }
        }
    }

    @Test
    public void searchShowsPeopleAndMediaAndOpensThem() {
        // The fan's e-mail starts with "sixfan", so the query "six" matches it, and name rows show
        // the part before the "@".
        String fan = "sixfan" + System.nanoTime() + "@example.com", me = newAccount("nina");
        signIn(fan);
        signIn(me);
        MainActivity main = home();
        Fragment wall = tab(main, 0);
        MenuItem search = ((Toolbar) wall.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();

        // Submitting the query opens the "wall_result" screen.
        field.setQuery("nothing like this", true); // a search that finds nothing
        settle();
        Fragment results = wall.getChildFragmentManager().findFragmentByTag("wall_result");
        if (results == null) results = main.getSupportFragmentManager().findFragmentByTag("wall_result"); // where the slip put it
        ViewPager pages = results.getView().findViewById(R.id.result_pager);
        // The result pager has three pages, and a query that matches nothing leaves the people
        // list empty.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(0, ((RecyclerView) pages.getChildAt(0).findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        field.setQuery("six", true);
        settle();
        RecyclerView people = pages.getChildAt(0).findViewById(R.id.recycler_view);
        waitFor("the fan found", () -> rows(people, R.id.tv_name).contains(fan.split("@")[0]));
        // Clicking the fan's row starts ActivityPersonInfo with the full e-mail as the "id" extra.
        people.getChildAt(rows(people, R.id.tv_name).indexOf(fan.split("@")[0])).performClick();
        Intent person = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPersonInfo.class.getName(), person.getComponent().getClassName());
        assertEquals(fan, person.getStringExtra("id"));

        pages.setCurrentItem(1);
        settle();
        RecyclerView meditations = pages.getChildAt(1).findViewById(R.id.recycler_view);
        // Page 1 lists the meditations with their lengths. Clicking the second one selects the
        // seed tab (index 2) and shows "new_med_yoga".
        assertEquals(List.of("Breath Meditation", "Kindness Meditation"), rows(meditations, R.id.tv_caption));
        assertEquals(List.of("10:00", "15:00"), rows(meditations, R.id.tv_length));
        meditations.getChildAt(1).performClick();
        settle();
        assertTrue(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).isSelected());
        Fragment screen = main.getSupportFragmentManager().findFragmentByTag("new_med_yoga");
        assertTrue(screen.isVisible());
        ViewPager media = screen.getView().findViewById(R.id.vp_med_yoga);
        // A ViewPager keeps its neighbouring pages as children too, so after a real layout the
        // child whose left edge equals scrollX is the page actually on screen, and it must be
        // Kindness.
        layOut(media);
        View page = null;
        for (int i = 0; i < media.getChildCount(); i++) if (media.getChildAt(i).getLeft() == media.getScrollX()) page = media.getChildAt(i);
        assertEquals("Kindness Meditation", text(page, R.id.tv_name));
    }

    @Test
    public void mediaResultsOpenTheirScreensAfterAMeditationScreenWasLeft() {
        signIn(newAccount("nina"));
        MainActivity main = home();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        settle();
        // A meditation screen is opened on the seed tab first and then left open when the loop
        // goes back to the wall.
        main.findViewById(R.id.btn_seed_menu_med).performClick();
        settle();
        // Each row holds the query, the result page index, the expected type label and the
        // expected length text. Page 2 lists yoga and page 1 meditations.
        for (String[] found : new String[][]{{"evening", "2", "Yoga", "0:20:00"}, {"kindness", "1", "Meditation", "0:15:00"}}) {
            tabs.getTabAt(0).select(); // the screen open on the seed tab is left
            settle();
            MenuItem search = ((Toolbar) tab(main, 0).getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery(found[0], true);
            settle();
            ViewPager pages = tab(main, 0).getChildFragmentManager().findFragmentByTag("wall_result").getView().findViewById(R.id.result_pager);
            pages.setCurrentItem(Integer.parseInt(found[1]));
            settle();
            RecyclerView list = pages.getChildAt(Integer.parseInt(found[1])).findViewById(R.id.recycler_view);
            // Exactly one result is expected before the row is clicked, and the media screen must
            // then show again even though one was already open.
            waitFor(found[0] + " found", () -> rows(list, R.id.tv_caption).size() == 1);
            list.getChildAt(0).performClick();
            settle();
            Fragment screen = main.getSupportFragmentManager().findFragmentByTag("new_med_yoga");
            assertTrue(found[2] + " screen shown", screen != null && screen.isVisible());
            assertEquals(List.of(found[2], found[3]), List.of(text(screen.getView(), R.id.tv_length_type), text(screen.getView(), R.id.btn_length_time)));
        }
    }

    @Test
    public void enterStoresDataVersionsAndTheLists() {
        signIn(newAccount("nina"));
        home();
        // Waits until the virtue data are read: the entries for 3 and slot 2.
        waitFor("data read", () -> VirtueData.getInstance().getEntries(3) != null && VirtueData.getInstance().getSlot(2) != null);
        // The data versions are stored as a JSON string array. abouts must be longer than two
        // characters, that is, more than an empty "[]" or "{}".
        assertEquals("[\"3\",\"5\",\"2\",\"4\"]", SharedPrefs.getValue("prefs_data_ver", ""));
        assertTrue(String.valueOf(SharedPrefs.getValue("abouts", "")).length() > 2);
        assertEquals("Morning Yoga", VirtueData.getInstance().getEntries(3).get(0).name);
        assertEquals("Patience", VirtueData.getInstance().getSlot(2).getTitle());
        // 101 counts as purchased without a purchase, and 102 does not.
        assertTrue(AppPrefs.getInstance().isPurchased("101")); // free
        assertFalse(AppPrefs.getInstance().isPurchased("102"));
    }

    @Test
    public void enterBadTokenLogsOutAndAnOldVersionIsSentToTheStore() {
        // a token the server no longer takes: back to the login at once
        SharedPrefs.putValue("prefs_token", "expired-token");
        // With a token the server rejects, MainActivity opens the login screen, finishes itself
        // and clears the stored token.
        MainActivity stale = start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(LoginActivity.class.getName(), nextScreen(stale));
        assertTrue(stale.isFinishing());
        assertEquals("", AppPrefs.getInstance().getToken());

        signIn(newAccount("nina"));
        // A minimum version above the app's own forces the upgrade dialog. It is reset in finally
        // so other tests sharing the server are not affected.
        server.minVersion = "99.0";
        try {
            MainActivity main = home();
            waitFor("the upgrade dialog", () -> dialogText().equals(main.getString(R.string.error_has_new_version)));
            AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
            // Back must leave the upgrade dialog open. Its positive button opens the store page
            // for this package and finishes the activity.
            upgrade.onBackPressed();
            assertTrue("it can't be cancelled", upgrade.isShowing());
            upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
            assertTrue(main.isFinishing());
        } finally {
            server.minVersion = "";
        }
    }

    @Test
    public void firebaseTokenIsSentToTheServer() {
        String me = newAccount("nina");
        signIn(me);
        home();
        // Firebase can't be reached here: its token is handed to the app's task as the token listener does
        new FirebaseTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "fcm-token-1");
        waitFor("the token stored", () -> "fcm-token-1".equals(server.firebaseToken(me)));
    }

    @Test
    public void pushesOpenTheirTabAndItemAlsoOnTheTabShown() throws PackageManager.NameNotFoundException {
        String fred = newAccount("fred"), me = newAccount("nina"), tag = " #" + System.nanoTime();
        String fredToken = signIn(fred), myToken = signIn(me);
        String first = share(fredToken, "First pushed" + tag), second = share(fredToken, "Second pushed" + tag);
        String bad = String.valueOf(call("/badseed/create", myToken, "content", "Was late" + tag).get("id"));
        // The to-do's empty notice time means no reminder time is set. Only the push below leads
        // to it.
        call("/todo/create", myToken, "bad_seed_id", bad, "content", "Be on time", "notice_time", "", "is_notice_loop", false);

        // a to-do reminder tapped while the app is closed; push data arrive as Strings
        ActivityController<MainActivity> controller = start(new Intent().putExtra("type", "40").putExtra("todo_id", bad));
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        waitFor("the to-do", () -> main.getSupportFragmentManager().findFragmentByTag("one_todo") != null);
        assertEquals("Was late" + tag, text(main.getSupportFragmentManager().findFragmentByTag("one_todo").getView(), R.id.tv_todo_seed_content));
        assertTrue(tabs.getTabAt(3).isSelected());

        // a like push for a wall seed while the app is open on another tab (singleTop: it reaches this activity)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
        // Type "2" with a seed id opens that seed over the wall and selects tab 0, starting from
        // the to-do tab.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("type", "2").putExtra("id", first));
        waitFor("the first seed", () -> oneSeed(main).equals("First pushed" + tag));
        assertTrue(tabs.getTabAt(0).isSelected());

        // and one while the wall is shown
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("type", "2").putExtra("id", second));
        waitFor("the second seed", () -> oneSeed(main).equals("Second pushed" + tag));
    }

    @Test
    public void sharingASeedBuildsItsCardInShareThingsOrder() {
        Executor sdkExecutor = FacebookSdk.getExecutor();
        List<Runnable> toFacebook = new ArrayList<>();
        // Every task the Facebook SDK queues is collected and never run, and the real executor is
        // put back in finally.
        FacebookSdk.setExecutor(toFacebook::add); // Facebook's servers can't be reached: their requests stay pending
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET); // granted at install
            String fred = newAccount("fred"), tag = " #" + System.nanoTime();
            String fredToken = signIn(fred);
            // Shared with a place and virtue 2. The wait below also needs slot 2 loaded, because
            // the card's info line uses that slot's title.
            share(fredToken, "Planted a tree" + tag, "location", "Tainan", "virtue_index", 2);
            signIn(newAccount("nina"));
            ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
            MainActivity main = controller.get();
            RecyclerView list = wallList(main);
            waitFor("the seed and the virtues", () -> rows(list, R.id.content).size() > 0
                    && rows(list, R.id.content).get(0).equals("Planted a tree" + tag) && VirtueData.getInstance().getSlot(2) != null);
            View row = list.getChildAt(0);
            row.findViewById(R.id.ibtn_share).performClick();
            // The share button shows the row's share buttons. The Facebook one then starts the SDK
            // login, whose request is answered with a token as the login page would.
            row.findViewById(R.id.ibtnWallShareFb).performClick();
            Intent sdk = shadowOf(main).getNextStartedActivity();
            assertEquals("com.facebook.FacebookActivity", sdk.getComponent().getClassName());
            LoginClient.Request request = sdk.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
            AccessToken token = new AccessToken("fb-token-" + System.nanoTime(), FacebookSdk.getApplicationId(), "fb" + System.nanoTime(),
                    Arrays.asList("public_profile"), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
            shadowOf(main).receiveResult(sdk, Activity.RESULT_OK,
                    new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
            settle();
            // signed in, the card goes to Facebook's share dialog as a photo
            Intent shared = shadowOf(main).getNextStartedActivity();
            // After sign-in, the card goes to Facebook's share dialog as one media item served by
            // Facebook's content provider, that is, as an image.
            Bundle args = shared.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
            assertEquals("share", args.getString("action"));
            String[] media = args.getBundle("params").getStringArray("media");
            assertEquals(1, media.length);
            assertTrue(media[0], media[0].startsWith("content://com.facebook.app.FacebookContentProvider"));
            assertEquals(main.getString(R.string.text_waiting), dialogText());

            // the card's text and place, as the activity keeps them for the share
            Bundle state = new Bundle();
            // The saved state exposes the share fields: the seed text, an info line that starts
            // with slot 2's title and ends with the place, and the sharer line built from fred's
            // e-mail name.
            controller.saveInstanceState(state);
            assertEquals("Planted a tree" + tag, state.getString("mShareContent"));
            assertTrue(state.getString("mShareInfo"), state.getString("mShareInfo").startsWith("Patience ") && state.getString("mShareInfo").endsWith(" Tainan"));
            assertEquals(fred.split("@")[0] + " shared a good seed", state.getString("mShareName"));
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
    }

    /** Issue 25: a wall row that showed one user's avatar and is reused for a user whose avatar can't be loaded. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: bob's picture is not one
    public void anAvatarThatFailsToLoadLeavesNoEarlierUsersAvatar() throws Exception {
        String ann = newAccount("ann"), bob = newAccount("bob"), tag = " #" + System.nanoTime();
        String annToken = signIn(ann), bobToken = signIn(bob);
        // Reads the bytes of a real image for ann's icon. bob's icon is plain text, so decoding it
        // fails.
        byte[] picture = new java.net.URL("http://book-server.example/frontend/web/files/karma_flower_2a.png").openStream().readAllBytes();
        server.handle("/account/config", new HashMap<>(Map.of("token", annToken, "configs", List.of())), Map.of("icon", new StubServer.Upload("ann.png", picture)));
        server.handle("/account/config", new HashMap<>(Map.of("token", bobToken, "configs", List.of())), Map.of("icon", new StubServer.Upload("bob.png", "no picture".getBytes())));
        share(annToken, "Ann's seed" + tag);
        signIn(newAccount("nina"));
        MainActivity main = home();
        RecyclerView list = wallList(main);
        // Waits for ann's seed on the top row and for that row's holder to have a bitmap.
        waitFor("ann's seed and avatar", () -> rows(list, R.id.content).get(0).equals("Ann's seed" + tag) && avatar(list) != null);

        share(bobToken, "Bob's seed" + tag); // the wall, reloaded, shows it in the row that showed ann's
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        waitFor("bob's seed on top", () -> rows(list, R.id.content).get(0).equals("Bob's seed" + tag));
        // Settles once more after bob's text appears, so the check does not run while the row's
        // text has changed but its avatar load is still pending.
        settle();
        // The reused row must end with no bitmap rather than keep ann's.
        assertEquals(null, avatar(list));
    }

    private static android.graphics.Bitmap avatar(RecyclerView list) {
        // Reads the bitmap field of the first visible row's WallViewHolder. null means no avatar
        // is set.
        return ((MainWallAdapter.WallViewHolder) list.getChildViewHolder(list.getChildAt(0))).bitmap;
    }

    /** Issue 25: each list's avatar loader thread ends with the screen that showed it. */
    @Test
    public void leavingTheMainScreenEndsItsAvatarLoaders() {
        signIn(newAccount("nina"));
        // Counted against the threads already alive, so loaders left from other tests do not skew
        // the result.
        long before = avatarLoaders();
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        MenuItem search = ((Toolbar) tab(main, 0).getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("nina", true);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        settle();
        Fragment person = tab(main, 4);
        ((TabLayout) person.getView().findViewById(R.id.tablayout_person_info_tabs)).getTabAt(1).select();
        Menu drawer = ((NavigationView) person.getView().findViewById(R.id.nav_view)).getMenu();
        // These steps open six lists: the wall, the search results, the person tab's second inner
        // tab, the fans list, messages and notices.
        drawer.performIdentifierAction(R.id.nav_message, 0);
        drawer.performIdentifierAction(R.id.nav_notice, 0);
        settle();
        assertEquals(before + 6, avatarLoaders()); // wall, search, shared seeds, fans, messages, notices

        // Destroying the activity must end every loader it started, bringing the count back to the
        // baseline.
        controller.pause().stop().destroy();
        waitFor("the loaders to end", () -> avatarLoaders() == before);
    }

    private static long avatarLoaders() {
        // Thread.getAllStackTraces gives the live threads at this moment. Those whose names end in
        // "IconThread" are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("IconThread")).count();
    }
}
