package com.ralvalix.toapp;

import java.util.ArrayList;

/**
 * Receives the list from a request, or the error that stopped it.
 */
public interface BCPArrayCallback<T extends ArrayList> extends BCPCallback<T, Exception> {
    void done(T objects, Exception e);
}
