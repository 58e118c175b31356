package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A league that tokens are issued for. gameSystem is the code of its game system, 0 when it has
 * none.
 */
public class BCPLeague {

    public String name;
    public int gameSystem;
    public final ParseObject parseSelf;

    public BCPLeague(ParseObject league) {
        name = Support.getString(league, "name");
        if (league.containsKey("gameSystem")) {
            gameSystem = new Double(Support.getDouble(league.getParseObject("gameSystem"), "code")).intValue();
        }
        parseSelf = league;
    }

    /**
     * Leagues with active and public both true, by name. On error the list is null.
     */
    public static void loadActivePublicLeagues(final BCPArrayCallback<ArrayList<BCPLeague>> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPLeague");
        query.whereEqualTo("active", true);
        query.whereEqualTo("public", true);
        query.include("gameSystem");
        query.orderByAscending("name");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> leagues, ParseException e) {
                if (e == null) {
                    ArrayList<BCPLeague> result = new ArrayList<>();
                    for (int i = 0; i < leagues.size(); i++) {
                        result.add(new BCPLeague(leagues.get(i)));
                    }
                    callback.done(result, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }
}
