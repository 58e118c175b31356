/*
 * Carries a bank account id, with the update flag set to true for every instance.
 */
package com.ralvalix.toapp;

public class LambdaStripeCustomSubmissionClass {
    String bankAccountId;
    boolean update = true;


    public LambdaStripeCustomSubmissionClass(String bankAccountId) {
        this.bankAccountId = bankAccountId;
    }
}
