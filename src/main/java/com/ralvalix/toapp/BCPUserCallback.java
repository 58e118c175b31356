package com.ralvalix.toapp;

/**
 * Callback that receives a User, or an Exception on failure.
 */
public interface BCPUserCallback<T extends User> extends BCPCallback<T, Exception> {
    void done(User user, Exception e);
}
