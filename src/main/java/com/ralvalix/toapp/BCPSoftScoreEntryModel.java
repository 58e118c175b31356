/*
 * Holds one player's entry for a soft score and keeps the value as text so it can be edited. The
 * map constructor reads "value" as an int and the other keys as they are, using "" or false when a
 * key is absent. toMap parses the text back to an int.
 */
package com.ralvalix.toapp;

import java.util.HashMap;

public class BCPSoftScoreEntryModel {
    String scoreName;
    String playerName;
    String playerId;
    String scoreValue;
    String scoreId;
    boolean effectsOverall;

    public BCPSoftScoreEntryModel(HashMap map, String playerName, String playerId) {
        // containsKey only checks that the key is present, so a present key whose value is null or
        // not an Integer makes the unboxing cast throw.
        if (map.containsKey("value")) {
            this.scoreValue = Integer.toString((int)map.get("value"));
        } else {
            this.scoreValue = "";
        }

        if (map.containsKey("name")) {
            this.scoreName = (String) map.get("name");
        } else {
            this.scoreName = "";
        }

        if (map.containsKey("id")) {
            this.scoreId = (String) map.get("id");
        } else {
            this.scoreId = "";
        }

        if (map.containsKey("overall")) {
            this.effectsOverall = (boolean)map.get("overall");
        } else {
            this.effectsOverall = false;
        }

        this.playerName = playerName;
        this.playerId = playerId;
    }

    public HashMap toMap() {
        // Stays 0 when scoreValue is null, empty or not numeric, so "" is sent as 0.
        int val = 0;
        try {
            val = Integer.valueOf(this.scoreValue);
        } catch (Exception e) {

        }

        HashMap ret = new HashMap();
        ret.put("name", this.scoreName);
        ret.put("value", val);
        ret.put("id", this.scoreId);
        ret.put("overall", this.effectsOverall);
        return ret;
    }

    public BCPSoftScoreEntryModel (String scoreId, String scoreName, boolean effectsOverall, String playerName, String playerId) {
        this.scoreId = scoreId;
        this.scoreName = scoreName;
        // null means no value has been entered yet, and toMap sends it as 0.
        this.scoreValue = null;
        this.effectsOverall = effectsOverall;
        this.playerName = playerName;
        this.playerId = playerId;
    }
}
