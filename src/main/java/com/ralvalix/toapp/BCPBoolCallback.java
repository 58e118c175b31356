package com.ralvalix.toapp;

/**
 * Receives the outcome of a request (true, false or null), or the error that stopped it.
 */
public interface BCPBoolCallback<T extends Boolean> extends BCPCallback<T, Exception> {
    void done(Boolean result, Exception e);
}
