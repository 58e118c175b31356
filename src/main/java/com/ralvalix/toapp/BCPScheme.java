package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A Malifaux scheme, keeping the Parse object it came from.
 */
public class BCPScheme {

    public String schemeName;
    public final ParseObject parseSelf;

    /**
     * A scheme without a name gets an empty name.
     */
    public BCPScheme(ParseObject scheme) {
        schemeName = Support.getString(scheme, "name");
        parseSelf = scheme;
    }

    /**
     * Only active schemes, by name. Callers read the list without checking the error, so on error
     * it is empty, not null.
     */
    public static void loadAllActiveSchemes(final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPScheme");
        query.whereEqualTo("active", true);
        query.orderByAscending("name");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> schemesList, ParseException e) {
                if (e == null) {
                    ArrayList schemes = new ArrayList();
                    for (int i = 0; i < schemesList.size(); i++) {
                        schemes.add(new BCPScheme(schemesList.get(i)));
                    }
                    callback.done(schemes, null);
                } else {
                    callback.done(new ArrayList(), e);
                }
            }
        });
    }
}
