/*
 * Represents a mission stored as a WHMission Parse object, keeping its name, order number, page
 * URL and victory conditions on top of what Mission holds. loadAllWHMissions fetches the active
 * missions in ascending order and wraps each one, and compareTo orders missions by orderNumber.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class WHMission extends Mission
{
    public String missionName;
    public String missionUrl;
    public int orderNumber;
    public String victoryConditions;

    public WHMission(String missionName, String missionUrl, int orderNumber, String victoryConditions, ParseObject cloudObject) {
        super(missionName, orderNumber, cloudObject);
        this.missionName = missionName;
        this.orderNumber = orderNumber;
        this.missionUrl = missionUrl;
        this.victoryConditions = victoryConditions;
    }

    public WHMission(ParseObject cloudObject) {
        // Parse's getters return null for a missing string key and 0 for a missing orderNumber,
        // and those values pass straight into both Mission and these fields.
        super(cloudObject.getString("missionName"), cloudObject.getInt("orderNumber"), cloudObject);
        this.missionName = cloudObject.getString("missionName");
        this.orderNumber = cloudObject.getInt("orderNumber");
        this.missionUrl = cloudObject.getString("missionUrl");
        this.victoryConditions = cloudObject.getString("victoryConditions");
    }

    public static void loadAllWHMissions(final BCPArrayCallback<ArrayList> callback) {
        ParseQuery query = new ParseQuery("WHMission");
        query.whereEqualTo("active", true);
        // The server applies the filter and the sort, so the callback's list holds only active
        // missions, already in mission order.
        query.orderByAscending("orderNumber");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e==null) {

                    ArrayList missions = new ArrayList();
                    for (int i = 0; i < objects.size(); i++) {
                        missions.add(new WHMission(objects.get(i)));
                    }
                    callback.done(missions, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Compares by orderNumber only; for example, 2 against 5 gives a negative result, so lower
     * numbers sort first.
     */
    public int compareTo(ITCMission o) {
        return (new Integer(orderNumber).compareTo(new Integer(o.orderNumber)));
    }
}
