/*
 * Holds one public account token as the whole content of this submission.
 */
package com.ralvalix.toapp;

public class LambdaStripeAccountGetSubmittionClass {
    public String accountToken;

    public LambdaStripeAccountGetSubmittionClass(String accountToken) {
        this.accountToken = accountToken;
    }
}
