package com.ralvalix.toapp;

import com.parse.ParseObject;

public class BCP {

    /**
     * Same as Support.getString: a missing or unreadable key gives "".
     */
    public static String parseString(ParseObject obj, String key) {
        return Support.getString(obj, key);
    }
}
