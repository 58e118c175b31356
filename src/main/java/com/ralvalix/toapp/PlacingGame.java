/*
 * Holds one game's number, result and score within a placing, built from plain values or from a
 * map.
 */
package com.ralvalix.toapp;

import java.util.HashMap;

public class PlacingGame {
    public int gameNumber;
    public String gameScore;
    public int gameResult;

    public PlacingGame(String gameScore, int gameNumber, int gameResult) {
        this.gameScore = gameScore;
        this.gameNumber = gameNumber;
        this.gameResult = gameResult;
    }

    public PlacingGame(HashMap<String, Object> game) {
        // Numbers arrive as doubles and intValue truncates them, so 2.0 gives 2.
        this.gameNumber = (new Double(Support.getDoubleHashMap(game, "gameNum"))).intValue();
        this.gameResult = (new Double(Support.getDoubleHashMap(game, "gameResult"))).intValue();

        // A gamePoints value stored as a Long becomes its digits, a String is kept as it is, and
        // any other type gives "".
        try {
            this.gameScore = new Long((Long)game.get("gamePoints")).toString();
        } catch (Exception e) {
            try {
                this.gameScore = (String)game.get("gamePoints");
            } catch (Exception ex) {
                // Both failed, so score = ""
                this.gameScore = "";
            }
        }
    }
}
