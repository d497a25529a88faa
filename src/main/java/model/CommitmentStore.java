/*
 * Keeps commitments in one shared list, each counting its remaining seconds down to zero, never
 * below.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The book's commitments (todos with a commitment time), each counting down its remaining seconds.
 */
public class CommitmentStore {

    public static class Commitment {
        public String id;
        public String content;
        public long remaining; // seconds left

        public Commitment(String id, long commitmentTime, String content) {
            this.id = id;
            // A zero or negative time starts the countdown at 0.
            this.remaining = commitmentTime > 0 ? commitmentTime : 0;
            this.content = content;
        }

        // One second of the countdown.
        public void tick() {
            if (remaining > 0)
                remaining--;
        }

        // Catches up the seconds that passed while the countdown was paused.
        public void advance(int secs) {
            // Never goes below zero; for example, 10 left and 3 passed gives 7, and 10 left and 15
            // passed gives 0.
            remaining = remaining > secs ? remaining - secs : 0;
        }
    }

    public static final List<Commitment> commitments = new ArrayList<Commitment>();

    public static void add(Commitment commitment) {
        commitments.add(commitment);
    }

    public static void clear() {
        commitments.clear();
    }
}
