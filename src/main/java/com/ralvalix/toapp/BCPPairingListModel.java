/*
 * Represents one pairing of two players at a table in a round, built from a map read from the
 * Firebase Realtime Database. It also manages live listeners on the per-event pairing lists.
 * observeForPairingsWithEventId and observeForTeamPairingsWithEventId attach value listeners under
 * BCPPairings or BCPTeamPairings. On each change they rebuild the whole list, sort it by table and
 * hand it to the callback. The static listener maps remember each attached listener so the
 * unobserve methods can detach it from the same path. getWebToken posts the pairing's objectId to
 * the event API and returns a scorecard URL that carries the returned token.
 */
package com.ralvalix.toapp;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCPPairingListModel implements Comparable<BCPPairingListModel> {

    public String player1FirstName;
    public String player2FirstName;
    public String player1LastName;
    public String player2LastName;
    public String player1SearchString;
    public String player2SearchString;
    public String player1ResultString;
    public String player2ResultString;
    public String player1Faction;
    public String player2Faction;
    public String player1ListUrl;
    public String player2ListUrl;
    public String player1Id;
    public String player2Id;
    /**
     * Defaults to 0 when the key is absent; stored values are truncated to int.
     */
    public int player1Result;
    public int player2Result;
    public int tableNumber;
    public int roundNumber;
    public int podNum;
    /**
     * Empty string when the map has no teamPairingId key.
     */
    public String teamPairingId;
    /**
     * Sent by getWebToken as the pairing id; empty string when the map has no objectId key.
     */
    public String objectId;
    /**
     * Firebase child key of the pairing, set from the constructor's id even when parsing stops
     * partway.
     */
    public String pairingId;
    /**
     * Decides the final tie-break in compareTo, where team pairings sort first.
     */
    public boolean teamPairing;
    public boolean isDone;
    /**
     * Keyed only by event id and used by the pairing observer; team-pairing listeners are kept in
     * teamListeners. A second observe for the same id replaces the stored entry, and the replaced
     * listener is no longer tracked.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>();
    /**
     * Plays the same role as listeners for team pairings. It is private, so only
     * observeForTeamPairingsWithEventId and unobserveAllTeamPairings touch it.
     */
    private static HashMap<String, ValueEventListener> teamListeners = new HashMap<>();

    /**
     * Copies fields out of the map in order inside one try. The first exception silently stops the
     * remaining reads, leaving those fields at their defaults, while pairingId is still set. A
     * null map leaves every field at its default, pairingId included.
     */
    public BCPPairingListModel(String id, HashMap hashMap, boolean isTeamPairing) {
        teamPairing = isTeamPairing;
                if (hashMap != null) {
                    try {
                        player1FirstName = Support.getStringHashMap(hashMap,"player1FirstName");
                        player2FirstName = Support.getStringHashMap(hashMap,"player2FirstName");
                        player1LastName = Support.getStringHashMap(hashMap,"player1LastName");
                        player2LastName = Support.getStringHashMap(hashMap,"player2LastName");
                        player1SearchString = Support.getStringHashMap(hashMap,"player1SearchString");
                        player2SearchString = Support.getStringHashMap(hashMap,"player2SearchString");
                        player1ResultString = Support.getStringHashMap(hashMap,"player1ResultString");
                        player2ResultString = Support.getStringHashMap(hashMap,"player2ResultString");
                        player1Faction = Support.getStringHashMap(hashMap,"player1Faction");
                        player2Faction = Support.getStringHashMap(hashMap,"player2Faction");
                        if (hashMap.containsKey("player1Result")) {
                            // Numbers arrive as doubles and intValue truncates toward zero, so 3.0
                            // becomes 3 and 2.5 becomes 2.
                            player1Result = new Double(Support.getDoubleHashMap(hashMap,"player1Result")).intValue();
                        } else {
                            player1Result = 0;
                        }
                        if (hashMap.containsKey("player2Result")) {
                            player2Result = new Double(Support.getDoubleHashMap(hashMap,"player2Result")).intValue();
                        } else {
                            player2Result = 0;
                        }
                        player1ListUrl = Support.getStringHashMap(hashMap,"player1ListUrl");
                        player2ListUrl = Support.getStringHashMap(hashMap,"player2ListUrl");
                        player1Id = Support.getStringHashMap(hashMap,"player1Id");
                        player2Id = Support.getStringHashMap(hashMap,"player2Id");
                        // tableNumber and roundNumber are read without the containsKey check that
                        // the optional keys get.
                        tableNumber = new Double(Support.getDoubleHashMap(hashMap,"tableNumber")).intValue();
                        roundNumber = new Double(Support.getDoubleHashMap(hashMap,"roundNumber")).intValue();
                        if (hashMap.containsKey("podNum")) {
                            podNum = new Double(Support.getDoubleHashMap(hashMap,"podNum")).intValue();
                        }
                        else {
                            podNum = 0;
                        }
                        if (hashMap.containsKey("teamPairingId")) {
                            teamPairingId = Support.getStringHashMap(hashMap,"teamPairingId");
                        }
                        else {
                            teamPairingId = "";
                        }
                        if (hashMap.containsKey("objectId")) {
                            objectId = Support.getStringHashMap(hashMap,"objectId");
                        }
                        else {
                            objectId = "";
                        }
                        // When isDone is missing, unboxing the null Boolean throws here. Since
                        // this is the last read, that only leaves isDone false before the catch
                        // swallows it.
                        isDone = (Boolean) hashMap.get("isDone");
                    }
                    catch (Exception e) {
                    }
                    pairingId = id;
                }
    }

    /**
     * Orders by round, then by table, then puts team pairings before individual ones. For example,
     * round 2 table 5 against round 2 table 3 returns a positive value, so table 3 sorts first.
     * Entries with equal round, table and team flag compare as 0.
     */
    @Override
    public int compareTo(BCPPairingListModel otherPairing) {
        if (roundNumber == otherPairing.roundNumber) {
            if (tableNumber == otherPairing.tableNumber) {
                if (teamPairing == otherPairing.teamPairing) {
                    return 0;
                }
                else if (teamPairing) {
                    return -1;
                }
                else {
                    return 1;
                }
            } else {
                return new Integer(tableNumber).compareTo(new Integer(otherPairing.tableNumber));
            }
        }
        else {
            return new Integer(roundNumber).compareTo(new Integer(otherPairing.roundNumber));
        }
    }

    /**
     * Attaches a listener that fires with all current children of BCPPairings/<eventId> and again
     * on every change. Each time it builds a fresh list of non-team pairings. The list goes to the
     * callback sorted by table number only, and any exception during the build is passed as the
     * error with a null list.
     */
    public static void observeForPairingsWithEventId(String currentEventId, final BCPArrayCallback callback) {

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<BCPPairingListModel> result = new ArrayList<>();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        GenericTypeIndicator<Map<String, Object>> genericTypeIndicator = new GenericTypeIndicator<Map<String, Object>>() {};
                        // Each child's map is parsed with teamPairing false, and the child key
                        // becomes pairingId.
                        BCPPairingListModel newPairing = new BCPPairingListModel(postSnapshot.getKey(), (HashMap) postSnapshot.getValue(genericTypeIndicator), false);
                        result.add(newPairing);
                    }

                    // Only tableNumber is compared. Collections.sort is stable, so entries at the
                    // same table, such as the same table in different rounds, keep their snapshot
                    // order.
                    Collections.sort(result, new Comparator<BCPPairingListModel>() {

                        @Override
                        public int compare(BCPPairingListModel model1, BCPPairingListModel model2) {
                            if (model1.tableNumber > model2.tableNumber) {
                                return 1;
                            } else {
                                if (model1.tableNumber < model2.tableNumber) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        }
                    });

                    callback.done(result, null);
                }
                catch (Exception e) {
                    callback.done(null, e);
                }
            }

            // A cancellation is passed to the callback as an error.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Error occurred
                callback.done(null, new Exception(databaseError.getMessage()));
            }

        };

        // Recorded before attaching, so the unobserve methods can find the listener by event id.
        listeners.put(currentEventId, eventListener);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference eventRef = database.getReference().child("BCPPairings").child(currentEventId);
        eventRef.addValueEventListener(eventListener);

    }

    /**
     * Does nothing when no listener is recorded for the id. Otherwise it removes the listener from
     * the same BCPPairings path it was added to and forgets it.
     */
    public static void unobservePairingsWithEventId(String currentEventId) {
        if (listeners.containsKey(currentEventId)) {
            DatabaseReference eventRef = FirebaseDatabase.getInstance().getReference().child("BCPPairings").child(currentEventId);
            eventRef.removeEventListener(listeners.get(currentEventId));
            listeners.remove(currentEventId);
        }
    }

    /**
     * Detaches and forgets every recorded pairing listener; iterator.remove lets entries be
     * dropped during the loop without a ConcurrentModificationException.
     */
    public static void unobserveAllPairings() {
        Iterator iterator = listeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = (Map.Entry<String, ValueEventListener>) iterator.next();
            DatabaseReference eventRef = FirebaseDatabase.getInstance().getReference().child("BCPPairings").child(entry.getKey());
            eventRef.removeEventListener(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * The check is on player1Id, not on the names; with an id present, the two name parts are
     * joined by one space.
     */
    public String getPlayer1FullName() {
        if (player1Id != null) {
            return player1FirstName + " " + player1LastName;
        } else {
            return "Player not found.";
        }
    }

    public String getPlayer2FullName() {
        if (player2Id != null) {
            return player2FirstName + " " + player2LastName;
        } else {
            return "Player not found.";
        }
    }

    /**
     * Same as observeForPairingsWithEventId, but under BCPTeamPairings with teamPairing set to
     * true. Uses the teamListeners map.
     */
    public static void observeForTeamPairingsWithEventId(String currentEventId, final BCPArrayCallback callback) {

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<BCPPairingListModel> result = new ArrayList<>();
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        GenericTypeIndicator<Map<String, Object>> genericTypeIndicator = new GenericTypeIndicator<Map<String, Object>>() {};
                        // Same parsing as the non-team observer, but each pairing is built with
                        // teamPairing true.
                        BCPPairingListModel newPairing = new BCPPairingListModel(postSnapshot.getKey(), (HashMap) postSnapshot.getValue(genericTypeIndicator), true);
                        result.add(newPairing);
                    }

                    Collections.sort(result, new Comparator<BCPPairingListModel>() {

                        @Override
                        public int compare(BCPPairingListModel model1, BCPPairingListModel model2) {
                            if (model1.tableNumber > model2.tableNumber) {
                                return 1;
                            } else {
                                if (model1.tableNumber < model2.tableNumber) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        }
                    });

                    callback.done(result, null);
                }
                catch (Exception e) {
                    callback.done(null, e);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Error occurred
            }
        };

        // Stores this listener under the event id, replacing any earlier entry for that id in
        // teamListeners.
        teamListeners.put(currentEventId, eventListener);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference eventRef = database.getReference().child("BCPTeamPairings").child(currentEventId);
        eventRef.addValueEventListener(eventListener);

    }

    /**
     * Uses the same detach loop as unobserveAllPairings, on the BCPTeamPairings path used when
     * attaching.
     */
    public static void unobserveAllTeamPairings() {
        Iterator iterator = teamListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = (Map.Entry<String, ValueEventListener>) iterator.next();
            DatabaseReference eventRef = FirebaseDatabase.getInstance().getReference().child("BCPTeamPairings").child(entry.getKey());
            eventRef.removeEventListener(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Posts a JSON body naming this pairing by objectId: under teamPairingId when isTeam is true,
     * and under pairingId otherwise. The body also carries isTO true, the current user's id and
     * the useGSD flag. The endpoint path ends in dev or prod according to
     * TOApplication.devVersion, the API key goes in the x-api-key header, and the request waits up
     * to 100000 ms. A signed-in user is required, since its parseSelf is read while building the
     * body.
     */
    public void getWebToken(Context context, boolean useGSD, boolean isTeam, final BCPStringCallback<String> callback) {

        JSONObject pairingData = new JSONObject();

        try {
            if (isTeam) {
                pairingData.put("teamPairingId", objectId);
            } else {
                pairingData.put("pairingId", objectId);
            }
            pairingData.put("isTO", true);
            pairingData.put("userId", User.getCurrentUser().parseSelf.getObjectId());
            pairingData.put("useGSD", useGSD);
        } catch (JSONException e) {
        }

        try {

            StringEntity entity = new StringEntity(pairingData.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            String tokenApiUrl;
            if (TOApplication.devVersion) {
                tokenApiUrl = TOApplication.eventApiUrl + "/dev/generate-web-token";
            } else {
                tokenApiUrl = TOApplication.eventApiUrl + "/prod/generate-web-token";
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("x-api-key",TOApplication.k);
            client.setTimeout(100000);
            client.post(context, tokenApiUrl, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String token = "";
                    // The body is taken as a quoted string. substring drops its first and last
                    // characters, so a quoted abc yields abc, which becomes the jwt query value of
                    // the scorecard URL on the dev or prod host.
                    String responseString = new String(response);

                    if (TOApplication.devVersion) {
                        token = "https://devto.tourneyhub.example/game-scorecard.php?embed=true&jwt=" + responseString.substring(1, responseString.length() - 1);
                    } else {
                        token = "https://web.tourneyhub.example/game-scorecard.php?embed=true&jwt=" + responseString.substring(1, responseString.length() - 1);
                    }

                    callback.done(token, null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Only the throwable's message is kept; the status code and the response body
                    // are dropped.
                    callback.done(null, new Exception(e.getMessage()));
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });

        } catch (UnsupportedEncodingException e) {

        }
    }

}
