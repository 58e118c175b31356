package com.ralvalix.toapp;

/**
 * Base of the BCP*Callback interfaces: a result or the error that stopped the request.
 */
public interface BCPCallback<T, E extends Throwable> {
    void done(T t, E e);
}
