/*
 * Keeps every seed of the day in allSeeds and exposes in seeds either all of them or only those
 * whose local time falls in the selected block. add appends to both lists when the seed matches,
 * and selectBlock rebuilds seeds from allSeeds. Blocks come from AppPrefs.findSlot on the hour and
 * minute of each seed's local time.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPrefs;

/**
 * The seeds of the day the book shows. seeds is the list the book's adapter holds: all seeds of
 * the day, or only those planted in the selected time block.
 */
public class NoticeCache {

    public static class Seed {
        public String id;
        public String virtueCaption;
        public String time;
        public String content;
        public String photoUrl;
        public String localTime;
        public int virtueIndex;
        public int type;
        public int mood;

        public Seed(String id, String virtueCaption, String time, String content, String photoUrl,
                    String localTime, int virtueIndex, int type, int mood) {
            this.id = id;
            this.virtueCaption = virtueCaption;
            this.time = time;
            this.content = content;
            this.photoUrl = photoUrl;
            this.localTime = localTime;
            this.virtueIndex = virtueIndex;
            this.type = type;
            this.mood = mood;
        }
    }

    /**
     * The list is final and rebuilt in place, never replaced, so a reference held elsewhere stays
     * current.
     */
    public static final List<Seed> seeds = new ArrayList<Seed>();
    private static final List<Seed> allSeeds = new ArrayList<Seed>();
    /**
     * -1 means no block is selected, so every seed is shown.
     */
    private static int selectedBlock = -1;

    // The time block (0-5) of the six daily times a seed was planted in, from its local time.
    private static int blockOf(Seed seed) {
        // Takes the last space-separated part of the time as hour:minute; for example, a time
        // ending in "9:05" gives findSlot(9, 5), a missing minute counts as 0, and an empty or
        // non-numeric time gives -1.
        String[] parts = seed.localTime.trim().split(" ");
        String[] hm = parts[parts.length - 1].split(":");
        try {
            return AppPrefs.getInstance().findSlot(Integer.parseInt(hm[0].trim()),
                    hm.length > 1 ? Integer.parseInt(hm[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void add(Seed seed) {
        allSeeds.add(seed);
        // A seed outside the selected block is still kept in allSeeds, so it shows when the filter
        // changes.
        if (selectedBlock < 0 || blockOf(seed) == selectedBlock)
            seeds.add(seed);
    }

    public static void selectBlock(int block) {
        selectedBlock = block;
        // seeds is rebuilt from allSeeds, keeping the order the seeds were added in.
        seeds.clear();
        for (Seed seed : allSeeds) {
            if (block < 0 || blockOf(seed) == block)
                seeds.add(seed);
        }
    }

    // Drops the block filter, so every seed of the day is shown again.
    public static void clearSeeds() {
        selectBlock(-1);
    }

    public static void clearAll() {
        // The filter is dropped along with both lists, so the next day's seeds all show.
        selectedBlock = -1;
        allSeeds.clear();
        seeds.clear();
    }

    public static void clear() {
        // Same as clearAll.
        clearAll();
    }
}
