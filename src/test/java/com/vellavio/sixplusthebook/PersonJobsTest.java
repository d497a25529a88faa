/*
 * Robolectric tests that drive the person tab of the main screen and the standalone
 * ActivityPersonInfo page against the in-process test server. Each test first creates accounts,
 * seeds and follows through call(). It then opens screens through personTab(), drawer() or
 * personPage(), and checks views, the account the server stored and the scheduled alarms. The host
 * fragment's child fragment manager holds each drawer page under a tag, so drawer() needs a host
 * returned by personTab(). Every click or tab change is followed by settle() before views are
 * read, and waitFor() guards the views that fill only after a server answer.
 */
package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.AppUtils;
import app.helper.SharedPrefs;
import app.prefs.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: the person tab (drawer pages, my page, another user's page, shared seeds, fans/tracks, profile, settings, logout). */
public class PersonJobsTest extends AppTestBase {

    /** From the launcher to the person tab: returns its host fragment. */
    private static PersonHostFragment personTab() {
        // The launched activity must be a FragmentActivity, since the host is looked up in its
        // support fragment manager; tab index 4 is the person tab in every test.
        FragmentActivity main = (FragmentActivity) launch();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        // settle() runs between the selection and the lookup so that the tag lookup below sees the
        // fragment the selection shows.
        settle();
        return (PersonHostFragment) main.getSupportFragmentManager().findFragmentByTag("person");
    }

    /** Taps the drawer's item; returns the page shown under the tag. */
    private static Fragment drawer(PersonHostFragment host, int navId, String tag) {
        ((NavigationView) host.getView().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        // The page is read by tag only after settle(). About, Introduction and Logout open screens
        // or dialogs instead of pages, so callers pass "" for them and ignore the result.
        settle();
        return host.getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void myPageShowsCountsSharedSeedsFansAndTracks() {
        String fred = newAccount("fred"), gina = newAccount("gina"), me = newAccount("nina");
        String fredToken = signIn(fred), ginaToken = signIn(gina), myToken = signIn(me);
        // Privacy 0 is what makes these seeds count as shared: the shared list below expects
        // exactly these three.
        for (int i = 1; i <= 3; i++) call("/goodseed/create", myToken, "content", "my seed " + i, "privacy", 0);
        call("/badseed/create", myToken, "content", "a bad one");
        call("/account/track/link", fredToken, "account", me);
        call("/account/track/link", ginaToken, "account", me);
        call("/account/track/link", myToken, "account", fred);

        PersonHostFragment host = personTab();
        Fragment page = host.getChildFragmentManager().findFragmentByTag("person_info");
        View v = page.getView();
        waitFor("the counts", () -> text(v, R.id.tv_count_good).equals("3"));
        assertEquals("1", text(v, R.id.tv_count_bad));
        // The follow tool is hidden on my own page; on another user's page it is visible (see the
        // next test).
        assertEquals(View.GONE, v.findViewById(R.id.ll_person_tool).getVisibility());

        RecyclerView shared = v.findViewById(R.id.person_info_tab_content).findViewById(R.id.list);
        waitFor("my shared seeds", () -> shared.getAdapter().getItemCount() == 3);
        // Rows come newest first, so "my seed 3" leads and child 1 holds "my seed 2".
        assertEquals(List.of("my seed 3", "my seed 2"), rows(shared, R.id.content)); // as many as the screen holds
        // Child 1 is "my seed 2", and the overlay must show that same seed's content.
        shared.getChildAt(1).performClick(); // opens over the main screen
        settle();
        assertEquals("my seed 2", text(page.requireActivity().findViewById(R.id.llMainOverlay), R.id.content));
        // Back closes the overlay so that the tabs underneath can be tapped again.
        page.requireActivity().onBackPressed();

        TabLayout tabs = v.findViewById(R.id.tablayout_person_info_tabs);
        // Both tab selections happen inside one block synchronized on server, so a fans answer can
        // land after the tracks tab is selected; the waits below check that the list then still
        // ends on the track alone.
        synchronized (server) { // the fans are still on their way when the tracks tab is tapped
            tabs.getTabAt(1).select();
            settle();
            tabs.getTabAt(2).select();
            settle();
        }
        // The fans and tracks tabs share one UserListFragment, found by type, and the same
        // RecyclerView is read after each reselection.
        RecyclerView users = (RecyclerView) host.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.fragments.UserListFragment).findFirst().get().getView();
        waitFor("one track", () -> rows(users, R.id.tv_user_name).equals(List.of(nameOf(fred))));
        tabs.getTabAt(1).select();
        // The order of the two fans is not fixed, so the size is awaited first and the names are
        // then checked with containsAll.
        waitFor("two fans", () -> rows(users, R.id.tv_user_name).size() == 2);
        assertTrue(rows(users, R.id.tv_user_name).containsAll(List.of(nameOf(fred), nameOf(gina))));
        tabs.getTabAt(2).select();
        waitFor("one track", () -> rows(users, R.id.tv_user_name).equals(List.of(nameOf(fred))));

        // tapping a user opens their page
        users.getChildAt(0).findViewById(R.id.iv_icon).performClick();
        // follow() must yield the activity that the icon tap started, an ActivityPersonInfo that
        // ends up showing fred's name.
        Activity other = follow(page.requireActivity());
        assertTrue(other instanceof ActivityPersonInfo);
        waitFor("fred's name", () -> text(other.getWindow().getDecorView(), R.id.tv_person_name).equals(nameOf(fred)));
    }

    /**
     * Builds ActivityPersonInfo directly with the id, name and empty icon_url extras, and setup()
     * takes it through create, start and resume. The controller is returned so that tests can
     * recreate it, destroy it or save its state.
     */
    private static ActivityController<ActivityPersonInfo> personPage(String account) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPersonInfo.class)
                .putExtra("id", account).putExtra("name", nameOf(account)).putExtra("icon_url", "");
        ActivityController<ActivityPersonInfo> page = Robolectric.buildActivity(ActivityPersonInfo.class, intent).setup();
        settle();
        return page;
    }

    /**
     * fred's config keys city and about must reach tv_person_city and tv_person_about. Each follow
     * tap must flip the button label and the is_track flag the server reports for me.
     */
    @Test
    public void anotherUsersPageFollowUnfollowAndKarma() {
        String fred = newAccount("fred"), me = newAccount("nina");
        String fredToken = signIn(fred);
        call("/account/config", fredToken, "configs", List.of(Map.of("key", "city", "value", "Ghent"), Map.of("key", "about", "value", "I plant seeds")));
        String myToken = signIn(me);
        launch(); // the main screen's /enter brings the karma data

        Activity page = personPage(fred).get();
        View v = page.getWindow().getDecorView();
        waitFor("fred's page", () -> text(v, R.id.tv_person_city).equals("Ghent"));
        assertEquals(nameOf(fred), text(v, R.id.tv_person_name));
        assertEquals("I plant seeds", text(v, R.id.tv_person_about));
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_person_tool).getVisibility());
        assertEquals("Follow", text(v, R.id.btn_follow));

        v.findViewById(R.id.btn_follow).performClick();
        waitFor("following", () -> text(v, R.id.btn_follow).equals("Unfollow"));
        assertEquals(true, call("/account/info", myToken, "account", fred).get("is_track"));
        v.findViewById(R.id.btn_follow).performClick();
        waitFor("not following", () -> text(v, R.id.btn_follow).equals("Follow"));
        assertEquals(false, call("/account/info", myToken, "account", fred).get("is_track"));

        // the karma overlay
        v.findViewById(R.id.iv_kama_mini).performClick();
        settle();
        Fragment karma = ((FragmentActivity) page).getSupportFragmentManager().findFragmentByTag("karma_info");
        GridView seeds = karma.getView().findViewById(R.id.gv_karma_seed);
        // The adapter is checked for null first, because the condition is polled before the grid
        // may have any adapter.
        waitFor("karma seeds", () -> seeds.getAdapter() != null && seeds.getAdapter().getCount() == 3);
        assertEquals(7, ((GridView) karma.getView().findViewById(R.id.gv_karma_flowering)).getAdapter().getCount());
    }

    /**
     * fred's track config of 0 makes the follow refused. The follow's AsyncTask work is held back,
     * the page is taken through pause, stop and destroy, and only then is the work run. The test
     * passes if nothing throws once the refusal is delivered.
     */
    @Test
    public void leavingAPageBeforeItsFollowIsRefused() throws Exception {
        String fred = newAccount("fred");
        call("/account/config", signIn(fred), "configs", List.of(Map.of("key", "track", "value", "0"))); // fred can't be followed
        signIn(newAccount("nina"));
        ActivityController<ActivityPersonInfo> page = personPage(fred);
        List<Runnable> held = new ArrayList<>();
        // Tasks handed to the executor are queued in held instead of running, so the answer cannot
        // arrive while the page is alive.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the answer comes after the user left
        page.get().findViewById(R.id.btn_follow).performClick();
        page.pause().stop().destroy();
        // The default executor comes back before the held work runs, so later tasks are not
        // captured.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held runnables run on a separate thread, as background work would, and join() waits
        // for them. settle() then delivers whatever they posted to the main looper.
        Thread answer = new Thread(() -> held.forEach(Runnable::run));
        answer.start();
        answer.join();
        settle(); // the refusal reaches no screen (and takes no context from the page that is gone)
    }

    /**
     * The activity is recreated once before the share starts and its state is saved after it. The
     * saved bundle must carry the shared content under "mShareContent", so a share begun on a
     * recreated page survives the next recreation.
     */
    @Test
    public void aPageTurnedTwiceKeepsTheShareStartedBetween() {
        String fred = newAccount("fred");
        call("/goodseed/create", signIn(fred), "content", "Planted a tree", "privacy", 0);
        signIn(newAccount("nina"));
        ActivityController<ActivityPersonInfo> page = personPage(fred);
        // Recreation comes before the share, so the share is started on the second instance, not
        // the first.
        page.recreate(); // the screen turns
        settle();
        RecyclerView shared = page.get().findViewById(R.id.person_info_tab_content).findViewById(R.id.list);
        waitFor("fred's seed", () -> rows(shared, R.id.content).equals(List.of("Planted a tree")));
        shared.getChildAt(0).findViewById(R.id.ibtn_share).performClick();
        shared.getChildAt(0).findViewById(R.id.ibtnWallShareFb).performClick(); // on Facebook, after its sign-in
        Bundle state = new Bundle();
        page.saveInstanceState(state); // it turns again
        assertEquals("Planted a tree", state.getString("mShareContent"));
    }

    /**
     * Twenty-five seeds are created so that the list must page more than once. The 1200dp height
     * lets the first page fill the screen, so scrolling is needed to load the rest.
     */
    @Test
    @Config(qualifiers = "h1200dp") // a tall screen: more rows on it than the paging threshold
    public void sharedSeedsPageOnScrollAndOpenOneToLike() {
        String fred = newAccount("fred"), me = newAccount("nina");
        String fredToken = signIn(fred);
        for (int i = 1; i <= 25; i++) call("/goodseed/create", fredToken, "content", "seed " + i, "privacy", 0);
        signIn(me);
        Activity page = personPage(fred).get();
        RecyclerView shared = page.findViewById(R.id.person_info_tab_content).findViewById(R.id.list);
        // The first load brings ten items, newest first, so row 0 is "seed 25".
        waitFor("the first page", () -> shared.getAdapter().getItemCount() == 10);
        assertEquals("seed 25", rows(shared, R.id.content).get(0));
        // Each pass scrolls 600px and settles so the next page can load. The cap of 30 passes ends
        // the loop if loading stalls, and the assertion after it then fails.
        for (int i = 0; i < 30 && shared.getAdapter().getItemCount() < 25; i++) {
            shared.scrollBy(0, 600);
            settle();
        }
        assertEquals(25, shared.getAdapter().getItemCount());
        // Back at the top, child 0 is again the newest seed.
        shared.scrollToPosition(0);

        // a tapped post opens on its own, where it can be liked
        rows(shared, R.id.content);
        shared.getChildAt(0).performClick();
        settle();
        // The tapped seed opens in the activity_person_info_mask overlay, where its like button
        // and count are read.
        View overlay = page.findViewById(R.id.activity_person_info_mask);
        assertEquals("seed 25", text(overlay, R.id.content));
        overlay.findViewById(R.id.ibtn_like).performClick();
        waitFor("one like", () -> text(overlay, R.id.tv_like_count).equals("1"));
        // mode 2 of /goodseed returns fred's seeds with the newest first, so entry 0 is "seed 25",
        // and its stored like count must be 1.
        Map<?, ?> newest = (Map<?, ?>) ((List<?>) call("/goodseed", fredToken, "mode", 2).get("data")).get(0);
        assertEquals(1, newest.get("like"));
        overlay.findViewById(R.id.ibtnOneGoodClose).performClick();
        settle();
        // The close button must remove the overlay's fragment, tagged "one_good", entirely.
        assertEquals(null, ((FragmentActivity) page).getSupportFragmentManager().findFragmentByTag("one_good"));
    }

    /**
     * The drawer opens from the home button, and each page item shows its page while hiding the
     * one before. About and Introduction open their own activities without changing the checked
     * item, and leaving the tab and returning shows my page again.
     */
    @Test
    public void drawerShowsEachPageAboutAndIntroductionAndTheTabComesBack() {
        signIn(newAccount("nina"));
        PersonHostFragment host = personTab();
        Activity main = host.requireActivity();
        shadowOf(main).clickMenuItem(android.R.id.home); // the page's menu button opens the drawer
        DrawerLayout drawerLayout = host.getView().findViewById(R.id.drawer_layout);
        // The drawer slides over time: 20 steps of 50ms advance the looper clock by one second,
        // and computeScroll() moves the slide forward on each step.
        for (int i = 0; i < 20; i++) { // the frames of the opening slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));

        // items and tags are parallel arrays, so a menu id and its page's tag share an index.
        int[] items = {R.id.nav_message, R.id.nav_virtue, R.id.nav_notice, R.id.nav_setting, R.id.nav_donate};
        String[] tags = {"person_msg", "person_virtue", "person_notice", "person_setting", "person_donate"};
        Fragment shown = host.getChildFragmentManager().findFragmentByTag("person_info");
        // Each shown page must hide the one before it; after the loop, shown is the donate page.
        for (int i = 0; i < items.length; i++) {
            Fragment page = drawer(host, items[i], tags[i]);
            assertTrue(tags[i], page.isVisible());
            assertFalse(shown.isVisible());
            shown = page;
        }
        assertEquals(main.getString(R.string.donate_text), text(shown.getView(), R.id.tv_donate_text));

        // About and Introduction open screens of their own; the drawer keeps the shown page's item checked
        NavigationView nav = host.getView().findViewById(R.id.nav_view);
        // About starts an activity instead of a page, so the checked item must stay on the donate
        // page.
        drawer(host, R.id.nav_about, "");
        assertEquals(R.id.nav_donate, nav.getCheckedItem().getItemId());
        Activity about = follow(main);
        View pages = about.findViewById(R.id.fragment_person_about_pager);
        waitFor("the about pages", () -> text(pages, R.id.tv_about_title).equals("About the book"));
        about.finish();
        // With an empty JSON array stored, the pager must get an adapter with no pages. The wait
        // is on the adapter being set, because the count is read from it afterwards.
        SharedPrefs.putValue("abouts", "[]"); // what the main screen stores when the server has no about pages
        drawer(host, R.id.nav_about, "");
        ViewPager none = follow(main).findViewById(R.id.fragment_person_about_pager);
        waitFor("no about pages", () -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());

        drawer(host, R.id.nav_introduction, "");
        assertEquals(R.id.nav_donate, nav.getCheckedItem().getItemId());
        Activity guide = follow(main);
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(5);
        TextView start = guide.findViewById(R.id.btn_start_main);
        assertEquals("Continue", start.getText().toString());
        start.performClick();
        assertTrue(guide.isFinishing());
        assertEquals(null, shadowOf(guide).getNextStartedActivity());
        assertTrue(shown.isVisible());

        // leaving the tab and coming back shows my page again
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Switching to tab 0 and back to tab 4 must bring back my page, not the donate page shown
        // before.
        tabs.getTabAt(0).select();
        settle();
        tabs.getTabAt(4).select();
        settle();
        // The host is looked up again rather than reused, because the check must hold for
        // whichever fragment now carries the "person" tag.
        host = (PersonHostFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("person");
        assertTrue(host.getChildFragmentManager().findFragmentByTag("person_info").isVisible());
    }

    /**
     * Tab 2 of my page is selected before the recreation, and a seed is planted after it.
     * Refreshing the restored host must switch back to tab 0 and load that seed and the new count.
     */
    @Test
    public void aRebuiltPersonTabStillRefreshesMyPage() {
        String myToken = signIn(newAccount("nina"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(4).select();
        settle();
        ((TabLayout) controller.get().findViewById(R.id.tablayout_person_info_tabs)).getTabAt(2).select();
        controller.recreate(); // the screen turns: the person tab and my page are restored
        settle();
        call("/goodseed/create", myToken, "content", "planted later", "privacy", 0);
        // what MainActivity.showTab does when a seed was planted meanwhile (pending 3)
        ((PersonHostFragment) controller.get().getSupportFragmentManager().findFragmentByTag("person")).refreshPersonInfo();
        TabLayout tabs = controller.get().findViewById(R.id.tablayout_person_info_tabs);
        waitFor("my shared seeds", () -> tabs.getSelectedTabPosition() == 0);
        RecyclerView shared = controller.get().findViewById(R.id.person_info_tab_content).findViewById(R.id.list);
        waitFor("the new seed", () -> rows(shared, R.id.content).equals(List.of("planted later")));
        waitFor("my good seeds' count", () -> text(controller.get().findViewById(R.id.ll_person_info_seed), R.id.tv_count_good).equals("1"));
    }

    /**
     * Two shared seeds go under virtue_index 1 and one under virtue_index 0, so the pager's page 0
     * must count 1 and page 1 must count 2.
     */
    @Test
    public void virtueCountsPerVirtueAndThePicker() {
        String myToken = signIn(newAccount("nina"));
        for (int i = 0; i < 2; i++) call("/goodseed/create", myToken, "content", "shared " + i, "privacy", 0, "virtue_index", 1);
        call("/goodseed/create", myToken, "content", "protected", "privacy", 0, "virtue_index", 0);
        PersonHostFragment host = personTab();
        Fragment page = drawer(host, R.id.nav_virtue, "person_virtue");
        ViewPager pager = page.getView().findViewById(R.id.virtue_seed_count_pager);
        waitFor("the first virtue's count", () -> text(pager.getChildAt(0), R.id.tv_person_count_good_seed).equals("1"));

        // The classify menu item opens the virtue picker as a child fragment tagged
        // "person_virtue_menu".
        shadowOf(host.requireActivity()).clickMenuItem(R.id.action_classify);
        settle();
        Fragment picker = host.getChildFragmentManager().findFragmentByTag("person_virtue_menu");
        picker.getView().findViewById(R.id.btn_person_virtue_share).performClick();
        settle();
        // Picking "share" must move the pager to page 1 and remove the picker.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(picker.isAdded());
        // The ViewPager's child order does not follow page positions, so every child is searched
        // for the count "2".
        waitFor("the second virtue's count", () -> {
            for (int i = 0; i < pager.getChildCount(); i++)
                if (text(pager.getChildAt(i), R.id.tv_person_count_good_seed).equals("2")) return true;
            return false;
        });

        // the next virtue picked: only its page and the two beside it stay in the pager
        shadowOf(host.requireActivity()).clickMenuItem(R.id.action_classify);
        settle();
        host.getChildFragmentManager().findFragmentByTag("person_virtue_menu").getView().findViewById(R.id.btn_person_virtue_respect).performClick();
        settle();
        // Picking "respect" moves to page 2, and the pager then holds that page and its two
        // neighbours as three children.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, pager.getChildCount());
    }

    /**
     * Calls the server's /login handler directly and returns the account map it gives back.
     * Settings and profile tests read this map to check what was stored. The parameters go in a
     * mutable HashMap, and the third argument is null.
     */
    private static Map<?, ?> account(String account) { // the account as the server keeps it (what a login returns)
        return (Map<?, ?>) server.handle("/login", new HashMap<>(Map.of("account", account, "password", "secret12", "type", 0)), null);
    }

    /**
     * A click on the button opens a TimePickerDialog, found as the latest shown dialog. The time
     * is set on it, and the positive button confirms it.
     */
    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Saving the settings must store the first six-time, the full-moon time, the goal, the sort
     * type and the full-moon notice flag. It must also reschedule the first reminder for the new
     * time.
     */
    @Test
    public void settingsSaveTimesGoalAndOrderAndRescheduleReminders() {
        String me = newAccount("nina");
        signIn(me);
        PersonHostFragment host = personTab();
        View page = drawer(host, R.id.nav_setting, "person_setting").getView();
        // Before a full-moon time is picked, the button shows empty text.
        assertEquals("", text(page, R.id.btn_time_moon)); // no full-moon time yet
        pickTime(page.findViewById(R.id.btn_time_moon), 20, 30);
        // The label is trimmed before comparing, so padding around the time does not matter.
        assertEquals("20:30", text(page, R.id.btn_time_moon).trim());
        pickTime(page.findViewById(R.id.btn_time_1), 7, 15);
        ((TextView) page.findViewById(R.id.et_person_setting_goal)).setText("Be kind every day");
        // "Be kind every day" has 17 characters, so the counter reads 17 of the 140 allowed.
        assertEquals("17/140", text(page, R.id.tv_person_setting_goal_text_count));
        // One click each is expected to give sort type 1 and turn the full-moon notice on, as the
        // assertions below check.
        page.findViewById(R.id.btn_sort_type).performClick();
        page.findViewById(R.id.chkbox_full_notice).performClick();

        shadowOf(host.requireActivity()).clickMenuItem(R.id.action_save);
        waitFor("my page again", () -> host.getChildFragmentManager().findFragmentByTag("person_info").isVisible());
        Map<?, ?> stored = account(me);
        // The first six-time is stored as "7:15", with no leading zero on the hour.
        assertEquals("7:15", ((List<?>) stored.get("sixtime")).get(0));
        assertEquals("20:30", stored.get("full_med_notice_time"));
        assertEquals("Be kind every day", stored.get("goal"));
        assertEquals(1, stored.get("virtue_order_type"));
        assertEquals(true, stored.get("is_full_med_notice"));
        // the first reminder is set for 7:15
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        // The trigger time is read back through a default-zone Calendar, so only the hour and
        // minute of day are compared.
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(List.of(7, 15), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertEquals(1, AppPrefs.getInstance().getSortType());
    }

    private static List<?> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Confirming logout must finish the main screen, start LoginActivity, clear the stored token
     * and cancel every reminder. The server must also no longer accept the old token.
     */
    @Test
    public void logoutAfterConfirmEndsTheSessionAndCancelsReminders() {
        String token = signIn(newAccount("nina"));
        PersonHostFragment host = personTab();
        Activity main = host.requireActivity();
        // One alarm is scheduled and counted first, so the empty list after logout shows it was
        // cancelled.
        AppUtils.scheduleSixTimeNotice(0, "7:00"); // a daily reminder, as a login sets them
        assertEquals(1, alarms().size());

        drawer(host, R.id.nav_logout, "");
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppPrefs.getInstance().getToken());
        assertEquals(List.of(), alarms());
        assertEquals(10, call("/account/info", token).get("errcode")); // the server ended the session
    }

    /**
     * A token the server has already dropped must send a fresh launch to the login screen and
     * cancel the reminder scheduled beforehand.
     */
    @Test
    public void aSessionTheServerEndedLogsOutAndCancelsReminders() {
        String token = signIn(newAccount("nina"));
        AppUtils.scheduleSixTimeNotice(0, "7:00");
        call("/logout", token); // e.g. logged out on another device
        // A one-element array lets the polled lambda replace the current activity. Each poll
        // follows the latest started activity until a LoginActivity is reached.
        Activity[] shown = {launch()};
        waitFor("the login screen", () -> {
            Activity next = follow(shown[0]);
            if (next != null) shown[0] = next;
            return shown[0] instanceof LoginActivity;
        });
        assertEquals(List.of(), alarms());
    }

    /**
     * Focus is requested before the text is set, so the field has focus when its text changes.
     */
    private static void type(View field, String text) {
        field.requestFocus();
        ((TextView) field).setText(text);
    }

    /**
     * A first login opens the profile form on the person tab. A blank name must be rejected while
     * city, about and the sync box are saved, and the form must later reopen filled in.
     */
    @Test
    public void profileFormOpensFirstAfterFirstLoginAndSavesButNoBlankName() {
        String me = newAccount("nina");
        signIn(me);
        // what LoginActivity starts after an account's first login
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("is_first_login", true)).setup().get();
        settle();
        PersonHostFragment host = (PersonHostFragment) main.getSupportFragmentManager().findFragmentByTag("person");
        View form = host.getChildFragmentManager().findFragmentByTag("person_config").getView();
        type(form.findViewById(R.id.et_person_name), "   "); // a slip: a blank name
        type(form.findViewById(R.id.et_person_city), "Ghent");
        type(form.findViewById(R.id.et_person_about), "Planting seeds");
        // One click turns the sync box on, so the server must store is_sync_fb as true.
        form.findViewById(R.id.cbox_edit_auto_post_fb).performClick();
        shadowOf(main).clickMenuItem(R.id.action_save);
        waitFor("my page", () -> host.getChildFragmentManager().findFragmentByTag("person_info") != null);

        Map<?, ?> stored = account(me);
        // The stored name stays the one the account was created with, because the blank name is
        // dropped.
        assertEquals(nameOf(me), stored.get("name")); // the blank name was not taken
        assertEquals("Ghent", stored.get("location"));
        assertEquals("Planting seeds", stored.get("about"));
        assertEquals(true, stored.get("is_sync_fb"));
        // The page is read only after settle(), so it shows the city and about that were just
        // saved.
        settle();
        View page = host.getChildFragmentManager().findFragmentByTag("person_info").getView();
        assertEquals("Ghent", text(page, R.id.tv_person_city));
        assertEquals("Planting seeds", text(page, R.id.tv_person_about));

        // later the form opens from my page's edit menu, filled in
        shadowOf(main).clickMenuItem(R.id.action_edit);
        settle();
        View again = host.getChildFragmentManager().findFragmentByTag("person_config").getView();
        assertEquals("Ghent", text(again, R.id.et_person_city));
        assertTrue(((CompoundButton) again.findViewById(R.id.cbox_edit_auto_post_fb)).isChecked());
    }
}
