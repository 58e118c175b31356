/*
 * Wraps one Parse "Location" row: the public fields are a local copy of its address columns, name
 * and geo point, and parseSelf is the row itself. Rows become objects through the ParseObject
 * constructor, which createLocation and the static loaders apply to their results. Edits to the
 * fields reach the server only through save, which copies them back into parseSelf. Each server
 * call runs in the background and reports through a callback whose second argument is the error,
 * null on success.
 */
package com.ralvalix.toapp;

import androidx.annotation.NonNull;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class Location {

    public String streetNum;
    public String streetName;
    public String suiteNum;
    public String state;
    public String zip;
    public String city;
    public String country;
    public String name;
    public ParseGeoPoint coordinate;

    /**
     * Final, so a Location always writes back to the row it was built from.
     */
    public final ParseObject parseSelf;

    public Location(String streetNum, String streetName, String suiteNum, String state, String zip, String city, String country, String name, ParseGeoPoint coordinate, ParseObject parseSelf) {
        this.streetNum = streetNum;
        this.streetName = streetName;
        this.suiteNum = suiteNum;
        this.state = state;
        this.zip = zip;
        this.city = city;
        this.country = country;
        this.name = name;
        this.coordinate = coordinate;
        this.parseSelf = parseSelf;
    }

    /**
     * Copies only the keys present on the row; a missing key leaves its field null. Values pass
     * through toString, so a numeric column becomes its text, e.g. 94040 becomes "94040".
     */
    public Location(ParseObject parseSelf) {
        this.parseSelf = parseSelf;

        if (parseSelf.containsKey("streetNum")) {
            streetNum = parseSelf.get("streetNum").toString();
        }

        if (parseSelf.containsKey("streetName")) {
            streetName = parseSelf.get("streetName").toString();
        }

        if (parseSelf.containsKey("suiteNum")) {
            suiteNum = parseSelf.get("suiteNum").toString();
        }

        if (parseSelf.containsKey("state")) {
            state = parseSelf.get("state").toString();
        }

        if (parseSelf.containsKey("zip")) {
            zip = parseSelf.get("zip").toString();
        }

        if (parseSelf.containsKey("city")) {
            city = parseSelf.get("city").toString();
        }

        if (parseSelf.containsKey("country")) {
            country = parseSelf.get("country").toString();
        }

        if (parseSelf.containsKey("name")) {
            name = parseSelf.get("name").toString();
        }

        if (parseSelf.containsKey("coordinate")) {
            coordinate = parseSelf.getParseGeoPoint("coordinate");
        }
    }

    @NonNull
    @Override
    public String toString() {
        // A null name becomes an empty string so the @NonNull contract holds.
        return name != null ? name : "";
    }

    /**
     * Builds a new row and saves it in the background. Null text arguments are stored as empty
     * strings, so a row created here has every text column set, while a null coordinate is put as
     * null.
     */
    public static void createLocation(final String streetNum, final String streetName, final String suiteNum,
                                      final String state, final String zip, final String city,
                                      final String country, final String name, final ParseGeoPoint coordinate,
                                      final BCPLocationCallback callback) {
        final ParseObject newLocation = new ParseObject("Location");
        if (streetNum != null) {
            newLocation.put("streetNum", streetNum);
        } else {
            newLocation.put("streetNum", "");
        }
        if (streetName != null) {
            newLocation.put("streetName", streetName);
        } else {
            newLocation.put("streetName", "");
        }
        if (suiteNum != null) {
            newLocation.put("suiteNum", suiteNum);
        } else {
            newLocation.put("suiteNum", "");
        }
        if (state != null) {
            newLocation.put("state", state);
        } else {
            newLocation.put("state", "");
        }
        if (zip != null) {
            newLocation.put("zip", zip);
        } else {
            newLocation.put("zip", "");
        }
        if (city != null) {
            newLocation.put("city", city);
        } else {
            newLocation.put("city", "");
        }
        if (country != null) {
            newLocation.put("country", country);
        } else {
            newLocation.put("country", "");
        }
        if (name != null) {
            newLocation.put("name", name);
        } else {
            newLocation.put("name", "");
        }
        if (coordinate != null) {
            newLocation.put("coordinate", coordinate);
        } else {
            newLocation.put("coordinate", null);
        }

        // User.getCurrentUser() must return a user here because its parseSelf is dereferenced;
        // this owner pointer is what loadLocationsForUser later filters on.
        newLocation.put("owner", User.getCurrentUser().parseSelf);

        newLocation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The callback gets a new wrapper around the saved row, so its fields hold the
                    // stored values, including "" for any null input.
                    callback.done(new Location(newLocation), null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Returns the rows owned by the current user, each wrapped in a Location, in query order; no
     * rows give an empty list, and a query error gives a null list with the error.
     */
    public static void loadLocationsForUser(final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Location");
        query.whereEqualTo("owner", User.getCurrentUser().parseSelf);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList locationList = new ArrayList<>();
                    for(int i = 0; i < objects.size();i++){
                        locationList.add(new Location(objects.get(i)));
                    }
                    callback.done(locationList, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * whereMatches applies a regular expression, so any name containing a match is found, not only
     * an exact equal, and only the first returned row is used. Both outcomes without a row, an
     * empty result and a query error, reach the callback as the same "No objects found."
     * exception.
     */
    public static void loadGameKastle(final BCPLocationCallback<Location> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Location");
        query.whereMatches("name", "Game Kastle - Mountain View");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(objects != null && objects.size() > 0){
                    callback.done(new Location(objects.get(0)), null);
                } else {
                    callback.done(null, new Exception("No objects found."));
                }
            }
        });
    }

    /**
     * Writes back only non-null fields, so setting a field to null locally leaves the stored value
     * unchanged. The callback always receives "" as its result, together with the save error or
     * null.
     */
    public void save(final BCPStringCallback<String> callback) {

        if (state != null) {
            parseSelf.put("state", state);
        }
        if (city != null) {
            parseSelf.put("city", city);
        }
        if (country != null) {
            parseSelf.put("country", country);
        }
        if (zip != null) {
            parseSelf.put("zip", zip);
        }
        if (name != null) {
            parseSelf.put("name", name);
        }
        if (streetName != null) {
            parseSelf.put("streetName", streetName);
        }
        if (streetNum != null) {
            parseSelf.put("streetNum", streetNum);
        }
        if (suiteNum != null) {
            parseSelf.put("suiteNum", suiteNum);
        }
        if (coordinate != null) {
            parseSelf.put("coordinate", coordinate);
        }

        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done("", e);
            }
        });
    }
}
