/*
 * Wraps a Parse BCPSubFaction record as a name and an object id. It also loads the active
 * sub-factions whose "superFactions" field matches an army id. The query runs in the background.
 * The callback gets a list of wrappers, an empty list when Parse returns null, or null plus the
 * exception on failure.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class BCPSubFaction {
    public String factionName;
    public String factionId;

    public BCPSubFaction (ParseObject faction) {
        // When the record is null, both fields stay null.
        if (faction != null) {
            if (faction.containsKey("name")) {
                this.factionName = faction.getString("name");
            } else {
                this.factionName = "";
            }
            this.factionId = faction.getObjectId();
        }
    }

    public static void loadSubFactionsWithArmyId(String armyId, final BCPArrayCallback<ArrayList> callback) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPSubFaction");
        query.whereEqualTo("superFactions", armyId);
        query.whereEqualTo("active", true);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> factionsList, ParseException e) {
                if (e == null) {
                    ArrayList faction = new ArrayList();

                    // The callback still gets an empty list here rather than null, so callers can
                    // iterate without a null check.
                    if (factionsList == null) {
                        callback.done(faction, null);
                        return;
                    }

                    for (int i = 0; i < factionsList.size(); i++) {
                        BCPSubFaction subFaction = new BCPSubFaction(factionsList.get(i));
                        faction.add(subFaction);
                    }

                    callback.done(faction, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }
}
