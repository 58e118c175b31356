/*
 * Holds a pairing id and a map of game data, both public fields set by its constructor.
 */
package com.ralvalix.toapp;

import java.util.HashMap;

public class LambdaBoardGameRequestClass {
    public String pairingId;
    public HashMap<String,Object> gameData;

    public LambdaBoardGameRequestClass(String pairingId, HashMap gameData) {
        this.pairingId = pairingId;
        this.gameData = gameData;
    }
}
