/*
 * Models an active mission with an order number, a type code and up to three tertiary missions,
 * built from a Parse object. loadAllITCMissions queries active ITCMission rows in ascending
 * orderNumber with the three tertiary pointers included. It wraps each row and reports either the
 * list or the query's exception to the callback. compareTo orders missions by orderNumber.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class ITCMission extends Mission implements Comparable<ITCMission> {
    public final ITCTertiaryMission tertiaryOne;
    public final ITCTertiaryMission tertiaryTwo;
    public final ITCTertiaryMission tertiaryThree;

    public int missionType;

    /**
     * Type codes for missionType; the ParseObject constructor copies the stored missionType number
     * without checking it against these.
     */
    public static final int ITCMissionTypeGeneric = 0;
    public static final int ITCMissionTypeITC = 1;
    public static final int ITCMissionTypeRenegade = 2;
    public static final int ITCMissionTypeNOVA = 3;

    public ITCMission(String name, int order, ITCTertiaryMission tertOne, ITCTertiaryMission tertTwo, ITCTertiaryMission tertThree, int type, ParseObject self){
        super(name, order, self);
        this.tertiaryOne = tertOne;
        this.tertiaryTwo = tertTwo;
        this.tertiaryThree = tertThree;
        this.missionType = type;
    }

    public ITCMission(ParseObject self){
        super(self.getString("missionName"), self.getInt("orderNumber"), self);
        missionType = self.getInt("missionType");

        // An absent tertiary key yields null, so each tertiary field must be null-checked before
        // use.
        if(self.containsKey("tertiaryOne")) {
            tertiaryOne = new ITCTertiaryMission(self.getParseObject("tertiaryOne"));
        }
        else{
            tertiaryOne = null;
        }
        if(self.containsKey("tertiaryTwo")) {
            tertiaryTwo = new ITCTertiaryMission(self.getParseObject("tertiaryTwo"));
        }
        else{
            tertiaryTwo = null;
        }
        if(self.containsKey("tertiaryThree")) {
            tertiaryThree = new ITCTertiaryMission(self.getParseObject("tertiaryThree"));
        }
        else{
            tertiaryThree = null;
        }
    }

    public static void loadAllITCMissions(final BCPArrayCallback<ArrayList> callback)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ITCMission");
        // Including the pointers fetches the tertiary objects with the query, so the constructor
        // can read their fields directly.
        query.include("tertiaryOne");
        query.include("tertiaryTwo");
        query.include("tertiaryThree");
        query.whereEqualTo("active", true);
        query.orderByAscending("orderNumber");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> missionList, ParseException e) {
                if (e == null) {
                    ArrayList<ITCMission> missions = new ArrayList<ITCMission>();
                    for (int i = 0; i < missionList.size(); i++) {
                        missions.add(new ITCMission(missionList.get(i)));
                    }
                    // The callback gets either the wrapped missions with a null error, or null
                    // with the query's exception.
                    callback.done(missions, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    @Override
    public int compareTo(ITCMission mission) {
        // Ascending by orderNumber; equal numbers compare as 0.
        return new Integer(this.orderNumber).compareTo(new Integer(mission.orderNumber));
    }

    public String description(){
        // Debug text with the name and order number, each on its own tab-indented line.
        return "\n\tName:" + missionName + "\n\tOrderNumber" + orderNumber +"\n";
    }
}
