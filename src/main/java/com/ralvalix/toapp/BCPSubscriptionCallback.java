package com.ralvalix.toapp;

/**
 * Callback that receives a BCPSubscription, or an Exception on failure.
 */
public interface BCPSubscriptionCallback<T extends BCPSubscription> extends BCPCallback<T, Exception> {
    void done(BCPSubscription subscription, Exception e);
}
