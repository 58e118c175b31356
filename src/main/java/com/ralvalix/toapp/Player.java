/*
 * Wraps a stored Player record in a local object whose constructor copies names, team, army, list
 * text, event, score totals and soft scores out of the record and its linked team, army, event and
 * user objects. Static helpers look players up by object id, player id or the current user and
 * event, or create one through the "savePlayerInfoForEvent" cloud function. Instance methods
 * change local fields and then push them back through that same cloud function in save(), or write
 * straight to the kept parseSelf object. Passwords are stored as a salt plus a hex HMAC-SHA256
 * digest keyed by that salt. Every remote call runs in the background and reports its outcome only
 * through the callback passed in.
 */
package com.ralvalix.toapp;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Players sort with dropped ones first, then by the user's first name, then last name, so
 * compareTo needs a non-null user on both sides.
 */
public class Player implements Comparable<Player> {

    public User user;
    public String firstName;
    public String lastName;
    public String teamName;
    /**
     * Stays the empty string when the record has no "playerId", because a final field must be set
     * on both branches of the constructor.
     */
    public final String playerId;
    public String email;
    public String eventId;
    public String armyId;
    public String armyName;
    public String armyList;
    public String armyListFeedbackHtml;
    public String armyListHtml;
    public String armyListText;
    /**
     * Hex string produced by sha256HashForValue with passwordSalt as the key; passwordIsValid
     * checks typed passwords against it.
     */
    public String passwordHash;
    /**
     * Set by changePassword and cleared after a successful save(); only while it is true does
     * save() send the salt and hash pair.
     */
    public boolean passwordHasChanged = false;
    /**
     * Read from the record and replaced by changePassword; it is the HMAC key for both hashing and
     * checking.
     */
    private String passwordSalt;
    public boolean checkedIn;
    public String systemId;
    public boolean dropped;
    /**
     * Built from the "event" pointer, so its fields are complete only when that pointer was
     * fetched, as the load queries do with include("event").
     */
    public FullEvent event;

    /**
     * Score totals are stored as numbers and truncated toward zero here; for example a stored 12.7
     * becomes 12.
     */
    public final int battlePoints;
    public final int swissPoints;
    public final int ITCBonusPoints;
    public final int strengthOfSchedule;
    public final int whArmyPoints;
    public final int whControlPoints;

    /**
     * Keyed by each entry's scoreId, so two stored entries with the same id leave only the later
     * one.
     */
    public HashMap<String, BCPSoftScoreEntryModel> softScores;

    public String listStatus;

    /**
     * The record this player was built from; saveList, delete and saveSoftScores write to it and
     * save it directly, and unDropPlayer uses it as a pointer in new pairings and games.
     */
    public final ParseObject parseSelf;

    /**
     * Reads each field only when its key is present, so a record without linked objects still
     * yields a player whose missing strings stay null.
     */
    public Player(ParseObject player) {
        // The team name comes from the linked team object, so it stays null unless that pointer is
        // included in the query or already fetched.
        if (player.containsKey("team") && player.getParseObject("team").containsKey("name")) {
            teamName = player.getParseObject("team").getString("name");
        }

        if (player.containsKey("army")) {
            if (player.getParseObject("army").containsKey("name")) {
                armyName = player.getParseObject("army").getString("name");
            }
            {
             // The army's object id is taken whenever an army pointer exists, even when the army's
             // name is not available.
             armyId = player.getParseObject("army").getObjectId();
            }
        }
        // The list status lives on a separate linked list object, not on the player record.
        if (player.containsKey("armyListObject")) {
            listStatus = Support.getString(player.getParseObject("armyListObject"), "listStatus");
        }

        armyList = Support.getString(player, "armyList");
        armyListText = Support.getString(player, "armyListText");
        armyListFeedbackHtml = Support.getString(player, "listFeedbackHTML");
        armyListHtml = Support.getString(player, "armyListHTML");

        // eventId is taken from the linked event, not from the player record itself.
        if (player.containsKey("event")) {
            event = new FullEvent(player.getParseObject("event"));
            if (player.getParseObject("event").containsKey("eventId")) {
                eventId = player.getParseObject("event").getString("eventId");
            }
        }

        // First name, last name and, further down, email are copied from the linked user, so a
        // player without a user keeps them null.
        if (player.containsKey("user")) {
            user = new User((ParseUser) player.get("user"));
            this.firstName = this.user.firstName;
            this.lastName = this.user.lastName;
        }
        // The else branch assigns "" so playerId, which is final, is set on every path.
        if (player.containsKey("playerId")) this.playerId = player.getString("playerId");
        else {
            this.playerId = "";
        }
        if (player.containsKey("systemId")) this.systemId = player.getString("systemId");

        //TODO - armyList set to a string here from parseObject, do we want a list object or state?
        this.dropped = player.getBoolean("dropped");
        this.passwordHash = Support.getString(player, "passwordHash");
        this.passwordSalt = Support.getString(player, "passwordSalt");

        // Each Double is built from Support.getDouble and narrowed with intValue, which drops the
        // fractional part.
        this.battlePoints = new Double(Support.getDouble(player, "battlePoints")).intValue();
        this.swissPoints = new Double(Support.getDouble(player, "swissPoints")).intValue();
        this.ITCBonusPoints = new Double(Support.getDouble(player, "ITCBonusPoints")).intValue();
        this.strengthOfSchedule = new Double(Support.getDouble(player, "strengthOfSchedule")).intValue();
        this.whArmyPoints = new Double(Support.getDouble(player, "whArmyPoints")).intValue();
        this.whControlPoints = new Double(Support.getDouble(player, "whControlPoints")).intValue();

        this.checkedIn = player.getBoolean("checkedIn");

        // Email is copied only after the user was read above; with no user it stays null.
        if (user != null) {
            this.email = user.email;
        }

        this.softScores = new HashMap<>();

        // Stored soft scores are a list of maps, and each map becomes one entry model carrying
        // this player's full name and player id.
        if (player.containsKey("softScores")) {
            try {
                // If the stored value is not a list of maps, the cast or loop throws and the outer
                // catch resets softScores to an empty map.
                for (HashMap map : (ArrayList<HashMap>) player.get("softScores")) {

                    try {
                        // An entry that fails to build is skipped silently by the inner catch, so
                        // the rest of the entries are still loaded.
                        BCPSoftScoreEntryModel scoreEntry = new BCPSoftScoreEntryModel(map, this.getFullName(), this.playerId);
                        softScores.put(scoreEntry.scoreId, new BCPSoftScoreEntryModel(map, this.getFullName(), this.playerId));
                    } catch (Exception ignoredEntry) {
                    }
                }
            } catch (Exception ignored) {
                softScores = new HashMap<>();
            }
        }

        this.parseSelf = player;
    }

    /**
     * Returns null for a null record instead of throwing; every loader below goes through this
     * method.
     */
    public static Player playerWithParseObject(ParseObject object) {
        if (object == null) {
            return null;
        }

        Player newPlayer = new Player(object);

        return newPlayer;
    }

    /**
     * With no email the cloud function is called at once; with an email, an existing player for
     * that user email and event is returned if one is found, and otherwise the cloud function
     * creates one. Either way the callback gets exactly one of a player or an error.
     */
    public static void createNewPlayer(final String firstName, final String lastName, final String email, final String armyName, final String teamName, final String password, final String eventId, final String systemId, final String systemIdKey, final boolean checkedIn, final BCPPlayerCallback callback) {
        //create a new player (or reuse the existing one for this email and event) and send it back in a callback block

        if (email == null || email.equals("")) {
            // Without an email there is no user to match on, so the parameters carry only names,
            // army, event and check-in state.
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("eventId", eventId);
            parameters.put("firstName", firstName);
            parameters.put("lastName", lastName);
            parameters.put("armyName", armyName);
            // The cloud function takes the inverse flag, so checkedIn true is sent as notCheckedIn
            // false.
            parameters.put("notCheckedIn", checkedIn ? false : true);

            if (password != null) {
                // A fresh 64-character salt is made for each new password, and only the salt and
                // its HMAC digest are sent, never the plain password.
                String randomSalt = randomStringWithLength(64);
                HashMap hashPair = new HashMap();
                hashPair.put("salt", randomSalt);
                hashPair.put("hash", Player.sha256HashForValue(randomSalt, password));
                parameters.put("password", hashPair);
            }

            if (teamName != null) {
                parameters.put("teamName", teamName);
            }

            // systemIdKey is sent only together with systemId; a key given without an id is
            // dropped.
            if (systemId != null) {
                parameters.put("systemId", systemId);
                parameters.put("systemIdKey", systemIdKey);
            }

            // On success the returned record is wrapped with playerWithParseObject before it is
            // handed to the callback.
            ParseCloud.callFunctionInBackground("savePlayerInfoForEvent", parameters, new FunctionCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        callback.done(playerWithParseObject(parseObject), null);
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        } else {
            // The player query is joined to the event by eventId and to the user by email through
            // two inner queries, so one background find answers both conditions.
            ParseQuery<ParseObject> parseEventsQuery = new ParseQuery<>("Event");
            parseEventsQuery.whereEqualTo("eventId", eventId);

            ParseQuery<ParseUser> parseUsersQuery = ParseUser.getQuery();
            parseUsersQuery.whereEqualTo("email", email);

            ParseQuery<ParseObject> parsePlayersQuery = new ParseQuery<>("Player");
            parsePlayersQuery.whereMatchesQuery("user", parseUsersQuery);
            parsePlayersQuery.whereMatchesQuery("event", parseEventsQuery);

            parsePlayersQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e != null) {
                        callback.done(null, e);
                        return;
                    }
                    // An empty result means this email has no player in this event yet, so the
                    // same create path as above runs, now with the email included.
                    if (list.size() == 0) {
                        HashMap<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put("eventId", eventId);
                        parameters.put("firstName", firstName);
                        parameters.put("lastName", lastName);
                        parameters.put("armyName", armyName);
                        parameters.put("email", email);
                        parameters.put("notCheckedIn", checkedIn ? false : true);

                        if (password != null) {
                            String randomSalt = randomStringWithLength(64);
                            HashMap hashPair = new HashMap();
                            hashPair.put("salt", randomSalt);
                            hashPair.put("hash", Player.sha256HashForValue(randomSalt, password));
                            parameters.put("password", hashPair);
                        }

                        if (teamName != null) {
                            parameters.put("teamName", teamName);
                        }

                        if (systemId != null) {
                            parameters.put("systemId", systemId);
                            parameters.put("systemIdKey", systemIdKey);
                        }

                        ParseCloud.callFunctionInBackground("savePlayerInfoForEvent", parameters, new FunctionCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException theException) {
                                if (theException == null) {
                                    callback.done(playerWithParseObject(parseObject), null);
                                } else {
                                    callback.done(null, theException);
                                }
                            }
                        });
                    } else {
                        // When several players match, the first returned one is used.
                        callback.done(playerWithParseObject(list.get(0)), null);
                    }
                }
            });
        }
    }

    /**
     * Success is reported only when exactly one record matches; zero or several matches give
     * done(null, null), with no player and no error.
     */
    public static void loadPlayerForObjectId(final String objectId, final BCPPlayerCallback<Player> callback) {
        ParseQuery<ParseObject> parsePlayersQuery = ParseQuery.getQuery("Player");
        parsePlayersQuery.whereEqualTo("objectId", objectId);
        // The included pointers are fetched along with the player, so the constructor can read
        // team name, army name, user names and event fields.
        parsePlayersQuery.include("team");
        parsePlayersQuery.include("user");
        parsePlayersQuery.include("army");
        parsePlayersQuery.include("event");

        parsePlayersQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list != null && list.size() == 1) {
                        Player result = playerWithParseObject(list.get(0));
                        callback.done(result, null);
                    } else {
                        callback.done(null, null);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Same lookup and result rules as loadPlayerForObjectId, matched on the "playerId" field
     * instead of the object id.
     */
    public static void loadPlayerForPlayerId(final String playerId, final BCPPlayerCallback<Player> callback) {
        ParseQuery<ParseObject> parsePlayersQuery = ParseQuery.getQuery("Player");
        parsePlayersQuery.whereEqualTo("playerId", playerId);
        parsePlayersQuery.include("team");
        parsePlayersQuery.include("user");
        parsePlayersQuery.include("army");
        parsePlayersQuery.include("event");

        parsePlayersQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list != null && list.size() == 1) {
                        Player result = playerWithParseObject(list.get(0));
                        callback.done(result, null);
                    } else {
                        callback.done(null, null);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Returns, through an array callback, every player record that links the signed-in user to the
     * event with the given eventId; an empty list means the user has no player in that event.
     */
    public static void loadPlayerForEventIdAndUser(String eventId, final BCPArrayCallback<ArrayList> callback) {
        final User user = User.getCurrentUser();
        // A current user without a backing record is treated as an expired session, and the query
        // is not run.
        if (user.parseSelf == null) {
            callback.done(null, new Exception("Your session has expired, please log in again."));
            return;
        }

        ParseQuery<ParseObject> parseEventsQuery = ParseQuery.getQuery("Event");
        parseEventsQuery.whereEqualTo("eventId", eventId);

        ParseQuery<ParseObject> parsePlayersQuery = ParseQuery.getQuery("Player");
        parsePlayersQuery.whereEqualTo("user", user.parseSelf);
        parsePlayersQuery.whereMatchesQuery("event", parseEventsQuery);

        // Raises the result cap to 1000 rows so the default limit does not cut the list short.
        parsePlayersQuery.setLimit(1000);

        parsePlayersQuery.include("team");
        parsePlayersQuery.include("user");
        parsePlayersQuery.include("army");
        parsePlayersQuery.include("event");

        parsePlayersQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> list, ParseException e) {

                // Each record is wrapped in order; the list is returned even when it is empty.
                if (e == null) {
                    //create the list of players to return
                    ArrayList<Player> listToReturn = new ArrayList<>();

                    for (int i = 0; i < list.size(); i++) {
                        Player parsePlayer = Player.playerWithParseObject(list.get(i));
                        listToReturn.add(parsePlayer);
                    }

                    callback.done(listToReturn, null);
                    return;
                }
                callback.done(null, e);
            }
        });
    }

    /**
     * Writes the list fields straight onto parseSelf and saves it; when armyList is null or empty
     * nothing is saved and the callback is not called.
     */
    public void saveList(final BCPStringCallback<String> callback) {
        if (armyList != null && !armyList.equals("")) {
            parseSelf.put("armyList", armyList);
            if (armyListText != null) {
                parseSelf.put("armyListText", armyListText);
            }
            parseSelf.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        callback.done("Success", null);
                        return;
                    }
                    callback.done(null, e);
                }
            });
        }
    }

    /**
     * Sends this player's editable fields to the "savePlayerInfoForEvent" cloud function, keyed by
     * playerId and eventId; on success the callback gets (null, null), not the updated player.
     */
    public void save(final BCPPlayerCallback<Player> callback) {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("firstName", firstName);
        parameters.put("lastName", lastName);
        parameters.put("playerId", playerId);
        parameters.put("dropped", dropped);

        // Email is sent only if it is non-empty and contains "@", so a blank or malformed value
        // leaves the stored email as it is.
        if (email != null && !email.equals("") && email.contains("@")) {
            parameters.put("email", email);
        }

        if (armyName != null) {
            parameters.put("armyName", armyName);
        }

        // The salt and hash are sent only after changePassword ran, so ordinary saves do not
        // resend password data.
        if (passwordHasChanged) {
            HashMap hashPair = new HashMap();
            hashPair.put("salt", passwordSalt);
            hashPair.put("hash", passwordHash);
            parameters.put("password", hashPair);
        }

        // A null or empty team name sends "noTeam" true instead of a team name.
        if (this.teamName != null && !this.teamName.equals("")) {
            parameters.put("teamName", teamName);
        } else {
            parameters.put("noTeam", true);
        }

        if (!this.checkedIn) {
            parameters.put("notCheckedIn", true);
        } else {
            parameters.put("notCheckedIn", false);
        }

        parameters.put("eventId", eventId);

        ParseCloud.callFunctionInBackground("savePlayerInfoForEvent", parameters, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    // The flag is cleared only on success, so after a failed save the next save()
                    // sends the password pair again.
                    passwordHasChanged = false;
                    callback.done(null, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Builds the name from the linked user, not from the firstName and lastName fields, so edits
     * to those fields do not show here.
     */
    public String getFullName() {
        if (user != null) {
            return user.firstName + " " + user.lastName;
        } else {
            return "Player not found.";
        }
    }

    /**
     * Gives the first name plus the last name's first letter, for example "Abc Def" gives "Abc D";
     * with an empty last name only the first name is returned.
     */
    public String getShortHand() {
        if (user.lastName.length() > 0) {
            return user.firstName + " " + user.lastName.substring(0, 1);
        }

        return user.firstName;
    }

    /**
     * Looks up an army by its lowercased name, so the match ignores case, and creates and saves a
     * new one when none is found.
     */
    public static void getArmyForName(final String army, final BCPParseObjectCallback<ParseObject> callback) {
        //see if there is an army
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Army");
        parseQuery.whereEqualTo("searchName", army.toLowerCase());
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list.size() != 0) {
                        callback.done(list.get(0), null);
                        return;
                    }
                    // The new army keeps the name as given for display and the lowercased copy in
                    // searchName for later lookups.
                    final ParseObject newArmy = ParseObject.create("Army");
                    newArmy.put("name", army);
                    newArmy.put("searchName", army.toLowerCase());
                    newArmy.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                callback.done(newArmy, null);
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
     * Same find-or-create by lowercased name as getArmyForName, but for teams.
     */
    public static void getTeamForName(final String team, final BCPParseObjectCallback<ParseObject> callback) {
        if (team != null && !team.equals("")) {
            //see if there is a team
            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Team");
            parseQuery.whereEqualTo("searchName", team.toLowerCase());
            parseQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        if (list.size() != 0) {
                            callback.done(list.get(0), null);
                        } else {
                            final ParseObject newTeam = ParseObject.create("Team");
                            newTeam.put("name", team);
                            newTeam.put("searchName", team.toLowerCase());
                            newTeam.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        callback.done(newTeam, null);
                                    } else {
                                        callback.done(null, e);
                                    }
                                }
                            });
                        }
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        } else {
            // A null or empty team name is not an error: the callback gets neither a team nor an
            // exception.
            callback.done(null, null);
        }
    }

    /**
     * Returns the user's first name, last name and the team name, each on its own tab-indented
     * line; it needs a non-null user.
     */
    public String description() {
        String stringToReturn = "\n\t" + this.user.firstName + "\n\t" + this.user.lastName + "\n\t" + this.teamName + "\n";

        return stringToReturn;
    }

    @Override
    public int compareTo(Player another) {

        // Two players with the same dropped state tie at 0; otherwise the dropped one gets -1,
        // which puts dropped players first in ascending order.
        int tableCompare = (this.dropped && another.dropped) || (!this.dropped && !another.dropped) ? 0 : this.dropped ? -1 : 1;

        if (tableCompare == 0) {

            // Name ordering uses String.compareTo, so it is case-sensitive and puts uppercase
            // letters before lowercase ones.
            tableCompare = this.user.firstName.compareTo(another.user.firstName);

            if (tableCompare == 0) {
                tableCompare = this.user.lastName.compareTo(another.user.lastName);
            }
        }

        return tableCompare;
    }

    /**
     * Rehashes the given password with the stored salt and compares the hex result to the stored
     * hash; a null or empty password, or a null stored hash, is rejected before any hashing.
     */
    public boolean passwordIsValid(String password) {
        if (password == null || this.passwordHash == null) {
            return false;
        }

        if (password.equals("")) {
            return false;
        }

        byte[] digest = null;

        try {
            // The same steps as sha256HashForValue, repeated here with the instance's salt, so
            // both must stay in step for stored hashes to match.
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(this.passwordSalt.getBytes(), "HmacSHA1");
            mac.init(secret);
            digest = mac.doFinal(password.getBytes());
        } catch (NoSuchAlgorithmException | InvalidKeyException ignored) {
        }

        // The hash is compared as lowercase hex, which is the form bin2hex writes.
        String hash = bin2hex(digest);
        return this.passwordHash.equals(hash);
    }

    /**
     * Formats the bytes as an unsigned number in lowercase hex, zero-padded to two digits per
     * byte; for example {0x0A, 0x01} is 2561, written with "%04x" as "0a01", so a leading zero
     * byte is kept.
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /**
     * Only changes local state; the new salt and hash reach the server on the next save(), which
     * sends them because passwordHasChanged is true.
     */
    public void changePassword(String newPassword) {
        String randomSalt = randomStringWithLength(64);
        passwordSalt = randomSalt;
        passwordHash = sha256HashForValue(randomSalt, newPassword);

        passwordHasChanged = true;
    }

    /**
     * Computes an HMAC-SHA256 over the password's bytes with the salt's bytes as the key and
     * returns it as hex.
     */
    public static String sha256HashForValue(String salt, String password) {
        byte[] digest = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(salt.getBytes(), "HmacSHA1");
            mac.init(secret);
            digest = mac.doFinal(password.getBytes());
        } catch (NoSuchAlgorithmException | InvalidKeyException ignored) {

        }
        return bin2hex(digest);
    }

    /**
     * Holds 62 letters and digits, the alphabet used for generated salts.
     */
    public static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Each character is drawn on its own from a SecureRandom across the 62 symbols in LETTERS; a
     * len of 0 or less returns "".
     */
    public static String randomStringWithLength(int len) {
        Random rnd = new SecureRandom();

        String toReturn = "";
        for (int i = 0; i < len; i++) {
            toReturn += LETTERS.charAt(rnd.nextInt(LETTERS.length()));
        }
        return toReturn;
    }

    public boolean isEqualTo(Player player) {

        // Players are equal by playerId alone, so two players without a stored playerId, both "",
        // count as equal.
        return this.playerId.equals(player.playerId);
    }

    /**
     * Sets dropped and saves; the callback always gets "Finished", plus the save error or null.
     */
    public void drop(final BCPStringCallback<String> callback) {
        dropped = true;
        this.save(new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player player, Exception e) {
                callback.done("Finished", e);
            }
        });
    }

    /**
     * Clears dropped and saves, then adds bye pairings for the rounds of the current event that
     * the player has no pairing for, and finally asks the server to update the player's game
     * record.
     */
    public void unDropPlayer(final BCPStringCallback<String> callback) {
        dropped = false;
        save(new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player player, Exception e) {
                if (e != null) {
                    callback.done(null, e);
                } else {

                    // add byes for any rounds the player has no pairing for
                    ParseQuery<ParseObject> player1 = new ParseQuery<ParseObject>("Pairing");
                    // Pairings are counted where this player is either player1 or player2, each
                    // limited to the event held in RosterContent.currentEvent.
                    player1.whereEqualTo("player1", parseSelf);
                    ParseQuery<ParseObject> parseEventsQuery = new ParseQuery<>("Event");
                    parseEventsQuery.whereMatches("eventId", RosterContent.currentEvent.eventId);
                    player1.whereMatchesQuery("event", parseEventsQuery);

                    ParseQuery<ParseObject> player2 = new ParseQuery<ParseObject>("Pairing");
                    player2.whereEqualTo("player2", parseSelf);
                    parseEventsQuery = new ParseQuery<>("Event");
                    parseEventsQuery.whereMatches("eventId", RosterContent.currentEvent.eventId);
                    player2.whereMatchesQuery("event", parseEventsQuery);

                    ArrayList<ParseQuery<ParseObject>> playerQueries = new ArrayList<>();
                    playerQueries.add(player1);
                    playerQueries.add(player2);

                    // The or-query joins both sides, so the count is the number of pairings the
                    // player already has in this event.
                    ParseQuery playersPairings = ParseQuery.or(playerQueries);

                    // The count is taken as the number of rounds already covered, and the loop
                    // below fills every round from count + 1 up to the event's current round.
                    playersPairings.countInBackground(new CountCallback() {
                        @Override
                        public void done(int count, ParseException e) {
                            if (e != null) {
                                callback.done(null, e);
                            } else {
                                final ArrayList<ParseObject> latePlayerPairings = new ArrayList<>();
                                final ArrayList<ParseObject> gameObjects = new ArrayList<>();

                                // Example: a count of 1 and a currentRound of 4 create byes for
                                // rounds 2, 3 and 4; with a count at or above the current round
                                // the lists stay empty.
                                while (count < RosterContent.currentEvent.currentRound) {
                                    ParseObject latePlayerPairing = new ParseObject("Pairing");
                                    latePlayerPairing.put("table", 0);
                                    // Each bye sits at table 0 with only player1 set and a random
                                    // UUID as its pairing id.
                                    latePlayerPairing.put("round", count + 1);
                                    latePlayerPairing.put("player1", parseSelf);
                                    latePlayerPairing.put("pairingId", java.util.UUID.randomUUID().toString());
                                    latePlayerPairing.put("event", RosterContent.currentEvent.parseSelf);

                                    // Rounds before the current one are marked done and given a
                                    // zero-point Game with gameResult 0; the current round's bye
                                    // stays open with no game.
                                    if (count < RosterContent.currentEvent.currentRound - 1) {
                                        latePlayerPairing.put("isDone", true);
                                        ParseObject playerGame = new ParseObject("Game");
                                        playerGame.put("player", parseSelf);
                                        playerGame.put("gameNumber", count + 1);
                                        playerGame.put("gamePoints", 0);
                                        playerGame.put("gameId", java.util.UUID.randomUUID().toString());
                                        playerGame.put("gameResult", 0);
                                        latePlayerPairing.put("player1Game", playerGame);

                                        gameObjects.add(playerGame);
                                    }

                                    latePlayerPairings.add(latePlayerPairing);

                                    count++;
                                }

                                // Games are saved before the pairings that point to them, and an
                                // error at either step stops the chain and goes to the callback.
                                ParseObject.saveAllInBackground(gameObjects, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            callback.done(null, e);
                                        } else {
                                            ParseObject.saveAllInBackground(latePlayerPairings, new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        callback.done(null, e);
                                                        return;
                                                    }

                                                    HashMap<String, Object> parameters = new HashMap<String, Object>();
                                                    parameters.put("playerId", playerId);

                                                    // The record update is not waited for; its result is
                                                    // ignored and success is reported right away.
                                                    ParseCloud.callFunctionInBackground("updatePlayerGameRecord", parameters, new FunctionCallback<String>() {
                                                        @Override
                                                        public void done(String s, ParseException e) {
                                                            // we don't need to care for anything on this call back, this should be silent
                                                        }
                                                    });

                                                    callback.done("Success", null);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    public void delete(final BCPStringCallback<String> callback) {
        // Only unlinks the player from its event and saves; the player record itself is kept.
        parseSelf.remove("event");
        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done("Finished", e);
            }
        });
    }

    /**
     * Sets checkedIn and saves; the callback always gets "Finished", plus the save error or null.
     */
    public void checkIn(final BCPStringCallback<String> callback) {
        checkedIn = true;
        this.save(new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player player, Exception e) {
                callback.done("Finished", e);
            }
        });
    }

    public void undoCheckIn(final BCPStringCallback<String> callback) {
        checkedIn = false;
        // The password fields are removed from the local parseSelf; save() below sends its own
        // parameter map and does not save parseSelf.
        parseSelf.remove("passwordHash");
        parseSelf.remove("passwordSalt");
        this.save(new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player player, Exception e) {
                callback.done("Finished", e);
            }
        });
    }

    /**
     * Asks the "sendListUploadEmail" cloud function to act for this playerId; the callback gets
     * (null, null) on success, or the error.
     */
    public void sendListUploadEmail(final BCPStringCallback<String> callback) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("playerId", this.playerId);

        ParseCloud.callFunctionInBackground("sendListUploadEmail", parameters, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    callback.done(null, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Turns each soft score into a map with toMap and writes the whole list to parseSelf as
     * "softScores"; the callback gets the playerId and the save error or null.
     */
    public void saveSoftScores(final BCPStringCallback<String> callback) {
        ArrayList<HashMap> serializedScores = new ArrayList<>();
        for (Iterator<java.util.Map.Entry<String, BCPSoftScoreEntryModel>> it = softScores.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<String, BCPSoftScoreEntryModel> score = it.next();

            serializedScores.add(score.getValue().toMap());

            // Each entry is removed through the iterator as it is written out, which avoids a
            // ConcurrentModificationException but leaves softScores empty after this call.
            it.remove();
        }

        // The list replaces the stored "softScores" value as a whole instead of merging into it.
        parseSelf.put("softScores", serializedScores);

        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done(playerId, e);
            }
        });
    }
}
