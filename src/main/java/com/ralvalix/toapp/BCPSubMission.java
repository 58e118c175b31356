/*
 * Wraps a Parse BCPSubMission record as its mission type, name and victory conditions, keeping the
 * record itself. It also loads every sub-mission of one mission type, sorted by name, in the
 * background. The callback gets the raw records, or null plus the exception.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class BCPSubMission {
    // Possible mission values
    public static final int missionType_NOVA = 1;

    public int missionType;
    public String name;
    public String victoryConditions;
    public ParseObject parseSelf;

    public BCPSubMission(ParseObject subMission) {
        this.missionType = subMission.getInt("missionType");
        this.name = subMission.getString("name");
        this.victoryConditions = subMission.getString("victoryConditions");
        // Keeps the record so callers can reach its object id and other fields later.
        parseSelf = subMission;
    }

    public static void loadAllSubMissionsForType(int missionType, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPSubMission");
        query.whereEqualTo("missionType", missionType);
        query.orderByAscending("name");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> subMissionsList, ParseException e) {
                if (e == null) {
                    ArrayList missions = new ArrayList();
                    // The list holds raw ParseObjects, not BCPSubMission wrappers, so callers must
                    // wrap each one themselves.
                    for (int i = 0; i < subMissionsList.size(); i++) {
                        missions.add(subMissionsList.get(i));
                    }

                    callback.done(missions, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }
}
