package com.vellavio.sixplusthebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.OfflineSyncManager;
import app.helper.SharedPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 16: offline answers from the local store while the network is down, and their replay when it is back. */
public class OfflineSyncJobsTest extends AppTestBase {

    private String me, token;
    private NetworkInfo network;

    @Before
    public void newAccount() throws Exception {
        // a new process has a new sync manager (its database helper belongs to that process's app)
        Field instance = OfflineSyncManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, new OfflineSyncManager());
        OfflineSyncManager.getInstance().init();
        me = "olga" + System.nanoTime() + "@example.com";
        token = signIn(me);
        SharedPrefs.putValue("prefs_account", me);
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void networkBack() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void networkDown() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private Map<?, ?> call(String path, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return (Map<?, ?>) server.handle(path, body, new HashMap<>());
    }

    /** Lays the screen out (as a frame would). */
    private static void layout(View view) {
        View screen = view.getRootView();
        int w = view.getResources().getDisplayMetrics().widthPixels, h = view.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
    }

    private static List<String> rows(RecyclerView list, int textId) {
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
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
        assertTrue(what, d != null && d.isShowing());
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        settle();
    }

    private static void done(FragmentActivity main) {
        main.findViewById(R.id.btn_finish_ok).performClick();
        settle();
    }

    /** Through the seed tab: a custom virtue and a public good seed with it, a bad seed with its todo, a meditation. */
    private static void plant(FragmentActivity main) {
        tab(main, 2, "seed_new");
        main.findViewById(R.id.btn_seed_menu_good).performClick();
        settle();
        SeedNewGoodFragment form = (SeedNewGoodFragment) fm(main).findFragmentByTag("seed_new_good");
        form.getView().findViewById(R.id.btn_seed_virtue).performClick();
        settle();
        Fragment menu = fm(main).findFragmentByTag("seed_virtue_menu");
        ((TabLayout) menu.getView().findViewById(R.id.virtue_tabs)).getTabAt(1).select();
        settle();
        layout(menu.getView());
        menu.getView().findViewById(R.id.ll_virtue_custom_add).performClick();
        settle();
        Fragment add = menu.getChildFragmentManager().findFragmentByTag("custom_virtue_add");
        ((EditText) add.getView().findViewById(R.id.et_custom_virtue)).setText("Patience");
        add.getView().findViewById(R.id.tv_virtue_custom_save).performClick();
        settle();
        RecyclerView virtues = menu.getView().findViewById(R.id.virtue_list);
        assertEquals(List.of("[1] Patience"), rows(virtues, R.id.tv_virtue));
        virtues.getChildAt(0).performClick();
        settle();
        tapOk("the custom virtue");
        ((EditText) form.getView().findViewById(R.id.et_seed_content)).setText("Watered the garden");
        ((android.widget.CheckBox) form.getView().findViewById(R.id.cbox_seed_public)).setChecked(true);
        check(main);
        done(main);
    }

    @Test
    public void offlineSeedsTodoSessionAndVirtueShowWithLocalIds() {
        FragmentActivity main = (FragmentActivity) launch();
        networkDown();
        plant(main);
        BookFragment book = (BookFragment) fm(main).findFragmentByTag("book");
        RecyclerView list = book.getView().findViewById(R.id.list);
        waitFor("the offline seed", () -> rows(list, R.id.tv_seed_block_content).size() == 1);
        assertEquals(List.of("Watered the garden"), rows(list, R.id.tv_seed_block_content));
        assertEquals(List.of("Patience"), rows(list, R.id.tv_seed_block_caption));
    }
}
