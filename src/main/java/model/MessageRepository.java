/*
 * Keeps conversation items in one shared list in the order they were added; clear empties it.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations of the messages page, one per account, with its last message.
 */
public class MessageRepository {

    public static class MessageItem {
        public String account;
        public String name;
        public String location;
        public String date;
        public String content;
        public String avatar;

        public MessageItem(String account, String name, String location, String date, String content, String avatar) {
            this.account = account;
            this.name = name;
            this.location = location;
            this.date = date;
            this.content = content;
            this.avatar = avatar;
        }
    }

    public static final List<MessageItem> items = new ArrayList<MessageItem>();

    public static void add(MessageItem item) {
        // No check by account is made, so adding the same account twice gives two items.
        items.add(item);
    }

    public static void clear() {
        items.clear();
    }
}
