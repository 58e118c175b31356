/*
 * Callback given a Location result, or an error.
 */
package com.ralvalix.toapp;

public interface BCPLocationCallback<T extends Location> extends BCPCallback<T, Exception> {
    void done (Location location, Exception error);
}
