/*
 * Collects the meditation and yoga media entries from JSON objects into two shared lists that last
 * until clear. Keys missing from the JSON give empty strings, 0 or false.
 */
package com.vellavio.sixplusthebook.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.prefs.VirtueData;

/**
 * The meditations (type 1) and yogas (type 3) found by the last search, as media entries.
 */
public class MeditationCache {

    public static final List<VirtueData.Entry> meditationItems = new ArrayList<VirtueData.Entry>();
    public static final List<VirtueData.Entry> yogaItems = new ArrayList<VirtueData.Entry>();

    /**
     * A null object is ignored; type 3 goes to the yoga list, and every other type goes to
     * meditations.
     */
    public static void add(int type, JSONObject obj) {
        if (obj == null)
            return;
        VirtueData.Entry entry = new VirtueData.Entry(obj.optString("id"), obj.optString("caption"),
                obj.optString("provider"), obj.optString("url"), obj.optString("image_url"),
                obj.optDouble("price", 0), obj.optInt("length", 0), obj.optString("param"),
                obj.optString("content"), obj.optBoolean("is_buy"));
        (type == 3 ? yogaItems : meditationItems).add(entry);
    }

    public static void clear() {
        meditationItems.clear();
        yogaItems.clear();
    }
}
