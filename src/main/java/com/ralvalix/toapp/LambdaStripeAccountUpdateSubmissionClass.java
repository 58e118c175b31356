/*
 * Pairs an account token with a bank account token, storing both exactly as passed to the
 * constructor.
 */
package com.ralvalix.toapp;

public class LambdaStripeAccountUpdateSubmissionClass {
    String accountToken;
    String bankAccountToken;

    public LambdaStripeAccountUpdateSubmissionClass(String accountToken, String bankAccountToken) {
        this.accountToken = accountToken;
        this.bankAccountToken = bankAccountToken;
    }
}
