package com.ralvalix.toapp;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One seated (board-game) table of a round, read from BCPSeatedPairings/<eventId>/<objectId> in
 * the realtime database. Its players are in seat order. Saves go to the BCPSeatedPairing row
 * objectId through Parse; the realtime copy follows from the server.
 */
public class BCPSeatedPairingListModel {

    public String objectId;
    public int roundNumber;
    public int tableNumber;
    public boolean isDone;
    public ArrayList<BCPSeatedPairingPlayerModel> players;

    /**
     * Keyed by event id, like BCPPairingListModel.listeners, but for the BCPSeatedPairings path.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>();

    /**
     * Missing numbers read as 0 and a missing isDone as false. Players are sorted by seat.
     */
    public BCPSeatedPairingListModel(String id, HashMap<String, Object> hashMap) {
        objectId = id;
        roundNumber = new Double(Support.getDoubleHashMap(hashMap, "round")).intValue();
        tableNumber = new Double(Support.getDoubleHashMap(hashMap, "table")).intValue();
        isDone = Boolean.TRUE.equals(hashMap.get("isDone"));
        players = new ArrayList<>();
        if (hashMap.get("players") instanceof List) {
            ArrayList<HashMap<String, Object>> playerMaps = new ArrayList<>((List) hashMap.get("players"));
            Collections.sort(playerMaps, new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> p1, HashMap<String, Object> p2) {
                    return Double.compare(Support.getDoubleHashMap(p1, "seat"), Support.getDoubleHashMap(p2, "seat"));
                }
            });
            for (HashMap<String, Object> player : playerMaps) {
                players.add(new BCPSeatedPairingPlayerModel(player));
            }
        }
    }

    /**
     * Every change under BCPSeatedPairings/<eventId> hands the callback a map from round number to
     * that round's tables, sorted by table. The listener stays attached until unobserved.
     */
    public static void observeForPairings(String eventId, final BCPHashMapCallback<HashMap> callback) {
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    HashMap<Integer, ArrayList<BCPSeatedPairingListModel>> rounds = new HashMap<>();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        GenericTypeIndicator<Map<String, Object>> genericTypeIndicator = new GenericTypeIndicator<Map<String, Object>>() {};
                        BCPSeatedPairingListModel pairing = new BCPSeatedPairingListModel(postSnapshot.getKey(), (HashMap) postSnapshot.getValue(genericTypeIndicator));
                        if (!rounds.containsKey(pairing.roundNumber)) {
                            rounds.put(pairing.roundNumber, new ArrayList<BCPSeatedPairingListModel>());
                        }
                        rounds.get(pairing.roundNumber).add(pairing);
                    }
                    for (ArrayList<BCPSeatedPairingListModel> tables : rounds.values()) {
                        Collections.sort(tables, new Comparator<BCPSeatedPairingListModel>() {
                            @Override
                            public int compare(BCPSeatedPairingListModel t1, BCPSeatedPairingListModel t2) {
                                return Integer.compare(t1.tableNumber, t2.tableNumber);
                            }
                        });
                    }
                    callback.done(rounds, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.done(null, new Exception(databaseError.getMessage()));
            }
        };

        ValueEventListener previous = listeners.put(eventId, eventListener);

        DatabaseReference eventRef = FirebaseDatabase.getInstance().getReference().child("BCPSeatedPairings").child(eventId);
        if (previous != null) {
            eventRef.removeEventListener(previous);
        }
        eventRef.addValueEventListener(eventListener);
    }

    /**
     * Detaches every stored listener from its BCPSeatedPairings path and empties the map.
     */
    public static void unobserveAllPairings() {
        Iterator<Map.Entry<String, ValueEventListener>> iterator = listeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = iterator.next();
            FirebaseDatabase.getInstance().getReference().child("BCPSeatedPairings").child(entry.getKey()).removeEventListener(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * A Parse reference to this table's row holding its players, in list order as seats 1..n (seat
     * names follow), its table number and isDone. Only these keys are sent.
     */
    private ParseObject rowWithPlayers() {
        ParseObject row = ParseObject.createWithoutData("BCPSeatedPairing", objectId);
        ArrayList<HashMap<String, Object>> playerMaps = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            playerMaps.add(players.get(i).toMap(i + 1));
            players.get(i).seatName = "Seat " + (i + 1);
        }
        row.put("players", playerMaps);
        row.put("table", tableNumber);
        row.put("isDone", isDone);
        return row;
    }

    /**
     * Saves the players, table number and isDone. The callback gets "Success" with a null error,
     * or "Error" with the ParseException.
     */
    public void savePlayers(Context context, final BCPStringCallback<String> callback) {
        rowWithPlayers().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done(e == null ? "Success" : "Error", e);
            }
        });
    }

    /**
     * Moves the player to the last seat of target, a table of the same round, and saves both
     * tables together. A table of another round, or this table, gives an error and changes
     * nothing.
     */
    public void movePlayerId(Context context, String playerId, BCPSeatedPairingListModel target, final BCPStringCallback<String> callback) {
        BCPSeatedPairingPlayerModel moving = null;
        for (BCPSeatedPairingPlayerModel player : players) {
            if (player.playerId.equals(playerId)) {
                moving = player;
            }
        }
        if (moving == null || target == this || target.roundNumber != roundNumber) {
            callback.done(null, new Exception("The player can only move to another table of the same round."));
            return;
        }
        players.remove(moving);
        target.players.add(moving);

        ArrayList<ParseObject> rows = new ArrayList<>();
        rows.add(rowWithPlayers());
        rows.add(target.rowWithPlayers());
        ParseObject.saveAllInBackground(rows, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done(e == null ? "Success" : "Error", e);
            }
        });
    }
}
