/*
 * Wraps a Parse "TeamPlayer" record: a team in an event, with its captain, the salted hash of a
 * captain password, standing values and its member Player records. teamPlayerWithParseObject
 * builds instances for the three load queries, while createNewTeamPlayer saves a new record and
 * hands back the raw re-fetched ParseObject. The mutators change a field and then call save, which
 * copies name, captain, players, the two flags and, only after a password change, salt and hash
 * onto parseSelf before saving in the background. Creating, checking and changing a password share
 * one scheme: HMAC-SHA256 of the password keyed with a 64-character random salt, stored as
 * lowercase hex.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;


import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TeamPlayer {
    public String name;
    public User teamCaptain;
    /**
     * Hex HMAC of the captain password; private, and written to parseSelf only when
     * passwordHasChanged is set.
     */
    private String teamCaptainPasswordHash;
    /**
     * Key for that HMAC; the code here always generates it as 64 characters from LETTERS.
     */
    private String teamCaptainPasswordSalt;
    public double battlePoints;
    public double swissPoints;
    public double ITCBonusPoints;
    public double strengthOfSchedule;
    public double whArmyPoints;
    public double whControlPoints;
    public double marginOfVictory;
    public double mfSwissPoints;
    public double mfStrengthOfSchedule;
    public boolean dropped;
    public boolean checkedIn;
    public ArrayList<Player> players;
    /**
     * Backing Parse record; save and delete write to it, so it must be non-null before either is
     * called.
     */
    public ParseObject parseSelf;

    /**
     * Set by changeTeamCaptainPassword and cleared by save once salt and hash have been copied
     * onto parseSelf.
     */
    private boolean passwordHasChanged = false;

    public TeamPlayer( String name, User teamCaptain, String teamCaptainPasswordHash, String teamCaptainPasswordSalt,
                       double battlePoints, double swissPoints, double ITCBonusPoints,
                       double strengthOfSchedule, double whArmyPoints, double whControlPoints,
                       double marginOfVictory, double mfSwissPoints, double mfStrengthOfSchedule,
                       boolean dropped, boolean checkedIn, ArrayList<Player> players, ParseObject parseSelf) {

        this.name = name;
        this.teamCaptain = teamCaptain;
        this.teamCaptainPasswordHash = teamCaptainPasswordHash;
        this.teamCaptainPasswordSalt = teamCaptainPasswordSalt;
        this.battlePoints = battlePoints;
        this.swissPoints = swissPoints;
        this.ITCBonusPoints = ITCBonusPoints;
        this.strengthOfSchedule = strengthOfSchedule;
        this.whArmyPoints = whArmyPoints;
        this.whControlPoints = whControlPoints;
        this.marginOfVictory = marginOfVictory;
        this.mfSwissPoints = mfSwissPoints;
        this.mfStrengthOfSchedule = mfStrengthOfSchedule;
        this.dropped = dropped;
        this.checkedIn = checkedIn;
        this.players = players;
        this.parseSelf = parseSelf;
    }

    /**
     * Returns null for null input. A missing "players" array gives an empty list and missing
     * "dropped" or "checkedIn" give false; the remaining fields go through the Support getters,
     * and the record itself becomes parseSelf.
     */
    public static TeamPlayer teamPlayerWithParseObject(ParseObject object) {

        if ( object == null ) {
            return null;
        }

        ArrayList<Player> players = new ArrayList<>();
        if ( object.containsKey("players") ) {
            ArrayList<ParseObject> playerObjects = (ArrayList<ParseObject>)object.get("players");
            for ( int index = 0; index < playerObjects.size(); index++) {
                players.add( new Player( playerObjects.get(index) ) );
            }
        }

        boolean dropped = false;
        if ( object.containsKey("dropped") ) {
            dropped = object.getBoolean("dropped");
        }
        boolean checkedIn = false;
        if ( object.containsKey("checkedIn") ) {
            checkedIn = object.getBoolean("checkedIn");
        }

        TeamPlayer teamPlayer = new TeamPlayer(
                Support.getString(object, "name"),
                new User( object.getParseObject("teamCaptain") ),
                Support.getString(object, "captainPasswordHash"),
                Support.getString(object, "captainPasswordSalt"),
                Support.getDouble(object, "battlePoints"),
                Support.getDouble(object, "swissPoints"),
                Support.getDouble(object, "ITCBonusPoints"),
                Support.getDouble(object, "strengthOfSchedule"),
                Support.getDouble(object, "whArmyPoints"),
                Support.getDouble(object, "whControlPoints"),
                Support.getDouble(object, "marginOfVictory"),
                Support.getDouble(object, "mfSwissPoints"),
                Support.getDouble(object, "mfStrengthOfSchedule"),
                dropped,
                checkedIn,
                players,
                object
        );
        return teamPlayer;
    }

    public static void createNewTeamPlayer(String name, User teamCaptain, String captainPassword, FullEvent event, final boolean checkedIn, final BCPParseObjectCallback<ParseObject> callback) {

        // The salt is generated first because the hash is keyed with it; both are stored so
        // passwordIsValid can recompute the same hash later.
        final String passwordSalt = randomStringWithLength(64);
        final String passwordHash = sha256HashForValue(passwordSalt, captainPassword);

        final ParseObject newPlayer = ParseObject.create("TeamPlayer");
        newPlayer.put("name", name);
        newPlayer.put("teamCaptain", teamCaptain.parseSelf);
        newPlayer.put("captainPasswordHash", passwordHash);
        newPlayer.put("captainPasswordSalt", passwordSalt);
        newPlayer.put("players", new ArrayList<ParseObject>());
        newPlayer.put("event", event.parseSelf);
        newPlayer.put("checkedIn", checkedIn);
        newPlayer.put("dropped", false);
        newPlayer.put("swissPoints", 0);
        newPlayer.put("battlePoints", 0);
        newPlayer.put("ITCBonusPoints", 0);
        newPlayer.put("strengthOfSchedule", 0);
        newPlayer.put("WHArmyPoints", 0);
        newPlayer.put("WHControlPoints", 0);
        newPlayer.put("mfSwissPoints", 0);
        newPlayer.put("mfStrengthOfSchedule", 0);
        newPlayer.put("marginOfVictory", 0);
        // After a successful save the record is fetched again by its new objectId with teamCaptain
        // included; the callback receives either (object, null) or (null, exception), never both.
        newPlayer.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    callback.done(null, e);
                } else {
                    ParseQuery<ParseObject> query = new ParseQuery<>("TeamPlayer");
                    query.include("teamCaptain");

                    query.getInBackground(newPlayer.getObjectId(), new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e != null) {
                                callback.done(null, e);
                            } else {
                                callback.done(object, null);
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * drop, unDrop, checkIn and unCheckIn change the local field before saving; if the save fails,
     * the local field keeps the new value.
     */
    public void drop(BCPStringCallback<String> callback) {
        this.dropped = true;
        this.save(callback);
    }

    public void unDrop(BCPStringCallback<String> callback) {
        this.dropped = false;
        this.save(callback);
    }

    public void checkIn(BCPStringCallback<String> callback) {
        this.checkedIn = true;
        this.save(callback);
    }

    public void unCheckIn(BCPStringCallback<String> callback) {
        this.checkedIn = false;
        this.save(callback);
    }

    /**
     * The player is appended locally; save then writes the whole players array, built from each
     * Player's parseSelf.
     */
    public void addPlayer( Player player, BCPStringCallback<String> callback ) {
        this.players.add(player);
        this.save(callback);
    }

    /**
     * Does not destroy the record: it removes the "event" pointer and saves, so the two
     * event-based loaders no longer match it, while loadTeamPlayerForId still can.
     */
    public void delete(final BCPStringCallback<String> callback) {
        this.parseSelf.remove("event");
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done("status", e);
            }
        });
    }

    /**
     * The team is saved without the player first, and the Player record is deleted only after that
     * save succeeds, so a failed team save leaves the Player record in place.
     */
    public void deletePlayer(final Player p, final BCPStringCallback<String> callback) {
        this.players.remove(p);

        this.save(new BCPStringCallback<String>() {
            @Override
            public void done(String object, Exception e) {
                if (e != null) {
                    callback.done("status", e);
                    return;
                }
                p.delete(new BCPStringCallback<String>() {
                    @Override
                    public void done(String object, Exception e) {
                        callback.done("status", e);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the players array from each member's parseSelf on every call; the callback always
     * gets "status" together with the save exception, or null on success.
     */
    public void save(final BCPStringCallback<String> callback) {
        ArrayList<ParseObject> updatedPlayers = new ArrayList<>();
        for (int ndx = 0; ndx < players.size(); ndx++) {
            updatedPlayers.add(players.get(ndx).parseSelf);
        }
        parseSelf.put("name", name);
        parseSelf.put("teamCaptain", teamCaptain.parseSelf);
        parseSelf.put("players", updatedPlayers);
        // The flag is cleared as soon as the values are copied, before the background save
        // completes.
        if ( passwordHasChanged ) {
            parseSelf.put("captainPasswordSalt", teamCaptainPasswordSalt);
            parseSelf.put("captainPasswordHash", teamCaptainPasswordHash);
            passwordHasChanged = false;
        }
        parseSelf.put("dropped", dropped);
        parseSelf.put("checkedIn", checkedIn);
        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done("status", e);
            }
        });
    }

    /**
     * Matching on objectId yields at most one TeamPlayer; the result list holds TeamPlayer objects
     * despite the raw ArrayList type.
     */
    public static void loadTeamPlayerForId(final String id, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TeamPlayer");
        query.whereEqualTo("objectId", id);
        query.setLimit(1000);
        query.include("teamCaptain");
        query.include("event");
        query.include("players.user");
        query.include("players.event");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if ( e == null ) {
                    ArrayList<TeamPlayer> teamPlayers = new ArrayList<>();
                    for ( int ndx = 0; ndx < objects.size(); ndx++ ) {
                        teamPlayers.add( TeamPlayer.teamPlayerWithParseObject( objects.get( ndx ) ));
                    }
                    callback.done(teamPlayers, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Needs a logged-in user, otherwise the callback gets a session exception and no query runs.
     * Matches teams whose captain is the current user and whose event has the given eventId, using
     * a subquery on "Event".
     */
    public static void loadTeamPlayerForEventIdAndUserCaptain(final String eventId, final BCPArrayCallback<ArrayList> callback) {
        if ( User.getCurrentUser() != null && User.getCurrentUser().parseSelf != null ) {
            ParseQuery<ParseObject> event = ParseQuery.getQuery("Event");
            event.whereEqualTo("eventId", eventId);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("TeamPlayer");
            query.whereEqualTo("teamCaptain", User.getCurrentUser().parseSelf);
            query.whereMatchesQuery("event", event);
            query.setLimit(1000);
            query.include("teamCaptain");
            query.include("event");
            query.include("players.user");
            query.include("players.event");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if ( e == null ) {
                        ArrayList<TeamPlayer> teamPlayers = new ArrayList<>();
                        for ( int ndx = 0; ndx < objects.size(); ndx++ ) {
                            teamPlayers.add( TeamPlayer.teamPlayerWithParseObject( objects.get( ndx ) ));
                        }
                        callback.done(teamPlayers, null);
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        } else {
            callback.done(null, new Exception("Your session has expired, please log in again."));
        }
    }

    /**
     * Matches teams in the given event whose players array contains a Player record for the
     * current user in that same event, so it finds teams the user plays in rather than captains.
     */
    public static void loadTeamPlayerForEventIdAndUser(final String eventId, final BCPArrayCallback<ArrayList> callback) {
        if ( User.getCurrentUser() != null && User.getCurrentUser().parseSelf != null ) {
            ParseQuery<ParseObject> event = ParseQuery.getQuery("Event");
            event.whereEqualTo("eventId", eventId);

            ParseQuery<ParseObject> playerQuery = ParseQuery.getQuery("Player");
            playerQuery.whereEqualTo("user", User.getCurrentUser().parseSelf);
            playerQuery.whereMatchesQuery("event", event);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("TeamPlayer");
            query.whereMatchesQuery("event", event);
            query.whereMatchesQuery("players", playerQuery);
            query.setLimit(1000);
            query.include("teamCaptain");
            query.include("event");
            query.include("players.user");
            query.include("players.event");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if ( e == null ) {
                        ArrayList<TeamPlayer> teamPlayers = new ArrayList<>();
                        for ( int ndx = 0; ndx < objects.size(); ndx++ ) {
                            teamPlayers.add( TeamPlayer.teamPlayerWithParseObject( objects.get( ndx ) ));
                        }
                        callback.done(teamPlayers, null);
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        } else {
            callback.done(null, new Exception("Your session has expired, please log in again."));
        }
    }

    /**
     * A null attempt is rejected outright; otherwise the HMAC is recomputed with the stored salt,
     * the same way sha256HashForValue does it, and the hex strings are compared with equals.
     */
    public boolean passwordIsValid(String passwordAttempt) {
        if ( passwordAttempt == null ) {
            return false;
        } else {
            byte[] hashedAttempt = null;
            // Get an HmacSHA256 instance keyed with the stored salt
            Mac mac = null;
            try {
                mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(this.teamCaptainPasswordSalt.getBytes(), "HmacSHA1"));

                // signing, using platform's default character encoding
                hashedAttempt = mac.doFinal(passwordAttempt.getBytes());
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            }

            String hash = bin2hex(hashedAttempt);

            return this.teamCaptainPasswordHash.equals(hash);
        }
    }

    /**
     * BigInteger(1, data) reads the bytes as a positive number and the width of two digits per
     * byte keeps leading zeros: bytes {0x00, 0x0f} format with "%04x" to "000f".
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length*2) + "x", new BigInteger(1, data));
    }

    /**
     * Computes the same HMAC-SHA256 hex as passwordIsValid, so a hash stored by
     * createNewTeamPlayer verifies against the same password.
     */
    public static String sha256HashForValue(String salt, String value) {
        byte[] hashedAttempt = null;
        // Get an HmacSHA256 instance keyed with the salt
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt.getBytes(), "HmacSHA1"));

            // signing, using platform's default character encoding
            hashedAttempt = mac.doFinal(value.getBytes());
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
        }

        return bin2hex(hashedAttempt);
    }

    /**
     * Each change draws a fresh salt and recomputes the hash, then sets passwordHasChanged so that
     * save persists both; the local fields keep the new values even if the save fails.
     */
    public void changeTeamCaptainPassword(String newPassword, BCPStringCallback<String> callback) {
        teamCaptainPasswordSalt = TeamPlayer.randomStringWithLength(64);

        byte[] hashedAttempt = null;
        // Get an HmacSHA256 instance keyed with the new salt
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(teamCaptainPasswordSalt.getBytes(), "HmacSHA1"));

            // signing, using platform's default character encoding
            hashedAttempt = mac.doFinal(newPassword.getBytes());
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
        }

        teamCaptainPasswordHash = bin2hex(hashedAttempt);
        passwordHasChanged = true;
        this.save(callback);
    }

    /**
     * 62 characters: lowercase, uppercase and digits.
     */
    public static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Each character is drawn independently with SecureRandom.nextInt(62) as an index into
     * LETTERS; a length of 0 returns "".
     */
    public static String randomStringWithLength(int length) {
        SecureRandom r = new SecureRandom();

        String string = "";
        for (int index = 0; index < length; index++) {
            string += (LETTERS.charAt(r.nextInt(LETTERS.length())));
        }

        return string;
    }
}
