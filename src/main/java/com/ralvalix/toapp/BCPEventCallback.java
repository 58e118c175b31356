package com.ralvalix.toapp;

import java.util.ArrayList;

/**
 * Receives the list of Event objects from a search, or the error that stopped it.
 */
public interface BCPEventCallback<T extends ArrayList> extends BCPCallback<T, Exception> {
    void done(T events, Exception e);
}
