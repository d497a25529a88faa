/*
 * Keeps a fans list and a tracked-users list for each page id in two shared maps. Lists are
 * created on first use, and release drops one page's lists.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fans and the tracked users of each person page, keyed by the page's uiId.
 */
public class LikeCache {

    public static class UserItem {
        public String account;
        public String iconFile;
        public String name;
        public String location;

        public UserItem(String account, String iconUrl, String name, String location) {
            this.account = account;
            this.iconFile = iconUrl;
            this.name = name;
            this.location = location;
        }
    }

    private static final Map<String, List<UserItem>> fans = new HashMap<String, List<UserItem>>();
    private static final Map<String, List<UserItem>> tracks = new HashMap<String, List<UserItem>>();

    public static List<UserItem> getUsers(String uiId, boolean track) {
        // track picks the tracked-users map, otherwise the fans map.
        Map<String, List<UserItem>> map = track ? tracks : fans;
        List<UserItem> list = map.get(uiId);
        // A page with no list yet gets an empty one stored in the map, so callers never get null
        // and changes to the returned list stay in the cache.
        if (list == null) {
            list = new ArrayList<UserItem>();
            map.put(uiId, list);
        }
        return list;
    }

    public static void addUser(String uiId, boolean track, UserItem user) {
        getUsers(uiId, track).add(user);
    }

    public static void clearFans(String uiId) {
        // Creates an empty list if the page had none.
        getUsers(uiId, false).clear();
    }

    public static void clearTracks(String uiId) {
        getUsers(uiId, true).clear();
    }

    public static void release(String uiId) {
        // Removes both lists of a page, unlike clearFans and clearTracks, which keep empty lists
        // in the maps.
        fans.remove(uiId);
        tracks.remove(uiId);
    }

    public static void clear() {
        fans.clear();
        tracks.clear();
    }
}
