// Stand-in for Stripe's Token: the id that stands for bank details the payment service checked.
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
