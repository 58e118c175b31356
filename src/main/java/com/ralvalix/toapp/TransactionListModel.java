/*
 * Flattens a Parse "Transaction" record into display fields for one list row: the amount in major
 * units, player and event names, ids, status, order number and currency. The constructor reads
 * nested player, user and event pointers that are only populated when the query includes them, as
 * loadAllTransactionsForPlayer and the owner loader do. The instance methods call Parse Cloud
 * functions keyed by objectId.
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

public class TransactionListModel {

    /**
     * Holds the stored cent value converted to major units, for example 2550 becomes 25.5.
     */
    public double amount;
    public String status;
    public String orderNumber;
    public String playerName;
    public String eventName;
    public String playerId;
    public String currency;
    public String objectId;

    public TransactionListModel(ParseObject object)
    {

        // A null record leaves amount at 0.0 and every string field null.
        if (object == null)
        {
            return;
        }


        // Amounts are stored in cents
        try {
            // If the read throws, amount stays 0.0.
            amount = object.getDouble("amount")/100.0;
        } catch (Exception e)
        {

        }

        if (object.containsKey("player"))
        {
            ParseObject player = object.getParseObject("player");

            if (player.containsKey("user"))
            {
                ParseObject user = player.getParseObject("user");
                if (user != null)
                {
                    // A missing first or last name appears as the text "null", because Java string
                    // concatenation converts null that way. TransactionContent filters on this
                    // value.
                    playerName = user.getString("firstName") + " " + user.getString("lastName");
                }
            }

            if (player.containsKey("event"))
            {
                ParseObject event = player.getParseObject("event");
                if (event != null)
                {
                    eventName = event.getString("name");
                }
            }

            // Set whenever a player pointer is present, even when its user or event is absent.
            playerId = player.getObjectId();
        }


        status = BCP.parseString(object,"status");
        orderNumber = BCP.parseString(object,"orderId");
        currency = BCP.parseString(object,"currency");
        objectId = object.getObjectId();

    }

    /**
     * Unlike Transaction.refundWithAmount, this converts to cents before sending. Rounding removes
     * floating-point error; for example, 19.99 * 100 gives 1998.9999999999998, which rounds to
     * 1999 and is sent as 1999.0. The callback is optional and receives "status" plus any error.
     */
    public void refundWithAmount(double amount, final BCPStringCallback callback)
    {
        HashMap parameters = new HashMap();
        parameters.put("transactionId", objectId);
        parameters.put("amount", (double)Math.round(amount * 100.0));

        ParseCloud.callFunctionInBackground("refundTransaction", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {

                if (callback != null)
                {
                    String returnString = "status";
                    callback.done(returnString,e);
                }
            }
        });
    }

    /**
     * The player's parseSelf must be set. Up to 1000 of its newest transactions come back as
     * TransactionListModel rows, with the includes the constructor needs for names.
     */
    public static void loadAllTransactionsForPlayer(Player player, final BCPArrayCallback<ArrayList> callback)
    {
        ParseQuery query = ParseQuery.getQuery("Transaction");
        query.whereEqualTo("player", player.parseSelf);
        query.orderByDescending("createdAt");
        query.setLimit(1000);
        query.include("player");
        query.include("player.user");
        query.include("player.event");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null)
                {
                    ArrayList transactions = new ArrayList();
                    for (int i=0; i<objects.size(); i++)
                    {
                        TransactionListModel transaction = new TransactionListModel(objects.get(i));
                        transactions.add(transaction);
                    }

                    callback.done(transactions,null);
                }
                else
                {
                    callback.done(null,e);
                }
            }
        });


    }

    /**
     * Sends the receipt for objectId. The cloud result is ignored, and the optional callback gets
     * "status" plus any error.
     */
    public void resendReceiptEmail(final BCPStringCallback callback)
    {
        HashMap parameters = new HashMap();
        parameters.put("transactionId",objectId);
        ParseCloud.callFunctionInBackground("sendTransactionReceipt", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (callback != null)
                {
                    callback.done("status",e);
                }
            }
        });
    }
}
