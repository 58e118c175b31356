package com.ralvalix.toapp;

/**
 * Receives the loaded or saved event, or null along with the error.
 */
public interface BCPFullEventCallback<T extends FullEvent> extends BCPCallback<T, Exception> {
    void done(FullEvent event, Exception e);
}
