package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A receipt for a product bought in a shop, written by the purchaseProduct cloud function. A
 * receipt built in memory has a null parseSelf.
 */
public class BCPProductReceipt {

    public BCPProduct product;
    public User user;
    public String email;
    public BCPShop shop;
    public final ParseObject parseSelf;

    public BCPProductReceipt(BCPProduct product, User user, String email, BCPShop shop, ParseObject parseSelf) {
        this.product = product;
        this.user = user;
        this.email = email;
        this.shop = shop;
        this.parseSelf = parseSelf;
    }

    /**
     * The row must include product. user and shop are left null.
     */
    public BCPProductReceipt(ParseObject receipt) {
        this(new BCPProduct(receipt.getParseObject("product")), null, Support.getString(receipt, "email"), null, receipt);
    }

    /**
     * Receipts of the shop created in [from, to].
     */
    public static void loadProductReceiptsForShopId(String shopId, Date from, Date to, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<>("BCPProductReceipt");
        query.whereEqualTo("shop", ParseObject.createWithoutData("BCPShop", shopId));
        query.whereGreaterThanOrEqualTo("createdAt", from);
        query.whereLessThanOrEqualTo("createdAt", to);
        findReceipts(query, callback);
    }

    /**
     * The one caller passes the user's email, so receipts are matched on their email column,
     * newest first.
     */
    public static void loadProductReceiptsForUserId(String email, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<>("BCPProductReceipt");
        query.whereEqualTo("email", email);
        query.orderByDescending("createdAt");
        findReceipts(query, callback);
    }

    /**
     * Callers read the list without checking the error, so on error it is empty, not null.
     */
    private static void findReceipts(ParseQuery<ParseObject> query, final BCPArrayCallback<ArrayList> callback) {
        query.include("product");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                ArrayList<BCPProductReceipt> result = new ArrayList<>();
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        result.add(new BCPProductReceipt(objects.get(i)));
                    }
                }
                callback.done(result, e);
            }
        });
    }

    /**
     * Runs the sendTransactionReceipt cloud function for this receipt. The callback gets "status"
     * and only a null error means success.
     */
    public void resendEmail(final BCPStringCallback<String> callback) {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("transactionId", parseSelf.getObjectId());
        ParseCloud.callFunctionInBackground("sendTransactionReceipt", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                callback.done("status", e);
            }
        });
    }
}
