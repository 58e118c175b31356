/*
 * Models one standings row of an event and loads these rows from two backends. The first is a
 * Parse cloud function that returns the placings once. The second is a pair of Firebase Realtime
 * Database nodes, BCPPlacings and BCPTeamPlacings, keyed by event id and watched for changes.
 * Every source ends in the map constructor, which turns one map into a Placing, so all three
 * loaders hand their callback a list of Placing objects. Two static maps remember the live
 * listener for each event id, so that a second observe call replaces the first and the unobserve
 * methods can detach it.
 */
package com.ralvalix.toapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Placing {
    /**
     * Set only by the map constructor, from its _id entry.
     */
    public String playerId;
    public PlacingsPlayer player;
    /**
     * Ranks and counts are held as doubles because the map constructor reads every number through
     * Support.getDoubleHashMap. The int constructor widens its arguments to fit.
     */
    public double podNum;
    public double placing;
    public double pod_placing;
    public double overallPlacing;
    public double pod_overallPlacing;
    public ArrayList<PlacingGame> games;
    public double itcPoints;
    public double gameType;
    public boolean isITC;
    public double strengthOfSchedule;
    public double pod_strengthOfSchedule;

    /**
     * Each value is looked up indirectly: the map names the key to read. For example, primaryKey =
     * "wins" and wins = 3 give primaryValue 3.0. The String fields beside the values are read
     * directly from the map.
     */
    public double overallPrimaryValue;
    public double pod_overallPrimaryValue;
    public String overallPrimaryString;
    public double overallSecondaryValue;
    public double pod_overallSecondaryValue;
    public String overallSecondaryString;
    public double primaryValue;
    public double pod_primaryValue;
    public String primaryString;
    public double secondaryValue;
    public double pod_secondaryValue;
    public String secondaryString;
    
    public double itcBonusPoints;
    public double pod_itcBonusPoints;

    /**
     * Holds at most one listener per event id for BCPPlacings, kept so it can be detached later.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>(); // Stored for listener removing purposes
    /**
     * The same as listeners, but for BCPTeamPlacings.
     */
    public static HashMap<String, ValueEventListener> teamListeners = new HashMap<>(); // Stored for listener removing purposes

    /**
     * Builds a placing from plain values. playerId, the primary and secondary values and strings,
     * and the ITC bonus fields keep their default values.
     */
    public Placing(PlacingsPlayer player, int podNum, int placing, int pod_placing, int overall_placing, int pod_overallPlacing, ArrayList<PlacingGame> games, double itcPoints, int gameType, boolean isITC, int strengthOfSchedule, int pod_strengthOfSchedule) {
        this.player = player;
        this.podNum = podNum;
        this.placing = placing;
        this.pod_placing = pod_placing;
        this.overallPlacing = overall_placing;
        this.pod_overallPlacing = pod_overallPlacing;
        this.games = games;
        this.itcPoints = itcPoints;
        this.gameType = gameType;
        this.isITC = isITC;
        this.strengthOfSchedule = strengthOfSchedule;
        this.pod_strengthOfSchedule = pod_strengthOfSchedule;
    }

    /**
     * The map must hold a Boolean under isITC, because the cast and unboxing on the last line
     * throw otherwise.
     */
    public Placing(HashMap<String, Object> placings) {
        this.playerId = Support.getStringHashMap(placings, "_id");
        this.player = new PlacingsPlayer(placings);
        this.games = new ArrayList<>();

        // games is optional, and without it the list stays empty.
        if (placings.containsKey("games")) {
            ArrayList<HashMap<String, Object>> games = ((ArrayList<HashMap<String, Object>>) placings.get("games"));
            for (int i = 0; i < games.size(); i++) {
                this.games.add(new PlacingGame((HashMap<String, Object>) games.get(i)));
            }
        }

        this.overallPrimaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "overall_primaryKey"));
        this.pod_overallPrimaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "pod_overall_primaryKey"));
        // Stores the key's name itself, not the value it points to.
        this.overallPrimaryString = Support.getStringHashMap(placings, "overall_primaryKey");

        this.overallSecondaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "overall_secondaryKey"));
        this.pod_overallSecondaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "pod_overall_secondaryKey"));
        this.overallSecondaryString = Support.getStringHashMap(placings, "overall_secondaryString");

        this.primaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "primaryKey"));
        this.pod_primaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "pod_primaryKey"));
        this.primaryString = Support.getStringHashMap(placings, "primaryString");

        this.secondaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "secondaryKey"));
        this.pod_secondaryValue = Support.getDoubleHashMap(placings, Support.getStringHashMap(placings, "pod_secondaryKey"));
        this.secondaryString = Support.getStringHashMap(placings, "secondaryString");

        this.podNum = Support.getDoubleHashMap(placings, "podNum");
        this.placing = Support.getDoubleHashMap(placings, "placing");
        this.pod_placing = Support.getDoubleHashMap(placings, "pod_placing");

        this.overallPlacing = Support.getDoubleHashMap(placings, "overall_placing");
        this.pod_overallPlacing = Support.getDoubleHashMap(placings, "pod_overallPlacing");

        this.itcPoints = Support.getDoubleHashMap(placings, "ITCPoints");

        this.itcBonusPoints = Support.getDoubleHashMap(placings, "itcBonusPoints");
        this.pod_itcBonusPoints = Support.getDoubleHashMap(placings, "pod_itcBonusPoints");

        this.pod_strengthOfSchedule = Support.getDoubleHashMap(placings, "pod_strengthOfSchedule");
        this.strengthOfSchedule = Support.getDoubleHashMap(placings, "strengthOfSchedule");
        this.gameType = Support.getDoubleHashMap(placings, "gameType");
        this.isITC = (Boolean) placings.get("isITC");
    }


    /**
     * Calls the Parse cloud function getTOPlacingsForEvent with the event id and converts each
     * returned map. The callback gets either the full list or the error, never both.
     */
    public static void loadAllPlacingsForEventIdCloudCode(String eventId, final BCPArrayCallback<ArrayList> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("eventId", eventId);

        ParseCloud.callFunctionInBackground("getTOPlacingsForEvent", params, new FunctionCallback<List<HashMap>>() {
            @Override
            public void done(List<HashMap> returnedPlacings, ParseException error) {
                if(error == null) {
                    ArrayList<Placing> allPlacings = new ArrayList<Placing>();

                    for(int i = 0; i < returnedPlacings.size(); i++) {
                        allPlacings.add(new Placing((HashMap<String, Object>)returnedPlacings.get(i)));
                    }
                    callback.done(allPlacings, null);
                } else {
                    callback.done(null, error);
                }
            }
        });
    }

    /**
     * Watches BCPTeamPlacings/<eventId>. Each change rebuilds the whole list from the node's
     * children and passes it to the callback.
     */
    public static void observeTeamPlacingsWithEventId(String eventId, final BCPArrayCallback callback) {

        ValueEventListener valueListener= new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any exception while converting a child, such as a failed cast, reports (null,
                // exception) instead of a partial list.
                try {
                    ArrayList<Placing> allPlacings = new ArrayList<>();
                    for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                        HashMap<String, Object> placings = (HashMap<String, Object>) snapshot.getValue(new GenericTypeIndicator<Map<String, Object>>() {});
                        allPlacings.add(new Placing((HashMap<String, Object>)placings));

                    }

                    callback.done(allPlacings, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            // A cancellation is not passed on to the callback.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // put returns the listener this event had before. Removing it from the same path keeps one
        // live listener per event, so observing the same id twice does not fire the callback twice
        // per change.
        ValueEventListener previousTeamListener = teamListeners.put(eventId, valueListener);
        if (previousTeamListener != null) {
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPlacings").child(eventId).removeEventListener(previousTeamListener);
        }
        FirebaseDatabase.getInstance().getReference().child("BCPTeamPlacings").child(eventId).addValueEventListener(valueListener);
    }

    /**
     * Works the same way as observeTeamPlacingsWithEventId, but for BCPPlacings and the listeners
     * map.
     */
    public static void observeForPlacingsWithEventId(String eventId, final BCPArrayCallback callback) {

        ValueEventListener valueListener= new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<Placing> allPlacings = new ArrayList<>();
                    for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                        HashMap<String, Object> placings = (HashMap<String, Object>) snapshot.getValue(new GenericTypeIndicator<Map<String, Object>>() {});
                        allPlacings.add(new Placing((HashMap<String, Object>)placings));
                    }

                    callback.done(allPlacings, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        ValueEventListener previousListener = listeners.put(eventId, valueListener);
        if (previousListener != null) {
            FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(eventId).removeEventListener(previousListener);
        }
        FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(eventId).addValueEventListener(valueListener);
    }

    /**
     * Removes only the individual placings listener. A team listener for the same event stays
     * attached.
     */
    public static void unobservePlacingsWithEventId(String eventId) {
        if(listeners.containsKey(eventId)) {
            FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(eventId).removeEventListener(listeners.get(eventId));
            listeners.remove(eventId);
        }
    }

    public static void unobserveAllPlacings() {
        // Removing through the iterator empties the map while walking it. Calling listeners.remove
        // inside the loop would raise ConcurrentModificationException.
        Iterator<HashMap.Entry<String, ValueEventListener>> iterator = listeners.entrySet().iterator();
        while(iterator.hasNext()) {
            HashMap.Entry<String, ValueEventListener> entry = iterator.next();
            FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(entry.getKey()).removeEventListener(entry.getValue());
            iterator.remove();
        }

        Iterator<HashMap.Entry<String, ValueEventListener>> teamIterator = teamListeners.entrySet().iterator();
        while(teamIterator.hasNext()) {
            HashMap.Entry<String, ValueEventListener> entry = teamIterator.next();
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPlacings").child(entry.getKey()).removeEventListener(entry.getValue());
            teamIterator.remove();
        }
    }
}
