package com.ralvalix.toapp;

import com.stripe.android.model.Token;

/**
 * Callback that receives a Stripe Token, or an Exception on failure.
 */
public interface BCPTokenCallback<T extends Token> extends BCPCallback<T, Exception> {
    void done(Token token, Exception e);
}
