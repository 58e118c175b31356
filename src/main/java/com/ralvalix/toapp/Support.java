/*
 * Static readers that turn the value under a key, in a ParseObject or a plain map, into a double
 * or a String without letting an exception escape. The double readers try double, then int, then
 * long, moving to the next reader whenever one throws; the string readers catch any failure and
 * return an empty string.
 */
package com.ralvalix.toapp;

import com.parse.ParseObject;

import java.util.HashMap;

//Support functions for reading values that may be stored with differing types; missing or unreadable values give 0.0 or "".
public class Support {
    public static double getDouble(ParseObject obj, String key){
        // A missing key returns before any getter is called.
        if(!obj.containsKey(key)){
            return 0.0;
        }
        double score;

        try{
            score = obj.getDouble(key);
        } catch (Exception e) {
            try{
                score = new Integer(obj.getInt(key)).doubleValue();
            } catch (Exception g) {
                try {
                    score = new Long(obj.getLong(key)).doubleValue();
                } catch(Exception i){
                    score = 0.0;
                }
            }
        }
        return score;
    }

    public static String getString(ParseObject obj, String key){
        if(!obj.containsKey(key)){
            return "";
        }
        String str;
        try {
            str = obj.getString(key);
        } catch (Exception e) {
            str = "";
        }
        return str;
    }

    public static double getDoubleHashMap(HashMap<String,Object> obj, String key){
        if(!obj.containsKey(key)){
            return 0.0;
        }
        double score;

        try{
            // A null value fails every unboxing cast and ends at 0.0; an Integer 5 fails the
            // Double cast and becomes 5.0; a Float fails all three casts and gives 0.0.
            score = (Double)obj.get(key);
        } catch (Exception e) {
            try{
                score = new Integer((Integer)obj.get(key)).doubleValue();
            } catch (Exception g) {
                try {
                    score = new Long((Long)obj.get(key)).doubleValue();
                } catch(Exception i){
                    score = 0.0;
                }
            }
        }
        return score;
    }

    public static String getStringHashMap(HashMap<String,Object> obj, String key){
        if(!obj.containsKey(key)){
            return "";
        }
        String str;
        try {
            // A non-String value throws ClassCastException here and reads as empty; a stored null
            // passes the cast and is replaced below.
            str = (String)obj.get(key);
        } catch (Exception e) {
            str = "";
        }
        if(str == null){
            str = "";
        }
        return str;
    }
}
