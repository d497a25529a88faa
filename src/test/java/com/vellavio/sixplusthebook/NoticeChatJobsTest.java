/*
 * Robolectric tests for notices, the messages list, chat and push notifications, each run against
 * the StubServer. Each test first builds its data through server calls: accounts, seeds, likes,
 * follows and talks. It then opens a screen, either through the launcher and the person tab's
 * drawer or by building ActivityMessage directly. It polls with waitFor until a list fills, then
 * compares row texts, clicks rows and inspects the next started activity. Chat tests add a Peer
 * websocket client as the other party. Push tests feed RemoteMessage bundles to the messaging
 * service and fire the notifications it posts.
 */
package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.vellavio.sixplusthebook.utils.SixPlusFirebaseMsgService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 15: notices, the messages list, chat over the websocket, push notifications. */
public class NoticeChatJobsTest extends AppTestBase {

    /**
     * Returns the adapter position of the last attached child, which is the furthest row on
     * screen. For example, 22 means the 23rd notice is visible.
     */
    private static int lastShown(RecyclerView list) {
        // Called before the children are read; its returned list is not used.
        rows(list, R.id.tv_notice_content);
        return list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1));
    }

    /** From the launcher to the person tab, then the drawer's item: returns the page shown. */
    private static Fragment openPersonPage(int navId, String tag) {
        // Each navigation step is followed by settle so the fragment transactions are done before
        // the next findFragmentByTag; otherwise the lookup could return null.
        FragmentActivity main = (FragmentActivity) launch();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        settle();
        Fragment host = main.getSupportFragmentManager().findFragmentByTag("person");
        NavigationView drawer = host.getView().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(navId, 0);
        settle();
        // The drawer's page is a child of the person fragment, so it is looked up in that
        // fragment's child manager; an unknown tag gives null.
        return host.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string instead of failing when no shown appcompat AlertDialog exists,
        // so waitFor conditions that compare with equals keep polling rather than throwing.
        if (!(d instanceof androidx.appcompat.app.AlertDialog) || !d.isShowing()) return "";
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void noticesShowLikeAndFollowAndOpenThem() {
        // The fan likes my public seed and then follows me, which gives me exactly one like notice
        // and one follow notice.
        String fan = newAccount("fred"), me = newAccount("nina");
        String fanToken = signIn(fan), myToken = signIn(me);
        String seedId = String.valueOf(call("/goodseed/create", myToken, "content", "Helped a neighbour", "privacy", 0).get("id"));
        call("/goodseed/like", fanToken, "id", seedId);
        call("/account/track/link", fanToken, "account", me);

        FragmentPersonNotice page = (FragmentPersonNotice) openPersonPage(R.id.nav_notice, "person_notice");
        RecyclerView list = page.getView().findViewById(R.id.list);
        // Notices load asynchronously, so the order is checked only after both rows exist; the
        // follow, made last, comes first.
        waitFor("two notices", () -> rows(list, R.id.tv_notice_content).size() == 2);
        assertEquals(List.of(nameOf(fan) + "started following you", nameOf(fan) + "liked your shared seed"),
                rows(list, R.id.tv_notice_content));
        // The first row's type label marks it as the follow notice.
        assertEquals("New follower", ((TextView) list.getChildAt(0).findViewById(R.id.tv_notice_type)).getText().toString());

        // the like notice opens that seed, where it can be liked
        list.getChildAt(1).performClick();
        // The seed opens in an overlay on the activity, not in the notices fragment.
        View overlay = page.requireActivity().findViewById(R.id.llMainOverlay);
        waitFor("the liked seed", () -> ((TextView) overlay.findViewById(R.id.content)).getText().toString().equals("Helped a neighbour"));
        overlay.findViewById(R.id.ibtn_like).performClick();
        // The count reaches 2 only when my like adds to the fan's earlier one; the server call
        // below confirms it was stored, not only drawn.
        waitFor("two likes", () -> ((TextView) overlay.findViewById(R.id.tv_like_count)).getText().toString().equals("2"));
        assertEquals(2, call("/goodseed/one", fanToken, "id", seedId).get("like"));

        // the follow notice opens the follower's page
        list.getChildAt(0).performClick();
        // getNextStartedActivity removes and returns the intent the click started; it must name
        // the person page and carry the fan's account as "id".
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(ActivityPersonInfo.class.getName(), next.getComponent().getClassName());
        assertEquals(fan, next.getStringExtra("id"));
    }

    @Test
    public void aNoticesSeedSharesAlsoAfterThePageCameBack() {
        String fan = newAccount("fred"), me = newAccount("nina");
        String fanToken = signIn(fan), myToken = signIn(me);
        // Only a like here, so the notices page later holds a single row.
        call("/goodseed/like", fanToken, "id", call("/goodseed/create", myToken, "content", "Helped a neighbour", "privacy", 0).get("id"));
        FragmentPersonNotice page = (FragmentPersonNotice) openPersonPage(R.id.nav_notice, "person_notice");
        // my page, its profile form over the pages, then the notices again: their page is built anew
        NavigationView drawer = page.getParentFragment().getView().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_my, 0);
        settle();
        // The edit menu item puts the profile form over the pages before the drawer returns to the
        // notices.
        shadowOf(page.requireActivity()).clickMenuItem(R.id.action_edit);
        settle();
        drawer.getMenu().performIdentifierAction(R.id.nav_notice, 0);
        // No settle after the drawer action; the waitFor below polls until the rebuilt list has
        // its row.
        RecyclerView list = page.getView().findViewById(R.id.list);
        waitFor("the like notice", () -> rows(list, R.id.tv_notice_content).size() == 1);
        list.getChildAt(0).performClick();
        View overlay = page.requireActivity().findViewById(R.id.llMainOverlay);
        waitFor("the liked seed", () -> ((TextView) overlay.findViewById(R.id.content)).getText().toString().equals("Helped a neighbour"));
        overlay.findViewById(R.id.ibtn_share).performClick();
        overlay.findViewById(R.id.ibtnWallShareFb).performClick(); // on Facebook, after its sign-in
        // Sharing to Facebook without a session starts the Facebook sign-in activity, which is all
        // this test can observe.
        assertEquals("com.facebook.FacebookActivity", shadowOf(page.requireActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticesLoadTheNextPageOnScroll() {
        String fan = newAccount("fred"), me = newAccount("nina");
        String fanToken = signIn(fan), myToken = signIn(me);
        // 23 liked seeds give 23 like notices, three more than the first page of 20 holds.
        for (int i = 0; i < 23; i++) {
            Object id = call("/goodseed/create", myToken, "content", "seed " + i, "privacy", 0).get("id");
            call("/goodseed/like", fanToken, "id", id);
        }
        FragmentPersonNotice page = (FragmentPersonNotice) openPersonPage(R.id.nav_notice, "person_notice");
        RecyclerView list = page.getView().findViewById(R.id.list);
        waitFor("first page", () -> rows(list, R.id.tv_notice_content).size() > 0);
        // Only the first page is loaded before any scrolling.
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolls 200 px at a time until position 22 is on screen, for at most 20 steps so a list
        // that never loads more cannot loop forever.
        for (int i = 0; i < 20 && lastShown(list) < 22; i++) {
            list.scrollBy(0, 200);
            settle();
        }
        assertEquals(22, lastShown(list)); // the 23rd notice, from the second page, is on screen
    }

    @Test
    public void messagesListOneRowPerConversationOpensTheChat() {
        String fred = newAccount("fred"), gina = newAccount("gina"), me = newAccount("nina");
        signIn(fred);
        signIn(gina);
        signIn(me);
        // Two conversations: fred and me, with my reply as its last line, and gina, whose single
        // line is the newest.
        server.talk(fred, me, "Hi Nina");
        server.talk(me, fred, "Hi Fred");
        server.talk(gina, me, "Hello there");

        FragmentPersonMessage page = (FragmentPersonMessage) openPersonPage(R.id.nav_message, "person_msg");
        RecyclerView list = page.getView().findViewById(R.id.list);
        waitFor("two conversations", () -> rows(list, R.id.tv_person_msg_name).size() == 2);
        assertEquals(List.of(nameOf(gina), nameOf(fred)), rows(list, R.id.tv_person_msg_name));
        assertEquals(List.of("Hello there", "Hi Fred"), rows(list, R.id.tv_person_msg));

        // Row 1 is fred's conversation.
        list.getChildAt(1).performClick();
        Activity chat = follow(page.requireActivity());
        assertTrue(chat instanceof ActivityMessage);
        assertEquals(nameOf(fred), ((TextView) chat.findViewById(R.id.tv_peer_name)).getText().toString());
        RecyclerView lines = chat.findViewById(R.id.recycler_view_message);
        waitFor("history", () -> rows(lines, R.id.tv_message_msg).size() == 2);
        // The chat history lists the newest line first.
        assertEquals(List.of("Hi Fred", "Hi Nina"), rows(lines, R.id.tv_message_msg));
    }

    /** The peer: a plain websocket client entering the conversation with the app's user. */
    static class Peer extends WebSocketClient {
        /**
         * onMessage runs on the client's own thread while the test thread reads the list, hence a
         * copy-on-write list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        Peer(String token, String account) throws Exception {
            // Connects to the chat port on loopback; connectBlocking waits for the handshake,
            // because the library refuses a send before the socket is open.
            super(URI.create("wss://127.0.0.1:" + StubServer.CHAT_PORT + "/app"));
            connectBlocking();
            // Entering with this peer's token and the app user's account opens their conversation
            // on the server.
            send(new JSONObject().put("channel", "C2S_Enter").put("token", token).put("account", account).toString());
        }

        void say(String account, String msg) throws Exception {
            // Sends one chat line to the given account over the already entered socket.
            send(new JSONObject().put("channel", "C2S_Talk").put("account", account).put("msg", msg).toString());
        }

        /**
         * Errors and closes are ignored; a broken peer shows up only as a waitFor on received
         * lines running out.
         */
        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { received.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    private static ActivityController<ActivityMessage> openChat(String peer) {
        // The extras name the peer: account, display name and an empty icon URL; setup() then
        // takes the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMessage.class)
                .putExtra("account", peer).putExtra("name", nameOf(peer)).putExtra("icon_url", "");
        ActivityController<ActivityMessage> chat = Robolectric.buildActivity(ActivityMessage.class, intent).setup();
        settle();
        return chat;
    }

    private static void send(ActivityMessage chat, String text) {
        // Waits for the activity's own socket to connect, so the typed line goes out over it
        // rather than being tried before the connection exists.
        waitFor("the chat connected", () -> chat.socket.isConnected());
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.btn_message).performClick();
    }

    @Test
    public void chatSendsAndReceivesAlsoAfterAPause() throws Exception {
        String fred = newAccount("fred"), me = newAccount("nina");
        String fredToken = signIn(fred);
        signIn(me);
        // The peer enters as fred with me as the other party, so its lines reach the chat opened
        // with fred.
        Peer peer = new Peer(fredToken, me);
        try {
            ActivityController<ActivityMessage> controller = openChat(fred);
            ActivityMessage chat = controller.get();
            RecyclerView lines = chat.findViewById(R.id.recycler_view_message);

            send(chat, "Hi Fred");
            // The sent line is checked without waiting: it must appear before any server answer.
            assertEquals(List.of("Hi Fred"), rows(lines, R.id.tv_message_msg)); // shown at once
            // The peer sees the line in the raw JSON it received.
            waitFor("the peer got it", () -> peer.received.toString().contains("\"msg\":\"Hi Fred\""));

            peer.say(me, "Hi Nina");
            waitFor("the peer's line", () -> rows(lines, R.id.tv_message_msg).size() == 2);
            // The peer's line is the newest, so it sits at index 0, and its info text starts with
            // the sender's name.
            assertEquals("Hi Nina", rows(lines, R.id.tv_message_msg).get(0));
            assertTrue(rows(lines, R.id.tv_message_info).get(0).startsWith(nameOf(fred)));

            // Pausing and resuming must leave the chat able to send and receive again.
            controller.pause().resume();
            settle();
            send(chat, "");                                    // an empty line is not stored
            peer.say(me, "Still there?");
            waitFor("a line after the pause", () -> rows(lines, R.id.tv_message_msg).get(0).equals("Still there?"));
            List<?> history = (List<?>) call("/account/message/history", fredToken, "account", me).get("data");
            // Three stored lines, "Hi Fred", "Hi Nina" and "Still there?", show that the empty
            // send added nothing.
            assertEquals(3, history.size());
        } finally {
            peer.close();
        }
    }

    @Test
    public void chatShowsOlderHistoryOnScroll() {
        String fred = newAccount("fred"), me = newAccount("nina");
        signIn(fred);
        signIn(me);
        // Odd lines go from fred to me and even ones from me to fred, so both sides appear; 25
        // lines exceed the first page of 20.
        for (int i = 1; i <= 25; i++) server.talk(i % 2 == 0 ? me : fred, i % 2 == 0 ? fred : me, "line " + i);
        ActivityMessage chat = openChat(fred).get();
        RecyclerView lines = chat.findViewById(R.id.recycler_view_message);
        waitFor("history", () -> rows(lines, R.id.tv_message_msg).size() > 0);
        assertEquals("line 25", rows(lines, R.id.tv_message_msg).get(0));
        assertEquals(20, lines.getAdapter().getItemCount());
        for (int i = 0; i < 20 && !rows(lines, R.id.tv_message_msg).contains("line 1"); i++) {
            lines.scrollBy(0, -200);
            settle();
        }
        assertTrue(rows(lines, R.id.tv_message_msg).contains("line 1"));
    }

    /** Opens the chat with the peer, reads its lines once its history is in, and leaves it (Back). */
    private static List<String> chatLines(String peer) {
        ActivityController<ActivityMessage> controller = openChat(peer);
        // historyTask being null marks the end of the history load, so the rows read next are
        // complete.
        waitFor("history", () -> controller.get().historyTask == null);
        List<String> shown = rows(controller.get().findViewById(R.id.recycler_view_message), R.id.tv_message_msg);
        // Running pause, stop and destroy leaves the chat as Back would, so the next call opens a
        // fresh activity.
        controller.pause().stop().destroy();
        return shown;
    }

    @Test
    public void aReopenedChatShowsEachLineOnce() {
        String fred = newAccount("fred"), me = newAccount("nina");
        signIn(fred);
        signIn(me);
        server.talk(fred, me, "line 1");
        server.talk(me, fred, "line 2");
        // Opening twice gives the same two rows, so a reopened chat does not repeat its history.
        assertEquals(List.of("line 2", "line 1"), chatLines(fred));
        assertEquals(List.of("line 2", "line 1"), chatLines(fred));
        server.talk(fred, me, "line 3"); // received while the chat is closed
        // The line sent while the chat was closed appears once, at the top.
        assertEquals(List.of("line 3", "line 2", "line 1"), chatLines(fred));
    }

    @Test
    public void chatRejectedEnterAndNoResponseShowDialogs() {
        String fred = newAccount("fred"), me = newAccount("nina");
        String fredToken = signIn(fred);
        signIn(me);
        // Fred's account config sets "message" to "0", which makes the server reject entering a
        // chat with him.
        Map<String, Object> off = new HashMap<>();
        off.put("key", "message");
        off.put("value", "0");
        call("/account/config", fredToken, "configs", List.of(off));

        ActivityController<ActivityMessage> controller = openChat(fred);
        waitFor("the reject dialog", () -> dialogText().equals(nameOf(fred) + " does not take messages."));

        // With the server stopped, resuming the chat has no server to answer it, which brings the
        // no-response dialog.
        StubServer.stop();
        try {
            controller.pause().resume();
            waitFor("the no-response dialog", () -> dialogText().equals("The message could not be sent: no answer."));
        } finally {
            // The server is restarted and the shared field reassigned even if the wait fails, so
            // later tests still have a server.
            server = StubServer.start();
        }
    }

    private static RemoteMessage push(String id, String body, String... data) {
        // The gcm.n keys make the bundle a notification message with the given body; the varargs
        // are key, value pairs added as its data, and an odd count would overrun the array.
        Bundle b = new Bundle();
        b.putString("google.message_id", id);
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.body", body);
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void pushNotificationsOpenTheirOwnTarget() throws Exception {
        String fred = newAccount("fred"), gina = newAccount("gina"), me = newAccount("nina");
        signIn(me);
        SixPlusFirebaseMsgService service = Robolectric.setupService(SixPlusFirebaseMsgService.class);
        // The data type picks the target: 10 opens a chat, 1 a person page and 2 the main screen
        // without an account.
        service.onMessageReceived(push("m1", "fred wrote", "type", "10", "account", fred, "name", "fred", "icon_url", ""));
        service.onMessageReceived(push("m2", "gina wrote", "type", "10", "account", gina, "name", "gina", "icon_url", ""));
        service.onMessageReceived(push("m3", "new follower", "type", "1", "account", fred, "name", "fred", "icon_url", ""));
        service.onMessageReceived(push("m4", "a like", "type", "2"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(4, shown.size());
        String[][] expected = {{"fred wrote", ActivityMessage.class.getName(), fred}, {"gina wrote", ActivityMessage.class.getName(), gina},
                {"new follower", ActivityPersonInfo.class.getName(), fred}, {"a like", MainActivity.class.getName(), null}};
        for (String[] e : expected) {
            Notification n = null;
            // Each expected notification is found by its text; when texts repeat, the last match
            // wins.
            for (Notification x : shown) if (e[0].equals(x.extras.getString(Notification.EXTRA_TEXT))) n = x;
            assertNotNull(e[0], n);
            assertNotNull(nm.getNotificationChannel(n.getChannelId()));
            // Firing the content intent starts its activity, which the application's shadow
            // records as the next started activity.
            n.contentIntent.send();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(e[1], opened.getComponent().getClassName());
            assertEquals(e[2], opened.getStringExtra("account"));
        }

        // tapped while the app was closed, the push's data reaches LaunchActivity, which routes it
        Bundle data = new Bundle();
        data.putString("type", "10");
        data.putString("account", gina);
        data.putString("name", "gina");
        data.putString("icon_url", "");
        // A launcher intent carrying the push data, as when a push is tapped while the app is
        // closed, must end in the chat with gina.
        Activity chat = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(data));
        assertTrue(chat instanceof ActivityMessage);
        assertEquals("gina", ((TextView) chat.findViewById(R.id.tv_peer_name)).getText().toString());
    }
}
