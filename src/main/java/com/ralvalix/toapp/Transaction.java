/*
 * Wraps a Parse "Transaction" record, either built field by field or around a fetched ParseObject
 * held in parseSelf. Each static loader queries the "Transaction" class in the background and
 * passes the BCPArrayCallback either a list with a null error or null with the error. The owner
 * loader fills its list with TransactionListModel rows, while the id loader returns one
 * Transaction built from the ParseObject alone. The instance methods call Parse Cloud functions
 * keyed by parseSelf's object id, so they need a Transaction whose parseSelf is set.
 */
package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Transaction {

    public Player player;
    public String eventName;
    public User owner;
    public String playerName;
    public String playerEmail;
    public String status;
    public String orderNumber;
    public Double grossAmount;
    public Double fees;
    public String currency;
    public ArrayList<Object> refunds;
    public ParseObject parseSelf;

    public Transaction(Player player, String eventName, User owner, String playerName, String playerEmail, String status, String orderNumber, double grossAmount, double fees, String currency, ArrayList<Object> refunds, ParseObject parseSelf) {
        this.player = player;
        this.eventName = eventName;
        this.owner = owner;
        this.playerName = playerName;
        this.playerEmail = playerEmail;
        this.status = status;
        this.orderNumber = orderNumber;
        this.grossAmount = grossAmount;
        this.fees = fees;
        this.currency = currency;
        this.refunds = refunds;
        this.parseSelf = parseSelf;

    }

    /**
     * Only parseSelf is set here, so every other public field stays null or unset on objects built
     * this way, including those returned by loadTransactionWithId.
     */
    public  Transaction (ParseObject object)
    {
        this.parseSelf = object;
    }

    /**
     * The owner pointer is built from the id without a fetch. The callback is invoked on every
     * path without a null check, so callers must pass one.
     */
    public static void loadAllTransactionsForOwnerId(String ownerId, final BCPArrayCallback<ArrayList> callback)
    {
        ParseQuery query = ParseQuery.getQuery("Transaction");
        query.whereEqualTo("owner", ParseUser.createWithoutData("_User", ownerId));
        query.orderByDescending("createdAt");
        // Results are sorted newest first and capped at 1000, so an owner with more transactions
        // gets only the 1000 most recent.
        query.setLimit(1000);
        // These includes fetch the nested player, user and event records that the
        // TransactionListModel constructor reads names from.
        query.include("player");
        query.include("player.user");
        query.include("player.event");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null)
                {
                    // The list holds TransactionListModel rows, not Transaction objects, and it is
                    // empty when the owner has no transactions.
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
     * On success the list always holds exactly one element. The includes pull the owner, player,
     * event and their nested records in the same request.
     */
    public static void loadTransactionWithId(String transactionId, final BCPArrayCallback<ArrayList> callback)
    {
        ParseQuery query = ParseQuery.getQuery("Transaction");

        query.include("owner");
        query.include("player");
        query.include("player.user");
        query.include("player.army");
        query.include("player.team");
        query.include("player.event");
        query.include("player.event.location");
        query.include("player.event.gameSystem");
        query.include("event");
        query.include("event.location");
        query.include("event.gameSystem");

        query.getInBackground(transactionId, new GetCallback<ParseObject>()
        {
            public void done(ParseObject object, ParseException e)
            {
                if (e == null) {

                    ArrayList transactions = new ArrayList();
                    transactions.add(new Transaction(object));

                    callback.done(transactions, null);
                } else {
                    callback.done(null, e);
                }
            }
        });

    }

    /**
     * The amount is sent exactly as given; TransactionListModel.refundWithAmount instead
     * multiplies by 100 and rounds before sending. The cloud function's result is discarded, and
     * the optional callback gets the fixed string "status", so success is signalled only by a null
     * error.
     */
    public void refundWithAmount(double amount, final BCPStringCallback callback)
    {
        HashMap parameters = new HashMap();
        parameters.put("transactionId", parseSelf.getObjectId());
        parameters.put("amount", amount);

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
     * The receipt is sent by the cloud function for parseSelf's id. As with refunds, the result
     * object is ignored and the callback receives "status" plus any error.
     */
    public void resendReceiptEmail(final BCPStringCallback callback)
    {
        HashMap parameters = new HashMap();
        parameters.put("transactionId",this.parseSelf.getObjectId());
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
