package com.ralvalix.toapp;

import com.parse.ParseObject;

/**
 * A game store a user organises events for. owner is set only when the row includes it.
 */
public class BCPGameStore {

    public User owner;
    public boolean centralBankAccount;
    public String chargeType;
    public String storeId;
    public final ParseObject parseSelf;

    /**
     * Missing keys leave owner, chargeType and storeId null and centralBankAccount false.
     */
    public BCPGameStore(ParseObject store) {
        if (store.containsKey("owner")) {
            owner = new User(store.getParseObject("owner"));
        }
        centralBankAccount = store.containsKey("centralBankAccount") && store.getBoolean("centralBankAccount");
        if (store.containsKey("chargeType")) {
            chargeType = store.getString("chargeType");
        }
        if (store.containsKey("storeId")) {
            storeId = store.getString("storeId");
        }
        parseSelf = store;
    }
}
