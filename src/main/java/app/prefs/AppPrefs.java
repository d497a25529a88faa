package app.prefs;

import android.graphics.Bitmap;

import app.helper.AppUtils;
import app.helper.SharedPrefs;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created process-wide singleton that holds in-memory copies of SharedPrefs values.
 * Setters write through to SharedPrefs immediately.
 */
public class AppPrefs {
    /**
     * Built when the class initializes; the private constructor leaves getInstance as the only way
     * to reach the object.
     */
    private static AppPrefs instance = new AppPrefs();

    /**
     * Created by load() or on first use in nextSeed, and set back to null by reset().
     */
    private Random random = null;
    private AccessToken accessToken = null;

    private String token = "";
    private Calendar lastOpenDate = null;
    private String account = "";
    private String userName = "";
    private String iconUrl = "";
    /**
     * Six [hour, minute] pairs; -1 marks a slot not yet parsed, which makes findSlot and
     * formatTime reparse the stored text.
     */
    private int[][] times = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    /**
     * Values stored under the resetKeys names; isFlagSet treats only the exact string "1" as set.
     */
    private Map<String, String> flags = new HashMap<>();
    private Calendar installDate = null;
    private List<String> purchased = new ArrayList<>();
    /**
     * While true, addPurchased ignores new ids and savePurchases does nothing.
     */
    private boolean purchaseSaved = false;
    /**
     * Millis at which todaySeeds was filled; the seeds count only while this falls on the current
     * calendar day, and 0 means no seeds.
     */
    private long goodDate = 0;
    private JSONArray todaySeeds = new JSONArray();
    /**
     * Positions in todaySeeds already returned by nextSeed, persisted as comma-separated text so a
     * restart on the same day continues the rotation.
     */
    private List<Integer> showedIndexes = new ArrayList<>();
    private JSONArray karmaScores = new JSONArray();
    private boolean defaultPublic = false;
    private Map<String, Integer> notificationIds = new HashMap<>();
    private JSONObject todos = new JSONObject();
    /**
     * These keys are stored under their own names without a prefix; load copies them into flags
     * and clearAll blanks each one.
     */
    String[] resetKeys = {"full_notice", "full_time", "goal", "city", "about", "track", "like", "message", "fb", "twitter", "first_enter_book", "first_enter_todo", "virtue_extra"};
    private int sortType = 0;
    /**
     * Four one-shot signals; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException in
     * markPending and consumePending.
     */
    private boolean[] pending = new boolean[4];
    private Bitmap pendingBitmap = null;
    private JSONArray customVirtues = new JSONArray();
    /**
     * Maps a remote media name to the path of its local copy.
     */
    private JSONObject localMedia = new JSONObject();
    /**
     * Serializes the read-modify-write of the stored book-date text across threads.
     */
    private Object lock = new Object();

    private AppPrefs() {

    }

    public static AppPrefs getInstance() {
        return instance;
    }

    /**
     * Compares year, month and day of month in the default time zone, so any two instants on the
     * same local day match; a time of 0 matches only on that epoch day.
     */
    private boolean isSameDay(long time) {
        Calendar today = Calendar.getInstance();
        Calendar another = (Calendar) today.clone();
        another.setTimeInMillis(time);

        return today.get(Calendar.YEAR) == another.get(Calendar.YEAR) && today.get(Calendar.MONTH) == another.get(Calendar.MONTH) && today.get(Calendar.DATE) == another.get(Calendar.DATE);
    }

    /**
     * Clears memory only and leaves SharedPrefs untouched; sortType and lock are not touched.
     * times is cleared in place, while the lists and JSON fields get new objects.
     */
    private void reset() {
        token = "";
        userName = "";
        iconUrl = "";
        account = "";
        lastOpenDate = null;
        for (int i = 0; i < times.length; i++) {
            for (int      j = 0; j < times[i].length; j++) {
                times[i][j] = -1;
            }
        }

        flags.clear();
        installDate = null;
        purchased = new ArrayList<>();
        purchaseSaved = false;
        goodDate = 0;
        todaySeeds = new JSONArray();
        showedIndexes = new ArrayList<>();
        karmaScores = new JSONArray();
        random = null;
        accessToken = null;
        defaultPublic = false;
        notificationIds.clear();
        todos = new JSONObject();
        pending = new boolean[4];
        pendingBitmap = null;
        customVirtues = new JSONArray();
        localMedia = new JSONObject();
    }

    /**
     * Guards against setCustomVirtues(null) so toString below cannot fail.
     */
    private void saveCustomVirtues() {
        if (customVirtues == null) {
            customVirtues = new JSONArray();
        }

        SharedPrefs.putValue("prefs_custom_virtue", customVirtues.toString());
    }

    /**
     * Joins with commas, e.g. [3, 0, 5] becomes "3,0,5". An empty list writes nothing, so the
     * previously stored value stays.
     */
    private void saveIntList(String key, List<Integer> list) {
        if ( list.size() > 0 ) {
            String value = "";
            for ( Integer id : list ) {
                value += (id + ",");
            }
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
            }
            SharedPrefs.putValue(key, value);
        }
    }

    /**
     * With ["a", "b"] the stored text is "a,b,"; load splits on commas and skips empty pieces, so
     * the trailing comma adds no id.
     */
    private void saveStringList(String key, List<String> list) {
        if ( list.size() > 0 ) {
            String value = "";
            for ( String id : list ) {
                value += (id + ",");
            }
            if (!value.isEmpty()) {
                // result is discarded, so the saved value keeps its trailing comma
                value.substring(0, value.length() - 1);
            }
            SharedPrefs.putValue(key, value);
        }
        // For the purchases key the flag ends false even after savePurchases set it, so later
        // addPurchased and savePurchases calls act again.
        if ( key.equals("prefs_purchased") ) {
            purchaseSaved = false;
        }
    }

    /**
     * Callers set goodDate before this runs, because it persists whatever goodDate holds next to
     * an empty seed list and history.
     */
    private void resetSeeds() {
        todaySeeds = new JSONArray();
        showedIndexes = new ArrayList<>();
        SharedPrefs.putValue("prefs_good_date", goodDate);
        SharedPrefs.putValue("prefs_today_seeds", todaySeeds);
        SharedPrefs.putValue("prefs_showed_seed_index", "");
    }

    /**
     * Month and day are zero-padded to two digits and the year string is used as given, e.g. ("Y",
     * 3, 7) gives "Y-03-07".
     */
    private String formatDate(String year, int month, int day) {
        return String.format("%s-%02d-%02d", year, month, day);
    }

    /**
     * Makes at most count random draws and returns the first seed whose index is not yet in
     * showedIndexes. If every draw lands on a shown index, it falls through and returns an empty
     * string.
     */
    public String nextSeed() {
        if ( isSameDay(goodDate) && todaySeeds.length() > 0 ) {
            int count = todaySeeds.length();
            String seed;
            // When every index has been shown, the history restarts. With 3 seeds and [2, 0, 1]
            // shown, the list is emptied and the draw begins again.
            if ( count == showedIndexes.size() ) {
                showedIndexes = new ArrayList();
            }
            int j, index;

            if ( random == null ) {
                random = new Random();
            }

            for ( j = 0; j < count; j++ ) {
                index = random.nextInt(count);
                seed = todaySeeds.optString((index));
                if ( !showedIndexes.contains(index) ) {
                    showedIndexes.add(index);
                    // Persisted on each hit so that load can restore the history later the same
                    // day.
                    saveIntList("prefs_showed_seed_index", showedIndexes);
                    return seed;
                }
            }
        } else {
            // A stale or empty day zeroes goodDate first, so resetSeeds stores 0 and the stored
            // seeds are dropped too.
            goodDate = 0;
            resetSeeds();
        }

        return "";
    }

    /**
     * Returns the slot whose start is the latest one not after hour:min, assuming the six starts
     * ascend. With starts 6:00, 9:00 and 12:00 first, 10:30 reaches i=2 (12 > 10) and returns 1. A
     * time before the first start returns 0, and one past every start returns 5 when hour < 24.
     */
    public int findSlot(int hour, int min) {
        if ( times[0][0] == -1 ) {
            // This local string shadows the field, which is why the loop below reads this.times.
            String times = SharedPrefs.getValue("prefs_six_time", "").toString();

            try {
                saveTimes(new JSONArray(times));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < this.times.length; i++) {
            if ( this.times[i][0] > hour ) {
                return i > 0 ? (i - 1) : i;
            } else if ( this.times[i][0] == hour && this.times[i][1] > min ) {
                return i > 0 ? (i - 1) : i;
            }
        }

        // An hour of 24 or more that passes every slot start maps to 0.
        if ( hour < 24 ) {
            return 5;
        }
        return 0;
    }

    public int getSortType() {
        return sortType;
    }

    public String getToken() {
        return token;
    }

    public boolean hasLocalMedia(String key) {
        return localMedia.has(key);
    }

    /**
     * reset() runs first because the lists below are appended to and would otherwise pile up
     * across repeated loads. Every later getter depends on this having run.
     */
    public void load() {
        reset();
        Calendar today = Calendar.getInstance();

        random = new Random();

        token = (String)SharedPrefs.getValue("prefs_token", "");
        userName = (String)SharedPrefs.getValue("prefs_name", "");
        iconUrl = (String)SharedPrefs.getValue("icon_url", "");
        account = SharedPrefs.getValue("prefs_account", account).toString();
        for (int i = 0; i < times.length; i++) {
            // Only the hour is set to -1, which is enough for findSlot and formatTime to reparse
            // on first use.
            times[i][0] = -1;
        }
        String value;
        for ( String key : resetKeys ) {
            value = (String) SharedPrefs.getValue(key, "");
            flags.put(key, value);
        }
        value = (String) SharedPrefs.getValue("prefs_purchased", "");
        // Splitting "" yields one empty piece, which the isEmpty check skips, so an empty stored
        // value gives no purchases.
        String[] list = value.split(",");
        for ( String id : list ) {
            if (!id.isEmpty() ) {
                purchased.add(id);
            }
        }
        long lastOpenTime = (long) SharedPrefs.getValue("prefs_last_open_time", (long) 0);
        // Cloning today keeps the default time zone and locale; a stored 0 gives the epoch
        // instant.
        lastOpenDate = (Calendar) today.clone();
        lastOpenDate.setTimeInMillis(lastOpenTime);
        goodDate = (long)SharedPrefs.getValue("prefs_good_date", goodDate);
        // Seeds and shown indexes are restored only when they belong to today; otherwise they stay
        // empty from reset, and nextSeed then clears the stored copy.
        if ( goodDate > 0 && isSameDay(goodDate) ) {
            value = (String) SharedPrefs.getValue("prefs_today_seeds", "");
            if ( !value.isEmpty() ) {
                try {
                    todaySeeds = new JSONArray(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if ( todaySeeds.length() > 0 ) {
                    value = (String) SharedPrefs.getValue("prefs_showed_seed_index", "");
                    if (!value.isEmpty()) {
                        String[] ids = value.split(",");
                        for (String id : ids) {
                            showedIndexes.add(Integer.parseInt(id));
                        }
                    }
                }
            }
        }
        value = (String) SharedPrefs.getValue("prefs_karma_score", "");
        if ( !value.isEmpty() ) {
            try {
                karmaScores = new JSONArray(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        defaultPublic = (boolean) SharedPrefs.getValue("prefs_default_public", defaultPublic);
        value = (String)SharedPrefs.getValue("prefs_notification_ids", "");
        notificationIds = AppUtils.parseCountMap(value);
        value = (String)SharedPrefs.getValue("prefs_todos", "");
        if ( value != null && !value.isEmpty() ) {
            try {
                todos = new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sortType = (int)SharedPrefs.getValue("prefs_sort_type", 0);
        loadInstallDate();

        value = (String)SharedPrefs.getValue("prefs_custom_virtue", "");
        // An empty or malformed string makes the JSONArray constructor throw, which leaves an
        // empty list, as on first run.
        try {
            customVirtues = new JSONArray(value);
        } catch (JSONException e) {
            customVirtues = new JSONArray();
        }
        value = (String)SharedPrefs.getValue("prefs_local_media", "");
        // The same fallback as above, but with the stack trace printed.
        try {
            localMedia = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            localMedia = new JSONObject();
        }
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /**
     * Returns true only once after each markPending for the same index, then false until it is
     * marked again.
     */
    public boolean consumePending(int index) {
        if ( pending[index] ) {
            pending[index] = false;
            return true;
        }
        return false;
    }

    /**
     * Copies every entry except the one at index; an index out of range copies all of them, and
     * the array is still saved.
     */
    public void removeCustomVirtue(int index) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < customVirtues.length(); i++) {
            if (i == index) {
                continue;
            }
            try {
                array.put(customVirtues.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        customVirtues = array;
        saveCustomVirtues();
    }

    public void removeTodo(String todoId) {
        notificationIds.remove(todoId);
        if (todos.has(todoId)) {
            JSONObject item = todos.optJSONObject(todoId);
            String badUrl = item.optString("bad_url");
            if (!badUrl.isEmpty()) {
                AppUtils.deleteFile(badUrl);
            }

            todos.remove(todoId);
        }

        SharedPrefs.putValue("prefs_notification_ids", notificationIds.toString());
        SharedPrefs.putValue("prefs_todos", todos.toString());
    }

    public int renameTodo(String oldId, String newId, String badSeedId, String seedId) {
        int value = 0;
        if ( notificationIds.containsKey(oldId) && todos.has(oldId) ) {
            value = notificationIds.get(oldId);
            notificationIds.remove(oldId);
            notificationIds.put(newId, value);
            JSONObject now = new JSONObject();
            Iterator<String> it = todos.keys();
            while ( it.hasNext() ) {
                String key = it.next();
                try {
                    JSONObject item = todos.optJSONObject(key);
                    if ( key.equals(oldId) ) {
                        item.put("bad_seed_id", badSeedId);
                        item.put("id", seedId);
                        now.put(newId, item);
                    } else {
                        now.put(key, item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            SharedPrefs.putValue("prefs_notification_ids", notificationIds.toString());
            todos = now;
            SharedPrefs.putValue("prefs_todos", now.toString());
        }
        return value;
    }

    public void setCustomVirtues(JSONArray array) {
        customVirtues = array;
        saveCustomVirtues();
    }

    /**
     * values maps a year string to month bitmasks: entry i is month i+1 and bit j is day j+1. For
     * key "Y" with [5], bits 0 and 2 give "Y-01-01" and "Y-01-03". An empty result leaves the
     * stored text unchanged.
     */
    public void saveBookDates(JSONObject values) {
        synchronized (lock) {
            List<String> dates = new ArrayList();
            JSONArray array = new JSONArray();
            if (values != null && values.length() > 0) {
                Iterator<String> it = values.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONArray item = values.optJSONArray(key);
                    if (item != null && item.length() > 0) {
                        // each entry is a month whose bits mark the booked days
                        for (int i = 0; i < item.length(); i++) {
                            int value = item.optInt(i);
                            for (int j = 0; j < 31; j++) {
                                if (((value >> j) & 1) == 1) {
                                    int month = i + 1;
                                    int date = j + 1;
                                    String fullDate = formatDate(key, month, date);
                                    dates.add(fullDate);
                                }
                            }
                        }
                    }
                }
            }

            int count = dates.size();
            if ( count > 0 ) {
                // Dates are collected in ascending order for each key and stored newest first, the
                // same order addTodayBookDate keeps by prepending.
                for ( int i = count-1; i >= 0; i-- ) {
                    array.put(dates.get(i));
                }

            }
            if ( array.length() > 0 ) {
                SharedPrefs.putValue("prefs_book_date", array.toString());
            }
        }
    }

    /**
     * A null argument is ignored, so the previous scores stay in memory and in storage.
     */
    public void setKarmaScores(JSONArray scores) {
        if ( scores != null ) {
            karmaScores = scores;
            SharedPrefs.putValue("prefs_karma_score", karmaScores.toString());
        }
    }

    /**
     * Writes at most once while purchaseSaved is false; see saveStringList for how the flag ends
     * up afterwards.
     */
    public void savePurchases() {
        if ( !purchaseSaved ) {
            purchaseSaved = true;
            saveStringList("prefs_purchased", purchased);
        }
    }

    public void setAccount(String account) {
        this.account = account;
        SharedPrefs.putValue("prefs_account", account);
    }

    /**
     * A null bitmap keeps any bitmap already waiting for takeBitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        if  ( bitmap != null ) {
            pendingBitmap = bitmap;
        }
    }

    public void setDownloadId(long id) {
        SharedPrefs.putValue("prefs_download_id", id);
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Stamps goodDate with the current time so nextSeed accepts these seeds until the day changes,
     * and clears the history in memory and in storage.
     */
    public void setTodaySeeds(JSONArray array) {
        showedIndexes = new ArrayList();

        goodDate = Calendar.getInstance().getTimeInMillis();
        todaySeeds = array;
        SharedPrefs.putValue("prefs_good_date", goodDate);
        SharedPrefs.putValue("prefs_today_seeds", todaySeeds.toString());
        SharedPrefs.putValue("prefs_showed_seed_index", "");
    }

    /**
     * Appends an {id, caption} object; ids are not checked for duplicates.
     */
    public void addCustomVirtue(String id, String caption) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("caption", caption);
        customVirtues.put(item);
        saveCustomVirtues();
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        SharedPrefs.putValue("icon_url", iconUrl);
    }

    public void putLocalMedia(String url, String local) {
        try {
            localMedia.put(url, local);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPrefs.putValue("prefs_local_media", localMedia.toString());
    }

    /**
     * Sets the hour and minute of the stored install day to 0, in the default time zone; the
     * seconds and milliseconds keep their stored values. A stored 0 gives the epoch day.
     */
    public void loadInstallDate() {
        Calendar today = Calendar.getInstance();
        installDate = (Calendar) today.clone();
        long time = (long) SharedPrefs.getValue("prefs_inst_date", (long) 0);
        installDate.setTimeInMillis(time);

        int year = installDate.get(Calendar.YEAR);
        int month = installDate.get(Calendar.MONTH);
        int date = installDate.get(Calendar.DATE);
        installDate.set(year, month, date, 0, 0);
    }

    /**
     * Works on the stored JSON text. With more than two characters (more than "[]"), today's date
     * is inserted right after the opening bracket unless the text already contains it, so ["A"]
     * becomes ["T","A"]. Otherwise a new one-element array is written.
     */
    public void addTodayBookDate() {
        synchronized (lock) {
            String value = (String) SharedPrefs.getValue("prefs_book_date", "");
            Calendar today = Calendar.getInstance();
            String newDate = formatDate("" + today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
            if (value.length() > 2) {
                if (!value.contains(newDate)) {
                    value = value.replace("[", "[\"" + newDate + "\",");
                }
            } else {
                JSONArray array = new JSONArray();
                array.put(newDate);
                value = array.toString();
            }
            SharedPrefs.putValue("prefs_book_date", value);
        }
    }

    public void setUserName(String userName) {
        this.userName = userName;
        SharedPrefs.putValue("prefs_name", userName);
    }

    public void putTodo(String key, JSONObject item) throws JSONException {
        todos.put(key, item);
        SharedPrefs.putValue("prefs_todos", todos.toString());
    }

    /**
     * The flag is stored under the raw key, the same name load reads for the resetKeys entries.
     */
    public void putFlag(String key, String value) {
        flags.put(key, value);
        SharedPrefs.putValue(key, value);
    }

    /**
     * When goodDate is not today, a new day starts: goodDate becomes now and resetSeeds persists
     * it with an empty list before the append.
     */
    public void addSeed(String seed) {
        if ( !isSameDay(goodDate) ) {
            goodDate = Calendar.getInstance().getTimeInMillis();
            resetSeeds();
        }
        todaySeeds.put(seed);
        SharedPrefs.putValue("prefs_today_seeds", todaySeeds.toString());
    }

    public void setDefaultPublic(boolean value) {
        defaultPublic = value;
        SharedPrefs.putValue("prefs_default_public", defaultPublic);
    }

    /**
     * Memory is cleared first, so resetSeeds stores a goodDate of 0. The sortType field keeps its
     * value in memory until the next load, though 0 is stored.
     */
    public void clearAll() {
        reset();
        SharedPrefs.putValue("prefs_token", "");
        SharedPrefs.putValue("prefs_name", "");
        SharedPrefs.putValue("prefs_account", "");
        SharedPrefs.putValue("icon_url", "");
        SharedPrefs.putValue("prefs_six_time", "");
        SharedPrefs.putValue("prefs_inst_date", (long)0);
        SharedPrefs.putValue("prefs_purchased", "");
        SharedPrefs.putValue("prefs_default_public", false);
        SharedPrefs.putValue("prefs_notification_ids", "");
        SharedPrefs.putValue("prefs_todos", "{}");
        SharedPrefs.putValue("prefs_last_open_time", (long)0);
        SharedPrefs.putValue("prefs_book_date", "");
        SharedPrefs.putValue("karmas", "");
        SharedPrefs.putValue("virtues", "");
        SharedPrefs.putValue("medias", "");
        SharedPrefs.putValue("prefs_data_ver", "[\"0\",\"0\",\"0\",\"0\"]");
        SharedPrefs.putValue("prefs_sort_type", 0);
        setDownloadId(0);
        for ( String key : resetKeys) {
            SharedPrefs.putValue(key, "");
        }
        resetSeeds();
        SharedPrefs.putValue("prefs_karma_score", "");
        SharedPrefs.putValue("prefs_custom_virtue", "");
    }

    /**
     * Ignored for an id already present or while purchaseSaved is true; withSave writes the list
     * at once through savePurchases.
     */
    public void addPurchased(String productId, boolean withSave) {
        if ( !purchased.contains(productId) && !purchaseSaved ) {
            purchased.add(productId);
            if ( withSave ) {
                savePurchases();
            }
        }
    }

    /**
     * Expects "H:MM"; an empty part becomes 0, so ":30" gives 0 and 30, and " 7:05" gives 7 and 5.
     * Without a colon, items[1] does not exist and ArrayIndexOutOfBoundsException is thrown.
     */
    public void parseTime(int index, String timeString) {
        String[] items = timeString.split(":");
        times[index][0] = items[0].isEmpty() ? 0 : Integer.parseInt(items[0].trim());
        times[index][1] = (items[1].isEmpty()) ? 0 : Integer.parseInt(items[1].trim());
    }

    /**
     * An empty cached value triggers one more read from storage.
     */
    public String getAccount() {
        if ( account.isEmpty() ) {
            account = SharedPrefs.getValue("prefs_account", account).toString();
        }
        return account;
    }

    /**
     * The raw text is stored before parsing, and each entry i fills times[i], so the array must
     * have at most six entries.
     */
    public void saveTimes(JSONArray array) {
        try {
            SharedPrefs.putValue("prefs_six_time", array.toString());

            for (int i = 0; i < array.length(); i++) {
                parseTime(i, array.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands over the pending bitmap once; later calls return null until setBitmap stores another.
     */
    public Bitmap takeBitmap() {
        Bitmap value = pendingBitmap;
        pendingBitmap = null;
        return value;
    }

    public void setSortType(int type) {
        sortType = type;
        SharedPrefs.putValue("prefs_sort_type", sortType);
    }

    /**
     * Returns an empty array when nothing is stored or the text does not parse.
     */
    public JSONArray getBookDates() {
        synchronized (lock) {
            JSONArray array = new JSONArray();
            String value = (String) SharedPrefs.getValue("prefs_book_date", "");
            try {
                if (value != null && value.length() > 0) {
                    array = new JSONArray(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return array;
        }
    }

    public void setToken(String token){
        this.token = token;
        SharedPrefs.putValue("prefs_token", token);
    }

    public boolean isFlagSet(String key) {
        if ( flags.containsKey(key) ) {
            return flags.get(key).equals("1");
        }

        return false;
    }

    public void markPending(int index) {
        pending[index] = true;
    }

    /**
     * An index past the end returns an empty string, and so does an entry with no id.
     */
    public String getCustomVirtueId(int index) {
        return customVirtues.length() > index ? customVirtues.optJSONObject(index).optString("id") : "";
    }

    /**
     * Keys are collected first and removed afterwards, so localMedia is not changed while its key
     * iterator is in use. Entries with an empty path are kept.
     */
    public void removeLocalMediaExcept(List<String> urls) {
        List<String> removed = new ArrayList<>();
        Iterator<String> it = localMedia.keys();
        while ( it.hasNext() ) {
            String url = it.next();
            if (!urls.contains(url) ) {
                removed.add(url);
            }
        }

        for ( int i = 0; i < removed.size(); i++ ) {
            try {
                String key = removed.get(i);
                String value = localMedia.getString(key);
                if ( !value.isEmpty() ) {
                    AppUtils.deleteFile(value);
                    localMedia.remove(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPrefs.putValue("prefs_local_media", localMedia.toString());
    }

    /**
     * A slot stays null where the entry is not a JSON object.
     */
    public String[] getCustomVirtueCaptions() {
        int count = customVirtues.length();
        String[] captions = new String[count];

        for (int i = 0; i < count; i++) {
            JSONObject item = customVirtues.optJSONObject(i);
            if ( item != null ) {
                captions[i] = item.optString("caption");
            }
        }
        return captions;
    }

    /**
     * Searches from the end, so only the last entry with oldId is renamed. When nothing matches,
     * nothing is saved.
     */
    public void renameCustomVirtue(String oldId, String newId) throws JSONException {
        int count = customVirtues.length();
        for (int i = count-1; i >= 0; i--) {
            JSONObject item = customVirtues.optJSONObject(i);
            if ( item.optString("id").equals(oldId) ) {
                item.put("id", newId);
                saveCustomVirtues();
                return;
            }
        }
    }

    /**
     * Writes the six slots in the form saveTimes and parseTime read back, e.g. {7, 5} becomes
     * "7:05".
     */
    public void saveTimeSlots() {
        String timeString = String.format("[\"%d:%02d\",\"%d:%02d\",\"%d:%02d\",\"%d:%02d\",\"%d:%02d\",\"%d:%02d\"]",
                times[0][0], times[0][1], times[1][0], times[1][1], times[2][0], times[2][1], times[3][0], times[3][1], times[4][0], times[4][1], times[5][0], times[5][1]);
        SharedPrefs.putValue("prefs_six_time", timeString);
    }

    public long getDownloadId() {
        return (long)SharedPrefs.getValue("prefs_download_id", 0L);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public JSONArray getKarmaScores() {
        return karmaScores;
    }

    /**
     * Falls back to the remote address built from url when no local copy has been recorded.
     */
    public String getLocalMediaUrl(String url) {
        String localUrl = localMedia.optString(url);
        return localUrl.isEmpty() ? "http://app.example/sixbook/frontend/web/files/" + url : localUrl;
    }

    /**
     * Reparses stored slots when this one is unset; "% 2d" pads a one-digit hour with a space, so
     * 7 and 5 give " 7:05".
     */
    public String formatTime(int index) {
        if ( times[index][0] == -1 || times[index][1] == -1 ) {
            String timeStr = SharedPrefs.getValue("prefs_six_time", "").toString();
            try {
                saveTimes(new JSONArray(timeStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return String.format("% 2d:%02d", times[index][0], times[index][1]);
    }

    public String getUserName() {
        return userName;
    }

    public int getNotificationId(String todoId, boolean isNew) {
        if ( notificationIds.containsKey(todoId) ) {
            return notificationIds.get(todoId);
        }

        if ( !isNew ) {
            return 0;
        }

        for ( int i = 1; i < Integer.MAX_VALUE; i++ ) {
            if ( !notificationIds.containsValue(i) ) {
                notificationIds.put(todoId, i);
                SharedPrefs.putValue("prefs_notification_ids", notificationIds.toString());
                return i;
            }
        }
        return 0;
    }

    public Map<String, Integer> getNotificationIds() {
        return notificationIds;
    }

    public JSONObject getTodo(String uid) {
        return todos.optJSONObject(AppUtils.toTodoKey(uid));
    }

    /**
     * A missing key gives an empty string, the same as a flag loaded from an empty stored value.
     */
    public String getFlag(String key) {
        if ( flags.containsKey(key) ) {
            return flags.get(key);
        }
        return "";
    }

    public boolean isDefaultPublic() {
        return defaultPublic;
    }

}
