package com.vellavio.sixplusthebook;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.vellavio.sixplusthebook.utils.NoticeReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.SharedPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the new-seed menu, good and bad seeds, todos with reminders, custom virtues. */
public class SeedTodoJobsTest extends AppTestBase {

    /** The server's todos of the account: [unfinished, finished]. */
    private static List<?> todos(String token) {
        return (List<?>) call("/todo", token, "type", 0).get("data");
    }

    private static Fragment frag(FragmentActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Lays the screen out (as a frame would: pagers make their pages), then finds the view in the fragment. */
    private static View view(FragmentActivity main, String tag, int id) {
        View screen = main.getWindow().getDecorView();
        int w = main.getResources().getDisplayMetrics().widthPixels, h = main.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, w, h);
        return frag(main, tag).getView().findViewById(id);
    }

    /**
     * Goes through view, so the field is found in a screen that has been laid out.
     */
    private static void type(FragmentActivity main, String tag, int id, String text) {
        ((EditText) view(main, tag, id)).setText(text);
    }

    private static void tap(FragmentActivity main, String tag, int id) {
        click(view(main, tag, id));
    }

    /**
     * The menu item is clicked through the activity's shadow, which reaches the options menu of
     * whichever fragment is showing.
     */
    private static void menu(FragmentActivity main, int id) {
        shadowOf(main).clickMenuItem(id);
        settle();
    }

    private static FragmentActivity openTab(int tab) {
        FragmentActivity main = (FragmentActivity) launch();
        selectTab(main, tab);
        return main;
    }

    /** As openTab, keeping the screen's controller, so that the device can be turned. */
    private static ActivityController<MainActivity> openTurnableTab(int tab) {
        // Differs from openTab only in returning the controller, which recreate needs.
        ActivityController<MainActivity> controller = launchMain();
        selectTab(controller.get(), tab);
        return controller;
    }

    private static void selectTab(FragmentActivity main, int tab) {
        select(main.findViewById(R.id.tabs), tab);
    }

    private static void select(View tabs, int tab) {
        ((TabLayout) tabs).getTabAt(tab).select();
        settle();
    }

    private static void click(View v) {
        v.performClick();
        settle();
    }

    private static int selectedTab(FragmentActivity main) {
        return ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString().trim();
    }

    /**
     * An empty string, rather than null, when no dialog is showing or it has no message, so a
     * missing dialog fails the equality check.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Lists the alarms still set; a cancelled alarm leaves this list, which is how the tests
        // see a reminder dropped.
        return shadowOf(am).getScheduledAlarms();
    }

    private static Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** From the new-seed menu: a bad seed with the given text, virtue "kind", on to its todo form. */
    private static void plantBadSeed(FragmentActivity main, String seed) {
        // The bad-seed button opens the same "seed_new_good" fragment as the good one; only its
        // title differs.
        tap(main, "seed_new", R.id.btn_seed_menu_bad);
        type(main, "seed_new_good", R.id.et_seed_content, seed);
        tap(main, "seed_new_good", R.id.btn_seed_virtue);
        tap(main, "seed_virtue_menu", R.id.btn_virtue_kind);
        menu(main, R.id.action_check);
    }

    /** On the todo form: the text, and an every-day reminder at the time picked. */
    private static void fillTodo(FragmentActivity main, String todo, int hour, int minute) {
        type(main, "seed_new_todo", R.id.editTextContent, todo);
        tap(main, "seed_new_todo", R.id.btn_everyday_time);
        // The every-day button opens a time picker, which is the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** From any tab: a bad seed and its todo with an every-day reminder, through the seed tab; the overlay closed. */
    private static void plantTodo(FragmentActivity main, String seed, String todo, int hour, int minute) {
        // Tab 2 is entered first, so this works from any tab.
        selectTab(main, 2);
        plantBadSeed(main, seed);
        fillTodo(main, todo, hour, minute);
        menu(main, R.id.action_check);
        waitFor("done overlay", () -> main.findViewById(R.id.btn_finish_ok) != null);
        // Closing the overlay returns to the book tab, so the next plantTodo must select the seed
        // tab again.
        click(main.findViewById(R.id.btn_finish_ok));
    }

    /** The todo list of the tab page (0 unfinished, 1 finished), laid out. */
    private static RecyclerView todoList(FragmentActivity main, int page) {
        // Pages are children of the pager; page n sits at left n × pager width, for example page 1
        // at 1080 on a screen 1080 wide. Child order does not follow page order, so they are
        // matched by position.
        ViewGroup pager = (ViewGroup) view(main, "todo", R.id.todo_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof RecyclerView && pager.getChildAt(i).getLeft() == page * pager.getWidth())
                return (RecyclerView) pager.getChildAt(i);
        throw new AssertionError("no page " + page);
    }

    private static List<String> rows(FragmentActivity main, int page) {
        RecyclerView list = todoList(main, page);
        List<String> out = new ArrayList<>();
        // Only rows laid out on screen are read, not every item the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(text(list.getChildAt(i).findViewById(R.id.tv_todo_item_content)));
        return out;
    }

    private static View row(FragmentActivity main, int page, String content) {
        RecyclerView list = todoList(main, page);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i).findViewById(R.id.tv_todo_item_content)).equals(content)) return list.getChildAt(i);
        throw new AssertionError("no row " + content + " in " + rows(main, page));
    }

    private static void confirm() {
        // The androidx AlertDialog's positive button; a framework dialog fails this cast.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A bad seed and its todo made on the server (as another device of the account would). */
    private static String serverTodo(String token, String seed, String todo) {
        Object id = call("/badseed/create", token, "content", seed, "virtue_index", 3).get("id");
        return String.valueOf(call("/todo/create", token, "bad_seed_id", id, "content", todo, "notice_time", "").get("id"));
    }

    @Test
    public void badSeedAndItsTodoWithAReminderThatOpensTheTodo() {
        String token = signIn(newAccount("bea"));
        FragmentActivity main = openTab(2);
        plantBadSeed(main, "Shouted at the driver");

        // a todo without words is refused
        menu(main, R.id.action_check);
        assertEquals(main.getString(R.string.error_text_required), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        fillTodo(main, "Apologise to him", 7, 30);
        menu(main, R.id.action_check);
        waitFor("done overlay", () -> main.findViewById(R.id.tv_finish_message) != null);
        assertEquals(main.getString(R.string.finish_done_message), text(main.findViewById(R.id.tv_finish_message)));

        Map<?, ?> todo = (Map<?, ?>) ((List<?>) todos(token).get(0)).get(0);
        assertEquals("Apologise to him", todo.get("content"));
        assertEquals("Shouted at the driver", todo.get("bad_content"));
        // The hour is not padded: 7:30, not 07:30.
        assertEquals("7:30", String.valueOf(todo.get("notice_time")).trim());
        // An every-day reminder is stored with is_notice_loop true.
        assertEquals(true, todo.get("is_notice_loop"));
        String id = String.valueOf(todo.get("id"));
        // kept locally for a restart (AppPrefs.putTodo)
        waitFor("local todo", () -> String.valueOf(SharedPrefs.getValue("prefs_todos", "")).contains("todo_" + id));
        // the alarm: every day at 7:30
        waitFor("alarm", () -> alarms().size() == 1);
        Intent alarm = alarmIntent(alarms().get(0));
        assertEquals("Apologise to him", alarm.getStringExtra("key_content"));
        assertEquals(id, alarm.getStringExtra("todo_id"));

        // OK on the overlay: the book tab, with no form left over it; the bad-seed form starts empty next time (markSubmitted)
        click(main.findViewById(R.id.btn_finish_ok));
        assertEquals(1, selectedTab(main));
        assertNull(frag(main, "seed_new_good"));
        selectTab(main, 2);
        tap(main, "seed_new", R.id.btn_seed_menu_bad);
        assertEquals("", text(view(main, "seed_new_good", R.id.et_seed_content)));

        // the alarm goes off: a notification with the todo; it is set again for the next day
        long first = alarms().get(0).getTriggerAtMs();
        // A copy of the saved intent, so changes the receiver makes to it do not reach the alarm's
        // own intent.
        new NoticeReceiver().onReceive(main, new Intent(alarm)); // delivered as a copy, as the system does
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Apologise to him", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(main.getString(R.string.tab_label_todo), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(nm.getNotificationChannel(shown.get(0).getChannelId()));
        assertEquals(1, alarms().size());
        // Set again one day on: first + 86,400,000 ms, read from the new alarm's key_time.
        assertEquals(first + 24 * 3600 * 1000L, alarmIntent(alarms().get(0)).getLongExtra("key_time", 0));

        // tapping it opens the app on the todo tab, on that todo
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The notification's saved intent starts a fresh main screen, as tapping it would.
        FragmentActivity again = (FragmentActivity) Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor("todo detail", () -> frag(again, "one_todo") != null && frag(again, "one_todo").getView() != null);
        assertEquals(3, selectedTab(again));
        assertEquals("Apologise to him", text(view(again, "one_todo", R.id.tv_todo_action_content)));
        assertEquals("Shouted at the driver", text(view(again, "one_todo", R.id.tv_todo_seed_content)));
    }

    @Test
    public void todoTabsListBothKindsPageAndOpenTheTappedTodo() {
        serverTodo(signIn(newAccount("ola")), "Not mine", "Not my todo");
        String token = signIn(newAccount("tom"));
        for (int i = 0; i < 23; i++) serverTodo(token, "Lied " + i, "Tell the truth " + i);
        call("/todo/finish", token, "id", serverTodo(token, "Broke a cup", "Buy a new cup"));

        FragmentActivity main = openTab(3);
        waitFor("first page", () -> rows(main, 0).size() > 0);
        assertEquals("Tell the truth 22", rows(main, 0).get(0));
        RecyclerView list = todoList(main, 0);
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolls at most 20 times; the list is looked up again each time because layout may
        // replace the page views.
        for (int i = 0; i < 20 && list.getAdapter().getItemCount() < 23; i++) {
            list.scrollBy(0, 300);
            settle();
            list = todoList(main, 0);
        }
        assertEquals(23, list.getAdapter().getItemCount());
        assertFalse(rows(main, 0).contains("Not my todo"));

        // The inner tabs switch the pager to the finished page.
        select(view(main, "todo", R.id.todo_tabs), 1);
        assertEquals(List.of("Buy a new cup"), rows(main, 1));

        // a finished todo: its detail, without the finish button
        click(row(main, 1, "Buy a new cup"));
        assertEquals("Buy a new cup", text(view(main, "one_todo", R.id.tv_todo_action_content)));
        assertEquals("Broke a cup", text(view(main, "one_todo", R.id.tv_todo_seed_content)));
        assertEquals(View.GONE, view(main, "one_todo", R.id.btn_todo_finish).getVisibility());
        // with the detail open, another todo is tapped: the detail shows that one
        String shown = rows(main, 0).get(0);
        click(row(main, 0, shown));
        assertEquals(shown, text(view(main, "one_todo", R.id.tv_todo_action_content)));
        assertEquals(shown.replace("Tell the truth", "Lied"), text(view(main, "one_todo", R.id.tv_todo_seed_content)));
        assertEquals(View.VISIBLE, view(main, "one_todo", R.id.btn_todo_finish).getVisibility());
    }

    @Test
    public void finishingATodoMovesItAndCancelsItsAlarm() {
        String token = signIn(newAccount("fay"));
        FragmentActivity main = openTab(2);
        plantTodo(main, "Was rude", "Say sorry", 8, 0);
        waitFor("alarm", () -> alarms().size() == 1);

        selectTab(main, 3);
        waitFor("todo row", () -> rows(main, 0).contains("Say sorry"));
        click(row(main, 0, "Say sorry"));
        assertEquals("Every day", text(view(main, "one_todo", R.id.tv_todo_notice_period_label)));
        assertEquals("8:00", text(view(main, "one_todo", R.id.tv_todo_notice_time)));
        tap(main, "one_todo", R.id.btn_todo_finish);
        assertEquals(main.getString(R.string.todo_confirm_finish), dialogText());
        confirm();
        waitFor("finished list", () -> rows(main, 1).contains("Say sorry"));
        assertTrue(rows(main, 0).isEmpty());
        assertEquals(true, ((Map<?, ?>) ((List<?>) todos(token).get(1)).get(0)).get("is_finish"));
        assertTrue(alarms().isEmpty());
    }

    /** Does what sends a request under a wait dialog, and turns the device before the server answers; returns that dialog. */
    private static Dialog turnWhileWaiting(ActivityController<MainActivity> controller, Runnable send) {
        Dialog waiting;
        // The lock on server is held while sending and recreating, so the turn lands while the
        // request is still waiting for its answer.
        synchronized (server) {
            send.run();
            waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
            controller.recreate();
        }
        // Settled after the lock is released, so the answer then reaches the recreated screen.
        settle();
        return waiting;
    }

    @Test
    public void turningTheDeviceWhileATodoIsSavedOrFinishedClosesItsWaitDialog() {
        String token = signIn(newAccount("tia"));
        serverTodo(token, "Broke a cup", "Buy a new cup");
        ActivityController<MainActivity> controller = openTurnableTab(2);
        plantBadSeed(controller.get(), "Slammed the door");
        type(controller.get(), "seed_new_todo", R.id.editTextContent, "Close it gently");
        // After the turn, the dialog shown before it is no longer showing.
        assertFalse(turnWhileWaiting(controller, () -> menu(controller.get(), R.id.action_check)).isShowing());

        selectTab(controller.get(), 3);
        waitFor("todo row", () -> rows(controller.get(), 0).contains("Buy a new cup"));
        click(row(controller.get(), 0, "Buy a new cup"));
        tap(controller.get(), "one_todo", R.id.btn_todo_finish);
        // The same holds for finishing: confirm sends the request under a wait dialog.
        assertFalse(turnWhileWaiting(controller, SeedTodoJobsTest::confirm).isShowing());
    }

    @Test
    public void editingATodoKeepsItsReminderAndMovesItsAlarm() {
        String token = signIn(newAccount("eve"));
        FragmentActivity main = openTab(2);
        plantTodo(main, "Forgot her birthday", "Call grandma", 9, 0);
        plantTodo(main, "Skipped the gym", "Go running", 18, 15);
        waitFor("two alarms", () -> alarms().size() == 2);

        // the first is done; then the second is edited: only its text changes
        selectTab(main, 3);
        waitFor("todo rows", () -> rows(main, 0).size() == 2);
        click(row(main, 0, "Call grandma"));
        tap(main, "one_todo", R.id.btn_todo_finish);
        confirm();
        waitFor("one left", () -> rows(main, 0).size() == 1);
        click(row(main, 0, "Go running"));
        menu(main, R.id.action_edit);
        assertEquals("Go running", text(view(main, "seed_todo", R.id.editTextContent)));
        type(main, "seed_todo", R.id.editTextContent, "Go running twice");
        menu(main, R.id.action_check);
        waitFor("detail again", () -> frag(main, "one_todo").isVisible());
        assertEquals("Go running twice", text(view(main, "one_todo", R.id.tv_todo_action_content)));
        // The reminder time was not touched, so it is still 18:15.
        assertEquals("18:15", text(view(main, "one_todo", R.id.tv_todo_notice_time)));

        Map<?, ?> todo = (Map<?, ?>) ((List<?>) todos(token).get(0)).get(0);
        assertEquals("Go running twice", todo.get("content"));
        assertEquals("18:15", String.valueOf(todo.get("notice_time")).trim());
        // one alarm, for the edited todo, with its new text
        waitFor("alarm moved", () -> alarms().size() == 1 && "Go running twice".equals(alarmIntent(alarms().get(0)).getStringExtra("key_content")));

        // edited again with its reminder turned off: no alarm is left
        menu(main, R.id.action_edit);
        // Clicking the notice checkbox turns the reminder off.
        tap(main, "seed_todo", R.id.cbox_notice);
        menu(main, R.id.action_check);
        waitFor("detail again", () -> frag(main, "one_todo").isVisible());
        // With the reminder off, the server's notice_time is empty and no alarm remains.
        assertEquals("", String.valueOf(((Map<?, ?>) ((List<?>) todos(token).get(0)).get(0)).get("notice_time")).trim());
        waitFor("no alarm", () -> alarms().isEmpty());
    }

    @Test
    public void anExpiredTokenLogsOutAndCancelsTheAlarms() {
        String token = signIn(newAccount("lou"));
        FragmentActivity main = openTab(2);
        plantTodo(main, "Lost my temper", "Breathe first", 10, 0);
        waitFor("alarm", () -> alarms().size() == 1);
        // The token is ended on the server, so the app's next request with it fails.
        call("/logout", token);

        selectTab(main, 3);
        waitFor("login screen", () -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void seedMenuOpensEachScreenAndBackReturnsToIt() {
        signIn(newAccount("max"));
        FragmentActivity main = openTab(2);
        int[] buttons = {R.id.btn_seed_menu_fullmoon, R.id.btn_seed_menu_good, R.id.btn_seed_menu_bad, R.id.btn_seed_menu_med, R.id.btn_seed_menu_yoga};
        // Good and bad share the "seed_new_good" fragment; meditation and yoga share
        // "new_med_yoga".
        String[] tags = {"new_fullmoon", "seed_new_good", "seed_new_good", "new_med_yoga", "new_med_yoga"};
        for (int i = 0; i < buttons.length; i++) {
            tap(main, "seed_new", buttons[i]);
            assertTrue(tags[i], frag(main, tags[i]).isVisible());
            assertFalse(tags[i], frag(main, "seed_new").isVisible());
            // Good and bad are told apart only by their toolbar titles.
            if (i == 1 || i == 2)
                assertEquals(main.getString(i == 1 ? R.string.seed_new_good_title : R.string.seed_new_bad_title),
                        String.valueOf(((Toolbar) view(main, tags[i], R.id.toolbar)).getTitle()));
            // Back pops the opened screen and shows the menu again.
            main.onBackPressed();
            settle();
            assertTrue(tags[i], frag(main, "seed_new").isVisible());
        }
    }

    @Test
    public void goodSeedWithVirtueMoodAndPrivacyIsPlantedAndShared() {
        String reader = signIn(newAccount("rita"));
        String token = signIn(newAccount("gus"));
        FragmentActivity main = openTab(2);
        tap(main, "seed_new", R.id.btn_seed_menu_good);
        type(main, "seed_new_good", R.id.et_seed_content, "Helped a neighbour carry shopping");
        // no virtue chosen yet
        menu(main, R.id.action_check);
        assertEquals(main.getString(R.string.seed_virtue_required), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        tap(main, "seed_new_good", R.id.btn_seed_virtue);
        String honest = text(view(main, "seed_virtue_menu", R.id.btn_virtue_honest));
        tap(main, "seed_virtue_menu", R.id.btn_virtue_honest);
        assertEquals(honest, text(view(main, "seed_new_good", R.id.btn_seed_virtue)));
        tap(main, "seed_new_good", R.id.ibtn_seed_mood_2);
        CheckBox shared = (CheckBox) view(main, "seed_new_good", R.id.cbox_seed_public);
        // Clicked only if not already checked, since a click toggles the box.
        if (!shared.isChecked()) shared.performClick();
        menu(main, R.id.action_check);
        waitFor("done overlay", () -> main.findViewById(R.id.tv_finish_message) != null);
        assertEquals(main.getString(R.string.seed_planted_message), text(main.findViewById(R.id.tv_finish_message)));

        Map<?, ?> seed = (Map<?, ?>) ((List<?>) call("/seed", token).get("seeds")).get(0);
        assertEquals("Helped a neighbour carry shopping", seed.get("content"));
        // The honest virtue is stored as index 3, with its caption as shown on the button.
        assertEquals(3, ((Number) seed.get("virtue_index")).intValue());
        assertEquals(honest, seed.get("virtue_caption"));
        assertEquals(2, ((Number) seed.get("mood")).intValue());
        // A good seed is stored with type 1 and the chosen mood.
        assertEquals(1, ((Number) seed.get("type")).intValue());
        // A shared seed appears on another account's wall in mode 3.
        Map<?, ?> onWall = (Map<?, ?>) ((List<?>) call("/goodseed", reader, "mode", 3).get("data")).get(0);
        assertEquals("Helped a neighbour carry shopping", onWall.get("content"));

        click(main.findViewById(R.id.btn_finish_ok));
        assertEquals(1, selectedTab(main));
    }

    @Test
    public void customVirtuesAreAddedChosenAndRemoved() {
        String token = signIn(newAccount("cat"));
        // The controller is kept so that a new intent can be delivered to the running screen
        // later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentActivity main = controller.get();
        selectTab(main, 2);
        tap(main, "seed_new", R.id.btn_seed_menu_good);
        tap(main, "seed_new_good", R.id.btn_seed_virtue);
        select(view(main, "seed_virtue_menu", R.id.virtue_tabs), 1);
        tap(main, "seed_virtue_menu", R.id.ll_virtue_custom_add);
        View input = frag(main, "seed_virtue_menu").getChildFragmentManager().findFragmentByTag("custom_virtue_add").getView();
        // a name of blanks: the server's message
        ((EditText) input.findViewById(R.id.et_custom_virtue)).setText("   ");
        input.findViewById(R.id.tv_virtue_custom_save).performClick();
        // A blank name is sent as is; the toast shows the server's message.
        waitFor("server's message", () -> "The virtue needs a name.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) input.findViewById(R.id.et_custom_virtue)).setText("Patience");
        input.findViewById(R.id.tv_virtue_custom_save).performClick();
        RecyclerView list = (RecyclerView) view(main, "seed_virtue_menu", R.id.virtue_list);
        // The list is laid out again on every check, because the new row appears only after
        // layout.
        waitFor("custom row", () -> { view(main, "seed_virtue_menu", R.id.virtue_list); return list.getChildCount() == 1; });
        // Custom virtues are shown numbered, starting at [1].
        assertEquals("[1] Patience", text(list.getChildAt(0).findViewById(R.id.tv_virtue)));
        assertEquals("Patience", ((Map<?, ?>) ((List<?>) call("/virtue_custom", token).get("data")).get(0)).get("caption"));

        // chosen for the seed
        list.getChildAt(0).performClick();
        // Choosing a custom virtue asks through a framework AlertDialog, not the androidx one.
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Patience", text(view(main, "seed_new_good", R.id.btn_seed_virtue)));

        // a six-time reminder tapped while it is asked again: the seed tab starts anew, and OK then does nothing
        tap(main, "seed_new_good", R.id.btn_seed_virtue);
        select(view(main, "seed_virtue_menu", R.id.virtue_tabs), 1);
        ((RecyclerView) view(main, "seed_virtue_menu", R.id.virtue_list)).getChildAt(0).performClick();
        android.app.AlertDialog asked = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A new intent with type 60 resets the seed tab while the question is still open.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("type", 60));
        settle();
        assertNull(frag(main, "seed_virtue_menu"));
        // OK on that stale question changes nothing; the menu stays shown.
        click(asked.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(frag(main, "seed_new").isVisible());

        // removed with a long press
        tap(main, "seed_new", R.id.btn_seed_menu_good);
        tap(main, "seed_new_good", R.id.btn_seed_virtue);
        select(view(main, "seed_virtue_menu", R.id.virtue_tabs), 1);
        RecyclerView again = (RecyclerView) view(main, "seed_virtue_menu", R.id.virtue_list);
        // A long press asks to remove; confirm answers it.
        again.getChildAt(0).performLongClick();
        confirm();
        waitFor("removed on the server", () -> ((List<?>) call("/virtue_custom", token).get("data")).isEmpty());
        // Laid out again so the removed row leaves the list.
        view(main, "seed_virtue_menu", R.id.virtue_list);
        assertEquals(0, again.getChildCount());
    }

    @Test
    public void onceReminderIsSetForItsDateAndTimeAndNotSetAgainAndOutlivesARotation() {
        String token = signIn(newAccount("oli"));
        ActivityController<MainActivity> controller = openTurnableTab(2);
        FragmentActivity before = controller.get();
        plantBadSeed(before, "Left the tap running");
        type(before, "seed_new_todo", R.id.editTextContent, "Fix the tap");
        Calendar day = Calendar.getInstance();
        // Two days ahead, so the reminder is in the future.
        day.add(Calendar.DATE, 2);
        tap(before, "seed_new_todo", R.id.btn_once_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, as the date picker's do.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the date opens the time picker at once.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog(); // the time follows the date
        time.updateTime(20, 45);
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        // The month is shifted by one and padded, so month index 2 gives "03".
        String when = String.format("%d/%02d/%02d 20:45", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        // The chosen date and time must survive recreation.
        controller.recreate();                                           // the device is turned before the todo is saved
        settle();
        FragmentActivity main = controller.get();
        assertEquals("20:45", text(view(main, "seed_new_todo", R.id.btn_once_time)));
        menu(main, R.id.action_check);
        waitFor("done overlay", () -> main.findViewById(R.id.btn_finish_ok) != null);

        Map<?, ?> todo = (Map<?, ?>) ((List<?>) todos(token).get(0)).get(0);
        assertEquals(when, todo.get("notice_time"));
        // A one-time reminder is stored with is_notice_loop false.
        assertEquals(false, todo.get("is_notice_loop"));
        assertEquals("Left the tap running", todo.get("bad_content"));
        waitFor("alarm", () -> alarms().size() == 1);
        day.set(Calendar.HOUR_OF_DAY, 20);
        day.set(Calendar.MINUTE, 45);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Compared in whole seconds, since seconds and milliseconds were cleared only on the
        // expected side.
        assertEquals(day.getTimeInMillis() / 1000, alarms().get(0).getTriggerAtMs() / 1000);

        // it goes off once: the notification, and its id is given up
        try {
            // Sends the alarm's PendingIntent as the system would when it goes off.
            alarms().get(0).operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        settle();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Fix the tap", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // After a one-time reminder fires, its notification id is removed from the stored ids.
        assertFalse(String.valueOf(SharedPrefs.getValue("prefs_notification_ids", "")).contains("todo_" + todo.get("id")));
    }

    @Test
    public void sixTimeRemindersFromTheLoginOpenTheSeedTab() {
        String account = newAccount("six");
        String token = signIn(account);
        // The second six-time reminder is set to 9:40 on the server before logging in.
        call("/account/config", token, "configs", List.of(Map.of("key", "sixtime_2", "value", "9:40")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(account);
        ((EditText) login.findViewById(R.id.etPwd)).setText("secret12");
        login.findViewById(R.id.btnLogin).performClick();
        // Logging in sets all six reminders from the account's settings.
        waitFor("six alarms", () -> alarms().size() == 6);

        ShadowAlarmManager.ScheduledAlarm second = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.getTriggerAtMs());
            // The 9:40 alarm is picked out by its local hour and minute.
            if (at.get(Calendar.HOUR_OF_DAY) == 9 && at.get(Calendar.MINUTE) == 40) second = a;
        }
        assertNotNull(second);
        Intent alarm = alarmIntent(second);
        new NoticeReceiver().onReceive(login, new Intent(alarm));
        NotificationManager nm = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(login.getString(R.string.notice_title_six_time), shown.extras.getString(Notification.EXTRA_TITLE));
        long next = 0; // set again for the next day
        for (ShadowAlarmManager.ScheduledAlarm a : alarms())
            if (alarmIntent(a).getIntExtra("key_notice_id", 0) == alarm.getIntExtra("key_notice_id", -1)) next = a.getTriggerAtMs();
        // Set again exactly one day after the first time.
        assertEquals(second.getTriggerAtMs() + 24 * 3600 * 1000L, next);

        FragmentActivity main = (FragmentActivity) Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        settle();
        // Tapping a six-time notification opens the seed tab with its menu.
        assertEquals(2, selectedTab(main));
        assertTrue(frag(main, "seed_new").isVisible());
    }
}
