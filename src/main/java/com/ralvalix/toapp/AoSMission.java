/*
 * Wraps rows of the AoSMission table as Mission objects and loads every active one in the
 * background, sorted by orderNumber.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class AoSMission extends Mission {
    public AoSMission(String missionName, int orderNumber, ParseObject parseSelf) {
        super(missionName, orderNumber, parseSelf);
    }

    /**
     * Reads the missionName and orderNumber columns and keeps the row itself.
     */
    public AoSMission(ParseObject parseObject) {
        super(parseObject.getString("missionName"), parseObject.getInt("orderNumber"), parseObject);
    }

    public static void loadAllAoSMissions(final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<>("AoSMission");
        query.whereEqualTo("active", true);
        query.orderByAscending("orderNumber");

        // On success each row becomes an AoSMission in query order; on failure the callback gets a
        // null list and the exception.
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    ArrayList<AoSMission> missions = new ArrayList<>();
                    for(int i = 0; i < parseObjects.size(); i++) {
                        missions.add(new AoSMission(parseObjects.get(i)));
                    }
                    callback.done(missions, null);
                } else {
                    callback.done(null,e);
                }
            }
        });

    }

    /**
     * Orders by orderNumber ascending, so 2 sorts before 5.
     */
    public int compareTo(ITCMission m) {
        return new Integer(orderNumber).compareTo(new Integer(m.orderNumber));
    }
}
