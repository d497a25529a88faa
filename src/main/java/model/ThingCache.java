/*
 * Keeps one shared, newest-first list of chat lines for the current peer and a name per peer
 * account, all in static fields. useAccount switches the peer and empties the list in place, so
 * anyone holding getItems() sees the change without fetching the list again. append and prepend
 * both change that same list: append puts a line at index 0, prepend puts an older line at the
 * end.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat lines with each peer. getItems() is always the same list (the chat's adapter holds
 * it); useAccount empties it for the peer, whose chat then loads its newest lines from the
 * server. Index 0 is the newest line.
 */
public class ThingCache {

    public static class MessageItem {
        public String name; // "" for my own lines
        public String city;
        public String time;
        public String msg;

        public MessageItem(String name, String city, String time, String msg) {
            this.name = name;
            this.city = city;
            this.time = time;
            this.msg = msg;
        }
    }

    private static final List<MessageItem> items = new ArrayList<MessageItem>();
    private static final Map<String, String> peerNames = new HashMap<String, String>();
    private static String currentAccount = "";

    /**
     * A non-empty name always replaces the stored one. An empty name is stored only when the
     * account has no entry, so setPeer(a, name) followed by setPeer(a, "") keeps name.
     */
    public static void setPeer(String account, String name) {
        if (!name.isEmpty() || !peerNames.containsKey(account))
            peerNames.put(account, name);
    }

    public static void useAccount(String account) {
        if (account == null)
            account = "";
        currentAccount = account;
        items.clear();
    }

    public static List<MessageItem> getItems() {
        return items;
    }

    public static void append(MessageItem item) {
        items.add(0, item);
    }

    public static void prepend(MessageItem item) {
        items.add(item);
    }

    public static void save() {
        // nothing to keep: each opening of a chat loads its lines from the server
    }

    /**
     * An empty account clears every name, the lines and the current peer. Any other account drops
     * only its own name, and empties the lines only when it is the current peer.
     */
    public static void clear(String account) {
        if (account.isEmpty()) {
            peerNames.clear();
            items.clear();
            currentAccount = "";
        } else {
            peerNames.remove(account);
            if (account.equals(currentAccount))
                items.clear();
        }
    }
}
