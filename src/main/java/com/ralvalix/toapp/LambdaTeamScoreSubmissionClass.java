/*
 * Pairs a pairing id with a map of game data keyed by name; the map reference itself is kept, so
 * later changes by the caller show here.
 */
package com.ralvalix.toapp;

import java.util.HashMap;

public class LambdaTeamScoreSubmissionClass {
    public String pairingId;
    public HashMap<String, Object> gameData;

    public LambdaTeamScoreSubmissionClass(String pairingId, HashMap<String, Object> gameData) {
        this.pairingId = pairingId;
        this.gameData = gameData;
    }
}
