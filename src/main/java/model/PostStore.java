/*
 * Keeps the app's post lists in static fields shared by every caller. There is one wall list with
 * a single paging cursor. There is also one list per person-page key, each with its own last-time
 * cursor. getPosts creates and registers an empty list the first time a key is used, so addPost
 * and clear(uiid) always work on the same live list that getPosts hands out. The wall and the page
 * lists are emptied separately: clear() empties only the wall items and keeps cursorTime, while
 * reset() clears the cursor and every page's list and time but leaves the wall items in place.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The wall's posts (items, paged by cursorTime) and the shared posts of each account shown on a
 * person page (keyed by the page's uiid, paged by its last time).
 */
public class PostStore {

    /**
     * One post row with public, mutable fields. The constructor's parameter names differ from the
     * fields, for example iconUrl goes to avatar, photoUrl to image and location to city.
     */
    public static class ThingItem {
        public String id;
        public String account;
        public String name;
        public String content;
        public String avatar;
        public String image;
        public String city;
        public int likeCount;
        public boolean liked;
        public String time;
        public int virtue;
        public String virtueCaption;

        public ThingItem(String id, String account, String name, String content, String iconUrl, String photoUrl,
                         String location, int like, boolean isLike, String time, int virtueIndex, String virtueCaption) {
            this.id = id;
            this.account = account;
            this.name = name;
            this.content = content;
            this.avatar = iconUrl;
            this.image = photoUrl;
            this.city = location;
            this.likeCount = like;
            this.liked = isLike;
            this.time = time;
            this.virtue = virtueIndex;
            this.virtueCaption = virtueCaption;
        }
    }

    public static final List<ThingItem> items = new ArrayList<ThingItem>();
    public static String cursorTime = "";

    private static final Map<String, List<ThingItem>> posts = new HashMap<String, List<ThingItem>>();
    private static final Map<String, String> lastTimes = new HashMap<String, String>();

    public static void addItem(ThingItem item) {
        items.add(item);
    }

    public static void clear() {
        items.clear();
    }

    public static void reset() {
        cursorTime = "";
        posts.clear();
        lastTimes.clear();
    }

    public static List<ThingItem> getPosts(String uiid) {
        List<ThingItem> list = posts.get(uiid);
        if (list == null) {
            list = new ArrayList<ThingItem>();
            posts.put(uiid, list);
        }
        return list;
    }

    public static void addPost(String uiid, ThingItem item) {
        getPosts(uiid).add(item);
    }

    /**
     * Goes through getPosts, so clearing a key that was never used registers an empty list for it.
     * Dropping its last time makes the next getLastTime return the empty string, the same start
     * value reset() gives cursorTime.
     */
    public static void clear(String uiid) {
        getPosts(uiid).clear();
        lastTimes.remove(uiid);
    }

    /**
     * Unlike clear(uiid), this removes the entry itself. A later getPosts for the key starts a new
     * list, and any list handed out earlier is no longer the stored one.
     */
    public static void release(String uiid) {
        posts.remove(uiid);
        lastTimes.remove(uiid);
    }

    public static String getLastTime(String uiid) {
        String time = lastTimes.get(uiid);
        return time == null ? "" : time;
    }

    public static void setLastTime(String uiid, String time) {
        lastTimes.put(uiid, time);
    }
}
