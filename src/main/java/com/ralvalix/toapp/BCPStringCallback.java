package com.ralvalix.toapp;

/**
 * Callback that receives a String result, or an Exception on failure.
 */
public interface BCPStringCallback<T extends String> extends BCPCallback<T, Exception> {
    void done(String objectId, Exception e);
}
