/*
 * Models one pairing of two players or two team entries at a table in one event round, backed by a
 * Parse row from the Pairing or TeamPairing class held in parseSelf. The static loaders run Parse
 * queries with long include lists, so nested players, games, teams and events arrive in one
 * request. They wrap each row through a constructor, sort the results by table through compareTo
 * and hand the list to a BCPArrayCallback. Edits change the public fields, and saveAsync then
 * copies them into parseSelf before saving. The exchange methods move a player between two
 * pairings of the same event and round through chained background queries, saves and deletes, and
 * report through the caller's callback when the chain ends. Team scores go through AmazonUtil
 * using the row's objectId, and sub-pairings point at their team pairing through a teamPairing
 * column.
 */
package com.ralvalix.toapp;

import android.content.Context;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Comparable on the table field alone, so sorting a list of pairings orders it by table. Which
 * fields are filled depends on the constructor: the single-ParseObject constructor reads the
 * individual player fields, the two-argument one reads only team-level fields, and the other two
 * take their values directly.
 */
public class Pairing implements Comparable<Pairing> {
    /**
     * Value of the row's pairingId column, which is separate from the Parse objectId.
     * loadPairingWithPairingId and loadTeamPairingWithPairingId match on it, and saveAsync does
     * not write it back.
     */
    public String pairingId;
    /**
     * Event the row points at. saveAsync does not write it. The exchange methods read
     * event.eventId to keep their search inside the same event, and calculateTeamScoreWithPairings
     * reads its parseSelf, so both need it non-null.
     */
    public FullEvent event;
    /**
     * Built only when the row has a deploymentType key. saveAsync writes it when it is non-null
     * and leaves the stored pointer alone when it is null.
     */
    public ITCDeploymentType deployment;
    /**
     * Individual player slots, and either may be null. getPlayer1 and getPlayer2 show "------" for
     * a null slot, and saveAsync removes the column when a slot is null.
     */
    public Player player1;
    public Player player2;
    /**
     * Team-level slots, used by TeamPairing rows and the exchangeTeamPlayer methods. saveAsync
     * writes each one only when it is non-null, so setting a slot to null here does not clear it
     * on the server.
     */
    public TeamPlayer teamPlayer1;
    public TeamPlayer teamPlayer2;
    /**
     * Stored in the round column. The event-round loader and every exchange method filter on it,
     * so changing it moves the pairing into a different round's results.
     */
    public int roundNumber;
    /**
     * Sort key for compareTo, where 0 sorts ahead of every other table. saveAsync always writes
     * it.
     */
    public int table;
    /**
     * Taken from the podNum column when it exists, otherwise 0. The team constructor leaves it at
     * 0, and saveAsync does not write it.
     */
    public int podNum;
    /**
     * Marks the game as finished. checkIfReadyForScore counts the sub-pairings where this is still
     * false. Each exchange resets it to false on both pairings it touches, because their results
     * no longer apply.
     */
    public boolean isDone;
    /**
     * Held only in memory. No Parse constructor reads it and saveAsync does not write it. Every
     * constructor starts it as false, except the copy constructor, which copies it.
     */
    public boolean hidden;
    /**
     * Each player's Game, set only when the row has the matching key. saveAsync stores the Game's
     * own parseSelf, or removes the column when the field is null. This is how the exchange
     * methods detach old results from a pairing on the server.
     */
    public Game player1Game;
    public Game player2Game;

    /**
     * The backing Parse row. It is final, and every save, delete and teamPairing query goes
     * through it. The copy constructor hands the same instance to the new object, so two Pairing
     * objects can end up writing to one row.
     */
    public final ParseObject parseSelf;

    /**
     * Copies every field by reference, so the new Pairing shares its players, games, event,
     * deployment and parseSelf row with the source. A change made inside a shared object shows
     * through both, while reassigning a field on one leaves the other as it was.
     */
    public Pairing(Pairing efficiencyPairing){
        player1 = efficiencyPairing.player1;
        player2 = efficiencyPairing.player2;
        teamPlayer1 = efficiencyPairing.teamPlayer1;
        teamPlayer2 = efficiencyPairing.teamPlayer2;
        table = efficiencyPairing.table;
        roundNumber = efficiencyPairing.roundNumber;
        isDone = efficiencyPairing.isDone;
        player1Game = efficiencyPairing.player1Game;
        player2Game = efficiencyPairing.player2Game;
        pairingId = efficiencyPairing.pairingId;
        parseSelf = efficiencyPairing.parseSelf;
        hidden = efficiencyPairing.hidden;
        deployment = efficiencyPairing.deployment;
        event = efficiencyPairing.event;
        podNum = efficiencyPairing.podNum;
    }

    /**
     * Builds a pairing from values passed in, with hidden set to false. event is not a parameter
     * and stays null, so it has to be assigned before this instance is used with an exchange
     * method or calculateTeamScoreWithPairings.
     */
    public Pairing(Player newP1, Player newP2, TeamPlayer newTP1, TeamPlayer newTP2, int newTable, int newRound, boolean newDone, ITCDeploymentType newDeploy, int newPod, Game newGame1, Game newGame2, String newPairingID, ParseObject newPO){
        player1 = newP1;
        player2 = newP2;
        teamPlayer1 = newTP1;
        teamPlayer2 = newTP2;
        table = newTable;
        roundNumber = newRound;
        isDone = newDone;
        player1Game = newGame1;
        player2Game = newGame2;
        pairingId = newPairingID;
        parseSelf = newPO;
        hidden = false;
        deployment = newDeploy;
        podNum = newPod;
    }
    /**
     * Fetches the Pairing rows whose pairingId equals the argument, wraps each one through the
     * single-ParseObject constructor, sorts them by table and passes the list to callback. If the
     * query fails, the callback gets null and the exception instead. The result arrives only
     * through the callback, never as a return value.
     */
    public static void loadPairingWithPairingId(String pairingId, final BCPArrayCallback<ArrayList> callback){
        ParseQuery<ParseObject> pairingQuery = ParseQuery.getQuery("Pairing");
        pairingQuery.whereEqualTo("pairingId", pairingId);
        // Each include asks Parse to return the pointed-to object's data along with the row, with
        // dots walking nested pointers. This lets the Player, Game, TeamPlayer and FullEvent
        // wrappers read related fields without a second fetch. Dropping a path leaves that pointer
        // without its data.
        pairingQuery.include("player1");
        pairingQuery.include("player1.user");
        pairingQuery.include("player1.team");
        pairingQuery.include("player1.army");
        pairingQuery.include("player1.event");
        pairingQuery.include("player2");
        pairingQuery.include("player2.user");
        pairingQuery.include("player2.team");
        pairingQuery.include("player2.army");
        pairingQuery.include("player2.event");
        pairingQuery.include("player1Game");
        pairingQuery.include("player1Game.player");
        pairingQuery.include("player1Game.player.user");
        pairingQuery.include("player1Game.player.team");
        pairingQuery.include("player1Game.player.army");
        pairingQuery.include("player1Game.player.event");
        pairingQuery.include("player1Game.MFMaster");
        pairingQuery.include("player1Game.MFScheme1");
        pairingQuery.include("player1Game.MFScheme2");
        pairingQuery.include("player1Game.teamPlayer");
        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
        pairingQuery.include("player2Game");
        pairingQuery.include("player2Game.player");
        pairingQuery.include("player2Game.player.user");
        pairingQuery.include("player2Game.player.team");
        pairingQuery.include("player2Game.player.army");
        pairingQuery.include("player2Game.player.event");
        pairingQuery.include("player2Game.MFMaster");
        pairingQuery.include("player2Game.MFScheme1");
        pairingQuery.include("player2Game.MFScheme2");
        pairingQuery.include("player2Game.teamPlayer");
        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
        pairingQuery.include("teamPlayer1");
        pairingQuery.include("teamPlayer1.teamCaptain");
        pairingQuery.include("teamPlayer2");
        pairingQuery.include("teamPlayer2.teamCaptain");
        pairingQuery.include("event");
        pairingQuery.include("event.gameSystem");
        pairingQuery.include("deploymentType");
        // The event's mission objects and their three tertiary entries are included here. The
        // event-round loader includes neither these nor deploymentType.
        pairingQuery.include("event.ITCMissions");
        pairingQuery.include("event.ITCMissions.tertiaryOne");
        pairingQuery.include("event.ITCMissions.tertiaryTwo");
        pairingQuery.include("event.ITCMissions.tertiaryThree");
        pairingQuery.include("event.WHMissions");
        pairingQuery.include("event.AoSMissions");
        // Caps the result at 1000 rows.
        pairingQuery.setLimit(1000);
        // Runs off the calling thread, and the anonymous callback below is where the rows arrive.
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> fetchedPairings, ParseException e) {
                if(e == null){
                    ArrayList<Pairing> loadedPairings = new ArrayList<>();
                    for(int i =0; i < fetchedPairings.size(); i++){
                        ParseObject newPairing = fetchedPairings.get(i);
                        Pairing addPairing = new Pairing(newPairing);
                        loadedPairings.add(addPairing);
                    }
                    // Sorts through compareTo, so table 0 comes first and the other tables follow
                    // in ascending order. For example, tables 4, 0, 2 become 0, 2, 4.
                    Collections.sort(loadedPairings);
                    callback.done(loadedPairings, null);
                }
                else{
                    // On the error path the list is null, so callers must check e before reading
                    // it.
                    callback.done(null, e);
                }
            }
        });
    }
    /**
     * Loads every Pairing row for one round of the event whose eventId matches, in table order. It
     * has the same shape as loadPairingWithPairingId, but filters by event and round and uses a
     * shorter include list.
     */
    public static void loadPairingsWithEventId(String eventId, int round, final BCPArrayCallback<ArrayList> callback){
        // Subquery that selects Event rows by their eventId column. whereMatchesQuery below keeps
        // only the pairings whose event pointer is one of those rows.
        ParseQuery<ParseObject> eventQuery = ParseQuery.getQuery("Event");
        eventQuery.whereEqualTo("eventId", eventId);
        ParseQuery<ParseObject> pairingQuery = ParseQuery.getQuery("Pairing");
        pairingQuery.whereMatchesQuery("event", eventQuery);
        // round is the column the constructor reads into roundNumber, so passing 3 returns only
        // round 3 pairings.
        pairingQuery.whereEqualTo("round", round);
        pairingQuery.include("player1");
        pairingQuery.include("player1.user");
        pairingQuery.include("player1.team");
        pairingQuery.include("player1.army");
        pairingQuery.include("player1.event");
        pairingQuery.include("player2");
        pairingQuery.include("player2.user");
        pairingQuery.include("player2.team");
        pairingQuery.include("player2.army");
        pairingQuery.include("player2.event");
        pairingQuery.include("player1Game");
        pairingQuery.include("player1Game.player");
        pairingQuery.include("player1Game.player.user");
        pairingQuery.include("player1Game.player.team");
        pairingQuery.include("player1Game.player.army");
        pairingQuery.include("player1Game.player.event");
        pairingQuery.include("player1Game.MFMaster");
        pairingQuery.include("player1Game.MFScheme1");
        pairingQuery.include("player1Game.MFScheme2");
        pairingQuery.include("player1Game.teamPlayer");
        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
        pairingQuery.include("player2Game");
        pairingQuery.include("player2Game.player");
        pairingQuery.include("player2Game.player.user");
        pairingQuery.include("player2Game.player.team");
        pairingQuery.include("player2Game.player.army");
        pairingQuery.include("player2Game.player.event");
        pairingQuery.include("player2Game.MFMaster");
        pairingQuery.include("player2Game.MFScheme1");
        pairingQuery.include("player2Game.MFScheme2");
        pairingQuery.include("player2Game.teamPlayer");
        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
        pairingQuery.include("teamPlayer1");
        pairingQuery.include("teamPlayer1.teamCaptain");
        pairingQuery.include("teamPlayer2");
        pairingQuery.include("teamPlayer2.teamCaptain");
        pairingQuery.include("event");
        pairingQuery.include("event.gameSystem");
        // deploymentType is not included here. The constructor still builds an ITCDeploymentType
        // when the key exists, from whatever data the pointer carries.
        pairingQuery.setLimit(1000);
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> fetchedPairings, ParseException e) {
                if(e == null){
                    ArrayList<Pairing> loadedPairings = new ArrayList<>();
                    for(int i =0; i < fetchedPairings.size(); i++){
                        ParseObject newPairing = fetchedPairings.get(i);
                        Pairing addPairing = new Pairing(newPairing);
                        loadedPairings.add(addPairing);
                    }
                    Collections.sort(loadedPairings);
                    callback.done(loadedPairings, null);
                }
                else{
                    callback.done(null, e);
                }
            }
        });
    }
    
    /**
     * Main wrapper for an individual Pairing row. The player and team slots come from factory
     * methods that are given whatever the pointer holds. Games and deployment are set only when
     * their key exists, podNum falls back to 0, and event is wrapped without a key check.
     */
    public Pairing(ParseObject newPO){
        player1 = Player.playerWithParseObject(newPO.getParseObject("player1"));
        player2 = Player.playerWithParseObject(newPO.getParseObject("player2"));
        teamPlayer1 = TeamPlayer.teamPlayerWithParseObject(newPO.getParseObject("teamPlayer1"));
        teamPlayer2 = TeamPlayer.teamPlayerWithParseObject(newPO.getParseObject("teamPlayer2"));
        // In the Parse SDK, getInt yields 0 for a missing key, so a row with no table sorts first
        // among loaded pairings.
        table = newPO.getInt("table");
        roundNumber = newPO.getInt("round");
        isDone = newPO.getBoolean("isDone");
        event = new FullEvent(newPO.getParseObject("event"));
        // The containsKey guards keep player1Game and player2Game null when the row has no game
        // yet. The points and result getters check for that null before reading a Game.
        if(newPO.containsKey("player1Game")){
            player1Game = new Game(newPO.getParseObject("player1Game"));
        }
        if(newPO.containsKey("player2Game")){
            player2Game = new Game(newPO.getParseObject("player2Game"));
        }
        pairingId = newPO.getString("pairingId");
        parseSelf = newPO;
        hidden = false;

        if(newPO.containsKey("deploymentType")){
            deployment = new ITCDeploymentType(newPO.getParseObject("deploymentType"));
        }
        // A row saved without podNum yields 0, which is also the value a missing key would
        // otherwise need to be guarded for.
        if(newPO.containsKey("podNum")){
            podNum = newPO.getInt("podNum");
        }else{
            podNum = 0;
        }
    }
    
    /**
     * Wrapper for TeamPairing rows, used by the team loaders. It fills only the team slots, table,
     * round, isDone, games, pairingId and event. player1, player2 and deployment stay null, podNum
     * stays 0, and hidden stays false. Unlike the other constructor, event is null when the row
     * lacks that key.
     */
    public Pairing(ParseObject newPO, boolean teamPairingFlag){
        teamPlayer1 = TeamPlayer.teamPlayerWithParseObject(newPO.getParseObject("teamPlayer1"));
        teamPlayer2 = TeamPlayer.teamPlayerWithParseObject(newPO.getParseObject("teamPlayer2"));
        table = newPO.getInt("table");
        roundNumber = newPO.getInt("round");
        isDone = newPO.getBoolean("isDone");
        if(newPO.containsKey("player1Game")){
            player1Game = new Game(newPO.getParseObject("player1Game"));
        }
        if(newPO.containsKey("player2Game")){
            player2Game = new Game(newPO.getParseObject("player2Game"));
        }
        pairingId = newPO.getString("pairingId");
        parseSelf = newPO;
        if(newPO.containsKey("event")){
            event = new FullEvent(newPO.getParseObject("event"));
        }else{
            event = null;
        }
    }

    /**
     * Orders pairings by ascending table number. Every loader in this class relies on it through
     * Collections.sort. A pairing whose table is 0 reports itself as smaller than any pairing with
     * a non-zero table and equal to another table-0 pairing, so table-0 pairings go to the front.
     * For example, tables 3, 0, 1 sort as
     * 0, 1, 3.
     */
    @Override
    public int compareTo(Pairing rightSide) {

        // Shortcut for comparing a pairing with itself, which skips the boxing below.
        if (this == rightSide) {
            return 0;
        }

        if(table == 0){
            return rightSide.table == 0 ? 0 : -1;
        }

        // Reached when this table is non-zero, whatever the other table is, and it uses a plain
        // integer comparison. This keeps the ordering consistent with the zero branch. For
        // example, this at table 3 against rightSide at 0 compares 3 with 0, which is positive, so
        // table 0 still comes first.
        Integer firstTable = new Integer(table);
        Integer secondTable = new Integer(rightSide.table);

        return firstTable.compareTo(secondTable);

    }

    /**
     * Copies the fields into parseSelf and saves it in the background. Null player and game slots
     * are removed from the row, while teamPlayer1, teamPlayer2 and deployment are written only
     * when they are set. event, pairingId, podNum and hidden are not written. The callback gets
     * "Success" with null, or "Error" with the exception.
     */
    public void saveAsync(final BCPStringCallback<String> callback) {
        parseSelf.put("isDone", isDone);
        if(player1Game != null){
            parseSelf.put("player1Game", player1Game.parseSelf);
        }
        else{
            // remove clears the column, so a pairing whose games were nulled by an exchange also
            // loses its game links on the server.
            parseSelf.remove("player1Game");
        }

        if(player2Game != null){
            parseSelf.put("player2Game", player2Game.parseSelf);
        }
        else{
            parseSelf.remove("player2Game");
        }

        if(player1 != null){
            parseSelf.put("player1", player1.parseSelf);
        }
        else{
            parseSelf.remove("player1");
        }

        if(player2 != null){
            parseSelf.put("player2", player2.parseSelf);
        }
        else{
            parseSelf.remove("player2");
        }

        // There is no else branch, so a null team slot keeps whatever pointer the row already has.
        if(teamPlayer1 != null){
            parseSelf.put("teamPlayer1", teamPlayer1.parseSelf);
        }
        if(teamPlayer2 != null){
            parseSelf.put("teamPlayer2", teamPlayer2.parseSelf);
        }

        if(deployment != null){
            parseSelf.put("deploymentType", deployment.parseSelf);
        }

        // round and table are always written, so a pairing that was moved or renumbered keeps its
        // new position.
        parseSelf.put("round", roundNumber);
        parseSelf.put("table", table);

        // The string passed to callback is only a status label and carries no data from the save.
        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null){
                    callback.done("Success", null);
                }
                else{
                    callback.done("Error", e);
                }
            }
        });
    }

    /**
     * Display name for slot 1, where "------" stands for an empty slot.
     */
    public String getPlayer1(){
        if(player1 == null){
            return "------";
        }

        return player1.getFullName();
    }

    /**
     * Same as getPlayer1, for slot 2.
     */
    public String getPlayer2(){
        if(player2 == null){
            return "------";
        }

        return player2.getFullName();
    }
    
    /**
     * Null when player 1 has no Game yet, otherwise that Game's gamePoints as text. For example,
     * 17 becomes "17".
     */
    public String getPlayer1Points(){
        if(player1Game == null){
            return null;
        }
        else{
            return String.valueOf(player1Game.gamePoints);
        }
    }
    
    /**
     * Maps the stored gameResult code: 0 gives LOSS, 1 gives TIE, 2 gives WIN and any other value
     * gives an empty string. It returns null when there is no Game, so callers can tell "no game"
     * apart from an unknown code.
     */
    public String getPlayer1GameResult(){
        if(player1Game == null){
            return null;
        }
        else{
            if(player1Game.gameResult == 0){
                return "LOSS";
            }else if(player1Game.gameResult == 1){
                return "TIE";
            }else if(player1Game.gameResult == 2){
                return "WIN";
            }else{
                return "";
            }
        }
    }

    /**
     * Same mapping as getPlayer1GameResult, applied to player 2's Game.
     */
    public String getPlayer2GameResult(){
        if(player2Game == null){
            return null;
        }
        else{
            if(player2Game.gameResult == 0){
                return "LOSS";
            }else if(player2Game.gameResult == 1){
                return "TIE";
            }else if(player2Game.gameResult == 2){
                return "WIN";
            }else{
                return "";
            }
        }
    }

    /**
     * Same as getPlayer1Points, for player 2's Game.
     */
    public String getPlayer2Points(){
        if(player2Game == null){
            return null;
        }
        else{
            return String.valueOf(player2Game.gamePoints);
        }
    }
    
    /**
     * Detaches every individual Pairing row linked to this team pairing by clearing its event and
     * teamPairing columns and saving it. The query and each save run in the background with no
     * callback, so the caller continues before the rows change and errors are not reported.
     */
    public void deleteTeamAssignmentGames(){
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Pairing");
        // Matches on the pointer to this row. For a TeamPairing wrapper, this selects its
        // sub-pairings.
        query.whereEqualTo("teamPairing", this.parseSelf);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> pairingObjs, ParseException e) {
                if(e == null){
                    for(int i = 0; i < pairingObjs.size(); i++){
                        // Removing event as well as teamPairing takes the row out of event-based
                        // queries such as loadPairingsWithEventId, not only out of this team
                        // pairing.
                        pairingObjs.get(i).remove("event");
                        pairingObjs.get(i).remove("teamPairing");
                        // One save is started per row without waiting. The callback is empty, so a
                        // failed save is not reported and the loop carries on.
                        pairingObjs.get(i).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Moves otherPlayer into this pairing's player1 slot and sends the current player1 to wherever
     * otherPlayer sat in the same event and round. It searches for otherPlayer as player1 first,
     * then as player2, and falls back to a plain assignment when otherPlayer has no pairing. The
     * callback gets "status" with the last error or null, and it is not called if a query fails.
     */
    public void exchangePlayer1WithOtherPlayer(final Player otherPlayer, final BCPStringCallback<String> callback){
        // Captured so the nested callbacks can refer to this pairing, which they change and save
        // after the swap.
        final Pairing orgPairing = this;
        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
        eventQuery.whereEqualTo("eventId", event.eventId);
        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("Pairing");
        // First search: a pairing in the same event and round where otherPlayer holds player1.
        pairingQuery.whereEqualTo("player1", otherPlayer.parseSelf);
        pairingQuery.whereMatchesQuery("event", eventQuery);
        // The round filter keeps the swap inside one round, so otherPlayer's pairings in other
        // rounds are never touched.
        pairingQuery.whereEqualTo("round", roundNumber);
        pairingQuery.include("deploymentType");
        pairingQuery.include("event");
        pairingQuery.include("event.location");
        pairingQuery.include("event.gameSystem");
        pairingQuery.include("player1");
        pairingQuery.include("player1.user");
        pairingQuery.include("player1.team");
        pairingQuery.include("player1.army");
        pairingQuery.include("player1.event");
        pairingQuery.include("player1.event.location");
        pairingQuery.include("player1.event.gameSystem");
        pairingQuery.include("player2");
        pairingQuery.include("player2.user");
        pairingQuery.include("player2.team");
        pairingQuery.include("player2.army");
        pairingQuery.include("player2.event");
        pairingQuery.include("player2.event.location");
        pairingQuery.include("player2.event.gameSystem");
        pairingQuery.include("player1Game");
        pairingQuery.include("player1Game.player");
        pairingQuery.include("player1Game.player.team");
        pairingQuery.include("player1Game.player.user");
        pairingQuery.include("player1Game.player.army");
        pairingQuery.include("player1Game.player.event");
        pairingQuery.include("player1Game.player.event.location");
        pairingQuery.include("player1Game.player.event.gameSystem");
        pairingQuery.include("player2Game");
        pairingQuery.include("player2Game.player");
        pairingQuery.include("player2Game.player.team");
        pairingQuery.include("player2Game.player.user");
        pairingQuery.include("player2Game.player.army");
        pairingQuery.include("player2Game.player.event");
        pairingQuery.include("player2Game.player.event.location");
        pairingQuery.include("player2Game.player.event.gameSystem");
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List pairingResponse, ParseException e) {
                if(e == null){
                    if(pairingResponse.size() > 0){
                        // Only the first match is used. The row is rebuilt through the
                        // single-ParseObject constructor, which gives it Player objects of its
                        // own.
                        Pairing foundPairing = new Pairing((ParseObject)pairingResponse.get(0));
                        // Swap of the two player1 slots. For example, this pairing is A vs B and
                        // otherPlayer C sits at table 5 as C vs D. Table 5 becomes A vs D and this
                        // pairing becomes C vs B.
                        Player orgUser1 = foundPairing.player1;
                        foundPairing.player1 = orgPairing.player1;
                        orgPairing.player1 = orgUser1;
                        // Games and isDone are cleared because the recorded results no longer
                        // belong to the new match-up. saveAsync then removes the game columns from
                        // the row.
                        foundPairing.isDone = false;
                        foundPairing.player1Game = null;
                        foundPairing.player2Game = null;

                        // If the found pairing has no player left after the swap, its row is
                        // deleted instead of saved. This happens, for example, when this pairing's
                        // player1 slot was empty and C had no opponent.
                        if(foundPairing.player1 != null || foundPairing.player2 != null){
                            // The found pairing is saved first, and this one only after that save
                            // succeeds. If the first save fails, the callback gets the error, and
                            // this pairing's fields stay swapped in memory but unsaved.
                            foundPairing.saveAsync(new BCPStringCallback<String>(){

                                @Override
                                public void done(String response, Exception e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else{
                            // Delete branch: this pairing is reset and saved only after the empty
                            // row is gone.
                            foundPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    else{
                        // Second search, run only when otherPlayer holds no pairing's player1
                        // slot: the same event and round with otherPlayer as player2.
                        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
                        eventQuery.whereEqualTo("eventId", event.eventId);
                        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("Pairing");
                        pairingQuery.whereEqualTo("player2", otherPlayer.parseSelf);
                        pairingQuery.whereMatchesQuery("event", eventQuery);
                        pairingQuery.whereEqualTo("round", roundNumber);
                        pairingQuery.include("deploymentType");
                        pairingQuery.include("event");
                        pairingQuery.include("event.location");
                        pairingQuery.include("event.gameSystem");
                        pairingQuery.include("player1");
                        pairingQuery.include("player1.user");
                        pairingQuery.include("player1.team");
                        pairingQuery.include("player1.army");
                        pairingQuery.include("player1.event");
                        pairingQuery.include("player1.event.location");
                        pairingQuery.include("player1.event.gameSystem");
                        pairingQuery.include("player2");
                        pairingQuery.include("player2.user");
                        pairingQuery.include("player2.team");
                        pairingQuery.include("player2.army");
                        pairingQuery.include("player2.event");
                        pairingQuery.include("player2.event.location");
                        pairingQuery.include("player2.event.gameSystem");
                        pairingQuery.include("player1Game");
                        pairingQuery.include("player1Game.player");
                        pairingQuery.include("player1Game.player.team");
                        pairingQuery.include("player1Game.player.user");
                        pairingQuery.include("player1Game.player.army");
                        pairingQuery.include("player1Game.player.event");
                        pairingQuery.include("player1Game.player.event.location");
                        pairingQuery.include("player1Game.player.event.gameSystem");
                        pairingQuery.include("player2Game");
                        pairingQuery.include("player2Game.player");
                        pairingQuery.include("player2Game.player.team");
                        pairingQuery.include("player2Game.player.user");
                        pairingQuery.include("player2Game.player.army");
                        pairingQuery.include("player2Game.player.event");
                        pairingQuery.include("player2Game.player.event.location");
                        pairingQuery.include("player2Game.player.event.gameSystem");
                        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List fullPairingResponse, ParseException e) {
                                if(e == null){
                                    if(fullPairingResponse.size() > 0){
                                        // Cross-slot swap. For example, this pairing is A vs B and
                                        // otherPlayer C sits at table 5 as D vs C. Table 5 becomes
                                        // D vs A and this pairing becomes C vs B.
                                        Pairing foundPairing = new Pairing((ParseObject) fullPairingResponse.get(0));
                                        Player orgUser2 = foundPairing.player2;
                                        foundPairing.player2 = orgPairing.player1;
                                        orgPairing.player1 = orgUser2;
                                        foundPairing.isDone = false;
                                        foundPairing.player1Game = null;
                                        foundPairing.player2Game = null;

                                        // On this path the found pairing is always saved, never
                                        // deleted. The check for an empty pairing moves to this
                                        // pairing and runs after that save.
                                        foundPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                if(e != null){
                                                    callback.done("status", e);
                                                    return;
                                                }
                                                // This pairing is deleted only when both of its
                                                // slots are null after the swap. Otherwise it is
                                                // reset and saved.
                                                if(orgPairing.player1 != null || orgPairing.player2 != null){
                                                    orgPairing.isDone = false;
                                                    orgPairing.player1Game = null;
                                                    orgPairing.player2Game = null;

                                                    orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            callback.done("status", e);
                                                        }
                                                    });
                                                }
                                                else{
                                                    orgPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if(e != null){
                                                                callback.done("status", e);
                                                            }
                                                            else{
                                                                orgPairing.isDone = false;
                                                                orgPairing.player1Game = null;
                                                                orgPairing.player2Game = null;

                                                                orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                                    @Override
                                                                    public void done(String response, Exception e) {
                                                                        callback.done("status", e);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        // Neither search found otherPlayer in this round, so
                                        // otherPlayer simply takes the player1 slot. The previous
                                        // player1 is left without a pairing in this round.
                                        orgPairing.player1 = otherPlayer;
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Team counterpart of exchangePlayer1WithOtherPlayer, working on TeamPairing rows and
     * teamPlayer slots. When a match is found, it first detaches the sub-pairings of both team
     * pairings through deleteTeamAssignmentGames, whose background work is not awaited. The order
     * of searches, the rule for deleting an empty pairing and the callback contract match the
     * individual version.
     */
    public void exchangeTeamPlayer1WithOtherPlayer(final TeamPlayer otherPlayer, final BCPStringCallback<String> callback){
        final Pairing orgPairing = this;
        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
        eventQuery.whereEqualTo("eventId", event.eventId);
        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("TeamPairing");
        // First search: a TeamPairing in the same event and round with otherPlayer as teamPlayer1.
        pairingQuery.whereEqualTo("teamPlayer1", otherPlayer.parseSelf);
        pairingQuery.whereMatchesQuery("event", eventQuery);
        pairingQuery.whereEqualTo("round", roundNumber);
        pairingQuery.include("deploymentType");
        pairingQuery.include("event");
        pairingQuery.include("event.location");
        pairingQuery.include("event.gameSystem");
        pairingQuery.include("teamPlayer1");
        pairingQuery.include("teamPlayer1.teamCaptain");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.team");
        pairingQuery.include("teamPlayer1.players.army");
        pairingQuery.include("teamPlayer1.players.event");
        pairingQuery.include("teamPlayer1.players.event.location");
        pairingQuery.include("teamPlayer1.players.event.gameSystem");
        pairingQuery.include("teamPlayer2");
        pairingQuery.include("teamPlayer2.teamCaptain");
        pairingQuery.include("teamPlayer2.players.user");
        pairingQuery.include("teamPlayer2.players.user");
        pairingQuery.include("teamPlayer2.players.team");
        pairingQuery.include("teamPlayer2.players.army");
        pairingQuery.include("teamPlayer2.players.event");
        pairingQuery.include("teamPlayer2.players.event.location");
        pairingQuery.include("teamPlayer2.players.event.gameSystem");
        pairingQuery.include("player1Game");
        pairingQuery.include("player1Game.player");
        pairingQuery.include("player1Game.player.team");
        pairingQuery.include("player1Game.player.user");
        pairingQuery.include("player1Game.player.army");
        pairingQuery.include("player1Game.player.event");
        pairingQuery.include("player1Game.player.event.location");
        pairingQuery.include("player1Game.player.event.gameSystem");
        pairingQuery.include("player2Game");
        pairingQuery.include("player2Game.player");
        pairingQuery.include("player2Game.player.team");
        pairingQuery.include("player2Game.player.user");
        pairingQuery.include("player2Game.player.army");
        pairingQuery.include("player2Game.player.event");
        pairingQuery.include("player2Game.player.event.location");
        pairingQuery.include("player2Game.player.event.gameSystem");
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List pairingResponse, ParseException e) {
                if(e == null){
                    if(pairingResponse.size() > 0){
                        // The TeamPairing row is wrapped with the single-ParseObject constructor
                        // rather than the team one. It therefore also reads player1, player2,
                        // deploymentType and podNum, and builds event without a key check.
                        Pairing foundPairing = new Pairing((ParseObject)pairingResponse.get(0));
                        // Sub-pairings of both team pairings are detached before the swap. These
                        // calls return at once, and their saves run alongside the saves below.
                        foundPairing.deleteTeamAssignmentGames();
                        deleteTeamAssignmentGames();

                        // Example: this team pairing is T1 vs T2, and otherPlayer T3 is
                        // teamPlayer1 opposite T4. The found pairing becomes T1 vs T4 and this one
                        // becomes T3 vs T2.
                        TeamPlayer orgUser1 = foundPairing.teamPlayer1;
                        foundPairing.teamPlayer1 = orgPairing.teamPlayer1;
                        orgPairing.teamPlayer1 = orgUser1;
                        foundPairing.isDone = false;
                        foundPairing.player1Game = null;
                        foundPairing.player2Game = null;

                        // The found team pairing is deleted instead of saved when neither team
                        // slot is filled after the swap.
                        if(foundPairing.teamPlayer1 != null || foundPairing.teamPlayer2 != null){
                            // This team pairing is saved only after the found one has been saved,
                            // so a failure there leaves this row untouched on the server.
                            foundPairing.saveAsync(new BCPStringCallback<String>(){

                                @Override
                                public void done(String response, Exception e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else{
                            foundPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    else{
                        // Second search with otherPlayer as teamPlayer2, reached only when the
                        // first search found nothing.
                        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
                        eventQuery.whereEqualTo("eventId", event.eventId);
                        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("TeamPairing");
                        pairingQuery.whereEqualTo("teamPlayer2", otherPlayer.parseSelf);
                        pairingQuery.whereMatchesQuery("event", eventQuery);
                        pairingQuery.whereEqualTo("round", roundNumber);
                        pairingQuery.include("deploymentType");
                        pairingQuery.include("event");
                        pairingQuery.include("event.location");
                        pairingQuery.include("event.gameSystem");
                        pairingQuery.include("teamPlayer1");
                        pairingQuery.include("teamPlayer1.teamCaptain");
                        pairingQuery.include("teamPlayer1.players.user");
                        pairingQuery.include("teamPlayer1.players.user");
                        pairingQuery.include("teamPlayer1.players.team");
                        pairingQuery.include("teamPlayer1.players.army");
                        pairingQuery.include("teamPlayer1.players.event");
                        pairingQuery.include("teamPlayer1.players.event.location");
                        pairingQuery.include("teamPlayer1.players.event.gameSystem");
                        pairingQuery.include("teamPlayer2");
                        pairingQuery.include("teamPlayer2.teamCaptain");
                        pairingQuery.include("teamPlayer2.players.user");
                        pairingQuery.include("teamPlayer2.players.user");
                        pairingQuery.include("teamPlayer2.players.team");
                        pairingQuery.include("teamPlayer2.players.army");
                        pairingQuery.include("teamPlayer2.players.event");
                        pairingQuery.include("teamPlayer2.players.event.location");
                        pairingQuery.include("teamPlayer2.players.event.gameSystem");
                        pairingQuery.include("player1Game");
                        pairingQuery.include("player1Game.player");
                        pairingQuery.include("player1Game.player.team");
                        pairingQuery.include("player1Game.player.user");
                        pairingQuery.include("player1Game.player.army");
                        pairingQuery.include("player1Game.player.event");
                        pairingQuery.include("player1Game.player.event.location");
                        pairingQuery.include("player1Game.player.event.gameSystem");
                        pairingQuery.include("player2Game");
                        pairingQuery.include("player2Game.player");
                        pairingQuery.include("player2Game.player.team");
                        pairingQuery.include("player2Game.player.user");
                        pairingQuery.include("player2Game.player.army");
                        pairingQuery.include("player2Game.player.event");
                        pairingQuery.include("player2Game.player.event.location");
                        pairingQuery.include("player2Game.player.event.gameSystem");
                        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List fullPairingResponse, ParseException e) {
                                if(e == null){
                                    if(fullPairingResponse.size() > 0){
                                        Pairing foundPairing = new Pairing((ParseObject) fullPairingResponse.get(0));
                                        foundPairing.deleteTeamAssignmentGames();
                                        deleteTeamAssignmentGames();

                                        // Example: the found pairing is T4 vs T3 with otherPlayer
                                        // T3. It becomes T4 vs T1, and this one becomes T3 vs T2.
                                        TeamPlayer orgUser2 = foundPairing.teamPlayer2;
                                        foundPairing.teamPlayer2 = orgPairing.teamPlayer1;
                                        orgPairing.teamPlayer1 = orgUser2;
                                        foundPairing.isDone = false;
                                        foundPairing.player1Game = null;
                                        foundPairing.player2Game = null;

                                        foundPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                if(e != null){
                                                    callback.done("status", e);
                                                    return;
                                                }
                                                // This team pairing is deleted only when both team
                                                // slots end up null. Otherwise it is reset and
                                                // saved.
                                                if(orgPairing.teamPlayer1 != null || orgPairing.teamPlayer2 != null){
                                                    orgPairing.isDone = false;
                                                    orgPairing.player1Game = null;
                                                    orgPairing.player2Game = null;

                                                    orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            callback.done("status", e);
                                                        }
                                                    });
                                                }
                                                else{
                                                    orgPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if(e != null){
                                                                callback.done("status", e);
                                                            }
                                                            else{
                                                                orgPairing.isDone = false;
                                                                orgPairing.player1Game = null;
                                                                orgPairing.player2Game = null;

                                                                orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                                    @Override
                                                                    public void done(String response, Exception e) {
                                                                        callback.done("status", e);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        // No TeamPairing in this round holds otherPlayer, so it
                                        // takes teamPlayer1 directly. The sub-pairings are not
                                        // detached on this path.
                                        orgPairing.teamPlayer1 = otherPlayer;
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Mirror of exchangePlayer1WithOtherPlayer for the player2 slot. otherPlayer moves into
     * player2 here, and this pairing's current player2 takes otherPlayer's old slot. The include
     * lists also pull each game's teamPlayer and its players.
     */
    public void exchangePlayer2WithOtherPlayer(final Player otherPlayer, final BCPStringCallback<String> callback){
        final Pairing orgPairing = this;
        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
        eventQuery.whereEqualTo("eventId", event.eventId);
        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("Pairing");
        // The first search still looks for otherPlayer as player1, which is the slot the current
        // player2 is moved into.
        pairingQuery.whereEqualTo("player1", otherPlayer.parseSelf);
        pairingQuery.whereMatchesQuery("event", eventQuery);
        pairingQuery.whereEqualTo("round", roundNumber);
        pairingQuery.include("deploymentType");
        pairingQuery.include("event");
        pairingQuery.include("event.location");
        pairingQuery.include("event.gameSystem");
        pairingQuery.include("player1");
        pairingQuery.include("player1.user");
        pairingQuery.include("player1.team");
        pairingQuery.include("player1.army");
        pairingQuery.include("player1.event");
        pairingQuery.include("player1.event.location");
        pairingQuery.include("player1.event.gameSystem");
        pairingQuery.include("player2");
        pairingQuery.include("player2.user");
        pairingQuery.include("player2.team");
        pairingQuery.include("player2.army");
        pairingQuery.include("player2.event");
        pairingQuery.include("player2.event.location");
        pairingQuery.include("player2.event.gameSystem");
        pairingQuery.include("player1Game");
        pairingQuery.include("player1Game.player");
        pairingQuery.include("player1Game.player.team");
        pairingQuery.include("player1Game.player.user");
        pairingQuery.include("player1Game.player.army");
        pairingQuery.include("player1Game.player.event");
        pairingQuery.include("player1Game.player.event.location");
        pairingQuery.include("player1Game.player.event.gameSystem");
        pairingQuery.include("player1Game.teamPlayer");
        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
        pairingQuery.include("player1Game.teamPlayer.players");
        pairingQuery.include("player1Game.teamPlayer.players.user");
        pairingQuery.include("player1Game.teamPlayer.players.user");
        pairingQuery.include("player1Game.teamPlayer.players.team");
        pairingQuery.include("player1Game.teamPlayer.players.army");
        pairingQuery.include("player1Game.teamPlayer.players.event");
        pairingQuery.include("player1Game.teamPlayer.players.event.location");
        pairingQuery.include("player1Game.teamPlayer.players.event.gameSystem");
        pairingQuery.include("player2Game");
        pairingQuery.include("player2Game.player");
        pairingQuery.include("player2Game.player.team");
        pairingQuery.include("player2Game.player.user");
        pairingQuery.include("player2Game.player.army");
        pairingQuery.include("player2Game.player.event");
        pairingQuery.include("player2Game.player.event.location");
        pairingQuery.include("player2Game.player.event.gameSystem");
        pairingQuery.include("player2Game.teamPlayer");
        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
        pairingQuery.include("player2Game.teamPlayer.players");
        pairingQuery.include("player2Game.teamPlayer.players.user");
        pairingQuery.include("player2Game.teamPlayer.players.user");
        pairingQuery.include("player2Game.teamPlayer.players.team");
        pairingQuery.include("player2Game.teamPlayer.players.army");
        pairingQuery.include("player2Game.teamPlayer.players.event");
        pairingQuery.include("player2Game.teamPlayer.players.event.location");
        pairingQuery.include("player2Game.teamPlayer.players.event.gameSystem");
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List pairingResponse, ParseException e) {
                if(e == null){
                    if(pairingResponse.size() > 0){
                        Pairing foundPairing = new Pairing((ParseObject)pairingResponse.get(0));
                        // Example: this pairing is A vs B, and otherPlayer C is player1 of C vs D.
                        // That pairing becomes B vs D and this one becomes A vs C.
                        Player orgUser1 = foundPairing.player1;
                        foundPairing.player1 = orgPairing.player2;
                        orgPairing.player2 = orgUser1;
                        foundPairing.isDone = false;
                        foundPairing.player1Game = null;
                        foundPairing.player2Game = null;

                        if(foundPairing.player1 != null || foundPairing.player2 != null){
                            // Same ordering as the player1 version: the found row is saved first,
                            // and this one is saved after that save succeeds.
                            foundPairing.saveAsync(new BCPStringCallback<String>(){

                                @Override
                                public void done(String response, Exception e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else{
                            // The found row is removed when it has no player left, for example
                            // when this pairing's player2 slot was empty and C had no opponent.
                            foundPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    else{
                        // Second search with otherPlayer as player2, run only when the first
                        // search returned nothing.
                        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
                        eventQuery.whereEqualTo("eventId", event.eventId);
                        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("Pairing");
                        pairingQuery.whereEqualTo("player2", otherPlayer.parseSelf);
                        pairingQuery.whereMatchesQuery("event", eventQuery);
                        pairingQuery.whereEqualTo("round", roundNumber);
                        pairingQuery.include("deploymentType");
                        pairingQuery.include("event");
                        pairingQuery.include("event.location");
                        pairingQuery.include("event.gameSystem");
                        pairingQuery.include("player1");
                        pairingQuery.include("player1.user");
                        pairingQuery.include("player1.team");
                        pairingQuery.include("player1.army");
                        pairingQuery.include("player1.event");
                        pairingQuery.include("player1.event.location");
                        pairingQuery.include("player1.event.gameSystem");
                        pairingQuery.include("player2");
                        pairingQuery.include("player2.user");
                        pairingQuery.include("player2.team");
                        pairingQuery.include("player2.army");
                        pairingQuery.include("player2.event");
                        pairingQuery.include("player2.event.location");
                        pairingQuery.include("player2.event.gameSystem");
                        pairingQuery.include("player1Game");
                        pairingQuery.include("player1Game.player");
                        pairingQuery.include("player1Game.player.team");
                        pairingQuery.include("player1Game.player.user");
                        pairingQuery.include("player1Game.player.army");
                        pairingQuery.include("player1Game.player.event");
                        pairingQuery.include("player1Game.player.event.location");
                        pairingQuery.include("player1Game.player.event.gameSystem");
                        pairingQuery.include("player1Game.teamPlayer");
                        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
                        pairingQuery.include("player1Game.teamPlayer.players");
                        pairingQuery.include("player1Game.teamPlayer.players.user");
                        pairingQuery.include("player1Game.teamPlayer.players.user");
                        pairingQuery.include("player1Game.teamPlayer.players.team");
                        pairingQuery.include("player1Game.teamPlayer.players.army");
                        pairingQuery.include("player1Game.teamPlayer.players.event");
                        pairingQuery.include("player1Game.teamPlayer.players.event.location");
                        pairingQuery.include("player1Game.teamPlayer.players.event.gameSystem");
                        pairingQuery.include("player2Game");
                        pairingQuery.include("player2Game.player");
                        pairingQuery.include("player2Game.player.team");
                        pairingQuery.include("player2Game.player.user");
                        pairingQuery.include("player2Game.player.army");
                        pairingQuery.include("player2Game.player.event");
                        pairingQuery.include("player2Game.player.event.location");
                        pairingQuery.include("player2Game.player.event.gameSystem");
                        pairingQuery.include("player2Game.teamPlayer");
                        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
                        pairingQuery.include("player2Game.teamPlayer.players");
                        pairingQuery.include("player2Game.teamPlayer.players.user");
                        pairingQuery.include("player2Game.teamPlayer.players.user");
                        pairingQuery.include("player2Game.teamPlayer.players.team");
                        pairingQuery.include("player2Game.teamPlayer.players.army");
                        pairingQuery.include("player2Game.teamPlayer.players.event");
                        pairingQuery.include("player2Game.teamPlayer.players.event.location");
                        pairingQuery.include("player2Game.teamPlayer.players.event.gameSystem");
                        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List fullPairingResponse, ParseException e) {
                                if(e == null){
                                    if(fullPairingResponse.size() > 0){
                                        Pairing foundPairing = new Pairing((ParseObject) fullPairingResponse.get(0));
                                        // Example: otherPlayer C is player2 of D vs C. That
                                        // pairing becomes D vs B and this one becomes A vs C.
                                        Player orgUser2 = foundPairing.player2;
                                        foundPairing.player2 = orgPairing.player2;
                                        orgPairing.player2 = orgUser2;
                                        foundPairing.isDone = false;
                                        foundPairing.player1Game = null;
                                        foundPairing.player2Game = null;

                                        foundPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                if(e != null){
                                                    callback.done("status", e);
                                                    return;
                                                }
                                                // This pairing is deleted only when both of its
                                                // player slots are null after the swap.
                                                if(orgPairing.player1 != null || orgPairing.player2 != null){
                                                    orgPairing.isDone = false;
                                                    orgPairing.player1Game = null;
                                                    orgPairing.player2Game = null;

                                                    orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            callback.done("status", e);
                                                        }
                                                    });
                                                }
                                                else{
                                                    orgPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if(e != null){
                                                                callback.done("status", e);
                                                            }
                                                            else{
                                                                orgPairing.isDone = false;
                                                                orgPairing.player1Game = null;
                                                                orgPairing.player2Game = null;

                                                                orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                                    @Override
                                                                    public void done(String response, Exception e) {
                                                                        callback.done("status", e);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        // No pairing holds otherPlayer in this round, so it takes
                                        // player2 directly and the previous player2 is left
                                        // unpaired.
                                        orgPairing.player2 = otherPlayer;
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Team counterpart of exchangePlayer2WithOtherPlayer on TeamPairing rows. otherPlayer moves
     * into teamPlayer2, and this pairing's teamPlayer2 takes otherPlayer's old slot. When a match
     * is found, the sub-pairings of both team pairings are detached first.
     */
    public void exchangeTeamPlayer2WithOtherPlayer(final TeamPlayer otherPlayer, final BCPStringCallback<String> callback){
        final Pairing orgPairing = this;
        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
        eventQuery.whereEqualTo("eventId", event.eventId);
        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("TeamPairing");
        // First search: otherPlayer as teamPlayer1, the slot this pairing's teamPlayer2 will move
        // into.
        pairingQuery.whereEqualTo("teamPlayer1", otherPlayer.parseSelf);
        pairingQuery.whereMatchesQuery("event", eventQuery);
        pairingQuery.whereEqualTo("round", roundNumber);
        pairingQuery.include("deploymentType");
        pairingQuery.include("event");
        pairingQuery.include("event.location");
        pairingQuery.include("event.gameSystem");
        pairingQuery.include("teamPlayer1");
        pairingQuery.include("teamPlayer1.teamCaptain");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.team");
        pairingQuery.include("teamPlayer1.players.army");
        pairingQuery.include("teamPlayer1.players.event");
        pairingQuery.include("teamPlayer1.players.event.location");
        pairingQuery.include("teamPlayer1.players.event.gameSystem");
        pairingQuery.include("teamPlayer2");
        pairingQuery.include("teamPlayer2.teamCaptain");
        pairingQuery.include("teamPlayer2.players.user");
        pairingQuery.include("teamPlayer2.players.user");
        pairingQuery.include("teamPlayer2.players.team");
        pairingQuery.include("teamPlayer2.players.army");
        pairingQuery.include("teamPlayer2.players.event");
        pairingQuery.include("teamPlayer2.players.event.location");
        pairingQuery.include("teamPlayer2.players.event.gameSystem");
        pairingQuery.include("player1Game");
        pairingQuery.include("player1Game.player");
        pairingQuery.include("player1Game.player.team");
        pairingQuery.include("player1Game.player.user");
        pairingQuery.include("player1Game.player.army");
        pairingQuery.include("player1Game.player.event");
        pairingQuery.include("player1Game.player.event.location");
        pairingQuery.include("player1Game.player.event.gameSystem");
        pairingQuery.include("player1Game.teamPlayer");
        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
        pairingQuery.include("player1Game.teamPlayer.players");
        pairingQuery.include("player1Game.teamPlayer.players.user");
        pairingQuery.include("player1Game.teamPlayer.players.user");
        pairingQuery.include("player1Game.teamPlayer.players.team");
        pairingQuery.include("player1Game.teamPlayer.players.army");
        pairingQuery.include("player1Game.teamPlayer.players.event");
        pairingQuery.include("player1Game.teamPlayer.players.event.location");
        pairingQuery.include("player1Game.teamPlayer.players.event.gameSystem");
        pairingQuery.include("player2Game");
        pairingQuery.include("player2Game.player");
        pairingQuery.include("player2Game.player.team");
        pairingQuery.include("player2Game.player.user");
        pairingQuery.include("player2Game.player.army");
        pairingQuery.include("player2Game.player.event");
        pairingQuery.include("player2Game.player.event.location");
        pairingQuery.include("player2Game.player.event.gameSystem");
        pairingQuery.include("player2Game.teamPlayer");
        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
        pairingQuery.include("player2Game.teamPlayer.players");
        pairingQuery.include("player2Game.teamPlayer.players.user");
        pairingQuery.include("player2Game.teamPlayer.players.user");
        pairingQuery.include("player2Game.teamPlayer.players.team");
        pairingQuery.include("player2Game.teamPlayer.players.army");
        pairingQuery.include("player2Game.teamPlayer.players.event");
        pairingQuery.include("player2Game.teamPlayer.players.event.location");
        pairingQuery.include("player2Game.teamPlayer.players.event.gameSystem");
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List pairingResponse, ParseException e) {
                if(e == null){
                    if(pairingResponse.size() > 0){
                        Pairing foundPairing = new Pairing((ParseObject)pairingResponse.get(0));
                        // The sub-pairings of the found team pairing and of this one are detached
                        // in the background before any slot changes.
                        foundPairing.deleteTeamAssignmentGames();
                        deleteTeamAssignmentGames();

                        // Example: this pairing is T1 vs T2, and the found pairing is T3 vs T4
                        // with otherPlayer T3. The found pairing becomes T2 vs T4 and this one
                        // becomes T1 vs T3.
                        TeamPlayer orgUser1 = foundPairing.teamPlayer1;
                        foundPairing.teamPlayer1 = orgPairing.teamPlayer2;
                        orgPairing.teamPlayer2 = orgUser1;
                        foundPairing.isDone = false;
                        foundPairing.player1Game = null;
                        foundPairing.player2Game = null;

                        // The found row is kept when either team slot is still filled, and deleted
                        // when both are empty.
                        if(foundPairing.teamPlayer1 != null || foundPairing.teamPlayer2 != null){
                            foundPairing.saveAsync(new BCPStringCallback<String>(){

                                @Override
                                public void done(String response, Exception e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else{
                            foundPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e != null){
                                        callback.done("status", e);
                                    }
                                    else{
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    else{
                        ParseQuery<ParseObject> eventQuery = new ParseQuery<ParseObject>("Event");
                        eventQuery.whereEqualTo("eventId", event.eventId);
                        ParseQuery<ParseObject> pairingQuery = new ParseQuery<ParseObject>("TeamPairing");
                        // Second search with otherPlayer as teamPlayer2, reached only when
                        // otherPlayer holds no teamPlayer1 slot in this round.
                        pairingQuery.whereEqualTo("teamPlayer2", otherPlayer.parseSelf);
                        pairingQuery.whereMatchesQuery("event", eventQuery);
                        pairingQuery.whereEqualTo("round", roundNumber);
                        pairingQuery.include("deploymentType");
                        pairingQuery.include("event");
                        pairingQuery.include("event.location");
                        pairingQuery.include("event.gameSystem");
                        pairingQuery.include("teamPlayer1");
                        pairingQuery.include("teamPlayer1.teamCaptain");
                        pairingQuery.include("teamPlayer1.players.user");
                        pairingQuery.include("teamPlayer1.players.user");
                        pairingQuery.include("teamPlayer1.players.team");
                        pairingQuery.include("teamPlayer1.players.army");
                        pairingQuery.include("teamPlayer1.players.event");
                        pairingQuery.include("teamPlayer1.players.event.location");
                        pairingQuery.include("teamPlayer1.players.event.gameSystem");
                        pairingQuery.include("teamPlayer2");
                        pairingQuery.include("teamPlayer2.teamCaptain");
                        pairingQuery.include("teamPlayer2.players.user");
                        pairingQuery.include("teamPlayer2.players.user");
                        pairingQuery.include("teamPlayer2.players.team");
                        pairingQuery.include("teamPlayer2.players.army");
                        pairingQuery.include("teamPlayer2.players.event");
                        pairingQuery.include("teamPlayer2.players.event.location");
                        pairingQuery.include("teamPlayer2.players.event.gameSystem");
                        pairingQuery.include("player1Game");
                        pairingQuery.include("player1Game.player");
                        pairingQuery.include("player1Game.player.team");
                        pairingQuery.include("player1Game.player.user");
                        pairingQuery.include("player1Game.player.army");
                        pairingQuery.include("player1Game.player.event");
                        pairingQuery.include("player1Game.player.event.location");
                        pairingQuery.include("player1Game.player.event.gameSystem");
                        pairingQuery.include("player1Game.teamPlayer");
                        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
                        pairingQuery.include("player1Game.teamPlayer.players");
                        pairingQuery.include("player1Game.teamPlayer.players.user");
                        pairingQuery.include("player1Game.teamPlayer.players.user");
                        pairingQuery.include("player1Game.teamPlayer.players.team");
                        pairingQuery.include("player1Game.teamPlayer.players.army");
                        pairingQuery.include("player1Game.teamPlayer.players.event");
                        pairingQuery.include("player1Game.teamPlayer.players.event.location");
                        pairingQuery.include("player1Game.teamPlayer.players.event.gameSystem");
                        pairingQuery.include("player2Game");
                        pairingQuery.include("player2Game.player");
                        pairingQuery.include("player2Game.player.team");
                        pairingQuery.include("player2Game.player.user");
                        pairingQuery.include("player2Game.player.army");
                        pairingQuery.include("player2Game.player.event");
                        pairingQuery.include("player2Game.player.event.location");
                        pairingQuery.include("player2Game.player.event.gameSystem");
                        pairingQuery.include("player2Game.teamPlayer");
                        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
                        pairingQuery.include("player2Game.teamPlayer.players");
                        pairingQuery.include("player2Game.teamPlayer.players.user");
                        pairingQuery.include("player2Game.teamPlayer.players.user");
                        pairingQuery.include("player2Game.teamPlayer.players.team");
                        pairingQuery.include("player2Game.teamPlayer.players.army");
                        pairingQuery.include("player2Game.teamPlayer.players.event");
                        pairingQuery.include("player2Game.teamPlayer.players.event.location");
                        pairingQuery.include("player2Game.teamPlayer.players.event.gameSystem");
                        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List fullPairingResponse, ParseException e) {
                                if(e == null){
                                    if(fullPairingResponse.size() > 0){
                                        Pairing foundPairing = new Pairing((ParseObject) fullPairingResponse.get(0));
                                        foundPairing.deleteTeamAssignmentGames();
                                        deleteTeamAssignmentGames();

                                        // Example: the found pairing is T4 vs T3. It becomes T4 vs
                                        // T2, and this one becomes T1 vs T3.
                                        TeamPlayer orgUser2 = foundPairing.teamPlayer2;
                                        foundPairing.teamPlayer2 = orgPairing.teamPlayer2;
                                        orgPairing.teamPlayer2 = orgUser2;
                                        foundPairing.isDone = false;
                                        foundPairing.player1Game = null;
                                        foundPairing.player2Game = null;

                                        foundPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                if(e != null){
                                                    callback.done("status", e);
                                                    return;
                                                }
                                                // This team pairing is deleted only when both team
                                                // slots are null after the swap.
                                                if(orgPairing.teamPlayer1 != null || orgPairing.teamPlayer2 != null){
                                                    orgPairing.isDone = false;
                                                    orgPairing.player1Game = null;
                                                    orgPairing.player2Game = null;

                                                    orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            callback.done("status", e);
                                                        }
                                                    });
                                                }
                                                else{
                                                    orgPairing.parseSelf.deleteInBackground(new DeleteCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if(e != null){
                                                                callback.done("status", e);
                                                            }
                                                            else{
                                                                orgPairing.isDone = false;
                                                                orgPairing.player1Game = null;
                                                                orgPairing.player2Game = null;

                                                                orgPairing.saveAsync(new BCPStringCallback<String>() {
                                                                    @Override
                                                                    public void done(String response, Exception e) {
                                                                        callback.done("status", e);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        // Fallback when otherPlayer has no TeamPairing in this
                                        // round: it takes teamPlayer2 directly, and no
                                        // sub-pairings are detached.
                                        orgPairing.teamPlayer2 = otherPlayer;
                                        orgPairing.isDone = false;
                                        orgPairing.player1Game = null;
                                        orgPairing.player2Game = null;

                                        orgPairing.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the TeamPairing row with the given objectId, wraps it with the team constructor and
     * returns it in a sorted list. A Parse objectId names a single row, so the list holds at most
     * one entry. If the query fails, the callback gets null and the exception.
     */
    public static void loadTeamPairingWithObjectId(String objectId, final BCPArrayCallback<ArrayList> callback){
        ParseQuery<ParseObject> pairingQuery = ParseQuery.getQuery("TeamPairing");
        pairingQuery.include("teamPlayer1");
        pairingQuery.include("teamPlayer1.teamCaptain");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.team");
        pairingQuery.include("teamPlayer1.players.army");
        pairingQuery.include("teamPlayer1.players.event");
        pairingQuery.include("teamPlayer1.players.event.location");
        pairingQuery.include("teamPlayer1.players.event.gameSystem");
        pairingQuery.include("teamPlayer2");
        pairingQuery.include("teamPlayer2.teamCaptain");
        pairingQuery.include("teamPlayer2.players.user");
        pairingQuery.include("teamPlayer2.players.team");
        pairingQuery.include("teamPlayer2.players.army");
        pairingQuery.include("teamPlayer2.players.event");
        pairingQuery.include("teamPlayer2.players.event.location");
        pairingQuery.include("teamPlayer2.players.event.gameSystem");
        pairingQuery.include("player1Game.teamPlayer");
        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
        pairingQuery.include("player1Game.teamPlayer.players.user");
        pairingQuery.include("player1Game.teamPlayer.players.team");
        pairingQuery.include("player1Game.teamPlayer.players.army");
        pairingQuery.include("player1Game.teamPlayer.players.event");
        pairingQuery.include("player1Game.teamPlayer.players.event.location");
        pairingQuery.include("player1Game.teamPlayer.players.event.gameSystem");
        pairingQuery.include("player2Game.teamPlayer");
        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
        pairingQuery.include("player2Game.teamPlayer.players.user");
        pairingQuery.include("player2Game.teamPlayer.players.team");
        pairingQuery.include("player2Game.teamPlayer.players.army");
        pairingQuery.include("player2Game.teamPlayer.players.event");
        pairingQuery.include("player2Game.teamPlayer.players.event.location");
        pairingQuery.include("player2Game.teamPlayer.players.event.gameSystem");
        pairingQuery.include("deploymentType");
        pairingQuery.include("event");
        pairingQuery.include("event.location");
        pairingQuery.include("event.gameSystem");
        pairingQuery.whereEqualTo("objectId", objectId);
        pairingQuery.setLimit(1000);
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> fetchedPairings, ParseException e) {
                if(e == null){
                    ArrayList<Pairing> loadedPairings = new ArrayList<>();
                    for(int i =0; i < fetchedPairings.size(); i++){
                        ParseObject newPairing = fetchedPairings.get(i);
                        // The two-argument constructor is used because these are TeamPairing rows,
                        // and it reads the team slots rather than player1 and player2.
                        Pairing addPairing = new Pairing(newPairing, true);
                        loadedPairings.add(addPairing);
                    }
                    Collections.sort(loadedPairings);
                    callback.done(loadedPairings, null);
                }
                else{
                    callback.done(null, e);
                }
            }
        });
    }
    
    /**
     * Same as loadTeamPairingWithObjectId, but it matches on the pairingId column, which can match
     * several rows. Those rows come back sorted by table.
     */
    public static void loadTeamPairingWithPairingId(String teamGamePairingId, final BCPArrayCallback<ArrayList> callback){
        ParseQuery<ParseObject> pairingQuery = ParseQuery.getQuery("TeamPairing");
        pairingQuery.include("teamPlayer1");
        pairingQuery.include("teamPlayer1.teamCaptain");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.user");
        pairingQuery.include("teamPlayer1.players.team");
        pairingQuery.include("teamPlayer1.players.army");
        pairingQuery.include("teamPlayer1.players.event");
        pairingQuery.include("teamPlayer1.players.event.location");
        pairingQuery.include("teamPlayer1.players.event.gameSystem");
        pairingQuery.include("teamPlayer2");
        pairingQuery.include("teamPlayer2.teamCaptain");
        pairingQuery.include("teamPlayer2.players.user");
        pairingQuery.include("teamPlayer2.players.team");
        pairingQuery.include("teamPlayer2.players.army");
        pairingQuery.include("teamPlayer2.players.event");
        pairingQuery.include("teamPlayer2.players.event.location");
        pairingQuery.include("teamPlayer2.players.event.gameSystem");
        pairingQuery.include("player1Game.teamPlayer");
        pairingQuery.include("player1Game.teamPlayer.teamCaptain");
        pairingQuery.include("player1Game.teamPlayer.players.user");
        pairingQuery.include("player1Game.teamPlayer.players.team");
        pairingQuery.include("player1Game.teamPlayer.players.army");
        pairingQuery.include("player1Game.teamPlayer.players.event");
        pairingQuery.include("player1Game.teamPlayer.players.event.location");
        pairingQuery.include("player1Game.teamPlayer.players.event.gameSystem");
        pairingQuery.include("player2Game.teamPlayer");
        pairingQuery.include("player2Game.teamPlayer.teamCaptain");
        pairingQuery.include("player2Game.teamPlayer.players.user");
        pairingQuery.include("player2Game.teamPlayer.players.team");
        pairingQuery.include("player2Game.teamPlayer.players.army");
        pairingQuery.include("player2Game.teamPlayer.players.event");
        pairingQuery.include("player2Game.teamPlayer.players.event.location");
        pairingQuery.include("player2Game.teamPlayer.players.event.gameSystem");
        pairingQuery.include("deploymentType");
        pairingQuery.include("event");
        pairingQuery.include("event.location");
        pairingQuery.include("event.gameSystem");
        pairingQuery.whereEqualTo("pairingId", teamGamePairingId);
        pairingQuery.setLimit(1000);
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> fetchedPairings, ParseException e) {
                if(e == null){
                    ArrayList<Pairing> loadedPairings = new ArrayList<>();
                    for(int i =0; i < fetchedPairings.size(); i++){
                        ParseObject newPairing = fetchedPairings.get(i);
                        Pairing addPairing = new Pairing(newPairing, true);
                        loadedPairings.add(addPairing);
                    }
                    Collections.sort(loadedPairings);
                    callback.done(loadedPairings, null);
                }
                else{
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Sends both sides' score maps and the metric names to AmazonUtil.submitTeamGameScore under
     * this row's objectId. The map keys player1, player2 and metrics are what
     * LambdaTeamScoreSubmissionClass receives, so renaming them changes the payload. Nothing on
     * this object or its row changes here, and the result arrives through callback.
     */
    public void saveTeamAsync(HashMap<String, Object> pairing1Score, HashMap<String, Object> pairing2Score, ArrayList<String> metricString, Context theContext, final BCPStringCallback<String> callback){
        HashMap<String, Object> gamePairings = new HashMap<>();
        gamePairings.put("player1", pairing1Score);
        gamePairings.put("player2", pairing2Score);
        gamePairings.put("metrics", metricString);

        // getObjectId is null until the row has been saved once, so this needs a team pairing
        // loaded from or saved to the server.
        LambdaTeamScoreSubmissionClass teamScoreObj = new LambdaTeamScoreSubmissionClass(parseSelf.getObjectId(), gamePairings);


        AmazonUtil.submitTeamGameScore(teamScoreObj, theContext, callback);
    }

    /**
     * Loads the individual Pairing rows whose teamPairing pointer is this row, and returns them
     * sorted by table. This is the same link that deleteTeamAssignmentGames clears and
     * checkIfReadyForScore counts. No setLimit is set, so Parse's default result limit applies.
     */
    public void loadSubPairingsForTeamPairing(final BCPArrayCallback<ArrayList> callback){
        ParseQuery<ParseObject> pairingQuery = ParseQuery.getQuery("Pairing");
        pairingQuery.whereEqualTo("teamPairing", this.parseSelf);
        pairingQuery.include("player1");
        pairingQuery.include("player1.user");
        pairingQuery.include("player1.team");
        pairingQuery.include("player1.army");
        pairingQuery.include("player1.event");
        pairingQuery.include("player1.event.location");
        pairingQuery.include("player1.event.gameSystem");
        pairingQuery.include("player2");
        pairingQuery.include("player2.user");
        pairingQuery.include("player2.team");
        pairingQuery.include("player2.army");
        pairingQuery.include("player2.event");
        pairingQuery.include("player2.event.location");
        pairingQuery.include("player2.event.gameSystem");
        pairingQuery.include("player1Game");
        pairingQuery.include("player1Game.player");
        pairingQuery.include("player1Game.player.user");
        pairingQuery.include("player1Game.player.team");
        pairingQuery.include("player1Game.player.army");
        pairingQuery.include("player1Game.player.event");
        pairingQuery.include("player1Game.player.event.location");
        pairingQuery.include("player1Game.player.event.gameSystem");
        pairingQuery.include("player2Game");
        pairingQuery.include("player2Game.player");
        pairingQuery.include("player2Game.player.user");
        pairingQuery.include("player2Game.player.team");
        pairingQuery.include("player2Game.player.army");
        pairingQuery.include("player2Game.player.event");
        pairingQuery.include("player2Game.player.event.location");
        pairingQuery.include("player2Game.player.event.gameSystem");
        pairingQuery.include("deploymentType");
        pairingQuery.include("event");
        pairingQuery.include("event.location");
        pairingQuery.include("event.gameSystem");
        pairingQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> fetchedPairings, ParseException e) {
                if(e == null){
                    ArrayList<Pairing> loadedPairings = new ArrayList<>();
                    for(int i =0; i < fetchedPairings.size(); i++){
                        ParseObject newPairing = fetchedPairings.get(i);
                        // Sub-pairings are individual rows, so they use the single-ParseObject
                        // constructor and get their player slots filled.
                        Pairing addPairing = new Pairing(newPairing);
                        loadedPairings.add(addPairing);
                    }
                    Collections.sort(loadedPairings);
                    callback.done(loadedPairings, null);
                }
                else{
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Asks AmazonUtil.calculateTeamScore for this team pairing's score, using the event's objectId
     * and this row's objectId. The result comes back as a map through callback. event must be
     * non-null, which a team wrapper built from a row without an event key does not satisfy.
     */
    public void calculateTeamScoreWithPairings(Context secureContext, final BCPHashMapCallback<HashMap> callback){

        LambdaTeamScoreRequestClass teamScoreObj = new LambdaTeamScoreRequestClass(event.parseSelf.getObjectId(), parseSelf.getObjectId());
        AmazonUtil.calculateTeamScore(teamScoreObj, secureContext, callback);
    }

    /**
     * Reports true when no linked sub-pairing still has isDone false. For example, three
     * sub-pairings with one unfinished give a count of 1 and report false. A team pairing with no
     * sub-pairings counts 0 and reports true. Any Parse error is passed along with the boolean, so
     * callers should check it before trusting the answer.
     */
    public void checkIfReadyForScore(final BCPBoolCallback callback){
        ParseQuery readyQuery = new ParseQuery("Pairing");
        readyQuery.whereEqualTo("teamPairing", parseSelf);
        readyQuery.whereEqualTo("isDone", false);
        // countInBackground asks the server for a number rather than the rows, so no include paths
        // are needed.
        readyQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (count > 0){
                    callback.done(false, e);
                }else{
                    callback.done(true, e);
                }
            }
        });
    }
}
