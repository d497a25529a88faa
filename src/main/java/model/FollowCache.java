package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The todo lists: unfinished (group 1) and finished (group 2), and the same todos by id.
 */
public class FollowCache {

    public static class TodoItem {
        public String itemId;
        public String badSeedId;
        public String content;
        public String noticeTime;
        public boolean noticeLoop;
        public String date;
        public int virtueIndex;
        public String virtueCaption;
        public String badContent;
        public String photo;
        public boolean finished = false;

        public TodoItem(String id, String badSeedId, String content, String noticeTime, boolean noticeLoop,
                        String time, int virtueIndex, String virtueCaption, String badContent, String badUrl) {
            this.itemId = id;
            this.badSeedId = badSeedId;
            this.content = content;
            this.noticeTime = noticeTime;
            this.noticeLoop = noticeLoop;
            this.date = time;
            this.virtueIndex = virtueIndex;
            this.virtueCaption = virtueCaption;
            this.badContent = badContent;
            this.photo = badUrl;
        }
    }

    public static final List<TodoItem> unfinished = new ArrayList<TodoItem>();
    public static final List<TodoItem> finished = new ArrayList<TodoItem>();
    public static final Map<String, TodoItem> unfinishedById = new HashMap<String, TodoItem>();
    public static final Map<String, TodoItem> finishedById = new HashMap<String, TodoItem>();
    public static final Map<String, TodoItem> items = new HashMap<String, TodoItem>();

    public static void add(int group, TodoItem item) {
        // Group 2 means finished; any other group means unfinished, and the item's finished flag
        // is set to match, whatever it was before.
        if (group == 2) {
            item.finished = true;
            finished.add(item);
            // A repeated id replaces the entry in the maps, but the lists keep both copies.
            finishedById.put(item.itemId, item);
        } else {
            item.finished = false;
            unfinished.add(item);
            unfinishedById.put(item.itemId, item);
        }
        items.put(item.itemId, item);
    }

    /**
     * All five collections are emptied together so the lists and maps stay in step.
     */
    public static void reload() {
        unfinished.clear();
        finished.clear();
        unfinishedById.clear();
        finishedById.clear();
        items.clear();
    }

    public static void clear() {
        // Same as reload.
        reload();
    }
}
