package com.ralvalix.toapp;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One player's (or team's) result in a pairing: a Parse "Game" row kept in parseSelf. Callers set
 * the result fields and call saveAsync, which writes them into parseSelf before saving.
 */
public class Game {

    public int gamePoints;
    public int gameResult;
    public int marginOfVictory;
    public int sportsThumbResult;
    public int WHArmyPoints;
    public int WHControlPoints;
    public int numberOfSecondaries;
    public int numberOfWins;
    public int numberOfLosses;
    public int ITCEternalMissionResult;
    public int ITCMaelstromMissionResult;
    public int ITCTertiary1Result;
    public int ITCTertiary2Result;
    public int ITCTertiary3Result;
    public int bloodBowlTouchDowns;
    public int bloodBowlCasualties;
    public int bloodBowlFouls;
    public int MFStrategyPoints;
    public int MFScheme1Points;
    public int MFScheme2Points;
    public BCPSubFaction MFMaster;
    public BCPScheme MFScheme1;
    public BCPScheme MFScheme2;
    public HashMap<String, Object> softScores;

    public final ParseObject parseSelf;

    /**
     * Missing keys read as 0 or null, so a pointer that was never fetched gives an empty game.
     */
    public Game(ParseObject game) {
        parseSelf = game;
        readFields();
    }

    private void readFields() {
        gamePoints = getInt("gamePoints");
        gameResult = getInt("gameResult");
        marginOfVictory = getInt("marginOfVictory");
        sportsThumbResult = getInt("sportsThumbResult");
        WHArmyPoints = getInt("WHArmyPoints");
        WHControlPoints = getInt("WHControlPoints");
        numberOfSecondaries = getInt("numberOfSecondaries");
        numberOfWins = getInt("numberOfWins");
        numberOfLosses = getInt("numberOfLosses");
        ITCEternalMissionResult = getInt("ITCEternalMissionResult");
        ITCMaelstromMissionResult = getInt("ITCMaelstromMissionResult");
        ITCTertiary1Result = getInt("ITCTertiary1Result");
        ITCTertiary2Result = getInt("ITCTertiary2Result");
        ITCTertiary3Result = getInt("ITCTertiary3Result");
        bloodBowlTouchDowns = getInt("bloodBowlTouchDowns");
        bloodBowlCasualties = getInt("bloodBowlCasualties");
        bloodBowlFouls = getInt("bloodBowlFouls");
        MFStrategyPoints = getInt("MFStrategyPoints");
        MFScheme1Points = getInt("MFScheme1Points");
        MFScheme2Points = getInt("MFScheme2Points");
        if (parseSelf.containsKey("MFMaster")) {
            MFMaster = new BCPSubFaction(parseSelf.getParseObject("MFMaster"));
        }
        if (parseSelf.containsKey("MFScheme1")) {
            MFScheme1 = new BCPScheme(parseSelf.getParseObject("MFScheme1"));
        }
        if (parseSelf.containsKey("MFScheme2")) {
            MFScheme2 = new BCPScheme(parseSelf.getParseObject("MFScheme2"));
        }
        if (parseSelf.containsKey("softScores") && parseSelf.getMap("softScores") != null) {
            softScores = new HashMap<String, Object>(parseSelf.getMap("softScores"));
        }
    }

    private int getInt(String key) {
        return new Double(Support.getDouble(parseSelf, key)).intValue();
    }

    /**
     * A new, unsaved row for the pairing's round (gameNumber is the round) and event.
     */
    private static Game newGameWithPairing(Pairing pairing) {
        ParseObject newGame = new ParseObject("Game");
        newGame.put("gameNumber", pairing.roundNumber);
        newGame.put("gameId", UUID.randomUUID().toString());
        if (pairing.parseSelf.containsKey("event")) {
            newGame.put("event", ParseObject.createWithoutData("Event", pairing.parseSelf.getParseObject("event").getObjectId()));
        }
        return new Game(newGame);
    }

    /**
     * Saves the game and hands it to the callback, or null with the error.
     */
    private void saveAndReturn(final BCPGameCallback<Game> callback) {
        final Game game = this;
        saveAsync(new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                if (e == null) {
                    callback.done(game, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Arguments 10-12 and 15-20 are 0 at every call and are not stored. teamPlayer may be null.
     */
    public static void createNewGameWithPairing(Pairing pairing, int gamePoints, int gameResult, int marginOfVictory, int sportsThumbResult,
                                                int ITCEternalMissionResult, int ITCMaelstromMissionResult, int ITCTertiary1Result, int ITCTertiary2Result, int ITCTertiary3Result,
                                                int unused10, int unused11, int unused12, int WHControlPoints, int WHArmyPoints,
                                                int unused15, int unused16, int unused17, int unused18, int unused19, int unused20,
                                                int numberOfLosses, int numberOfWins, Player player, TeamPlayer teamPlayer, final BCPGameCallback<Game> callback) {
        Game game = newGameWithPairing(pairing);
        if (player != null) {
            game.parseSelf.put("player", player.parseSelf);
        }
        if (teamPlayer != null) {
            game.parseSelf.put("teamPlayer", teamPlayer.parseSelf);
        }
        game.gamePoints = gamePoints;
        game.gameResult = gameResult;
        game.marginOfVictory = marginOfVictory;
        game.sportsThumbResult = sportsThumbResult;
        game.ITCEternalMissionResult = ITCEternalMissionResult;
        game.ITCMaelstromMissionResult = ITCMaelstromMissionResult;
        game.ITCTertiary1Result = ITCTertiary1Result;
        game.ITCTertiary2Result = ITCTertiary2Result;
        game.ITCTertiary3Result = ITCTertiary3Result;
        game.WHControlPoints = WHControlPoints;
        game.WHArmyPoints = WHArmyPoints;
        game.numberOfLosses = numberOfLosses;
        game.numberOfWins = numberOfWins;
        game.saveAndReturn(callback);
    }

    /**
     * data maps Game keys to values, as updateWithData takes them.
     */
    public static void createNewGameWithPairing(Pairing pairing, HashMap data, Player player, final BCPGameCallback<Game> callback) {
        Game game = newGameWithPairing(pairing);
        game.parseSelf.put("player", player.parseSelf);
        game.setData(data);
        game.saveAndReturn(callback);
    }

    public static void createNewTeamGameWithPairing(Pairing pairing, HashMap data, TeamPlayer teamPlayer, final BCPGameCallback<Game> callback) {
        Game game = newGameWithPairing(pairing);
        game.parseSelf.put("teamPlayer", teamPlayer.parseSelf);
        game.setData(data);
        game.saveAndReturn(callback);
    }

    /**
     * Every entry goes into parseSelf under its key. A BCPSubFaction (MFMaster) or BCPScheme
     * (MFScheme1/2) value is stored as a pointer to its row. The fields are then read back.
     */
    private void setData(HashMap data) {
        for (Object entry : data.entrySet()) {
            String key = (String) ((Map.Entry) entry).getKey();
            Object value = ((Map.Entry) entry).getValue();
            if (value instanceof BCPSubFaction) {
                parseSelf.put(key, ParseObject.createWithoutData("BCPSubFaction", ((BCPSubFaction) value).factionId));
            } else if (value instanceof BCPScheme) {
                parseSelf.put(key, ((BCPScheme) value).parseSelf);
            } else {
                parseSelf.put(key, value);
            }
        }
        readFields();
        // The pointer carries no name, so the given master is kept as it is.
        if (data.get("MFMaster") instanceof BCPSubFaction) {
            MFMaster = (BCPSubFaction) data.get("MFMaster");
        }
    }

    /**
     * Applies data as setData does and saves the game.
     */
    public void updateWithData(HashMap data, final BCPStringCallback<String> callback) {
        setData(data);
        saveAsync(callback);
    }

    /**
     * Team games take metric keys as well; they are stored the same way.
     */
    public void updateWithDataTeam(HashMap data, final BCPStringCallback<String> callback) {
        updateWithData(data, callback);
    }

    /**
     * Writes the result fields callers set into parseSelf and saves it. The callback gets
     * "Success" with a null error, or "Error" with the ParseException.
     */
    public void saveAsync(final BCPStringCallback<String> callback) {
        parseSelf.put("gamePoints", gamePoints);
        parseSelf.put("gameResult", gameResult);
        parseSelf.put("marginOfVictory", marginOfVictory);
        parseSelf.put("sportsThumbResult", sportsThumbResult);
        parseSelf.put("WHArmyPoints", WHArmyPoints);
        parseSelf.put("WHControlPoints", WHControlPoints);
        parseSelf.put("numberOfSecondaries", numberOfSecondaries);
        parseSelf.put("numberOfWins", numberOfWins);
        parseSelf.put("numberOfLosses", numberOfLosses);
        parseSelf.put("ITCEternalMissionResult", ITCEternalMissionResult);
        parseSelf.put("ITCMaelstromMissionResult", ITCMaelstromMissionResult);
        parseSelf.put("ITCTertiary1Result", ITCTertiary1Result);
        parseSelf.put("ITCTertiary2Result", ITCTertiary2Result);
        parseSelf.put("ITCTertiary3Result", ITCTertiary3Result);

        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success", null);
                } else {
                    callback.done("Error", e);
                }
            }
        });
    }
}
