package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop whose products (BCPProduct, key "shop") are bought with points.
 */
public class BCPShop {

    public String name;
    public final ParseObject parseSelf;

    public BCPShop(ParseObject shop) {
        name = Support.getString(shop, "name");
        parseSelf = shop;
    }

    /**
     * Every shop, in the server's order.
     */
    public static void loadAllShops(final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<>("BCPShop");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<BCPShop> result = new ArrayList<>();
                    for (int i = 0; i < objects.size(); i++) {
                        result.add(new BCPShop(objects.get(i)));
                    }
                    callback.done(result, null);
                } else {
                    // Callers read the list without checking the error, so it is empty, not null.
                    callback.done(new ArrayList<BCPShop>(), e);
                }
            }
        });
    }
}
