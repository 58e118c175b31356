/*
 * Holds one shop product: its name, image URL, points cost and identifier. It also holds
 * availability flags, which both constructors set to available with an empty reason.
 * loadAllProductsForShop queries the products whose shop pointer matches a shop id and wraps each
 * one. purchaseProductForUser asks the purchaseProduct cloud function to buy this product for a
 * user.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCPProduct {

    public String name;
    public String profilePicUrl;
    public int pointsCost;
    public String productIdentifier;
    public boolean available;
    public String unavailableReason;

    public BCPProduct(String productName, String imageUrl, int points, String identifier) {
        this.name = productName;
        this.profilePicUrl = imageUrl;
        this.pointsCost = points;
        this.productIdentifier = identifier;
        this.available = true;
        this.unavailableReason = "";
    }

    /**
     * Fields whose key is absent keep Java defaults: null strings and a points cost of 0.
     */
    public BCPProduct(ParseObject object) {
        if (object.containsKey("name")) {
            this.name = object.getString("name");
        }
        if (object.containsKey("profilePicUrl")) {
            this.profilePicUrl = object.getString("profilePicUrl");
        }
        if (object.containsKey("pointsCost")) {
            this.pointsCost = object.getInt("pointsCost");
        }
        if (object.containsKey("productIdentifier")) {
            this.productIdentifier = object.getString("productIdentifier");
        }
        this.available = true;
        this.unavailableReason = "";
    }

    public static void loadAllProductsForShop(String shopId, final BCPArrayCallback<ArrayList> callback) {

        ParseQuery<ParseObject> query = new ParseQuery<>("BCPProduct");

        // A pointer built from the id alone is enough for the equality filter, so the shop itself
        // is not fetched.
        ParseObject parseShop = ParseObject.createWithoutData("BCPShop", shopId);

        query.whereEqualTo("shop", parseShop);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<BCPProduct> result = new ArrayList<>();
                    for (int i = 0; i < objects.size(); i++) {
                        BCPProduct newProduct = new BCPProduct(objects.get(i));
                        result.add(newProduct);
                    }
                    callback.done(result, null);
                } else {
                    // Unlike the token loader, a failed load here passes a null list instead of an
                    // empty one.
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * The cloud function's returned string is ignored; the callback always gets "" and the Parse
     * exception, which is null on success.
     */
    public void purchaseProductForUser(User user, final BCPStringCallback<String> callback) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("productIdentifier", this.productIdentifier);
        params.put("userId", user.parseSelf.getObjectId());
        ParseCloud.callFunctionInBackground("purchaseProduct", params, new FunctionCallback<String>() {
            @Override
            public void done(String string, ParseException e) {
                callback.done("", e);
            }
        });
    }

    /**
     * Tests equality by productIdentifier and returns a boolean, not a Comparable ordering; this
     * product's identifier must be non-null.
     */
    public boolean compareTo(BCPProduct otherProduct) {
        if (this.productIdentifier.equals(otherProduct.productIdentifier)) {
            return true;
        } else {
            return false;
        }
    }
}
