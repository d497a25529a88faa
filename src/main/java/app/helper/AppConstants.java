/*
 * Holds app-wide constant tables that other code reads by position: error codes, the external
 * storage folder, file extensions and resource ID arrays. Only the storage path is computed, so
 * the order of each array is the contract with its readers.
 */
package app.helper;

import android.os.Environment;

import com.vellavio.sixplusthebook.R;

public class AppConstants {
    /**
     * Index 0 (404) is the code JsonHttpClient puts in its synthetic error objects for connection
     * failures and offline account requests, so it must stay first.
     */
    public static final int[] errorCodes = {404, 410, 503, 504};

    /**
     * Evaluated once at class load; the trailing slash lets callers append a file name directly.
     */
    public static final String storageDirectory =
            Environment.getExternalStorageDirectory() + "/SixPlusTheBook/";

    public static final String[] audioExtensions = {".mp3", ".aac", ".m4a"};

    public static final int[] retryDelaysMs = {50, 250, 1000, 2500};

    /**
     * Thirteen entries with karma13 at index 0, then kama1 to kama12, so index n from 1 upward
     * holds kamaN.
     */
    public static final int[] kamaImages = {
            R.drawable.karma13,
            R.drawable.kama1,
            R.drawable.kama2,
            R.drawable.kama3,
            R.drawable.kama4,
            R.drawable.kama5,
            R.drawable.kama6,
            R.drawable.kama7,
            R.drawable.kama8,
            R.drawable.kama9,
            R.drawable.kama10,
            R.drawable.kama11,
            R.drawable.kama12};

    public static final int[] virtueStrings = {
            R.string.virtue_protect,
            R.string.virtue_share,
            R.string.virtue_respect,
            R.string.virtue_honest,
            R.string.virtue_harmony,
            R.string.virtue_kind,
            R.string.virtue_purposeful,
            R.string.virtue_like,
            R.string.virtue_empathy,
            R.string.virtue_worldview
    };

    /**
     * Its entries sum to 10, the length of virtueStrings and of the ten-entry image arrays below.
     */
    public static final int[] sectionCounts = {3,4,3};

    public static final int[] smallGreenImages = {R.drawable.s_green_1, R.drawable.s_green_2, R.drawable.s_green_3,
            R.drawable.s_green_4, R.drawable.s_green_5, R.drawable.s_green_6, R.drawable.s_green_7, R.drawable.s_green_8, R.drawable.s_green_9,
            R.drawable.s_green_10};

    public static final int[] greenImages = {R.drawable.green_1, R.drawable.green_2, R.drawable.green_3,
            R.drawable.green_4, R.drawable.green_5, R.drawable.green_6, R.drawable.green_7, R.drawable.green_8, R.drawable.green_9,
            R.drawable.green_10};

    /**
     * Unlike the green arrays, position i does not hold s_white_(i+1), so reordering changes which
     * drawable each index shows.
     */
    public static final int[] smallWhiteImages = {R.drawable.s_white_1, R.drawable.s_white_7, R.drawable.s_white_8,
            R.drawable.s_white_5, R.drawable.s_white_10, R.drawable.s_white_9, R.drawable.s_white_6, R.drawable.s_white_2,
            R.drawable.s_white_3, R.drawable.s_white_4};

    public static final int[] virtueBlackImages = {R.drawable.virtue_blk_1,
            R.drawable.virtue_blk_2, R.drawable.virtue_blk_3, R.drawable.virtue_blk_4, R.drawable.virtue_blk_5,
            R.drawable.virtue_blk_6, R.drawable.virtue_blk_7, R.drawable.virtue_blk_8, R.drawable.virtue_blk_9,
            R.drawable.virtue_blk_10,};

    public static final int[] emojiIcons = {R.drawable.book60_emoji_smile_icon,
            R.drawable.book60_emoji_pokerface_icon,
            R.drawable.book60_emoji_angry_icon, R.drawable.book60_emoji_sad_icon};

    public static final String[] sixtimeNames = {"sixtime_1", "sixtime_2", "sixtime_3",
            "sixtime_4", "sixtime_5", "sixtime_6"};
}
