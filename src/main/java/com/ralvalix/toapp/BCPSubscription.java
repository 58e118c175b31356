/*
 * Models a subscription as a token, end date, validity flag and purchase id, backed by a Parse
 * object. createNewSubscriptionWithToken saves a new record linked to the user, with source
 * "androidPay", and returns a wrapper for it. verifySubscription sends the record's object id to
 * the "verifySubscription" cloud function. Both methods report through callbacks once the
 * background work finishes.
 */
package com.ralvalix.toapp;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Date;
import java.util.HashMap;

public class BCPSubscription {
    public String token;
    public Date endDate;
    public String purchaseId;
    public boolean valid;
    /**
     * Final, so each wrapper stays bound to one record; verifySubscription relies on that record's
     * object id.
     */
    public final ParseObject parseSelf;

    public BCPSubscription(String token, Date endDate, boolean valid, String purchaseId, ParseObject parseSelf) {
        this.token = token;
        this.endDate = endDate;
        this.valid = valid;
        this.purchaseId = purchaseId;
        this.parseSelf = parseSelf;
    }

    public BCPSubscription(ParseObject subscription) {
        this.token = subscription.getString("token");
        this.endDate = subscription.getDate("endDate");
        if (subscription.containsKey("purchaseId")) {
            this.purchaseId = subscription.getString("purchaseId");
        } else {
            // An absent purchaseId becomes "", while the other fields are read as stored.
            this.purchaseId = "";
        }
        this.valid = subscription.getBoolean("valid");
        this.parseSelf = subscription;
    }

    public static void createNewSubscriptionWithToken(String token, User user, String purchaseId, final BCPSubscriptionCallback<BCPSubscription> callback) {
        // Final so the save callback can wrap this same object once the save has given it an
        // object id.
        final ParseObject sub = new ParseObject("BCPSubscription");
        sub.put("token", token);
        sub.put("user", user.parseSelf);
        sub.put("source", "androidPay");
        sub.put("purchaseId", purchaseId);
        sub.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    // The wrapper reads endDate and valid from the saved object, and this method
                    // sets neither of them.
                    callback.done(new BCPSubscription(sub), null);
                }
                else {
                    // There was some sort of error with Parse
                    callback.done(null, e);
                }
            }
        });
    }

    public void verifySubscription(final BCPStringCallback<String> callback) {
        HashMap params = new HashMap();
        params.put("subscriptionId", this.parseSelf.getObjectId());

        ParseCloud.callFunctionInBackground("verifySubscription", params, new FunctionCallback<String>() {
            @Override
            public void done(String objectId, ParseException e) {
                // The cloud result is dropped and callers always get "", so only e matters, and it
                // is null on success.
                callback.done("", e);
            }
        });
    }
}
