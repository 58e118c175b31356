/*
 * Looks up, builds and updates bank account details by joining Parse "BankAccount" rows with
 * Stripe account data fetched through AmazonUtil. The three lookup methods differ only in how they
 * select the row and where the email comes from. Each hands the first matching row's token, object
 * id and available currencies to bankAccountWithToken, which fetches the Stripe account and
 * assembles a BankAccount. Results come back asynchronously through callbacks, as a null result
 * with an exception on failure. Other helpers tokenize new bank details for an update, pick a
 * Stripe link or onboarding URL, and report whether verification requirements are outstanding.
 */
package com.ralvalix.toapp;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plain holder whose accountToken is the Stripe account token; updateBankAccountWithInfo relies on
 * it to name the account being updated.
 */
public class BankAccount {

    public String accountToken;
    public List<String> availableCurrencies;
    public String accountNumber;
    public String accountType;
    public String country;
    public String defaultCurrency;
    public boolean chargesEnabled;
    public String ownerEmail;
    public String routingNumber;
    public String objectId;

    /**
     * Stores every argument as given; a negative lookup leaves accountNumber and routingNumber as
     * empty strings rather than null.
     */
    public BankAccount(String accountType, String accountNumber, String routingNumber, String email, List<String> availableCurrencies, String currency, String country, boolean chargesEnabled, String token, String objectId){

        this.accountNumber = accountNumber;
        this.routingNumber = routingNumber;
        this.ownerEmail = email;
        this.availableCurrencies = availableCurrencies;
        this.country = country;
        this.chargesEnabled = chargesEnabled;
        this.defaultCurrency = currency;
        this.accountType = accountType;
        this.accountToken = token;
        this.objectId = objectId;

    }

    /**
     * Builds an owner pointer from the bare id without fetching the user, so the email is read
     * from the BankAccount row's own "email" column instead of from a user object.
     */
    public static void bankAccountWithUserId(String userId, Context context, BCPBankAccountCallback callback){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("BankAccount");
        query.whereEqualTo("owner", ParseUser.createWithoutData("_User", userId));
        query.include("owner");
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(final List<ParseObject> bankAccountList, ParseException e) {
                if (e == null) {

                    // Only the first matching row is used, so if a user has several BankAccount
                    // rows the rest are ignored.
                    if(bankAccountList.size() > 0){
                        bankAccountWithToken((String) bankAccountList.get(0).get("token"), (String)bankAccountList.get(0).get("email"), bankAccountList.get(0).getObjectId(), (List<String>)bankAccountList.get(0).get("availableCurrencies"), context, callback);
                    }else{
                        // An empty result is reported as an error with the message "Nothing
                        // found.", not as a null account with no error.
                        callback.done(null, new Exception("Nothing found."));
                    }

                } else {
                    callback.done(null, e);
                }
            }
        });

    }

    /**
     * Matches on the store's Parse object and takes the email from gameStore.owner, so that owner
     * must already be loaded when this is called.
     */
    public static void bankAccountWithGameStore(BCPGameStore gameStore, Context context, BCPBankAccountCallback callback){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("BankAccount");
        query.whereEqualTo("gameStore", gameStore.parseSelf);
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(final List<ParseObject> bankAccountList, ParseException e) {
                if (e == null) {

                    if(bankAccountList.size() > 0){
                        bankAccountWithToken((String) bankAccountList.get(0).get("token"), gameStore.owner.email, bankAccountList.get(0).getObjectId(), (List<String>)bankAccountList.get(0).get("availableCurrencies"), context, callback);
                    }else{
                        callback.done(null, new Exception("Nothing found."));
                    }

                } else {
                    callback.done(null, e);
                }
            }
        });

    }

    /**
     * Same flow as bankAccountWithGameStore, but keyed on the user's Parse object and taking
     * user.email as the account email.
     */
    public static void bankAccountWithUser(User user, Context  context, BCPBankAccountCallback callback){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("BankAccount");
        query.whereEqualTo("owner", user.parseSelf);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> bankAccountList, ParseException e) {
                if (e == null) {

                    if(bankAccountList.size() > 0){
                        bankAccountWithToken((String) bankAccountList.get(0).get("token"), user.email, bankAccountList.get(0).getObjectId(), (List<String>)bankAccountList.get(0).get("availableCurrencies"), context, callback);
                    }else{
                        callback.done(null, new Exception("Nothing found."));
                    }

                } else {
                    callback.done(null, e);
                }
            }
        });

    }

    /**
     * Fetches the Stripe account for the token, then reads the Gson-parsed response: type,
     * default_currency, country and charges_enabled come from the top level, bank details from
     * external_accounts.data.
     */
    public static void bankAccountWithToken(String token, String email, String objectId, List<String> capabilities, Context context, BCPBankAccountCallback callback){

        AmazonUtil.getStripeAccount(new LambdaStripeAccountGetSubmittionClass(token), context, (BCPHashMapCallback<HashMap>) (HashMap responseValue, Exception error) -> {
            if(error == null) {
                // A response without external_accounts is treated as not found, even though the
                // request itself succeeded.
                if(responseValue.containsKey("external_accounts")) {
                    ArrayList dataList = (ArrayList) ((LinkedTreeMap)responseValue.get("external_accounts")).get("data");
                    if(dataList.size() > 0){
                        // Only the first external account is read; for last4 "6789" the stored
                        // accountNumber becomes "******6789".
                        LinkedTreeMap data = (LinkedTreeMap) dataList.get(0);

                        // The account number is masked to six asterisks plus the last four digits,
                        // so the full number never reaches this object.
                        BankAccount account = new BankAccount((String) responseValue.get("type"),
                                "******" + (String) data.get("last4"),
                                (String) data.get("routing_number"),
                                email,
                                capabilities,
                                (String) responseValue.get("default_currency"),
                                (String) responseValue.get("country"),
                                (Boolean) responseValue.get("charges_enabled"),
                                token,
                                objectId);

                        callback.done(account, null);
                    }else{

                        // With no external account on file, the account is still returned but with
                        // empty account and routing numbers, so callers get type, currency and
                        // country without bank details.
                        BankAccount account = new BankAccount((String)responseValue.get("type"),
                                "",
                                "",
                                email,
                                capabilities,
                                (String)responseValue.get("default_currency"),
                                (String)responseValue.get("country"),
                                (Boolean)responseValue.get("charges_enabled"),
                                token,
                                objectId);
                        callback.done(account, null);

                    }
                }else{
                    callback.done(null, new Exception("Nothing found."));
                }
            }else{
                callback.done(null, error);
            }
        });

    }

    /**
     * Runs only when routingNumber or accountNumber is in values; otherwise nothing is sent and
     * the callback is not called.
     */
    public void updateBankAccountWithInfo(HashMap<String, Object> values, Context context, BCPStringCallback<String> callback){
        Stripe stripe = new Stripe(context, TOApplication.stripePublicKey);

        if(values.containsKey("routingNumber") || values.containsKey("accountNumber")) {
            String accountNumber = values.containsKey("accountNumber")?(String)values.get("accountNumber"):"";
            // Absent keys fall back to blank strings, two spaces for the country code and three
            // for the currency, matching the lengths of those codes.
            String country = values.containsKey("countryCode")?(String)values.get("countryCode"):"  ";
            String currency = values.containsKey("currency")?(String)values.get("currency"):"   ";
            String routingNumber = values.containsKey("routingNumber")?(String)values.get("routingNumber"):"";

            com.stripe.android.model.BankAccount bankAccount = new com.stripe.android.model.BankAccount(accountNumber, country, currency, routingNumber);


            // Stripe tokenizes the raw details client-side, and only the resulting token id is
            // passed on to the account update.
            stripe.createBankAccountToken(bankAccount, new TokenCallback() {
                @Override
                public void onError(Exception e) {
                    callback.done(null, e);
                }

                @Override
                public void onSuccess(Token token) {

                    // The update pairs this object's accountToken with the new bank token, so the
                    // object must come from a lookup that set that token.
                    AmazonUtil.updateStripeAccount(new LambdaStripeAccountUpdateSubmissionClass(BankAccount.this.accountToken, token.getId()), context, new BCPStringCallback<String>() {
                        @Override
                        public void done(String accountToken, Exception error) {
                            // Forwards the update's string result and error unchanged.
                            callback.done(accountToken, error);
                        }
                    });

                }
            });

        }
    }

    /**
     * The type is compared case-insensitively, so "Express" or "EXPRESS" requests an express link
     * and any other non-null type a custom link; a null type sends no request and the callback is
     * not called.
     */
    public static void getStripeUpdateLinkForAccountId(String accountId, String type, Context context, BCPStringCallback<String> callback){
        if(type != null && type.toLowerCase().equals("express")) {
            AmazonUtil.requestStripeExpressLink(new LambdaStripeExpressSubmissionClass(accountId), callback, context);
        }else if(type != null){
            AmazonUtil.requestStripeCustomLink(new LambdaStripeCustomSubmissionClass(accountId), callback, context);
        }
    }

    /**
     * Builds the Stripe Connect express OAuth URL, choosing the development or production redirect
     * from TOApplication.devVersion and passing the current user's object id as the state
     * parameter.
     */
    public static String getStripeURLForNewAccount(){

        String urlString;

        // User.getCurrentUser() must return a user here, since its object id is read in both
        // branches.
        if(TOApplication.devVersion) {
            urlString = "https://connect.stripe.com/express/oauth/authorize?redirect_uri=https://dev.eventhub.example/stripe-account&state=" + User.getCurrentUser().parseSelf.getObjectId() + "&client_id=YOUR_DEV_STRIPE_CLIENT_ID";
        }else {
            urlString = "https://connect.stripe.com/express/oauth/authorize?redirect_uri=https://www.eventhub.example/stripe-account&state=" + User.getCurrentUser().parseSelf.getObjectId() + "&client_id=YOUR_STRIPE_CLIENT_ID";
        }
        return urlString;
    }

    /**
     * Reports "YES" when the owner's Stripe account lists outstanding requirements, and a null
     * result with a null error when there are none.
     */
    public static void checkForBankAccountVerification(User bankUser, Context context, BCPStringCallback callback){
        // A null bankUser sends no query and the callback is not called.
        if(bankUser != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("BankAccount");
            query.whereEqualTo("owner", bankUser.parseSelf);
            query.include("owner");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(final List<ParseObject> bankAccountList, ParseException e) {
                    if (e == null) {
                        if(bankAccountList.size() > 0){
                            // Uses the token from the first BankAccount row owned by bankUser to
                            // fetch the current Stripe account.
                            AmazonUtil.getStripeAccount(new LambdaStripeAccountGetSubmittionClass((String)bankAccountList.get(0).get("token")), context, (BCPHashMapCallback<HashMap>) (HashMap responseValue, Exception error) -> {
                                if(error == null && responseValue != null) {
                                    if(responseValue.containsKey("requirements")) {
                                        LinkedTreeMap requirementsMap = (LinkedTreeMap) responseValue.get("requirements");
                                        // The three lists are checked in order, eventually_due,
                                        // then past_due, then currently_due, and any non-empty one
                                        // is enough for "YES".
                                        if(requirementsMap != null && requirementsMap.containsKey("eventually_due") && ((ArrayList)requirementsMap.get("eventually_due")).size() > 0){
                                            callback.done("YES", null);
                                        }else if(requirementsMap != null && requirementsMap.containsKey("past_due") && ((ArrayList)requirementsMap.get("past_due")).size() > 0){
                                            callback.done("YES", null);
                                        }else  if(requirementsMap != null && requirementsMap.containsKey("currently_due") && ((ArrayList)requirementsMap.get("currently_due")).size() > 0){
                                            callback.done("YES", null);
                                        }else{
                                            callback.done(null, null);
                                        }
                                    }else{
                                        // A response without a requirements entry counts as
                                        // nothing outstanding.
                                        callback.done(null, null);
                                    }
                                }else{
                                    callback.done(null, error);
                                }
                            });
                        }else{
                            // With no BankAccount row, e is null here, so the caller receives a
                            // null result with a null error, the same as an account with nothing
                            // due.
                            callback.done(null, e);
                        }
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        }
    }

}
