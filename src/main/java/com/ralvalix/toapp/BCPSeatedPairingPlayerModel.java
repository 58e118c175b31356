package com.ralvalix.toapp;

import java.util.HashMap;

/**
 * One seat at a seated (board-game) table, read from an entry of the row's players list.
 * gameResult 2 is a win and 0 no result.
 */
public class BCPSeatedPairingPlayerModel {

    public String playerId;
    public String playerName;
    public String resultString;
    public String seatName;
    public String searchString;
    public int gamePoints;
    public int gameResult;

    /**
     * Numbers arrive as Long or Double and are truncated to int. searchString is the lowercased
     * name, as the filter compares it with a lowercased filter.
     */
    public BCPSeatedPairingPlayerModel(HashMap<String, Object> player) {
        playerId = Support.getStringHashMap(player, "playerId");
        playerName = Support.getStringHashMap(player, "playerName");
        seatName = "Seat " + new Double(Support.getDoubleHashMap(player, "seat")).intValue();
        gamePoints = new Double(Support.getDoubleHashMap(player, "gamePoints")).intValue();
        gameResult = new Double(Support.getDoubleHashMap(player, "gameResult")).intValue();
        searchString = playerName.toLowerCase();
        resultString = gamePoints + " pts" + (gameResult == 2 ? " - WIN" : "");
    }

    /**
     * The entry stored in the row's players list; seat is this player's place in that list.
     */
    public HashMap<String, Object> toMap(int seat) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("playerId", playerId);
        map.put("playerName", playerName);
        map.put("seat", seat);
        map.put("gamePoints", gamePoints);
        map.put("gameResult", gameResult);
        return map;
    }
}
