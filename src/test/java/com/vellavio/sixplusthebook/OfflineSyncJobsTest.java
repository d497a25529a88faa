package com.vellavio.sixplusthebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.prefs.AppPrefs;
import model.FollowCache;
import model.PostStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 16: offline answers from the local store while the network is down, and their replay when it is back. */
public class OfflineSyncJobsTest extends AppTestBase {

    private String me, token;
    private NetworkInfo network;

    @Before
    public void newAccount() {
        // nanoTime makes each run's account new, so its server lists start empty.
        me = "olga" + System.nanoTime() + "@example.com";
        token = signIn(me);
        // Kept so networkUp can restore the exact network the app saw at start.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void networkBack() {
        networkUp();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void networkDown() {
        // The app sees no active network and treats itself as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private void networkUp() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    /** Lays the screen out (as a frame would). */
    private static void layout(View view) {
        // Measures the whole screen at its exact display size, then lays it out, so children get
        // positions; getChildAt and getLeft need this.
        View screen = view.getRootView();
        int w = view.getResources().getDisplayMetrics().widthPixels, h = view.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
    }

    /** The text of the given view in each row of the list, as its adapter shows them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> adapterRows(RecyclerView list, int textId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            out.add(((TextView) row.itemView.findViewById(textId)).getText().toString());
        }
        return out;
    }

    private static FragmentManager fm(FragmentActivity main) {
        return main.getSupportFragmentManager();
    }

    private static Fragment tab(FragmentActivity main, int index, String tag) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        settle();
        return fm(main).findFragmentByTag(tag);
    }

    private static void check(FragmentActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_check);
        settle();
    }

    private static void tapOk(String what) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails with the given description when no dialog is showing.
        assertTrue(what, d != null && d.isShowing());
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        settle();
    }

    private static void done(FragmentActivity main) {
        // Closes the finish screen shown after a seed or meditation is saved.
        main.findViewById(R.id.btn_finish_ok).performClick();
        settle();
    }

    /** Lays the screen out, then finds the view in the fragment under the tag. */
    private static View view(FragmentActivity main, String tag, int id) {
        // Lays the screen out before every lookup, so views in lists and pagers are positioned.
        layout(main.getWindow().getDecorView());
        return fm(main).findFragmentByTag(tag).getView().findViewById(id);
    }

    private static void tap(FragmentActivity main, String tag, int id) {
        view(main, tag, id).performClick();
        settle();
    }

    private static void type(FragmentActivity main, String tag, int id, String text) {
        ((EditText) view(main, tag, id)).setText(text);
    }

    /** From the seed tab: the good seed form, its virtue menu, the custom tab, a new custom virtue; returns their list. */
    private static RecyclerView addCustomVirtue(FragmentActivity main, String caption) {
        // From tab 2, the good seed form opens the virtue menu, where tab 1 is the custom virtues.
        tab(main, 2, "seed_new");
        tap(main, "seed_new", R.id.btn_seed_menu_good);
        tap(main, "seed_new_good", R.id.btn_seed_virtue);
        ((TabLayout) view(main, "seed_virtue_menu", R.id.virtue_tabs)).getTabAt(1).select();
        tap(main, "seed_virtue_menu", R.id.ll_virtue_custom_add);
        // The add form is a child fragment of the virtue menu, so it is found through that menu's
        // child manager.
        Fragment add = fm(main).findFragmentByTag("seed_virtue_menu").getChildFragmentManager().findFragmentByTag("custom_virtue_add");
        ((EditText) add.getView().findViewById(R.id.et_custom_virtue)).setText(caption);
        add.getView().findViewById(R.id.tv_virtue_custom_save).performClick();
        settle();
        return (RecyclerView) view(main, "seed_virtue_menu", R.id.virtue_list);
    }

    /** Through the seed tab: a custom virtue and a public good seed with it, a bad seed with its todo, a meditation. */
    private static void plant(FragmentActivity main) {
        RecyclerView virtues = addCustomVirtue(main, "Patience");
        // The new custom virtue is listed with its "[1]" prefix and becomes the list's only row.
        assertEquals(List.of("[1] Patience"), adapterRows(virtues, R.id.tv_virtue));
        virtues.getChildAt(0).performClick();
        settle();
        // Choosing the virtue opens a confirm dialog before it is applied to the seed.
        tapOk("the custom virtue");
        type(main, "seed_new_good", R.id.et_seed_content, "Watered the garden");
        ((CheckBox) view(main, "seed_new_good", R.id.cbox_seed_public)).setChecked(true);
        check(main);
        done(main);

        tab(main, 2, "seed_new");
        // The bad seed form also uses the "seed_new_good" tag; btn_virtue_kind picks the virtue
        // that the book later shows as "Wisdom".
        tap(main, "seed_new", R.id.btn_seed_menu_bad);
        tap(main, "seed_new_good", R.id.btn_seed_virtue);
        tap(main, "seed_virtue_menu", R.id.btn_virtue_kind);
        type(main, "seed_new_good", R.id.et_seed_content, "Shouted at the driver");
        check(main);
        type(main, "seed_new_todo", R.id.editTextContent, "Apologise to him");
        check(main);
        done(main);

        tab(main, 2, "seed_new");
        tap(main, "seed_new", R.id.btn_seed_menu_med);
        // A custom time meditation with a theme, started at once; the book later shows it as
        // "1:00".
        tap(main, "new_med_yoga", R.id.btn_set_custom_time);
        type(main, "new_custom_med_yoga", R.id.et_med_yoga_custom_theme_text, "Evening calm");
        tap(main, "new_custom_med_yoga", R.id.btn_start_med_yoga);
        done(main);
    }

    private static List<String> book(FragmentActivity main, int textId) {
        return adapterRows((RecyclerView) tab(main, 1, "book").getView().findViewById(R.id.list), textId);
    }

    /** The todo tab's list of unfinished (page 0) or finished (page 1) todos. */
    private static RecyclerView todoList(FragmentActivity main, int page) {
        tab(main, 3, "todo");
        ((TabLayout) view(main, "todo", R.id.todo_tabs)).getTabAt(page).select();
        settle();
        ViewGroup pager = (ViewGroup) view(main, "todo", R.id.todo_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Laid out pager pages sit side by side at multiples of the pager's width, so left
            // divided by width gives the page index; for example, left = width means page 1.
            if (pager.getChildAt(i).getLeft() / pager.getWidth() == page) return (RecyclerView) pager.getChildAt(i);
        }
        throw new AssertionError("no todo page " + page);
    }

    private static List<String> todos(FragmentActivity main) {
        return adapterRows(todoList(main, 0), R.id.tv_todo_item_content);
    }

    private static List<String> wall(FragmentActivity main) {
        return adapterRows((RecyclerView) tab(main, 0, "wall").getView().findViewById(R.id.list), R.id.content);
    }

    private static List<Object> wallIds(String content) {
        List<Object> out = new ArrayList<>();
        // Collects every stored wall item with this content, so a duplicate after replay would
        // show as a second id.
        for (PostStore.ThingItem item : PostStore.items) if (item.content.equals(content)) out.add(item.id);
        return out;
    }

    private List<?> serverList(String path, Object... kv) {
        // Returns the "data" list of the server's answer for this account.
        return (List<?>) call(path, token, kv).get("data");
    }

    @Test
    public void offlineSeedsTodoSessionAndVirtueShowWithLocalIds() {
        FragmentActivity main = (FragmentActivity) launch();
        networkDown();
        plant(main);

        // the book (book-server host), from the local store
        assertEquals(List.of("Watered the garden", "Shouted at the driver", "1:00"), book(main, R.id.tv_seed_block_content));
        assertEquals(List.of("Patience", "Wisdom", "Evening calm"), book(main, R.id.tv_seed_block_caption));
        // the todo tab (todo-api host): the todo of the bad seed, under a local id, with the seed's virtue caption
        assertEquals(List.of("Apologise to him"), todos(main));
        // Local ids begin with "_", which marks items made before the server answered.
        assertTrue(FollowCache.unfinished.get(0).itemId.startsWith("_"));
        assertEquals("Wisdom", FollowCache.unfinished.get(0).virtueCaption);
        // the wall (server.example host): the public good seed, under a local id, with its custom virtue's caption
        assertEquals(List.of("Watered the garden"), wall(main));
        assertTrue(PostStore.items.get(0).id.startsWith("_"));
        assertEquals("Patience", PostStore.items.get(0).virtueCaption);
        assertTrue(AppPrefs.getInstance().getCustomVirtueId(0).startsWith("_"));

        // nothing reached the server
        assertEquals(List.of(), serverList("/virtue_custom"));
        assertEquals(List.of(), serverList("/goodseed", "mode", 2));
        assertEquals(List.of(List.of(), List.of()), serverList("/todo"));
        assertEquals(List.of(), call("/seed", token, "date", "").get("meditations"));
    }

    @Test
    public void replayWhenTheNetworkIsBackSendsTheQueueAndShowsServerIds() {
        FragmentActivity main = (FragmentActivity) launch();
        networkDown();
        plant(main);

        networkUp();
        // The broadcast tells the app the network changed, which starts the replay of the queue.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // The latest dialog is the sync progress shown by the replay.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("the sync", () -> !progress.isShowing());
        // one step per queued call: the virtue, the good seed, the bad seed, the meditation
        assertEquals(4, progress.getMax());
        // All four queued calls have run, with progress and secondary progress both at the
        // maximum.
        assertEquals(4, progress.getProgress());
        assertEquals(4, progress.getSecondaryProgress());

        // the server has them, with the token
        Map<?, ?> virtue = (Map<?, ?>) serverList("/virtue_custom").get(0);
        assertEquals("Patience", virtue.get("caption"));
        Map<?, ?> good = (Map<?, ?>) serverList("/goodseed", "mode", 2).get(0);
        assertEquals("Watered the garden", good.get("content"));
        assertEquals("Patience", good.get("virtue_caption"));
        Map<?, ?> todo = (Map<?, ?>) ((List<?>) serverList("/todo").get(0)).get(0);
        assertEquals("Apologise to him", todo.get("content"));
        assertEquals("Shouted at the driver", todo.get("bad_content"));
        assertEquals(List.of("Evening calm"), captions(call("/seed", token, "date", "").get("meditations")));

        // the screens show them under the server's ids
        assertEquals(virtue.get("id"), AppPrefs.getInstance().getCustomVirtueId(0));
        assertEquals(List.of("Apologise to him"), todos(main));
        assertEquals(todo.get("id"), FollowCache.unfinished.get(0).itemId);
        assertTrue(wall(main).contains("Watered the garden")); // with other accounts' public seeds
        // The wall holds a single copy of the seed, under its server id.
        assertEquals(List.of(good.get("id")), wallIds("Watered the garden"));
        assertEquals(List.of("Watered the garden", "Shouted at the driver", "1:00"), book(main, R.id.tv_seed_block_content));
    }

    @Test
    public void offlineChangesToExistingItemsAreReplayedOrDropped() {
        Object seedId = call("/badseed/create", token, "content", "Was rude to Tom", "commitment_time", "1-0").get("id");
        call("/todo/create", token, "bad_seed_id", seedId, "content", "Say sorry to Tom", "notice_time", "", "is_notice_loop", false);
        FragmentActivity main = (FragmentActivity) launch();
        RecyclerView open = todoList(main, 0);
        assertEquals(List.of("Say sorry to Tom"), adapterRows(open, R.id.tv_todo_item_content));
        // Laid out so the list has a first child to click.
        layout(open);
        open.getChildAt(0).performClick();
        settle();

        // the network goes while the todo is open: finishing it (todo-server host) is queued
        networkDown();
        tap(main, "one_todo", R.id.btn_todo_finish);
        // Finishing is confirmed in a dialog; while offline this only queues the call.
        tapOk("finish the todo");
        // a custom virtue made and removed while offline: its queued creation is dropped
        RecyclerView virtues = addCustomVirtue(main, "Haste");
        // A long click and its confirm remove the custom virtue; its queued creation is dropped
        // with it rather than being replayed.
        virtues.getChildAt(0).performLongClick();
        settle();
        tapOk("remove the custom virtue");
        assertEquals(List.of(), adapterRows(virtues, R.id.tv_virtue));
        // The finish has not reached the server yet.
        assertEquals(List.of(false), finished(serverList("/todo")));

        networkUp();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        waitFor("the sync", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Only the finish is replayed: the created and removed virtue leaves no call, so the
        // maximum is 1.
        assertEquals(1, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
        assertEquals(List.of(true), finished(serverList("/todo")));
        assertEquals(List.of(), serverList("/virtue_custom"));
        assertEquals(List.of("Say sorry to Tom"), adapterRows(todoList(main, 1), R.id.tv_todo_item_content));
    }

    private static List<Object> finished(List<?> pages) {
        List<Object> out = new ArrayList<>();
        for (Object page : pages) for (Object t : (List<?>) page) out.add(((Map<?, ?>) t).get("is_finish"));
        return out;
    }

    private static List<Object> captions(Object sessions) {
        List<Object> out = new ArrayList<>();
        // Collects the caption of each meditation session from the server's answer.
        for (Object s : (List<?>) sessions) out.add(((Map<?, ?>) s).get("caption"));
        return out;
    }

    @Test
    public void offlineAccountInfoIsTheLatestTheServerGave() {
        FragmentActivity main = (FragmentActivity) launch();
        // Each count comes from the profile as the server gave it when the person tab was rebuilt.
        assertEquals("0", goodCount(main));
        call("/goodseed/create", token, "content", "Helped a neighbour", "privacy", 0);
        assertEquals("1", goodCount(main));
        networkDown();
        // Offline, the profile keeps the last count the server sent.
        assertEquals("1", goodCount(main));
    }

    /** The person tab, opened anew (it is rebuilt each time): the count of good seeds on the profile. */
    private static String goodCount(FragmentActivity main) {
        // Leaving for the wall first makes the next selection of tab 4 rebuild the person tab, so
        // it reads the account info again.
        tab(main, 0, "wall");
        Fragment host = tab(main, 4, "person");
        settle();
        Fragment info = host.getChildFragmentManager().findFragmentByTag("person_info");
        layout(main.getWindow().getDecorView());
        return ((TextView) info.getView().findViewById(R.id.tv_count_good)).getText().toString();
    }
}
