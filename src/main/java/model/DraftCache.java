/*
 * Keeps the book's meditation and yoga entries in two shared lists that use the same entry type;
 * clear empties both.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The meditations and yogas of the day the book shows.
 */
public class DraftCache {

    public static class MeditationEntry {
        public String caption;
        public String time;
        public int length;
        public boolean finished;

        public MeditationEntry(String caption, String time, int length, boolean finished) {
            this.caption = caption;
            this.time = time;
            this.length = length;
            this.finished = finished;
        }
    }

    public static final List<MeditationEntry> meditations = new ArrayList<MeditationEntry>();
    public static final List<MeditationEntry> yogas = new ArrayList<MeditationEntry>();

    /**
     * Meditations and yogas are kept apart only by which method adds them.
     */
    public static void addMeditation(MeditationEntry entry) {
        meditations.add(entry);
    }

    public static void addYoga(MeditationEntry entry) {
        yogas.add(entry);
    }

    public static void clear() {
        meditations.clear();
        yogas.clear();
    }
}
