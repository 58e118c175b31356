/*
 * Holds one Army row's name and optional faction name, and loads every army row for a game system
 * in the background.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class Army {
    public final ParseObject parseSelf;
    public String name;
    public String itcFaction;

    public Army(ParseObject parseObject) {
        this.name = parseObject.getString("name");

        // The faction's name is read only when the column is present, leaving itcFaction null
        // otherwise; the include in loadAllArmiesForSystem fetches that faction along with the
        // row.
        if(parseObject.containsKey("ITCFaction")) {
            itcFaction = parseObject.getParseObject("ITCFaction").getString("name");
        }

        parseSelf = parseObject;
    }

    public static void loadAllArmiesForSystem(BCPGameSystem system, final BCPArrayCallback<ArrayList> callback) {
        // Systems without factions get an empty list at once, on the calling thread, with no
        // query.
        if(!system.hasFactions) {
            callback.done(new ArrayList<Army>(),null);
        } else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Army");
            query.whereEqualTo("gameType",system.code);
            query.orderByAscending("name");
            query.include("ITCFaction");

            // At most 500 rows come back, sorted by name.
            query.setLimit(500);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if(e == null) {
                        ArrayList<ParseObject> armies = new ArrayList<>();
                        for(int i = 0; i < list.size(); i++) {
                            armies.add(list.get(i));
                        }
                        // The list holds the ParseObject rows themselves, not Army instances.
                        callback.done(armies,null);
                    } else {
                        callback.done(null,e);
                    }
                }
            });
        }
    }
}
