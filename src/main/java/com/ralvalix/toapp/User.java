/*
 * Wraps a Parse user account with cached profile fields and offers asynchronous sign-in, sign-up,
 * password, profile-save and lookup operations. A static currentUser holds the signed-in User:
 * signInWithEmail and createNewUserWithEmail set it, logOut clears it, and screens read it through
 * getCurrentUser. Instance methods write the cached fields back to the wrapped ParseUser in
 * parseSelf, or reload them from the server. Server calls run in the background and report only
 * through the supplied callback, usually with "Success!" and a null error on success.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class User {
    public String email;
    public String firstName;
    public String lastName;
    /**
     * Names of Team objects that contain this user. Both constructors start it empty, and only
     * getUserForEmail fills it.
     */
    public ArrayList<String> teams;
    /**
     * Stays null until loadAvailableGameStores assigns a list to the current user.
     */
    public ArrayList<BCPGameStore> gameStores;
    /**
     * Set only by getUserForEmail, from a user field named after the requested key.
     */
    public String systemId;
    public boolean subscribed;
    public int storePoints;

    /**
     * The Parse record that save, changePassword, saveFirebaseToken and the queries act on. It is
     * final, so a User always wraps the same ParseUser.
     */
    public final ParseUser parseSelf;

    /**
     * Replaces the process-wide signed-in user that getCurrentUser returns. Passing null means
     * nobody is signed in.
     */
    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * Builds the object from explicit values without reading parseSelf, so the fields can differ
     * from the stored record until save or refresh. systemId and gameStores stay null.
     */
    public User(String email, String firstName, String lastName, boolean subscribed, int storePoints, ParseUser parseSelf) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.parseSelf = parseSelf;
        this.teams = new ArrayList<String>();
        this.subscribed = subscribed;
        this.storePoints = storePoints;
    }

    public void addTeam(String teamName) {
        this.teams.add(teamName);
    }

    public void removeTeam(String teamName) {
        // Removes only the first equal name, and does nothing if the name is absent.
        this.teams.remove(teamName);
    }

    /**
     * Copies profile fields from a stored user and defaults each missing key to an empty string,
     * false or 0. The argument must really be a ParseUser, or the cast below throws
     * ClassCastException.
     */
    public User(ParseObject parseUser) {
        if (parseUser.containsKey("username")) this.email = parseUser.getString("username");
        else this.email = "";

        if (parseUser.containsKey("firstName")) this.firstName = parseUser.getString("firstName");
        else this.firstName = "";

        if (parseUser.containsKey("lastName")) this.lastName = parseUser.getString("lastName");
        else this.lastName = "";

        this.parseSelf = (ParseUser) parseUser;

        if (parseUser.containsKey("subscribed")) this.subscribed = parseUser.getBoolean("subscribed");
        else this.subscribed = false;

        if (parseUser.containsKey("storePoints")) this.storePoints = parseUser.getInt("storePoints");
        else this.storePoints = 0;

        this.teams = new ArrayList<String>();
    }

    public static void signInWithEmail(String email, String password, final BCPStringCallback<String> callback) {
        final String finalEmail = email.toLowerCase();
        ParseUser.logInInBackground(finalEmail, password, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    ParseUser parseUser = (ParseUser) user;
                    // Parse's getBoolean yields false for a missing key, so an account without an
                    // active flag is treated as inactive.
                    Boolean active = parseUser.getBoolean("active");
                    if (active) {
                        // The User keeps the lower-cased email and takes the other fields straight
                        // from the returned record.
                        User u = new User(finalEmail,parseUser.getString("firstName"), parseUser.getString("lastName"), parseUser.getBoolean("subscribed"), parseUser.getInt("storePoints"), parseUser);
                        setCurrentUser(u);
                        callback.done("Success!", null);
                    } else {
                        // Logging out drops the session this login just created, so an inactive
                        // account is not left signed in, and currentUser is not touched.
                        ParseUser.logOut();
                        callback.done("This account is not active.", new Exception("This account is not active."));
                    }
                } else {
                    callback.done(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Asks the createInactiveUser cloud function to make an account from the given details and
     * returns it wrapped as a User. Nothing is signed in and currentUser is unchanged.
     */
    public static void createInactiveUserWithEmail(final String email, final String firstName, final String lastName, final BCPUserCallback<User> cloudCallback) {
        HashMap params = new HashMap();
        // All three values must be non-null and non-empty. Otherwise the callback fires at once on
        // the calling thread with a "Null Parameters" error, and no request is sent.
        if (email != null && !email.equals("") && firstName != null && !firstName.equals("") && lastName != null && !lastName.equals("")) {
            params.put("email", email);
            params.put("firstName", firstName);
            params.put("lastName", lastName);
            ParseCloud.callFunctionInBackground("createInactiveUser", params, new FunctionCallback<ParseUser>() {
                @Override
                public void done(ParseUser newUser, ParseException e) {
                    if (e == null) {
                        cloudCallback.done(new User(newUser), null);

                    } else {
                        cloudCallback.done(null, e);

                    }
                }
            });
        } else {
            cloudCallback.done(null, new Exception("Null Parameters"));

        }
    }

    /**
     * Signs up a new account, or takes over an existing inactive one with the same lower-cased
     * email, and makes the result the current user. An existing active account is rejected with
     * "User already exists".
     */
    public static void createNewUserWithEmail(final String email, final String password, final String firstName, final String lastName, final BCPStringCallback<String> callback) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", email.toLowerCase());
        try {
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> users, ParseException error) {
                    if (error == null) {
                        // When several users share the username, only the first match is used.
                        if (users.size() > 0) {
                            final ParseUser foundUser = users.get(0);
                            if (foundUser.containsKey("active")
                                    && foundUser.getBoolean("active")) {
                                callback.done("User already exists", new Exception("User already exists"));
                            } else {
                                if (foundUser != null) {
                                    HashMap params = new HashMap();
                                    params.put("userId", foundUser.getObjectId());
                                    // For an inactive account, the getPasswordForUser cloud
                                    // function returns the stored password, which is then used to
                                    // log in as that user before any field changes.
                                    ParseCloud.callFunctionInBackground("getPasswordForUser", params, new FunctionCallback<HashMap>() {
                                        @Override
                                        public void done(HashMap dictionary, ParseException error) {
                                            if (error == null) {
                                                ParseUser.logInInBackground(email.toLowerCase(), (String) dictionary.get("password"), new LogInCallback() {
                                                    @Override
                                                    public void done(ParseUser parseUser, ParseException e) {
                                                        if (e == null) {
                                                            parseUser.put("firstName", firstName);
                                                            parseUser.put("lastName", lastName);
                                                            // The account becomes active only in the same save
                                                            // that writes the new names.
                                                            parseUser.put("active", true);
                                                            parseUser.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if (e == null) {
                                                                        // The current user is set before the password
                                                                        // change, so it stays set even when changePassword
                                                                        // below reports an error. The cached email keeps the
                                                                        // caller's original casing.
                                                                        User retUser = new User(email, firstName, lastName, false, 0, parseUser);
                                                                        User.setCurrentUser(retUser);
                                                                        // Replacing the fetched password with the caller's
                                                                        // password is the last step, and "Success!" is
                                                                        // reported only after it saves.
                                                                        retUser.changePassword(password, new BCPStringCallback<String>() {
                                                                            @Override
                                                                            public void done(String string, Exception error) {
                                                                                if (error==null) {
                                                                                    callback.done("Success!", null);
                                                                                } else {
                                                                                    callback.done(error.getMessage(), error);
                                                                                }
                                                                            }
                                                                        });
                                                                    } else {
                                                                        callback.done(e.getMessage(), e);
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            callback.done(e.getMessage(), e);
                                                        }
                                                    }
                                                });
                                            } else {
                                                callback.done(error.getMessage(), error);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // With no match, a fresh account is signed up that uses the
                            // lower-cased email as both username and email and is already marked
                            // active.
                            final ParseUser user = new ParseUser();
                            user.setEmail(email.toLowerCase());
                            user.setUsername(email.toLowerCase());
                            user.setPassword(password);
                            user.put("active", true);
                            user.put("firstName", firstName);
                            user.put("lastName", lastName);
                            user.signUpInBackground(new SignUpCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // The wrapped ParseUser is the one just signed up, while
                                        // the cached email keeps the caller's original casing.
                                        setCurrentUser(new User(email, firstName, lastName, false, 0, user));
                                        callback.done("Success!", null);
                                    } else {
                                        callback.done(e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    } else {
                        callback.done(error.getMessage(), error);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Checks that a user with the lower-cased email exists, then asks the sendPasswordResetEmail
     * cloud function to send a reset. Errors arrive with a null message string.
     */
    public static void forgotPasswordForEmail(final String email, final BCPStringCallback callback) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", email.toLowerCase());
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> useremails, ParseException error) {
                if (error == null) {
                    if (useremails.size() > 0) {
                        HashMap params = new HashMap();
                        params.put("email", email.toLowerCase());
                        ParseCloud.callFunctionInBackground("sendPasswordResetEmail", params, new FunctionCallback<String>() {
                            @Override
                            public void done(String s, ParseException error) {
                                if (error != null) {
                                    callback.done(null, error);
                                } else {
                                    callback.done("Success!", null);
                                }
                            }
                        });
                    } else {
                        // An unknown address fails locally, without calling the cloud function.
                        callback.done(null, new Exception("Email address doesn't exist."));
                    }
                } else {
                    callback.done(null, error);
                }
            }
        });

    }

    /**
     * Looks up a user by lower-cased email, optionally copies a system id field, then loads the
     * names of the teams containing that user before calling back. No match yields (null, null)
     * rather than an error.
     */
    public static void getUserForEmail(final String email, final String systemIdKey, final BCPUserCallback<User> callback) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", email.toLowerCase());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException error) {
                if (error == null) {
                    if (parseUsers.size() <= 0) {
                        callback.done(null, null);
                    } else {
                        // With several matches, the last one in the result list is used.
                        final User user = new User(parseUsers.get(parseUsers.size() - 1));
                        // Spaces in the key become underscores before the lookup, so the key "Game
                        // System" reads the field "Game_System".
                        if (systemIdKey != null && parseUsers.get(parseUsers.size() - 1).containsKey(systemIdKey.replace(" ", "_"))) {
                            user.systemId = parseUsers.get(parseUsers.size() - 1).getString(systemIdKey.replace(" ", "_"));
                        }
                        ParseQuery query = ParseQuery.getQuery("Team");
                        // Matches Team objects whose users field holds this user's ParseUser.
                        query.whereEqualTo("users", user.parseSelf);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> list, ParseException e) {
                                if (e == null) {
                                    for (int i = 0; i < list.size(); i++) {
                                        user.addTeam(list.get(i).getString("name"));
                                    }
                                    // The callback fires only after the team query finishes, so
                                    // the returned User already has its teams.
                                    callback.done(user, null);
                                } else {
                                    // If the team query fails, the found user is dropped and only
                                    // the error is reported.
                                    callback.done(null, e);
                                }
                            }
                        });
                    }
                } else {
                    callback.done(null, error);
                }
            }
        });
    }

    /**
     * Stores the token in the pushToken field and saves it. The callback gets "Success!", or
     * "Failure!" with the error.
     */
    public void saveFirebaseToken(String token, final BCPStringCallback<String> callback) {
        this.parseSelf.put("pushToken", token);
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success!", null);
                } else {
                    callback.done("Failure!", e);
                }
            }
        });
    }

    /**
     * Writes the cached names and email back to parseSelf and saves it. A null name leaves the
     * stored value as it is, but email must be non-null or toLowerCase throws.
     */
    public void save(final BCPStringCallback<String> callback) {
        if (this.firstName != null)
            parseSelf.put("firstName", this.firstName);
        if (this.lastName != null)
            parseSelf.put("lastName", this.lastName);
        // Username and email are kept identical and lower-cased, in the form that sign-in and the
        // lookups query.
        parseSelf.setUsername(this.email.toLowerCase());
        parseSelf.setEmail(this.email.toLowerCase());
        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success!", null);
                } else {
                    callback.done("Failure!", e);

                }
            }
        });
    }

    /**
     * Sets the new password on parseSelf and saves it. The old password is not checked here.
     */
    public void changePassword(String newPass, final BCPStringCallback<String> callback) {
        this.parseSelf.setPassword(newPass);
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success!", null);
                } else {
                    callback.done("Failure!", e);

                }
            }
        });
    }

    /**
     * Tests the password by attempting a login with the cached email, which is sent as stored and
     * not lower-cased.
     */
    public void isPasswordValid(String password, final BCPBoolCallback<Boolean> callback) {
        ParseUser.logInInBackground(this.email, password, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    if (user != null) {
                        callback.done(true, null);
                    } else {
                        callback.done(false, null);
                    }
                } else {
                    // Parse reports wrong credentials as OBJECT_NOT_FOUND, so that case is a plain
                    // false. Only other failures pass the error on.
                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        callback.done(false, null);
                    } else {
                        callback.done(false, e);
                    }
                }
            }
        });
    }

    /**
     * Queries Event objects that list the user among their tournamentOrganizers, restricted to six
     * selected keys. A query error is passed to the callback along with its message.
     */
    public static void loadAllEventsForUser(final User user, final BCPStringCallback<String> callback) {
        ParseQuery eventQuery = ParseQuery.getQuery("Event");
        eventQuery.whereEqualTo("tournamentOrganizers", user.parseSelf);
        eventQuery.selectKeys(Arrays.asList("name", "eventId", "url", "eventDate", "eventType", "ITCSubmitted"));
        eventQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseEvents, ParseException e) {
                        if (e != null) {
                            callback.done(e.getMessage(), e);
                        }
                    }
                }
        );
    }

    /**
     * Process-wide signed-in user shared by the static methods and the screens. It is set on
     * sign-in or sign-up and cleared by logOut.
     */
    private static User currentUser;

    /**
     * Ends the Parse session in the background. The cached current user is cleared only if that
     * succeeds, so after a failure getCurrentUser still returns the old user.
     */
    public static void logOut(final BCPStringCallback<String> callback) {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    currentUser = null;
                    callback.done("Success!", null);
                } else {
                    callback.done(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Reloads the names, email, subscription and store points from the first user matching the
     * cached email. teams, systemId and gameStores are left as they are.
     */
    public void refresh(final BCPStringCallback<String> callback) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", this.email.toLowerCase());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                // An empty result is reported as a "User not found." error. The status string is
                // always empty, so callers must check the error.
                if (e == null && objects.isEmpty()) {
                    callback.done("", new Exception("User not found."));
                } else if (e == null) {
                    firstName = objects.get(0).getString("firstName");
                    lastName = objects.get(0).getString("lastName");
                    email = objects.get(0).getString("username");
                    subscribed = objects.get(0).getBoolean("subscribed");
                    storePoints = objects.get(0).getInt("storePoints");
                    callback.done("",null);
                } else {
                    callback.done("", e);
                }
            }
        });
    }

    /**
     * Loads the game stores that list this user as a tournament organizer, fetches owner and
     * location in the same query, and wraps each store as a BCPGameStore.
     */
    public void loadAvailableGameStores(final BCPStringCallback<String> callback) {
        ParseQuery<ParseObject> query = new ParseQuery("BCPGameStore");
        query.whereEqualTo("tournamentOrganizers", this.parseSelf);
        query.include("owner");
        query.include("location");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // The list is built and stored even on error, and a null result leaves it empty.
                // Any error is handed to the callback together with the status text.
                ArrayList<BCPGameStore> list = new ArrayList<>();
                if (objects != null)
                for (int i = 0; i < objects.size(); i++) {
                    list.add(new BCPGameStore(objects.get(i)));
                }
                // Assigns the list to getCurrentUser(), so a current user must be set when the
                // query returns, or this throws NullPointerException.
                getCurrentUser().gameStores = list;
                callback.done("status", e);
            }
        });
    }

    /**
     * Joins whichever names are non-null; for example, "Ann" and null gives "Ann". Empty strings
     * count as present, so two empty names give a single space, and only two nulls give the
     * placeholder text.
     */
    public String getFullName() {
        if (this.firstName != null && this.lastName != null) {
            return firstName + " " + lastName;
        } else if (this.firstName != null) {
            return firstName;
        } else if (this.lastName != null) {
            return lastName;
        }
        return "Name not found.";
    }
}
