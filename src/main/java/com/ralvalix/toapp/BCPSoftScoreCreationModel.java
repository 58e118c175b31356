/*
 * Holds one soft-score definition (name, id, multiplier, max value and two flags) and converts it
 * to and from a HashMap. The map constructor reads the numbers as text and falls back to 0 or
 * false whenever parsing or casting fails. toMap writes the numbers back as text, so a map round
 * trip keeps the same shape. clone copies each field through the full constructor.
 */
package com.ralvalix.toapp;

import java.util.HashMap;

public class BCPSoftScoreCreationModel {

    public int multiplier;
    public String scoreName;
    public String scoreId;
    public boolean effectsOverall;
    public int maxValue;
    public boolean hobbyTrack;

    public BCPSoftScoreCreationModel(HashMap map) {
        this.scoreName = Support.getStringHashMap(map, "name");
        try {
            // Integer.parseInt throws on null or non-numeric text such as "x", and the catch turns
            // that into 0.
            this.multiplier = Integer.parseInt(Support.getStringHashMap(map, "multiplier"));
        } catch (Exception e) {
            this.multiplier = 0;
        }
        try {
            this.maxValue = Integer.parseInt(Support.getStringHashMap(map, "maxValue"));
        } catch (Exception e) {
            this.maxValue = 0;
        }
        this.scoreId = Support.getStringHashMap(map, "id");

        try {
            // Unboxing a null or non-Boolean value throws, so a missing or wrongly typed "overall"
            // key yields false.
            this.effectsOverall = (boolean)map.get("overall");
        } catch (Exception e) {
            this.effectsOverall = false;
        }

        try {
            this.hobbyTrack = (boolean)map.get("hobbyTrack");
        } catch (Exception e) {
            this.hobbyTrack = false;
        }
    }

    public HashMap toMap() {
        HashMap ret = new HashMap();
        ret.put("name", this.scoreName);
        // Stored as text, for example multiplier 3 becomes "3", which is the form the map
        // constructor parses back.
        ret.put("multiplier", String.valueOf(this.multiplier));
        ret.put("maxValue", String.valueOf(this.maxValue));
        ret.put("id", this.scoreId);
        ret.put("overall", this.effectsOverall);
        ret.put("hobbyTrack", this.hobbyTrack);
        return ret;
    }

    public BCPSoftScoreCreationModel(int multiplier, String scoreName, String scoreId, boolean effectsOverall, int maxValue, boolean hobbyTrack) {
        this.multiplier = multiplier;
        this.scoreName = scoreName;
        this.scoreId = scoreId;
        this.effectsOverall = effectsOverall;
        this.maxValue = maxValue;
        this.hobbyTrack = hobbyTrack;
    }

    @Override
    public BCPSoftScoreCreationModel clone() {
        BCPSoftScoreCreationModel ret = new BCPSoftScoreCreationModel(this.multiplier, this.scoreName, this.scoreId, this.effectsOverall, this.maxValue, this.hobbyTrack);
        return ret;
    }
}
