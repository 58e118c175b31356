/*
 * Callback given a Player result, or an error.
 */
package com.ralvalix.toapp;

public interface BCPPlayerCallback<T extends Player> extends BCPCallback<T, Exception> {
    void done (Player player, Exception error);
}
