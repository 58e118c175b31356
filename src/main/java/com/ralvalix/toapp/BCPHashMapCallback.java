package com.ralvalix.toapp;

import java.util.HashMap;

/**
 * Receives a map from a request, or the error that stopped it. One abstract method, so it can be
 * the target of a lambda.
 */
public interface BCPHashMapCallback<T extends HashMap> extends BCPCallback<T, Exception> {
    void done(T map, Exception e);
}
