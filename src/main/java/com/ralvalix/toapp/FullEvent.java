/*
 * Wraps a Parse "Event" row as a FullEvent whose public fields mirror its columns. The constructor
 * copies the columns in, filling defaults for missing ones, and save() writes most of them back
 * through the same parseSelf object. Static loaders query Parse by eventId or objectId and build
 * instances from the rows they get. Tournament actions run asynchronously and report through
 * callbacks, calling Parse cloud functions, AmazonUtil helpers and two HTTP endpoints;
 * createNewEventWithData and resetTournamentToRound chain their saves so each step starts only
 * after the previous one has finished. Round timers live in roundTimers keyed by round number, are
 * stored as a "roundTimers" column of formatted date strings, and are watched through Firebase
 * under BCPEventTimers/<eventId>/<round>, with the static listeners map holding one listener per
 * event and round.
 */
package com.ralvalix.toapp;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FullEvent {
    public static FullEvent currentEvent;

    /**
     * Backing Parse object that every write in this class goes through, and each constructor path
     * assigns it exactly once. When the object passed in has no "name" key, it is kept as is but
     * no other field is filled, so the mission maps stay null and the numeric and boolean fields
     * keep their Java defaults.
     */
    final public ParseObject parseSelf;

    public int gameType;
    public String eventName;
    public Location location;
    public BCPGameSystem gameSystem;
    public Date eventDate;
    public Date eventEndDate;
    public BCPGameStore gameStore;
    public String eventDescription;
    public int pointsValue;
    public int numberOfRounds;
    public boolean started;
    public boolean usingITCMissions;
    public boolean usingOnlineReg;
    public String eventId;
    public boolean hideRoster;
    public boolean hidePlacings;
    public boolean rankedTables;
    public boolean pairByBattlePoints;
    public boolean displayOverall;
    public int eventType;
    /**
     * Filled from the same "eventType" column as eventType. save() writes only eventType, and
     * createNewEventWithData stores 1 in that column for an ITC event and 0 otherwise.
     */
    public int ITCEvent;
    /**
     * Is 0 before the event starts and 1 after startTournament; resetTournamentToRound sets it to
     * any round. addLateNewPlayer creates one back-filled pairing for each round up to this value.
     */
    public int currentRound;
    public int podRound;
    /**
     * save() forces this to false while currentRound is below numberOfRounds, so it can only
     * persist as true on or after the last round.
     */
    public boolean ended;
    public boolean noTies;
    public boolean usingSports;
    public int startingTable;
    /**
     * Keyed by 1-based round: the mission at list position m is stored under m + 1. Positions
     * holding null, or an object without "missionName", are skipped, so a list [A, null, C] yields
     * keys 1 and 3 only. The WH and AoS maps follow the same rule.
     */
    public HashMap<Integer, ITCMission> itcMissions;
    public HashMap<Integer, WHMission> whMissions;
    public HashMap<Integer, AoSMission> aosMissions;
    /**
     * Raw maps cast straight from the "pairingMetrics" column, or null when the column is absent.
     * save() writes the list back unchanged, even when it is null; placingMetrics behaves the
     * same.
     */
    public ArrayList<HashMap> pairingMetrics;
    public ArrayList<HashMap> placingMetrics;
    public boolean sponsored;
    public String externalUrl;
    public String url;
    public int numTickets;
    public boolean passwordsEnabled;
    public boolean passwordlessScoring;
    public boolean teamEvent;
    public boolean doublesEvent;
    /**
     * Defaults to a map with allowsText, allowsImages and allowsFiles all set to true. This
     * happens when the column is missing or when its value cannot be cast to a HashMap.
     */
    public HashMap<String, Boolean> listOptions;
    public boolean listsLocked;
    public boolean hideLists;
    public boolean boardGameEvent;
    public int marginOfVictoryForTie;
    public boolean useRealPods;
    public int realPodsSize;
    public String parentEventId;

    public String photoUrl;

    /**
     * Maps a round number to a map holding startTime and endTime as Date values, plus timerLength.
     * observeTimerForRound may also add timerPaused and pausedTimeRemaining. The timer methods
     * turn every entry back into strings before saving.
     */
    public HashMap<Integer, HashMap<String, Object>> roundTimers;

    /**
     * Stays null unless the column exists; save() removes the column while this is null.
     */
    public HashMap pricingDict;
    public ArrayList availableCurrencies;
    public double ticketPrice;
    public Date refundDate;

    public ScoreCard scorecard;
    public boolean scorecardRequired;

    public boolean useNOVAPairings;
    public boolean hasITCAccessToken;

    public boolean adepticonTeamEvent;
    public boolean userIsCaptain;
    public boolean userIsPlayer;

    /**
     * Null when the column is absent. reloadData overwrites it only when the refreshed object has
     * the key.
     */
    public String wer_header;

    public int matchWinsForTie;

    /**
     * Stays null when the "softScores" column is absent; otherwise it holds one model per stored
     * map.
     */
    public ArrayList<BCPSoftScoreCreationModel> softScores;


    /**
     * Shared by all instances and keyed "<eventId>_<round>". observeTimerForRound replaces the
     * listener under a key and detaches the old one. unobserveAllTimers splits each key on the
     * underscore to rebuild the Firebase path, so the split expects an eventId without
     * underscores, like the UUID strings that createNewEventWithData generates.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>();


    /**
     * Handles three cases. A null argument creates a fresh unsaved "Event" object and leaves every
     * field at its Java default. An object without "name" is kept but read no further. Otherwise
     * every field is copied, with optional columns checked by containsKey and given a default when
     * missing.
     */
    public FullEvent(ParseObject pobj) {
        if(pobj != null) {
            if(pobj.containsKey("name")) {
                // Location stays null when the column is absent. save() reads location.parseSelf,
                // so such an event needs a location before it is saved.
                if (pobj.containsKey("location")) {
                    this.location = new Location((ParseObject)pobj.get("location"));
                }

                // Each mission map is created even when its list column is absent, so the round
                // getters return null rather than fail for a fully read event.
                ArrayList mList = (ArrayList)pobj.getList("ITCMissions");

                this.itcMissions = new HashMap<>();

                if(mList != null) {
                    for (int m = 0; m < mList.size(); m++) {
                        if(mList.get(m) != null && ((ParseObject)mList.get(m)).containsKey("missionName")) {
                            this.itcMissions.put(m + 1, new ITCMission((ParseObject)mList.get(m)));
                        }
                    }
                }

                ArrayList whList = (ArrayList) pobj.getList("WHMissions");
                this.whMissions = new HashMap<>();

                if (whList != null) {
                    for (int m = 0; m < whList.size(); m++) {
                        if (whList.get(m) != null && ((ParseObject) whList.get(m)).containsKey("missionName")) {
                            this.whMissions.put(m + 1, new WHMission((ParseObject) whList.get(m)));
                        }
                    }
                }

                ArrayList aosList = (ArrayList)pobj.getList("AoSMissions");
                this.aosMissions = new HashMap<>();

                if(aosList != null) {
                    for(int m = 0; m < aosList.size(); m++) {
                        if(aosList.get(m) != null && ((ParseObject)aosList.get(m)).containsKey("missionName")) {
                            this.aosMissions.put(m + 1, new AoSMission((ParseObject) aosList.get(m)));
                        }
                    }
                }

                // Optional numeric and boolean columns default to 0 or false. The exception is
                // startingTable, which defaults to 1, the same default that createNewEventWithData
                // writes.
                if(pobj.containsKey("pointsValue")) {
                    this.pointsValue = pobj.getInt("pointsValue");
                } else {
                    this.pointsValue = 0;
                }

                if(pobj.containsKey("startingTable")) {
                    this.startingTable = pobj.getInt("startingTable");
                } else {
                    this.startingTable = 1;
                }

                if(pobj.containsKey("rankedTables")) {
                    this.rankedTables = pobj.getBoolean("rankedTables");
                } else {
                    this.rankedTables = false;
                }

                if(pobj.containsKey("pairByBattlePoints")) {
                    this.pairByBattlePoints = pobj.getBoolean("pairByBattlePoints");
                } else {
                    this.pairByBattlePoints = false;
                }

                if(pobj.containsKey("sponsored")) {
                    this.sponsored = pobj.getBoolean("sponsored");
                } else {
                    this.sponsored = false;
                }

                if(pobj.containsKey("hideRoster")) {
                    this.hideRoster = pobj.getBoolean("hideRoster");
                } else {
                    this.hideRoster = false;
                }

                if(pobj.containsKey("hidePlacings")) {
                    this.hidePlacings = pobj.getBoolean("hidePlacings");
                } else {
                    this.hidePlacings = false;
                }

                if(pobj.containsKey("usingSports")) {
                    this.usingSports = pobj.getBoolean("usingSports");
                } else {
                    this.usingSports = false;
                }

                if(pobj.containsKey("podRound")) {
                    this.podRound = pobj.getInt("podRound");
                } else {
                    this.podRound = 0;
                }

                if(pobj.containsKey("displayOverall")) {
                    this.displayOverall = pobj.getBoolean("displayOverall");
                } else {
                    this.displayOverall = false;
                }

                if(pobj.containsKey("noTies")) {
                    this.noTies = pobj.getBoolean("noTies");
                } else {
                    this.noTies = false;
                }

                if(pobj.containsKey("useNOVAPairings")) {
                    this.useNOVAPairings = pobj.getBoolean("useNOVAPairings");
                } else {
                    this.useNOVAPairings = false;
                }

                // gameSystem and gameStore are wrapped only when present. A null gameSystem makes
                // save() and addLateNewPlayer throw, because both read its fields.
                if(pobj.containsKey("gameSystem")) {
                    this.gameSystem = new BCPGameSystem(pobj.getParseObject("gameSystem"));
                } else {
                    this.gameSystem = null;
                }

                if(pobj.containsKey("gameStore")) {
                    this.gameStore = new BCPGameStore(pobj.getParseObject("gameStore"));
                } else {
                    this.gameStore = null;
                }

                if(pobj.containsKey("eventType")) {
                    this.eventType = pobj.getInt("eventType");
                } else {
                    this.eventType = 0;
                }

                if(pobj.containsKey("hideLists")) {
                    this.hideLists = pobj.getBoolean("hideLists");
                } else {
                    this.hideLists = false;
                }

                if (pobj.containsKey("pricingDict"))
                    this.pricingDict = (HashMap) pobj.getMap("pricingDict");

                // The boolean comes from the column named "ITCAccessCode", not from a column named
                // like the field.
                if(pobj.containsKey("ITCAccessCode")) {
                    this.hasITCAccessToken = pobj.getBoolean("ITCAccessCode");
                } else {
                    this.hasITCAccessToken = false;
                }

                // The list is cast unchecked, so its elements are whatever the column holds.
                if(pobj.containsKey("pairingMetrics")) {
                    this.pairingMetrics = (ArrayList)pobj.get("pairingMetrics");
                } else {
                    this.pairingMetrics = null;
                }

                if(pobj.containsKey("placingMetrics")) {
                    this.placingMetrics = (ArrayList)pobj.get("placingMetrics");
                } else {
                    this.placingMetrics = null;
                }

                if(pobj.containsKey("passwordlessScoring")) {
                    // Read by casting to Boolean instead of through getBoolean, so the stored
                    // value must be a Boolean object for the unboxing to succeed.
                    this.passwordlessScoring = (Boolean)pobj.get("passwordlessScoring");
                } else {
                    this.passwordlessScoring = false;
                }

                // These columns are read without a containsKey check. For a missing key the Parse
                // getters return 0, false or null instead of throwing, so a sparse row still
                // loads.
                this.eventName = pobj.getString("name");
                this.numberOfRounds = pobj.getInt("numberOfRounds");
                this.eventId = pobj.getString("eventId");
                this.started = pobj.getBoolean("started");
                this.ended = pobj.getBoolean("ended");
                this.currentRound = pobj.getInt("currentRound");
                this.usingITCMissions = pobj.getBoolean("usingITCMissions");
                this.usingOnlineReg = pobj.getBoolean("usingOnlineReg");

                if (pobj.containsKey("externalUrl")) {
                    this.externalUrl = pobj.getString("externalUrl");
                } else {
                    this.externalUrl = "";
                }

                this.url = pobj.getString("url");

                this.ITCEvent = pobj.getInt("eventType");

                if(pobj.containsKey("eventDescription"))
                    this.eventDescription = pobj.getString("eventDescription");
                else
                    this.eventDescription = "";

                this.numTickets = pobj.getInt("numTickets");

                this.ticketPrice = pobj.getDouble("ticketPrice");

                this.photoUrl = pobj.getString("photoUrl");

                this.refundDate = pobj.getDate("refundDate");

                this.gameType = pobj.getInt("gameType");

                this.passwordsEnabled = pobj.getBoolean("enablePasswords");

                this.eventDate = pobj.getDate("eventDate");

                if (pobj.containsKey("eventEndDate")) {
                    this.eventEndDate = pobj.getDate("eventEndDate");
                }

                if (pobj.containsKey("teamEvent"))
                    this.teamEvent = pobj.getBoolean("teamEvent");
                else
                    this.teamEvent = false;

                if (pobj.containsKey("doublesEvent"))
                    this.doublesEvent = pobj.getBoolean("doublesEvent");
                else
                    this.doublesEvent = false;

                if (pobj.containsKey("useRealPods"))
                    this.useRealPods = pobj.getBoolean("useRealPods");
                else
                    this.useRealPods = false;

                if (pobj.containsKey("realPodsSize"))
                    this.realPodsSize = pobj.getInt("realPodsSize");
                else
                    this.realPodsSize = 0;

                if(pobj.containsKey("parentEventId")) {
                    this.parentEventId = pobj.getString("parentEventId");
                } else {
                    this.parentEventId = "";
                }

                // The cast sits inside try so that a value which is not a HashMap is caught. Both
                // fallbacks build the same three-flag map, so a bad value and a missing one end up
                // the same.
                if (pobj.containsKey("listOptions")) {
                    try {
                        this.listOptions = (HashMap)pobj.get("listOptions");
                    }
                    catch (Exception ex) {
                        this.listOptions = new HashMap<>();
                        this.listOptions.put("allowsText", true);
                        this.listOptions.put("allowsImages", true);
                        this.listOptions.put("allowsFiles", true);
                    }
                }
                else {
                    this.listOptions = new HashMap<>();
                    this.listOptions.put("allowsText", true);
                    this.listOptions.put("allowsImages", true);
                    this.listOptions.put("allowsFiles", true);
                }

                if (pobj.containsKey("listsLocked")) {
                    this.listsLocked = pobj.getBoolean("listsLocked");
                }
                else
                    this.listsLocked = false;

                if(pobj.containsKey("adepticonTeamEvent")) {
                    this.adepticonTeamEvent = pobj.getBoolean("adepticonTeamEvent");
                }
                else {
                    this.adepticonTeamEvent = false;
                }

                if(pobj.containsKey("wer_header")) {
                    this.wer_header = pobj.getString("wer_header");
                }
                else
                    this.wer_header = null;

                if(pobj.containsKey("boardGameEvent")) {
                    this.boardGameEvent = pobj.getBoolean("boardGameEvent");
                } else {
                    this.boardGameEvent = false;
                }

                if(pobj.containsKey("scorecardRequired")) {
                    this.scorecardRequired = pobj.getBoolean("scorecardRequired");
                }
                else
                    this.scorecardRequired = false;

                if(pobj.containsKey("scorecard")) {
                    this.scorecard = new ScoreCard(pobj.getParseObject("scorecard"));
                }

                if(pobj.containsKey("marginOfVictoryForTie")) {
                    // The double from Support.getDouble is truncated toward zero by intValue, so a
                    // stored 2.7 becomes 2 and -1.5 becomes -1. matchWinsForTie is read the same
                    // way below.
                    this.marginOfVictoryForTie = new Double(Support.getDouble(pobj, "marginOfVictoryForTie")).intValue();
                }
                else {
                    this.marginOfVictoryForTie = 0;
                }

                if(pobj.containsKey("matchWinsForTie")) {
                    this.matchWinsForTie = new Double(Support.getDouble(pobj, "matchWinsForTie")).intValue();
                }
                else {
                    this.matchWinsForTie = 0;
                }

                // Any exception during conversion, such as an element that is not a HashMap, is
                // swallowed. softScores then keeps the models built before it, so a list whose
                // third element fails yields two entries.
                if(pobj.containsKey("softScores")) {
                    this.softScores = new ArrayList<>();

                    try {
                        ArrayList softScoresList = (ArrayList)pobj.get("softScores");
                        for(int s = 0; s < softScoresList.size(); s++)
                        {
                            this.softScores.add(new BCPSoftScoreCreationModel((HashMap)softScoresList.get(s)));
                        }
                    }
                    catch (Exception ex) {
                    }

                }

                // Each stored key is a round number written as text. A key that does not parse
                // becomes round 0, so two such keys share slot 0 and the one iterated later wins.
                if(pobj.containsKey("roundTimers")) {

                    this.roundTimers = new HashMap<>();

                    Set<Map.Entry<String, Object>> entrySet = ((HashMap)pobj.get("roundTimers")).entrySet();

                    for (Map.Entry<String, Object> e : entrySet)
                    {
                        String key = e.getKey();
                        Integer roundKey = 0;
                        try {
                            roundKey = Integer.parseInt(key);
                        }
                        catch(Exception ex) {
                            roundKey = 0;
                        }
                        HashMap mss = (HashMap)e.getValue();
                        // A new formatter is made for each entry. Its pattern matches the one the
                        // timer methods use when writing the same column.
                        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                        Date startTime = null;
                        Date endTime = null;
                        // If either date fails to parse, both end up null. A bad startTime throws
                        // before endTime is read, and when endTime is the bad one the catch clears
                        // startTime.
                        try
                        {
                            startTime = rfc3339.parse((String)mss.get("startTime"));
                            endTime = rfc3339.parse((String)mss.get("endTime"));
                        }
                        catch (ParseException ex)
                        {
                            startTime = null;
                        }

                        // The cast expects timerLength to arrive as an Integer; when the key is
                        // missing the value is null.
                        Integer timerLength = (Integer)mss.get("timerLength");

                        HashMap<String, Object> rtObj = new HashMap<String, Object>();
                        rtObj.put("startTime", startTime);
                        rtObj.put("endTime", endTime);
                        rtObj.put("timerLength", timerLength);

                        this.roundTimers.put(roundKey, rtObj);
                    }
                }

                this.parseSelf = pobj;
            } else {
                this.parseSelf = pobj;
            }
        } else {
            this.parseSelf = ParseObject.create("Event");
        }
    }

    /**
     * Finds every TeamPlayer whose event matches the eventId, using a subquery. The includes fetch
     * team, captain, army, event and each listed player's team, user, army and event in the same
     * response, so TeamPlayer.teamPlayerWithParseObject can read them. The callback fires once,
     * with the list sorted by name or with null and the error.
     */
    public static void loadTeamPlayers(String eventId, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery eventQuery = ParseQuery.getQuery("Event");
        eventQuery.whereEqualTo("eventId", eventId);

        ParseQuery query = ParseQuery.getQuery("TeamPlayer");
        query.whereMatchesQuery("event", eventQuery);
        // Raises the row cap to 2000; rows beyond that are not returned.
        query.setLimit(2000);
        query.include("team");
        query.include("teamCaptain");
        query.include("army");
        query.include("event");
        query.include("players");
        query.include("players.team");
        query.include("players.user");
        query.include("players.army");
        query.include("players.event");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, com.parse.ParseException e) {
                if(e == null) {
                    ArrayList<TeamPlayer> tempList = new ArrayList<>();

                    for(int t = 0; t < list.size(); t++) {
                        TeamPlayer newPlayer = TeamPlayer.teamPlayerWithParseObject((ParseObject)list.get(t));

                        tempList.add(newPlayer);
                    }

                    Collections.sort(tempList, new Comparator<TeamPlayer>() {
                        @Override
                        public int compare(TeamPlayer lhs, TeamPlayer rhs) {
                            // Compares names ignoring case, so both names must be non-null or
                            // compareToIgnoreCase throws.
                            return lhs.name.compareToIgnoreCase(rhs.name);
                        }
                    });

                    callback.done(tempList, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Does not destroy the row. It detaches owner and gameStore, empties tournamentOrganizers and
     * sets showOnline to false. loadAllSubEvents filters on an existing owner, so a sub-event
     * treated this way drops out of that list. The save result is not reported, and the fields in
     * memory stay as they were.
     */
    public void delete() {

        parseSelf.remove("owner");
        parseSelf.remove("gameStore");
        parseSelf.put("tournamentOrganizers", new ArrayList<ParseObject>());
        parseSelf.put("showOnline", false);

        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {

            }
        });
    }

    /**
     * Starts an unsaved "Event" object; the mission maps and roundTimers stay null until something
     * assigns them.
     */
    public FullEvent() {
        this.parseSelf = ParseObject.create("Event");
    }

    /**
     * Rounds are 1-based, matching the keys the constructor stores, so round 1 maps to the first
     * list position. A round with no mission returns null.
     */
    public ITCMission getITCMissionForRound(int round) {
        return this.itcMissions.get(new Integer(round));
    }

    public WHMission getWHMissionForRound(int round) {
        return this.whMissions.get(new Integer(round));
    }

    public AoSMission getAoSMissionForRound(int round) {
        return this.aosMissions.get(new Integer(round));
    }

    /**
     * Uses the same subquery pattern as loadTeamPlayers, but for Player rows, again capped at
     * 2000. The list is sorted by the user's first name and then last name, both ignoring case. A
     * pair where either player or either user is null compares as equal.
     */
    public static void loadPlayers(String eventId, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery eventQuery = ParseQuery.getQuery("Event");
        eventQuery.whereEqualTo("eventId", eventId);

        ParseQuery query = ParseQuery.getQuery("Player");
        query.whereMatchesQuery("event", eventQuery);
        query.setLimit(2000);
        query.include("team");
        query.include("user");
        query.include("army");
        query.include("event");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, com.parse.ParseException e) {
                if(e == null) {
                    ArrayList<Player> tempList = new ArrayList<>();

                    for(int t = 0; t < list.size(); t++) {
                        Player newPlayer = Player.playerWithParseObject(list.get(t));

                        tempList.add(newPlayer);
                    }

                    Collections.sort(tempList, new Comparator<Player>() {
                        @Override
                        public int compare(Player lhs, Player rhs) {
                            if(lhs != null && rhs != null && lhs.user != null && rhs.user != null) {
                                if (lhs.user.firstName.compareToIgnoreCase(rhs.user.firstName) == 0)
                                    return lhs.user.lastName.compareToIgnoreCase(rhs.user.lastName);
                                else
                                    return lhs.user.firstName.compareToIgnoreCase(rhs.user.firstName);
                            } else {
                                return 0;
                            }

                        }
                    });

                    callback.done(tempList, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Loads the first Event whose eventId matches. The includes fetch the mission lists, the three
     * tertiary objects each ITC mission points to, location, gameSystem, the scorecard with its
     * game system, and gameStore, so the constructor can read all of them without further queries.
     */
    public static void loadEventWithEventId(String eventId, final BCPFullEventCallback<FullEvent> callback) {
        ParseQuery query = ParseQuery.getQuery("Event");
        query.whereEqualTo("eventId", eventId);
        query.include("ITCMissions");
        query.include("location");
        query.include("ITCMissions.tertiaryOne");
        query.include("ITCMissions.tertiaryTwo");
        query.include("ITCMissions.tertiaryThree");
        query.include("WHMissions");
        query.include("AoSMissions");
        query.include("gameSystem");
        query.include("scorecard");
        query.include("scorecard.gameSystem");
        query.include("gameStore");

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, com.parse.ParseException e) {
                if(e == null) {
                    // The constructor runs on the fetched object, so missing optional columns get
                    // the same defaults as anywhere else.
                    FullEvent evt = new FullEvent(parseObject);

                    callback.done(evt, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Uses the same includes as loadEventWithEventId, but looks the row up by its Parse objectId,
     * which is a different identifier from the eventId UUID.
     */
    public static void loadEventWithObjectId(String objectId, final BCPFullEventCallback<FullEvent> callback) {
        ParseQuery query = ParseQuery.getQuery("Event");
        query.include("ITCMissions");
        query.include("location");
        query.include("ITCMissions.tertiaryOne");
        query.include("ITCMissions.tertiaryTwo");
        query.include("ITCMissions.tertiaryThree");
        query.include("WHMissions");
        query.include("AoSMissions");
        query.include("gameSystem");
        query.include("scorecard");
        query.include("scorecard.gameSystem");
        query.include("gameStore");

        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, com.parse.ParseException e) {
                if(e == null) {
                    FullEvent evt = new FullEvent(parseObject);

                    callback.done(evt, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Refreshes only name, round count, current round, started, ended, url and wer_header on this
     * instance; every other field keeps its in-memory value. ended and wer_header are replaced
     * only when the fetched object has them. The callback gets "Success!" on success, or null and
     * the error.
     */
    public void reloadData(final BCPStringCallback<String> callback) {
        ParseQuery query = ParseQuery.getQuery("Event");
        query.whereEqualTo("eventId", this.eventId);
        query.include("ITCMissions");
        query.include("location");
        query.include("ITCMissions.tertiaryOne");
        query.include("ITCMissions.tertiaryTwo");
        query.include("ITCMissions.tertiaryThree");
        query.include("WHMissions");
        query.include("AoSMissions");
        query.include("gameSystem");
        query.include("scorecard");
        query.include("scorecard.gameSystem");

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, com.parse.ParseException e) {
                if(e == null) {
                    eventName = parseObject.getString("name");
                    numberOfRounds = parseObject.getInt("numberOfRounds");
                    currentRound = parseObject.getInt("currentRound");
                    started = parseObject.getBoolean("started");

                    if (parseObject.containsKey("ended"))
                        ended = parseObject.getBoolean("ended");

                    url = parseObject.getString("url");

                    if(parseObject.containsKey("wer_header")) {
                        wer_header = parseObject.getString("wer_header");
                    }

                    callback.done("Success!", null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Creates and saves a new Event in two steps. The Location under "location" is saved first,
     * and the Event is built only inside that callback, so it can point to the saved location.
     * eventName, numberOfRounds and eventDate must all be present or nothing is saved. "location"
     * and "gameSystem" must hold non-null objects and "ITCEvent" must hold a Boolean, because they
     * are used without checks.
     */
    public static void createNewEventWithData(final HashMap<String, Object> data, final BCPFullEventCallback callback) {
        if(data.containsKey("eventName") && data.containsKey("numberOfRounds") &&
        data.containsKey("eventDate"))
        {
            // The location is saved through its own save method before the event exists. An error
            // there ends creation without writing an event row.
            final Location location = (Location)data.get("location");

            location.save(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception ex) {
                    if(ex == null) {
                        // The new event starts unstarted and unended at round 0, with the current
                        // user as owner and as sole tournament organizer.
                        final ParseObject newEvent = new ParseObject("Event");
                        newEvent.put("gameType", data.get("gameType"));
                        newEvent.put("gameSystem", ((BCPGameSystem)data.get("gameSystem")).parseSelf);

                        // A store is linked only when both it and its parseSelf are non-null. Its
                        // chargeType and storeId are copied onto the event when they are set.
                        if (data.containsKey("gameStore")) {
                            BCPGameStore gStore = (BCPGameStore) data.get("gameStore");
                            if (gStore != null && gStore.parseSelf != null) {
                                newEvent.put("gameStore", gStore.parseSelf);

                                if (gStore.chargeType != null)
                                    newEvent.put("chargeType", gStore.chargeType);

                                if (gStore.storeId != null)
                                    newEvent.put("storeId", gStore.storeId);
                            }
                        }

                        newEvent.put("owner", User.getCurrentUser().parseSelf);
                        newEvent.put("location", location.parseSelf);
                        newEvent.put("name", data.get("eventName"));
                        newEvent.put("numberOfRounds", data.get("numberOfRounds"));
                        newEvent.put("eventDate", data.get("eventDate"));

                        if (data.containsKey("eventEndDate")) {
                            newEvent.put("eventEndDate", data.get("eventEndDate"));
                        }

                        // These keys are copied without checks, so a missing key stores a null
                        // value. startingTable is written again below with a default of 1.
                        newEvent.put("pairingMetrics", data.get("pairingMetrics"));
                        newEvent.put("placingMetrics", data.get("placingMetrics"));
                        newEvent.put("startingTable", data.get("startingTable"));
                        newEvent.put("started", false);
                        newEvent.put("ended", false);
                        // A random UUID string becomes the eventId. loadEventWithEventId,
                        // loadPlayers and the cloud functions use it to find this event.
                        newEvent.put("eventId", UUID.randomUUID().toString());
                        newEvent.put("currentRound", 0);
                        newEvent.put("hidePlacings", data.get("hidePlacings"));
                        ArrayList newTOs = new ArrayList<>();
                        newTOs.add(User.getCurrentUser().parseSelf);
                        newEvent.put("tournamentOrganizers", newTOs);

                        if (data.containsKey("listOptions")) {
                            newEvent.put("listOptions", data.get("listOptions"));
                        }

                        if (data.containsKey("listsLocked")) {
                            newEvent.put("listsLocked", data.get("listsLocked"));
                        } else {
                            newEvent.put("listsLocked", false);
                        }

                        if (data.containsKey("teamEvent")) {
                            newEvent.put("teamEvent", data.get("teamEvent"));
                        } else {
                            newEvent.put("teamEvent", false);
                        }

                        if (data.containsKey("doublesEvent")) {
                            newEvent.put("doublesEvent", data.get("doublesEvent"));
                        } else {
                            newEvent.put("doublesEvent", false);
                        }

                        if (data.containsKey("rankedTables")) {
                            newEvent.put("rankedTables", data.get("rankedTables"));
                        } else {
                            newEvent.put("rankedTables", false);
                        }

                        if (data.containsKey("startingTable")) {
                            newEvent.put("startingTable", data.get("startingTable"));
                        } else {
                            newEvent.put("startingTable", 1);
                        }

                        if (data.containsKey("passwords")) {
                            newEvent.put("enablePasswords", data.get("passwords"));
                        } else {
                            newEvent.put("enablePasswords", false);
                        }

                        if (data.containsKey("passwordlessScoring")) {
                            newEvent.put("passwordlessScoring", data.get("passwordlessScoring"));
                        } else {
                            newEvent.put("passwordlessScoring", false);
                        }

                        if (data.containsKey("teamEvent")) {
                            newEvent.put("teamEvent", data.get("teamEvent"));
                        } else {
                            newEvent.put("teamEvent", false);
                        }

                        if (data.containsKey("pairByBattlePoints")) {
                            newEvent.put("pairByBattlePoints", data.get("pairByBattlePoints"));
                        } else {
                            newEvent.put("pairByBattlePoints", false);
                        }

                        if (data.containsKey("hideLists")) {
                            newEvent.put("hideLists", data.get("hideLists"));
                        } else {
                            newEvent.put("hideLists", false);
                        }

                        // The Boolean "ITCEvent" becomes eventType 1 or 0. The constructor later
                        // reads that column into both eventType and ITCEvent.
                        if (((Boolean) data.get("ITCEvent")) == true) {
                            newEvent.put("eventType", 1);
                        } else {
                            newEvent.put("eventType", 0);
                        }

                        if (data.containsKey("usingOnlineReg")) {
                            newEvent.put("usingOnlineReg", data.get("usingOnlineReg"));
                        } else {
                            newEvent.put("usingOnlineReg", false);
                        }

                        if (data.containsKey("photoUrl"))
                            newEvent.put("photoUrl", data.get("photoUrl"));

                        if (data.containsKey("numTickets"))
                            newEvent.put("numTickets", data.get("numTickets"));

                        if (data.containsKey("pricingDict"))
                            newEvent.put("pricingDict", data.get("pricingDict"));

                        if (data.containsKey("availableCurrencies"))
                            newEvent.put("availableCurrencies", data.get("availableCurrencies"));

                        if (data.containsKey("refundDate"))
                            newEvent.put("refundDate", data.get("refundDate"));

                        // Missions by round (MissionSelectionFragment), as the constructor reads them.
                        for (String missionKey : new String[]{"ITCMissions", "WHMissions", "AoSMissions"}) {
                            if (data.containsKey(missionKey))
                                newEvent.put(missionKey, data.get(missionKey));
                        }

                        if (data.containsKey("eventDescription")) {
                            newEvent.put("eventDescription", data.get("eventDescription"));
                        }

                        if (data.containsKey("externalUrl") && ((String) data.get("externalUrl")).length() > 0) {
                            // Keep URLs that already carry a scheme, otherwise prefix one
                            if (((String) data.get("externalUrl")).length() >= 8 && (((String) data.get("externalUrl")).substring(0, 7).equals("http://") || ((String) data.get("externalUrl")).substring(0, 8).equals("https://"))) {
                                newEvent.put("externalUrl", data.get("externalUrl"));
                            } else {
                                newEvent.put("externalUrl", "http://" + ((String) data.get("externalUrl")));
                            }
                        } else if (data.containsKey("externalUrl")) {
                            newEvent.put("externalUrl", data.get("externalUrl"));
                        }

                        // Each soft score model is converted with toMap, the same plain-map form
                        // that save() writes and that the constructor turns back into models.
                        if (data.containsKey("softScores")) {
                            ArrayList softScoresList = new ArrayList();
                            ArrayList<BCPSoftScoreCreationModel> softScores = (ArrayList<BCPSoftScoreCreationModel>)data.get("softScores");
                            for (BCPSoftScoreCreationModel score : softScores) {
                                softScoresList.add(score.toMap());
                            }
                            newEvent.put("softScores", softScoresList);
                        }

                        // boardGameEvent is taken from the chosen game system rather than from the
                        // map. resetTournamentToRound later branches on it.
                        if(((BCPGameSystem)data.get("gameSystem")).boardGameEvent == true) {
                            newEvent.put("boardGameEvent", true);
                        } else {
                            newEvent.put("boardGameEvent", false);
                        }

                        if(data.containsKey("marginOfVictoryForTie")) {
                            newEvent.put("marginOfVictoryForTie", data.get("marginOfVictoryForTie"));
                        }

                        if(data.containsKey("matchWinsForTie")) {
                            newEvent.put("matchWinsForTie", data.get("matchWinsForTie"));
                        }

                        // Only a pointer is stored, built from the scorecard's objectId without
                        // fetching the scorecard.
                        if(data.containsKey("scorecard") && data.get("scorecard") != null) {
                            ParseObject scorecardObj = ParseObject.createWithoutData("Scorecard", ((ScoreCard)data.get("scorecard")).objectId);
                            newEvent.put("scorecard", scorecardObj);
                        }

                        if(data.containsKey("scorecardRequired")) {
                            newEvent.put("scorecardRequired", data.get("scorecardRequired"));
                        }

                        // On success the callback gets a FullEvent built from the saved object
                        // itself, so no reload is needed. Any failure, including one from the
                        // location save, reaches the callback with a null event.
                        newEvent.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                if(e == null) {
                                    FullEvent newFullEvent = new FullEvent(newEvent);
                                    callback.done(newFullEvent, null);
                                } else {
                                    callback.done(null, e);
                                }
                            }
                        });
                    } else {
                        callback.done(null, ex);
                    }
                }
            });

        } else {
            // Checked before any save, so a missing key leaves no rows written.
            callback.done(null, new Exception("Incomplete data- required data not given."));
        }
    }

    /**
     * Back-fills a player who joins after rounds have been played. For each round from 1 to
     * currentRound, it makes a finished Pairing at table 0 holding this player alone, plus a Game
     * with result 0. With currentRound 3 that gives three pairings and three games; with 0 both
     * lists are empty.
     */
    public void addLateNewPlayer(final Player newPlayer, final BCPStringCallback callback) {
        ArrayList<ParseObject> pairings = new ArrayList<>();
        ArrayList<ParseObject> games = new ArrayList<>();

        for (int r = 0; r < currentRound; r++) {
            // Each pairing gets a fresh pairingId UUID and isDone true, and points to its game
            // through player1Game.
            ParseObject newPairing = new ParseObject("Pairing");
            newPairing.put("event", this.parseSelf);
            newPairing.put("table", 0);
            newPairing.put("round", r + 1);
            newPairing.put("player1", newPlayer.parseSelf);
            newPairing.put("pairingId", UUID.randomUUID().toString());
            newPairing.put("isDone", true);

            ParseObject newGame = new ParseObject("Game");
            newGame.put("player", newPlayer.parseSelf);
            newGame.put("gameNumber", r + 1);
            // Games get 1 game point when the game system's code is 4 and 0 otherwise. gameSystem
            // must be non-null here.
            if(this.gameSystem.code == 4) {
                newGame.put("gamePoints", 1);
            } else {
                newGame.put("gamePoints", 0);
            }
            // Every game gets its own gameId UUID.
            newGame.put("gameId", UUID.randomUUID().toString());
            newGame.put("gameResult", 0);

            newPairing.put("player1Game", newGame);

            pairings.add(newPairing);
            games.add(newGame);
        }

        // The games are saved before the pairings that point to them, and any failure stops the
        // chain and reports the error.
        ParseObject.saveAllInBackground(games, new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(e != null) {
                    callback.done(null, e);
                } else {
                    ParseObject.saveAllInBackground(pairings, new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            if(e != null) {
                                callback.done(null, e);
                            } else {
                                // For individual events, the cloud function updatePlayerGameRecord
                                // recalculates the player's record. Its result is not awaited, so
                                // "Success" is reported right after the pairings save.
                                if(!teamEvent) {
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("playerId", newPlayer.playerId);
                                    ParseCloud.callFunctionInBackground("updatePlayerGameRecord", params, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object object, com.parse.ParseException e) {}
                                    });
                                }

                                callback.done("Success", null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rewinds the event to the given round. Fields change in memory first; then later-round
     * pairings are detached from the event, AmazonUtil.resetLambdaRound is called, and save()
     * stores the fields. Round 0 marks the event unstarted, and any other round keeps it started.
     * With round 2 on a five-round event, pairings for rounds 3 to 5 are detached and currentRound
     * becomes 2.
     */
    public void resetTournamentToRound(final Context context, final int round, final BCPStringCallback callback) {
        this.currentRound = round;
        this.ended = false;
        // Removing endTime here only takes effect when save() runs at the end of the chain.
        this.parseSelf.remove("endTime");

        this.currentRound = round;
        this.ended = false;
        this.parseSelf.remove("endTime");

        if(round == 0) {
            this.started = false;
        } else {
            this.started = true;
        }

        // For board game events the query targets BCPSeatedPairing, and each detached row keeps
        // its former event pointer under "deleted_event". The Pairing branch below only removes
        // the pointer.
        if(this.boardGameEvent) {

            ParseQuery eventQuery = new ParseQuery("Event");
            eventQuery.whereEqualTo("eventId", this.eventId);

            final ParseQuery query = new ParseQuery("BCPSeatedPairing");
            query.whereMatchesQuery("event", eventQuery);
            // Only rounds strictly after the target are touched, and one query returns at most
            // 10000 rows.
            query.whereGreaterThan("round", round);
            query.setLimit(10000);

            final FullEvent thisEvent = this;

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, com.parse.ParseException e) {
                    if (e != null) {
                        callback.done(null, e);
                        return;
                    }
                    ArrayList<ParseObject> objectList = new ArrayList<ParseObject>();
                    for (int t = 0; t < objects.size(); t++) {
                        objects.get(t).put("deleted_event", objects.get(t).get("event"));
                        objects.get(t).remove("event");
                        objectList.add(objects.get(t));

                        // Linked games also lose their event pointer and are saved in the same
                        // batch as their pairing.
                        if (objects.get(t).containsKey("player1Game")) {
                            ((ParseObject) objects.get(t).get("player1Game")).remove("event");
                            objectList.add((ParseObject) objects.get(t).get("player1Game"));
                        }

                        if (objects.get(t).containsKey("player2Game")) {
                            ((ParseObject) objects.get(t).get("player2Game")).remove("event");
                            objectList.add((ParseObject) objects.get(t).get("player2Game"));
                        }
                    }

                    // Pairings and their games go out in one batch save. An error there stops the
                    // chain before AmazonUtil is called.
                    ParseObject.saveAllInBackground(objectList, new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            if (e != null) {
                                callback.done(null, e);
                                return;
                            }
                            if (e == null) {
                                // The outcome of resetLambdaRound is not checked: save() runs
                                // whatever it reports, and the final callback carries only
                                // save()'s error.
                                AmazonUtil.resetLambdaRound(thisEvent, round, context, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String result, Exception ex) {
                                        thisEvent.save(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String result, Exception ex) {
                                                callback.done("result", ex);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            });

        } else {

            ParseQuery eventQuery = new ParseQuery("Event");
            eventQuery.whereEqualTo("eventId", this.eventId);

            final ParseQuery query = new ParseQuery("Pairing");
            // The games are included so their data comes back with the pairings and they can be
            // changed and saved in one batch.
            query.include("player1Game");
            query.include("player2Game");
            query.whereMatchesQuery("event", eventQuery);
            query.whereGreaterThan("round", round);
            query.setLimit(10000);

            final FullEvent thisEvent = this;

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, com.parse.ParseException e) {
                    if (e != null) {
                        callback.done(null, e);
                        return;
                    }
                    ArrayList<ParseObject> objectList = new ArrayList<ParseObject>();
                    for (int t = 0; t < objects.size(); t++) {
                        objects.get(t).remove("event");
                        objectList.add(objects.get(t));

                        if (objects.get(t).containsKey("player1Game")) {
                            ((ParseObject) objects.get(t).get("player1Game")).remove("event");
                            objectList.add((ParseObject) objects.get(t).get("player1Game"));
                        }

                        if (objects.get(t).containsKey("player2Game")) {
                            ((ParseObject) objects.get(t).get("player2Game")).remove("event");
                            objectList.add((ParseObject) objects.get(t).get("player2Game"));
                        }
                    }

                    ParseObject.saveAllInBackground(objectList, new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            if (e != null) {
                                callback.done(null, e);
                                return;
                            }
                            if (e == null) {

                                // Team events also hold TeamPairing rows for the later rounds.
                                // These are detached the same way, so the AmazonUtil reset runs
                                // only after both batches have saved.
                                if (teamEvent) {

                                    ParseQuery eventQuery = new ParseQuery("Event");
                                    eventQuery.whereEqualTo("eventId", thisEvent.eventId);

                                    final ParseQuery query = new ParseQuery("TeamPairing");
                                    query.include("player1Game");
                                    query.include("player2Game");
                                    query.whereMatchesQuery("event", eventQuery);
                                    query.whereGreaterThan("round", round);
                                    query.setLimit(10000);
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, com.parse.ParseException e) {
                                            if (e != null) {
                                                callback.done(null, e);
                                                return;
                                            }
                                            ArrayList<ParseObject> objectList = new ArrayList<ParseObject>();
                                            for (int t = 0; t < objects.size(); t++) {
                                                objects.get(t).remove("event");
                                                objectList.add(objects.get(t));

                                                if (objects.get(t).containsKey("player1Game")) {
                                                    ((ParseObject) objects.get(t).get("player1Game")).remove("event");
                                                    objectList.add((ParseObject) objects.get(t).get("player1Game"));
                                                }

                                                if (objects.get(t).containsKey("player2Game")) {
                                                    ((ParseObject) objects.get(t).get("player2Game")).remove("event");
                                                    objectList.add((ParseObject) objects.get(t).get("player2Game"));
                                                }
                                            }

                                            ParseObject.saveAllInBackground(objectList, new SaveCallback() {
                                                @Override
                                                public void done(com.parse.ParseException e) {
                                                    if (e != null) {
                                                        callback.done(null, e);
                                                        return;
                                                    }
                                                    if (e == null) {
                                                        AmazonUtil.resetLambdaRound(thisEvent, round, context, new BCPStringCallback<String>() {
                                                            @Override
                                                            public void done(String result, Exception ex) {
                                                                thisEvent.save(new BCPStringCallback<String>() {
                                                                    @Override
                                                                    public void done(String result, Exception ex) {
                                                                        callback.done("result", ex);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    });

                                } else {
                                    // Individual events go straight to the AmazonUtil reset once
                                    // the Pairing batch is saved.
                                    AmazonUtil.resetLambdaRound(thisEvent, round, context, new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String result, Exception ex) {
                                            thisEvent.save(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String result, Exception ex) {
                                                    callback.done("result", ex);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * gameSystem and location must be non-null, since their parseSelf is read. A null scorecard or
     * pricingDict removes that column. A null photoUrl, eventEndDate or softScores leaves the
     * stored value unchanged.
     */
    public void save(final BCPStringCallback callback) {
        // Copies the fields onto parseSelf and saves once. Fields not listed here, such as
        // pointsValue, podRound, teamEvent, sponsored or the mission maps, are not written by this
        // method.
        this.parseSelf.put("name", this.eventName);
        this.parseSelf.put("numberOfRounds", this.numberOfRounds);
        this.parseSelf.put("gameType", this.gameType);
        this.parseSelf.put("started", this.started);
        this.parseSelf.put("enablePasswords", this.passwordsEnabled);
        this.parseSelf.put("passwordlessScoring", this.passwordlessScoring);
        this.parseSelf.put("eventType", this.eventType);
        this.parseSelf.put("eventDate", this.eventDate);
        this.parseSelf.put("gameSystem", this.gameSystem.parseSelf);
        this.parseSelf.put("location", this.location.parseSelf);
        // ended is forced to false while rounds remain. With numberOfRounds 5 and currentRound 3
        // it is cleared; at currentRound 5 it keeps its value.
        if (this.numberOfRounds > this.currentRound)
            this.ended = false;
        this.parseSelf.put("ended", this.ended);
        this.parseSelf.put("currentRound", this.currentRound);
        this.parseSelf.put("eventDate", this.eventDate);
        if(this.eventEndDate != null)
            this.parseSelf.put("eventEndDate", this.eventEndDate);
        this.parseSelf.put("externalUrl", this.externalUrl);
        this.parseSelf.put("eventDescription", this.eventDescription);
        this.parseSelf.put("rankedTables", this.rankedTables);
        this.parseSelf.put("hideLists", this.hideLists);
        this.parseSelf.put("pairByBattlePoints", this.pairByBattlePoints);
        this.parseSelf.put("numTickets", this.numTickets);
        this.parseSelf.put("listsLocked", this.listsLocked);
        // listOptions, pairingMetrics and placingMetrics are written as they are, even when null.
        this.parseSelf.put("listOptions", this.listOptions);
        this.parseSelf.put("hidePlacings", this.hidePlacings);
        this.parseSelf.put("startingTable", this.startingTable);
        if(this.photoUrl != null)
            this.parseSelf.put("photoUrl", this.photoUrl);
        this.parseSelf.put("pairingMetrics", this.pairingMetrics);
        this.parseSelf.put("placingMetrics", this.placingMetrics);
        this.parseSelf.put("marginOfVictoryForTie", this.marginOfVictoryForTie);
        this.parseSelf.put("matchWinsForTie", this.matchWinsForTie);

        if(this.scorecard != null) {
            // Stored as a pointer built from the scorecard's objectId, as createNewEventWithData
            // does.
            ParseObject scorecardObj = ParseObject.createWithoutData("Scorecard", this.scorecard.objectId);
            this.parseSelf.put("scorecard", scorecardObj);
        } else {
            this.parseSelf.remove("scorecard");
        }

        this.parseSelf.put("scorecardRequired", this.scorecardRequired);

        if(this.pricingDict != null) {
            this.parseSelf.put("pricingDict", this.pricingDict);
        } else {
            this.parseSelf.remove("pricingDict");
        }

        this.parseSelf.put("usingOnlineReg", this.usingOnlineReg);

        // The models go through toMap, so the column holds plain maps that the constructor can
        // turn back into models.
        if(this.softScores != null) {
            ArrayList sScores = new ArrayList();

            for(BCPSoftScoreCreationModel model : this.softScores) {
                sScores.add(model.toMap());
            }

            this.parseSelf.put("softScores", sScores);
        }

        // The callback always receives "result"; only the error argument tells success from
        // failure.
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                callback.done("result", e);
            }
        });
    }

    /**
     * Picks missions at random for each round, in memory only. After a successful Player count
     * query for this event, all WHMission rows are fetched and one is drawn per round without
     * repeats until the pool runs out, then the pool is refilled. With three missions and five
     * rounds, rounds 1 to 3 get distinct missions and rounds 4 and 5 draw from a fresh full pool.
     * The result replaces whMissions but is not saved.
     */
    public void initializeWarmachineTournament(final BCPStringCallback callback) {
        ParseQuery playerQuery = new ParseQuery("Player");
        playerQuery.whereEqualTo("event", this.parseSelf);

        final FullEvent finalEvent = this;

        playerQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, com.parse.ParseException e) {
                // A failed count ends the method and passes that error to the callback.
                if (e == null) {
                    ParseQuery query = new ParseQuery("WHMission");
                    // This query sets no limit, so it returns at most the Parse default number of
                    // rows.
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, com.parse.ParseException e) {
                            if (e == null) {
                                HashMap<Integer, WHMission> finMis = new HashMap();
                                ArrayList<ParseObject> misAvail = new ArrayList(list);

                                for (int i = 0; i < numberOfRounds; i++) {
                                    if(misAvail.size() == 0) {
                                        misAvail = new ArrayList(list);
                                    }

                                    // At least one WHMission must exist when numberOfRounds is
                                    // positive, because nextInt(0) throws.
                                    int r = new Random().nextInt(misAvail.size());
                                    WHMission newMission = new WHMission(misAvail.get(r));
                                    misAvail.remove(r);
                                    finMis.put(new Integer(i+1), newMission);
                                }

                                finalEvent.whMissions = finMis;
                                callback.done("Success", null);
                            } else {
                                callback.done(null, e);
                            }
                        }
                    });
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * The fields and columns are set before the save, and a failed save does not restore them in
     * memory.
     */
    public void startTournament(final BCPBoolCallback callback) {
        this.started = true;
        this.currentRound = 1;

        this.parseSelf.put("started", true);
        this.parseSelf.put("currentRound", 1);

        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(e == null) {
                    callback.done(true, e);
                } else {
                    callback.done(false, e);
                }
            }
        });
    }

    /**
     * Delegates to AmazonUtil.endLambdaTournament, which receives the callback directly.
     */
    public void endTournament(Context context, final BCPBoolCallback callback) {
        AmazonUtil.endLambdaTournament(this, context, callback);
    }

    /**
     * Always reports "Status" together with the error from the callback of
     * generateLambdaPairingsForRound.
     */
    public void generateLambdaFirstRoundPairings(Context context, final BCPStringCallback callback) {

        this.generateLambdaPairingsForRound(1, context, new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception ex) {
                callback.done("Status", ex);
            }
        });
    }

    /**
     * Fire-and-forget: the result and any error of the cloud function are ignored.
     */
    public void sendCurrentRoundNotification() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("eventId", this.eventId);
        ParseCloud.callFunctionInBackground("sendPairingsEmailForEvent", params, new FunctionCallback<String>() {
            @Override
            public void done(String object, com.parse.ParseException e) {

            }
        });
    }

    /**
     * Runs the three-step cloud pairing chain for round 1, then asks the cloud function
     * sendPairingsEmailForEvent to email the pairings. The callback gets the pairing error if that
     * step failed, and the email function's error otherwise.
     */
    public void generateFirstRoundPairings(final BCPStringCallback callback) {
        this.generatePairingsForRound(1, new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception ex) {
                if(ex != null) {
                    callback.done("Status", ex);
                    return;
                }
                if(ex == null) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("eventId", eventId);
                    ParseCloud.callFunctionInBackground("sendPairingsEmailForEvent", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, com.parse.ParseException e) {
                            callback.done("Status", e);
                        }
                    });
                }
            }
        });
    }

    public void generateLambdaPairingsForRound(int round, Context context, BCPStringCallback callback) {
        AmazonUtil.generateLambdaPairings(this, round, context, callback);
    }

    /**
     * Calls updateAllPlayerGameRecordsForEvent, updateAllPlayersStrengthOfScheduleForEvent and
     * generatePairingsForEvent one after another. Each starts only after the previous one
     * succeeded, and the first error ends the chain. Each call sends only eventId.
     */
    public void generatePairingsForRound(int round, final BCPStringCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("eventId", this.eventId);

        ParseCloud.callFunctionInBackground("updateAllPlayerGameRecordsForEvent", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, com.parse.ParseException e) {
                if (e != null) {
                    callback.done("status", e);
                    return;
                }

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("eventId", eventId);

                ParseCloud.callFunctionInBackground("updateAllPlayersStrengthOfScheduleForEvent", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, com.parse.ParseException e) {
                        if (e != null) {
                            callback.done("status", e);
                            return;
                        }

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("eventId", eventId);

                        ParseCloud.callFunctionInBackground("generatePairingsForEvent", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, com.parse.ParseException e) {
                                callback.done("status", e);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The cloud function exportEventRoster receives the email and eventId. The callback gets
     * "result" together with any error.
     */
    public void exportRosterWithEmailAddress(String email, final BCPStringCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("eventId", this.eventId);

        ParseCloud.callFunctionInBackground("exportEventRoster", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, com.parse.ParseException e) {
                callback.done("result", e);
            }
        });
    }

    /**
     * Follows the same pattern as the roster export, using the cloud function exportEventResults.
     */
    public void exportPlacingsWithEmailAddress(String email, final BCPStringCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("eventId", this.eventId);

        ParseCloud.callFunctionInBackground("exportEventResults", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, com.parse.ParseException e) {
                callback.done("result", e);
            }
        });
    }

    /**
     * Unlike most calls here, it sends the Parse objectId of both the event and the token, not the
     * eventId UUID.
     */
    public void submitToRankingsWithToken(BCPLeagueToken token, final BCPStringCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("eventId", this.parseSelf.getObjectId());
        params.put("tokenId", token.parseSelf.getObjectId());

        ParseCloud.callFunctionInBackground("submitToLeague", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, com.parse.ParseException e) {
                callback.done("Result", e);
            }
        });
    }

    /**
     * Stores the new timer for roundNumber in roundTimers, replacing any entry for that round. It
     * then rewrites the whole "roundTimers" column from every entry and saves. Each written round
     * holds only startTime, endTime and timerLength, so any pause state other rounds had in the
     * column is dropped.
     */
    public void setupTimerWithStartTime(Date startTime, Date endTime, int timerLength, int roundNumber, final BCPStringCallback callback) {
        // Dates are written with the same pattern that the constructor and observeTimerForRound
        // parse.
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        // roundTimers is null on an event read without that column, so it is created on first use.
        if(this.roundTimers == null) {
            this.roundTimers = new HashMap<Integer, HashMap<String, Object>>();
        }

        HashMap<String, Object> thisHash = new HashMap<String, Object>();
        thisHash.put("startTime", startTime);
        thisHash.put("endTime", endTime);
        thisHash.put("timerLength", timerLength);

        this.roundTimers.put(roundNumber, thisHash);

        HashMap<String, Object> roundTimerHash = new HashMap<String, Object>();
        // Keys become strings, so round 3 is stored under "3", the form the constructor parses
        // back. Every entry needs non-null startTime and endTime, because formatting a null Date
        // throws before anything is saved.
        Iterator it = this.roundTimers.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry thisHashPair = (Map.Entry)it.next();
            HashMap mVal = (HashMap)thisHashPair.getValue();

            HashMap<String, Object> rDict = new HashMap<String, Object>();

            rDict.put("startTime", rfc3339.format((Date)mVal.get("startTime")));
            rDict.put("endTime", rfc3339.format((Date)mVal.get("endTime")));
            rDict.put("timerLength", mVal.get("timerLength"));

            roundTimerHash.put(thisHashPair.getKey().toString(), rDict);
        }

        this.parseSelf.put("roundTimers", roundTimerHash);

        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                callback.done("status", e);
            }
        });
    }

    /**
     * Marks roundNumber as paused by rewriting the whole column; roundTimers itself is not
     * changed. If the round has no entry, the method returns without calling the callback.
     */
    public void pauseTimerForRound(int roundNumber, final BCPStringCallback<String> callback) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        // A null map is replaced by an empty one, which then fails the lookup below and ends the
        // call.
        if(this.roundTimers == null) {
            this.roundTimers = new HashMap<Integer, HashMap<String, Object>>();
        }

        if (!this.roundTimers.containsKey(roundNumber))
            return;

        HashMap<String, Object> roundTimerHash = new HashMap<String, Object>();
        Iterator it = this.roundTimers.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry thisHashPair = (Map.Entry)it.next();
            HashMap mVal = (HashMap)thisHashPair.getValue();

            HashMap<String, Object> rDict = new HashMap<String, Object>();

            rDict.put("startTime", rfc3339.format((Date)mVal.get("startTime")));
            rDict.put("endTime", rfc3339.format((Date)mVal.get("endTime")));

            if (mVal.containsKey("timerLength")) {
                rDict.put("timerLength", mVal.get("timerLength"));
            }

            // For the paused round, the remaining time is endTime minus now, truncated to whole
            // seconds. An end 90.7 seconds away stores 90, and an end already past stores a
            // negative number.
            if((Integer)thisHashPair.getKey() == roundNumber) {
                rDict.put("timerPaused", true);

                Date currDate = Calendar.getInstance().getTime();

                // Remaining time in seconds
                rDict.put("pausedTimeRemaining", new Long((((Date)mVal.get("endTime")).getTime() - currDate.getTime()) / 1000).intValue());
            } else {
                // Other rounds carry over whatever pause state observeTimerForRound last copied
                // into memory.
                if(mVal.containsKey("timerPaused"))
                    rDict.put("timerPaused", mVal.get("timerPaused"));

                if(mVal.containsKey("pausedTimeRemaining")) {
                    rDict.put("pausedTimeRemaining", mVal.get("pausedTimeRemaining"));
                }
            }

            roundTimerHash.put(thisHashPair.getKey().toString(), rDict);
        }

        this.parseSelf.put("roundTimers", roundTimerHash);

        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                callback.done("status", e);
            }
        });
    }

    /**
     * Resumes roundNumber by writing a new endTime of now plus the stored pausedTimeRemaining,
     * with timerPaused set to false, then rewrites the whole column. An unknown round returns
     * without calling the callback.
     */
    public void resumeTimerForRound(int roundNumber, final BCPStringCallback<String> callback) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        if(this.roundTimers == null) {
            this.roundTimers = new HashMap<Integer, HashMap<String, Object>>();
        }

        if (!this.roundTimers.containsKey(roundNumber))
            return;

        HashMap<String, Object> roundTimerHash = new HashMap<String, Object>();
        Iterator it = this.roundTimers.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry thisHashPair = (Map.Entry)it.next();
            HashMap mVal = (HashMap)thisHashPair.getValue();

            HashMap<String, Object> rDict = new HashMap<String, Object>();

            rDict.put("startTime", rfc3339.format((Date)mVal.get("startTime")));

            if (mVal.containsKey("timerLength")) {
                rDict.put("timerLength", mVal.get("timerLength"));
            }

            // The cast to Integer unboxes the key, so round numbers are compared by value.
            if((Integer)thisHashPair.getKey() == roundNumber) {


                Calendar endTime = Calendar.getInstance();

                // pausedTimeRemaining reaches memory through observeTimerForRound, where Firebase
                // supplies whole numbers as Long, hence the cast. With 90 stored, the new end is
                // 90 seconds from now; without the key, the new end is now.
                endTime.add(Calendar.SECOND, mVal.containsKey("pausedTimeRemaining") ? ((Long)mVal.get("pausedTimeRemaining")).intValue() : 0);

                rDict.put("endTime", rfc3339.format(endTime.getTime()));
                rDict.put("timerPaused", false);
                // Only the in-memory entry loses pausedTimeRemaining. Its endTime in memory keeps
                // the old value until the next observation.
                if(mVal.containsKey("pausedTimeRemaining"))
                    mVal.remove("pausedTimeRemaining");

            } else {

                rDict.put("endTime", rfc3339.format((Date)mVal.get("endTime")));

                if(mVal.containsKey("timerPaused"))
                    rDict.put("timerPaused", mVal.get("timerPaused"));

                if(mVal.containsKey("pausedTimeRemaining")) {
                    rDict.put("pausedTimeRemaining", mVal.get("pausedTimeRemaining"));
                }
            }

            roundTimerHash.put(thisHashPair.getKey().toString(), rDict);
        }

        this.parseSelf.put("roundTimers", roundTimerHash);

        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                callback.done("status", e);
            }
        });
    }

    /**
     * Attaches a Firebase listener to BCPEventTimers/<eventId>/<roundNumber>. On each change it
     * converts the node into the roundTimers shape, replaces that round's entry and passes the map
     * to the callback. Keys missing from the node are left out of the map, and a date that does
     * not parse is stored as null.
     */
    public void observeTimerForRound(int roundNumber, final BCPHashMapCallback<HashMap> callback) {
        ValueEventListener thisListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    HashMap<String, Object> dict = new HashMap<>();

                    SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

                    // A node that does not exist gives a null map here. The exception from reading
                    // it, like one from a null roundTimers below, reaches the callback as an error
                    // through the outer catch.
                    HashMap dSnap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Object>>(){});

                    if(dSnap.containsKey("endTime")) {
                        Date date = null;
                        try {
                            date = rfc3339.parse((String)dSnap.get("endTime"));
                            dict.put("endTime", date);
                        } catch(Exception ex) {
                            dict.put("endTime", null);
                        }
                    }

                    if(dSnap.containsKey("startTime")) {
                        Date sDate = null;
                        try {
                            sDate = rfc3339.parse((String)dSnap.get("startTime"));
                            dict.put("startTime", sDate);
                        } catch(Exception ex) {
                            dict.put("startTime", null);
                        }
                    }

                    if(dSnap.containsKey("timerLength")) {
                        dict.put("timerLength", dSnap.get("timerLength"));
                    }

                    if(dSnap.containsKey("timerPaused")) {
                        dict.put("timerPaused", dSnap.get("timerPaused"));
                    }

                    if(dSnap.containsKey("pausedTimeRemaining")) {
                        dict.put("pausedTimeRemaining", dSnap.get("pausedTimeRemaining"));

                    }

                    // This round's entry is replaced, so any value that other methods set in
                    // memory is overwritten by the server's copy.
                    roundTimers.put(new Integer(roundNumber), dict);

                    callback.done(dict, null);
                } catch (Exception ex) {
                    callback.done(null, ex);
                }

            }

            // A cancelled listener reports nothing to the callback.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Registering under an existing key returns the old listener, which is detached first, so
        // each event and round has one active listener.
        ValueEventListener previousListener = listeners.put(eventId + "_" + new Integer(roundNumber).toString(), thisListener);
        if (previousListener != null) {
            FirebaseDatabase.getInstance().getReference().child("BCPEventTimers").child(eventId).child(new Integer(roundNumber).toString()).removeEventListener(previousListener);
        }

        // The listener stays attached until unobserveAllTimers removes it or the same round is
        // observed again, and it fires once at once with the current value.
        FirebaseDatabase.getInstance().getReference().child("BCPEventTimers").child(eventId).child(new Integer(roundNumber).toString()).addValueEventListener(thisListener);
    }

    /**
     * Detaches and forgets every listener that observeTimerForRound registered, across all events.
     */
    public static void unobserveAllTimers() {
        Iterator i = listeners.entrySet().iterator();

        while(i.hasNext()) {
            Map.Entry pair = (Map.Entry)i.next();

            // The key splits back into the eventId and the round, the two path parts used when the
            // listener was added.
            String[] idSplits = ((String) pair.getKey()).split("_");

            FirebaseDatabase.getInstance().getReference().child("BCPEventTimers").child(idSplits[0]).child(idSplits[1]).removeEventListener((ValueEventListener) pair.getValue());
            
            i.remove(); // avoids a ConcurrentModificationException
        }
    }

    /**
     * Loads the events whose parentEvent points to this one and that still have an owner, so rows
     * unlinked by delete() are left out. Only location and gameSystem are included before each row
     * goes through the constructor.
     */
    public void loadAllSubEvents(final BCPArrayCallback<ArrayList> callback) {

        final ParseQuery eventQuery = new ParseQuery("Event");
        eventQuery.whereEqualTo("parentEvent", this.parseSelf);
        eventQuery.whereExists("owner");
        eventQuery.include("location");
        eventQuery.include("gameSystem");

        eventQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, com.parse.ParseException e) {
                if (e == null) {
                    ArrayList<FullEvent> events = new ArrayList<>();

                    for (int n = 0; n < list.size(); n++)
                    {
                        events.add(new FullEvent(list.get(n)));
                    }

                    callback.done(events, null);
                }
                else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * email is optional and left out of the parameters when null. The cloud function
     * sendWERUploadRequest gets eventId either way.
     */
    public void sendWERUploadNotification(String email, final BCPStringCallback<String> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (email != null) {
            params.put("email", email);
        }
        params.put("eventId", this.eventId);

        ParseCloud.callFunctionInBackground("sendWERUploadRequest", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, com.parse.ParseException e) {
                callback.done("result", e);
            }
        });
    }

    /**
     * Sends the same parameters as sendWERUploadNotification, to the cloud function sendWERFile.
     */
    public void sendWERFile(String email, final BCPStringCallback<String> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(email != null)
            params.put("email", email);
        params.put("eventId", this.eventId);

        ParseCloud.callFunctionInBackground("sendWERFile", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, com.parse.ParseException e) {
                callback.done("result", e);
            }
        });
    }

    /**
     * Delegates to AmazonUtil.updateSoftScores, passing this event.
     */
    public void updatePlayerSoftScores(Context c, final BCPStringCallback<String> callback)  {

        AmazonUtil.updateSoftScores(this, c, callback);
    }

    /**
     * Posts the event's Parse objectId and the round as JSON to the pairings-html endpoint under
     * TOApplication.eventApiUrl, then returns the response text through the callback.
     */
    public void generatePairingsForPrinting(int forRound, final Context context, final BCPStringCallback<String> callback) {
        JSONObject postData = new JSONObject();

        try {
            // Uses the Parse objectId, not the eventId UUID.
            postData.put("eventId", this.parseSelf.getObjectId());
            postData.put("round", forRound);
        } catch (JSONException er) {

        }

        StringEntity se = null;

        try {
            se = new StringEntity(postData.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));

            String url = "";
            // devVersion picks the /dev or /prod stage path on the same base URL.
            if (TOApplication.devVersion == true) {
                url = TOApplication.eventApiUrl + "/dev/pairings-html";
            } else {
                url = TOApplication.eventApiUrl + "/prod/pairings-html";
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("x-api-key", TOApplication.k);
            client.post(context, url, se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String result = new String(responseBody);

                    // Drops the first and last character, so a quoted body "abc" yields abc.
                    // Escape sequences inside are left as sent, and a body shorter than two
                    // characters makes substring throw.
                    callback.done(result.substring(1, result.length() - 1), null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // called when the request fails
                    callback.done(null, new Exception(error.getMessage()));
                }
            });
        } catch (UnsupportedEncodingException er) {

        }


    }

    /**
     * Sends the same request as generatePairingsForPrinting, but to the pairing-slips-html path.
     */
    public void generatePairingsSlips(int forRound, final Context context, final BCPStringCallback<String> callback) {
        JSONObject postData = new JSONObject();

        try {
            // Uses the Parse objectId and round, as the printing request does.
            postData.put("eventId", this.parseSelf.getObjectId());
            postData.put("round", forRound);
        } catch (JSONException er) {

        }

        StringEntity se = null;

        try {
            se = new StringEntity(postData.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));

            String url = "";
            if (TOApplication.devVersion == true) {
                url = TOApplication.eventApiUrl + "/dev/pairing-slips-html";
            } else {
                url = TOApplication.eventApiUrl + "/prod/pairing-slips-html";
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("x-api-key", TOApplication.k);
            client.post(context, url, se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);

                    // Strips the outer characters of the body in the same way as the printing
                    // request.
                    callback.done(result.substring(1, result.length() - 1), null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // called when the request fails
                    callback.done(null, new Exception(error.getMessage()));
                }
            });
        } catch (UnsupportedEncodingException er) {

        }


    }
}
