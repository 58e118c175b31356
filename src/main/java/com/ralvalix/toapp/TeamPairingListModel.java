/*
 * Models one team pairing and keeps live database subscriptions to each event's list of team
 * pairings. The static listeners map holds at most one listener per event id. Subscribing to an
 * event again detaches the earlier listener on the same path, and unobserveAllPairings detaches
 * every stored listener and empties the map. The constructor records only the snapshot key, and
 * only when the snapshot has a value; every other field keeps its Java default of 0, false or
 * null.
 */
package com.ralvalix.toapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TeamPairingListModel {
    public int roundNumber;
    public int tableNumber;
    public String teamPairingId;
    public boolean isDone;

    public String teamPlayer1SearchString;

    public String teamPlayer1ResultString;

    public String teamPlayer1Name;

    public String teamPlayer2SearchString;

    public String teamPlayer2ResultString;

    public String teamPlayer2Name;

    public TeamPlayer teamPlayer1, teamPlayer2;
    /**
     * Keyed by event id and static, so it is shared by every caller in the process.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap();


    /**
     * Every change under BCPTeamPairings/<eventId> rebuilds the whole list from that node's
     * children and passes it to the callback. Any exception reaches the callback with a null list.
     * On cancel, the callback receives a null list and the database error as an exception.
     */
    public static void observeForTeamPairingsWithEventId(String eventId, final BCPArrayCallback<ArrayList> callback) {
        ValueEventListener listener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<TeamPairingListModel> listObjects = new ArrayList<TeamPairingListModel>();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        GenericTypeIndicator<Map<String, Object>> t = new GenericTypeIndicator<Map<String, Object>>() {
                        };
                        String idString = postSnapshot.getKey();
                        // The map from getValue is cast to HashMap. A ClassCastException, or any
                        // other failure in the loop, is caught below and reported as a null list.
                        HashMap<String, Object> obj = (HashMap<String, Object>) postSnapshot.getValue(t);
                        TeamPairingListModel result = new TeamPairingListModel(idString, obj);
                        listObjects.add(result);
                    }
                    Collections.sort(listObjects, new Comparator<TeamPairingListModel>() {
                        public int compare(TeamPairingListModel o1, TeamPairingListModel o2) {
                            // Sorts ascending by tableNumber; Collections.sort is stable, so equal
                            // table numbers keep snapshot order.
                            return o1.tableNumber > o2.tableNumber ? 1 : o1.tableNumber < o2.tableNumber ? -1 : 0;
                        }
                    });
                    callback.done(listObjects, null);
                } catch (Exception ec) {
                    callback.done(null, ec);
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                callback.done(null, new Exception(databaseError.getMessage()));
            }
        };
        // put returns the listener already stored for this event id, if any. Detaching that one
        // first keeps a single listener, and so a single stream of callbacks, per event.
        ValueEventListener previous = listeners.put(eventId, listener);
        if (previous != null) {
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPairings").child(eventId).removeEventListener(previous);
        }
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.child("BCPTeamPairings").child(eventId).addValueEventListener(listener);
    }

    public static void unobserveAllPairings() {
        Iterator it = listeners.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry obj = (Map.Entry) it.next();
            // Removing through the iterator avoids a ConcurrentModificationException while the map
            // is emptied.
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPairings").child((String) obj.getKey()).removeEventListener((ValueEventListener) obj.getValue());
            it.remove();
        }

    }

    public TeamPairingListModel(String key, HashMap<String, Object> dataObj) {
        // A child with no value leaves teamPairingId null.
        if (dataObj != null) {
            this.teamPairingId = key;
        }
    }
}
