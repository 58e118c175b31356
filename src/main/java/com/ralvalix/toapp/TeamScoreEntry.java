/*
 * One row of a team score comparison: a metric's key, its display name and one value for each of
 * two teams. The map-based constructor fills each field from a Gson LinkedTreeMap, defaulting a
 * missing name or key to "" and a missing team value to 0.
 */
package com.ralvalix.toapp;

import com.google.gson.internal.LinkedTreeMap;

public class TeamScoreEntry {
    public String metricName;
    public String metricKey;
    public double team1Value;
    public double team2Value;

    public TeamScoreEntry( String metricKey, String metricName, double val1, double val2 ) {
        this.metricKey = metricKey;
        this.metricName = metricName;
        this.team1Value = val1;
        this.team2Value = val2;
    }

    /**
     * Values that are present are cast directly, so both team values must be stored as Double and
     * the name and key as String.
     */
    public TeamScoreEntry( LinkedTreeMap treeMap ) {
        if (treeMap.containsKey("metricName") == true) {
            this.metricName = (String) treeMap.get("metricName");
        } else {
            this.metricName = "";
        }

        if (treeMap.containsKey("metricKey") == true) {
            this.metricKey = (String) treeMap.get("metricKey");
        } else {
            this.metricKey = "";
        }

        if ( treeMap.containsKey("team1Value") == true ) {
            this.team1Value = (Double)treeMap.get("team1Value");
        } else {
            this.team1Value = 0;
        }

        if ( treeMap.containsKey("team2Value") == true ) {
            this.team2Value = (Double)treeMap.get("team2Value");
        } else {
            this.team2Value = 0;
        }

    }
}
