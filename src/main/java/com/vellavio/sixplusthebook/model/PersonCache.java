/*
 * Keeps people in one shared list that add appends to and clear empties.
 */
package com.vellavio.sixplusthebook.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The people found by the last search.
 */
public class PersonCache {

    public static class PersonInfo {
        public String id;
        public String account;
        public String name;
        public String avatar;
        public String location;
        public int fans;

        /**
         * The iconUrl and city arguments are stored as avatar and location.
         */
        public PersonInfo(String id, String account, String name, String iconUrl, String city, int fans) {
            this.id = id;
            this.account = account;
            this.name = name;
            this.avatar = iconUrl;
            this.location = city;
            this.fans = fans;
        }
    }

    public static final List<PersonInfo> items = new ArrayList<PersonInfo>();

    public static void add(PersonInfo info) {
        // No duplicate check is made, so the same person added twice appears twice.
        items.add(info);
    }

    public static void clear() {
        items.clear();
    }
}
