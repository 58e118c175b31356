/*
 * Holds a single bank account id passed in through the constructor.
 */
package com.ralvalix.toapp;

public class LambdaStripeExpressSubmissionClass {
    String bankAccountId;


    public LambdaStripeExpressSubmissionClass(String bankAccountId) {
        this.bankAccountId = bankAccountId;
    }
}
