/*
 * Holds one shared, process-wide store of virtue data and resolves icon and message resource ids
 * for it. Loaders fill it through putDescription, addEntry and setSlot; screens read it back
 * through getEntries, findEntry, getDescriptions and getSlot. Entries and descriptions are grouped
 * under integer keys, and slots live in a fixed ten-element array. The reset methods empty those
 * three stores, while message ids and the first-load flag are kept. initMessageIds must run before
 * getMessageId can return anything but 0.
 */
package app.prefs;

import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SixBookApplication;

import app.helper.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VirtueData {
    /**
     * Non-static inner class, so each instance is tied to the VirtueData that built it in setSlot.
     */
    public class Slot {
        private String bgUrl = "";
        private String title = "";
        private String summary = "";

        public Slot(String bgUrl, String title, String summary) {
            this.bgUrl = bgUrl;
            this.title = title;
            this.summary = summary;
        }

        public String getBgUrl() {
            return bgUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }
    }

    /**
     * Immutable record of one item under a group key; addEntry's isRepeatable argument is stored
     * in enabled.
     */
    public static class Entry {
        public final String key;
        public final String name;
        public final String category;
        public final String source;
        public final String text;
        public final double score;
        public final int level;
        public final String image;
        public final String note;
        public final boolean enabled;

        public Entry(String key, String name, String category, String source, String text, double score, int level, String image, String note, boolean enabled) {
            this.key = key;
            this.name = name;
            this.category = category;
            this.source = source;
            this.text = text;
            this.score = score;
            this.level = level;
            this.image = image;
            this.note = note;
            this.enabled = enabled;
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static VirtueData INSTANCE = new VirtueData();
    private Map<Integer, ArrayList<Entry>> entries = new HashMap<>();
    /**
     * TreeMap keeps each group's descriptions sorted by ascending level.
     */
    private Map<Integer, TreeMap<Integer, String>> descriptions = new HashMap<>();
    private Map<String, Integer> messageIds = new HashMap<>();
    /**
     * Indexes 0 to 9 only; unset positions stay null.
     */
    private Slot[] slots = new Slot[10];
    private boolean initialized = false;

    private VirtueData() {
    }

    public static VirtueData getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a group's map on first use; a repeated level for the same key replaces the earlier
     * text.
     */
    public void putDescription(int key, int level, String dsc) {
        if (!descriptions.containsKey(key)) {
            descriptions.put(key, new TreeMap<>());
        }

        descriptions.get(key).put(level, dsc);
    }

    /**
     * Appends in call order, so getEntries returns entries in the order they were added,
     * duplicates included.
     */
    public void addEntry(int key, String id, String name, String category, String source, String information, double score, int level, String image, String note, boolean isRepeatable) {
        if (!entries.containsKey(key)) {
            entries.put(key, new ArrayList<>());
        }

        entries.get(key).add(new Entry(id, name, category, source, information, score, level, image, note, isRepeatable));
    }

    /**
     * A position outside 0 to 9 throws ArrayIndexOutOfBoundsException; an existing slot is
     * replaced.
     */
    public void setSlot(int position, String bgUrl, String title, String summary) {
        slots[position] = new Slot(bgUrl, title, summary);
    }

    /**
     * Goes through categories 0, 1 and 2, so entries, descriptions and slots are all emptied.
     */
    public void resetAll() {
        for (int i = 0; i <= 2; i++) {
            resetCategory(i);
        }
    }

    // 0 clears the entries, 1 the descriptions, 2 the slots
    public void resetCategory(int position) {
        // Any other position matches no case and changes nothing.
        switch (position) {
            case 0:
                {
                    entries.clear();
                } break;
            case 1:
                {
                    descriptions.clear();
                } break;
            case 2:
                {
                    // Replaces the array rather than clearing it, so its length stays ten.
                    slots = new Slot[10];
                } break;
        }
    }

    /**
     * Returns the slot's bgUrl field, not its title. An unset slot falls back to the string
     * resource at the same index in AppConstants.virtueStrings, or to "" when the position is
     * beyond that array.
     */
    public String getSlotTitle(int position) {
        String detail = "";
        Slot selected = getSlot(position);

        if (selected == null) {
            if (position < AppConstants.virtueStrings.length) {
                detail = SixBookApplication.getInstance().getString(AppConstants.virtueStrings[position]);
            }
        } else {
            detail = selected.getBgUrl();
        }

        return detail;
    }

    public TreeMap<Integer, String> getDescriptions(int key) {
        return descriptions.containsKey(key) ? descriptions.get(key) : null;
    }

    /**
     * Scans the list linearly and returns the first entry whose key equals subKey, so the earliest
     * added entry wins over later duplicates.
     */
    public Entry findEntry(int mainKey, String subKey) {
        List<Entry> selected = entries.get(mainKey);

        for (int i = 0; i < selected.size(); i++) {
            Entry entry = selected.get(i);

            if (entry.key.equals(subKey)) {
                return entry;
            }
        }

        return null;
    }

    public List<Entry> getEntries(int key) {
        return entries.get(key);
    }

    /**
     * Returns 0 for a name never mapped, including every name before initMessageIds has run.
     */
    public int getMessageId(String name) {
        return messageIds.containsKey(name) ? messageIds.get(name) : 0;
    }

    /**
     * Category 10 is tested before the table bound, so it always gets the Buddha icon. For
     * example, -1 gives the custom icon, and so does any category at or past the table length.
     */
    public int getIconRes(int cat) {
        int iconRes = R.drawable.sgreen_custom_icon;

        if (cat >= 0) {
            if (cat == 10) {
                iconRes = R.drawable.sgreen_buddha_icon;
            } else if (cat < AppConstants.smallGreenImages.length) {
                iconRes = AppConstants.smallGreenImages[cat];
            }
        }

        return iconRes;
    }

    public Slot getSlot(int position) {
        // An out-of-range position, such as 12 or -1, falls back to slot 0, which may itself be
        // null.
        return position >= slots.length || position < 0 ? slots[0] : slots[position];
    }

    public String[] getExtraVirtues() {
        return SixBookApplication.getInstance().getResources().getStringArray(R.array.virtue_extra);
    }

    public int getWhiteIcon(int cat) {
        int iconRes = R.drawable.white_custom_icon;

        // -2 means no icon and yields 0, while other negative values get the white custom icon.
        if (cat == -2) {
            iconRes = 0;
        } else if (cat >= 0) {
            if (cat == 10) {
                iconRes = R.drawable.white_buddha_icon;
            } else if (cat < AppConstants.smallWhiteImages.length) {
                iconRes = AppConstants.smallWhiteImages[cat];
            }
        }

        return iconRes;
    }

    public void initMessageIds() {
        // names and ids are parallel arrays, so the string at index i maps to the resource at
        // index i; keep them in the same order.
        String[] names = {"msg_need_update", "msg_server_panic", "msg_server_error", "msg_warn", "msg_no_account", "msg_not_found", "msg_not_found_account", "msg_exist_account", "msg_block_account", "msg_login_error", "msg_login_kick", "msg_param_error", "msg_oauth_error", "msg_track_error"};
        int[] ids = {R.string.msg_need_update, R.string.msg_server_panic, R.string.msg_server_error, R.string.msg_warn, R.string.msg_no_account, R.string.msg_not_found, R.string.msg_not_found_account, R.string.msg_exist_account, R.string.msg_block_account, R.string.msg_login_error, R.string.msg_login_kick, R.string.msg_param_error, R.string.msg_oauth_error, R.string.msg_track_error};

        for (int i = 0; i < names.length; i++) {
            // Calling this again overwrites the same keys with the same values.
            messageIds.put(names[i], ids[i]);
        }
    }

    // Returns true only on the first call
    public boolean claimFirstLoad() {
        if (!initialized) {
            initialized = true;
            return true;
        } else {
            return false;
        }
    }
}
