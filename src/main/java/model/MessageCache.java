/*
 * Keeps notices in one shared list that addItem appends to, in order, and clear empties.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices of the person area (follows, likes, activity).
 */
public class MessageCache {

    public static class NoticeItem {
        public String targetId;
        public int type;
        public String date;
        public String name;
        public String avatar;
        public String accountId;

        public NoticeItem(String targetId, int type, String date, String name, String avatar, String accountId) {
            this.targetId = targetId;
            this.type = type;
            this.date = date;
            this.name = name;
            this.avatar = avatar;
            this.accountId = accountId;
        }
    }

    public static final List<NoticeItem> items = new ArrayList<NoticeItem>();

    public static void addItem(NoticeItem item) {
        items.add(item);
    }

    public static void clear() {
        items.clear();
    }
}
