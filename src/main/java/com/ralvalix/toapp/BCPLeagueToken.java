/*
 * Wraps a BCPLeagueToken record from Parse as plain fields and provides the asynchronous
 * operations on such tokens. The constructor flattens a token object, plus its included league,
 * the league's game system and the event, into strings and dates. The two static loaders run Parse
 * queries that include those related objects so the constructor has their fields to read.
 * createNewTokenWithLeagueId makes a token with a random six-character code and pending status,
 * validateTokenCode finds one by code, and associateWithEventId ties one to an event and the
 * current user by writing back through parseSelf. Each query or save reports through a callback
 * when it completes instead of returning a value.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BCPLeagueToken {

    public Date createdAt;
    public String leagueId;
    public String leagueName;
    public String tokenCode;
    /**
     * Raw status string from the record; createNewTokenWithLeagueId writes pending for new tokens.
     */
    public String status;
    public Date leagueStartDate;
    public String emailAddress;
    /**
     * Stays null unless the league has a gameSystem key; associateWithEventId compares its code
     * with the event's.
     */
    public BCPGameSystem gameSystem;
    public String eventName;
    public Date eventDate;
    /**
     * Set only when the object has both an event and a user key, because the user is read inside
     * the event branch.
     */
    public String userId;
    /**
     * Backing Parse object; stays null when the constructor gets null, and associateWithEventId
     * mutates and saves it.
     */
    public ParseObject parseSelf;


    /**
     * The top-level code, email and status fall back to "" when absent or unreadable. League and
     * event strings get the same fallback only when those objects are present, and stay null
     * otherwise; dates fall back to null. A null object leaves every field null.
     */
    public BCPLeagueToken(ParseObject object){
        if (object != null) {
            if (object.containsKey("code")) {
                try {
                    this.tokenCode = object.getString("code");
                } catch (Exception e) {
                    this.tokenCode = "";
                }
            } else {
                this.tokenCode = "";
            }
            if (object.containsKey("email")) {
                try {
                    this.emailAddress = object.getString("email");
                } catch (Exception e) {
                    this.emailAddress = "";
                }
            } else {
                this.emailAddress = "";
            }
            if (object.containsKey("status")) {
                try {
                    this.status = object.getString("status");
                } catch (Exception e) {
                    this.status = "";
                }
            } else {
                this.status = "";
            }

            this.createdAt = object.getCreatedAt();

            if (object.containsKey("league")) {

                // The league fields read below are filled because both queries in this class
                // include league and league.gameSystem.
                ParseObject parseLeague = object.getParseObject("league");
                this.leagueId = parseLeague.getObjectId();

                if (parseLeague.containsKey("name")) {
                    try {
                        this.leagueName = parseLeague.getString("name");
                    } catch (Exception e) {
                        this.leagueName = "";
                    }
                } else {
                    this.leagueName = "";
                }
                if (parseLeague.containsKey("startDate")) {
                    try {
                        this.leagueStartDate = parseLeague.getDate("startDate");
                    } catch (Exception e) {
                        this.leagueStartDate = null;
                    }
                } else {
                    this.leagueStartDate = null;
                }
                if (parseLeague.containsKey("gameSystem")) {
                    // The nested game system object comes from the league.gameSystem include in
                    // the queries.
                    this.gameSystem = new BCPGameSystem(parseLeague.getParseObject("gameSystem"));
                }
            }

            if (object.containsKey("event")) {

                ParseObject parseEvent = object.getParseObject("event");

                if (parseEvent.containsKey("name")) {
                    try {
                        this.eventName = parseEvent.getString("name");
                    } catch (Exception e) {
                        this.eventName = "";
                    }
                } else {
                    this.eventName = "";
                }

                if (parseEvent.containsKey("eventDate")) {
                    try {
                        this.eventDate = parseEvent.getDate("eventDate");
                    } catch (Exception e) {
                        this.eventDate = null;
                    }
                } else {
                    this.eventDate = null;
                }

                // This check sits inside the event branch, so a token with a user but no event
                // keeps userId null.
                if (object.containsKey("user")) {
                    ParseObject user = object.getParseObject("user");
                    this.userId = user.getObjectId();
                }

            }

            this.parseSelf = object;
        }
    }

    /**
     * Finds every token whose user pointer is the current user, including event, league and the
     * league's game system for the constructor. On error the callback gets an empty list with the
     * error, not null. A signed-in user is required, since its parseSelf is read while building
     * the query.
     */
    public static void loadTokensForCurrentUser(final BCPArrayCallback callback) {

        ParseQuery<ParseObject> query = new ParseQuery<>("BCPLeagueToken");

        query.whereEqualTo("user", User.getCurrentUser().parseSelf);
        query.include("event");
        query.include("league");
        query.include("league.gameSystem");

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List parseObjects, ParseException e) {
                if (e == null) {
                    ArrayList<BCPLeagueToken> result = new ArrayList<>();
                    for (int i = 0; i < parseObjects.size(); i++) {
                        BCPLeagueToken token = new BCPLeagueToken((ParseObject) parseObjects.get(i));
                        result.add(token);
                    }
                    callback.done(result, null);
                } else {
                    callback.done(new ArrayList(), e);
                }
            }

        });
    }

    /**
     * Looks up tokens by exact code, and only the first returned match becomes the token, so with
     * duplicate codes the server's order decides which one is used. An empty result reaches the
     * callback as a null token with a No tokens found. exception.
     */
    public static void validateTokenCode(String codeString, final BCPLeagueTokenCallback callback) {

        ParseQuery<ParseObject> query = new ParseQuery<>("BCPLeagueToken");

        query.setLimit(10000);

        query.whereEqualTo("code", codeString);
        query.include("league");
        query.include("league.gameSystem");
        query.include("event");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list.size() > 0 && list.get(0) != null) {
                        BCPLeagueToken token = new BCPLeagueToken(list.get(0));
                        callback.done(token, null);
                    } else {
                        callback.done(null, new Exception("No tokens found."));
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });

    }

    /**
     * Fetches the event by id with its game system. Only when that system's code equals this
     * token's gameSystem.code does it put the event and current user on parseSelf and save it. It
     * requires gameSystem and parseSelf to be set, which means a token built from a non-null
     * object whose league had a game system. Success reports true, and every failure reports null
     * with an exception.
     */
    public void associateWithEventId(String currentEventId, final BCPBoolCallback callback) {

        ParseQuery<ParseObject> query = new ParseQuery<>("Event");
        query.include("gameSystem");

        // The user check runs before the fetch starts, so a missing user fails without a network
        // call.
        if (User.getCurrentUser() == null) {
            callback.done(null, new Exception("User not found"));
            return;
        }

        query.getInBackground(currentEventId, new GetCallback<ParseObject>() {
            public void done(ParseObject event, ParseException e) {
                if (e == null) {
                    if (event != null) {
                        // Codes are compared as ints. For example, event code 3 against token code
                        // 3 proceeds, while 3 against 5 ends with the mismatch exception.
                        if (event.getParseObject("gameSystem").getInt("code") == gameSystem.code) {
                            // Both puts change parseSelf locally before the save, so they remain
                            // on the object even if the save fails.
                            parseSelf.put("event", event);
                            parseSelf.put("user", User.getCurrentUser().parseSelf);
                            parseSelf.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        callback.done(true, null);
                                    } else {
                                        callback.done(null, e);
                                    }
                                }
                            });
                        } else {
                            callback.done(null, new Exception("Game System of token does not match event"));
                        }
                    } else {
                        callback.done(null, new Exception("No event found"));
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Fetches the league, then the event, then saves a new pending token. The callback gets ""
     * with the error if the league fetch fails, "Error" if the event load or the save fails, and
     * "Success" after a successful save.
     */
    public static void createNewTokenWithLeagueId(String leagueId, final String eventId, final BCPStringCallback<String> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("BCPLeague");
        query.include("gameSystem");

        query.getInBackground(leagueId, new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                // Returning here keeps the event load and the save from running without a league
                // object.
                if (e != null) {
                    callback.done("", e);
                    return;
                }

                FullEvent.loadEventWithObjectId(eventId, new BCPFullEventCallback<FullEvent>() {
                    @Override
                    public void done(FullEvent event, Exception e) {
                        if (e == null) {
                            // Create a new pending token object.
                            ParseObject newToken = ParseObject.create("BCPLeagueToken");
                            // Six characters over 36 symbols allow 36^6 = 2,176,782,336 possible
                            // codes.
                            newToken.put("code", randomStringWithLength(6));
                            newToken.put("league", object);
                            newToken.put("user",User.getCurrentUser().parseSelf);
                            newToken.put("status", "pending");
                            newToken.put("valid", true);
                            newToken.put("email", User.getCurrentUser().email);
                            // hobby is copied from the league object as it is, whatever its type.
                            newToken.put("hobby", object.get("hobby"));

                            // The event pointer is set only when an event id was given; with null,
                            // the token is saved without an event.
                            if (eventId != null) {
                                newToken.put("event", event.parseSelf);
                            }

                            newToken.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        callback.done("Success", null);
                                    } else {
                                        callback.done("Error", e);
                                    }
                                }
                            });
                        } else {
                            callback.done("Error", e);
                        }
                    }});
            }
        });
    }

    /**
     * Builds a string of len characters, each drawn independently from the uppercase letters and
     * digits; a len of zero or less yields an empty string.
     */
    public static String randomStringWithLength(int len) {

        StringBuilder sb = new StringBuilder();

        // Token codes grant access, so use a cryptographically strong source.
        Random rnd = new SecureRandom();

        // The index below scales nextFloat, which lies in [0, 1), by this length of 36 and
        // truncates, so a draw of 0.5 gives index 18, the letter S.
        String validCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

        // Loop and pick a character. Possible that dupes occur but that's okay.
        while (sb.length() < len) {

            // Pick a random character
            char c = validCharacters.charAt((int) (rnd.nextFloat() * validCharacters.length()));
            sb.append(c);

        }

        return sb.toString();
    }

}
