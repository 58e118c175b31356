/*
 * Callback given a league token, or null with an error.
 */
package com.ralvalix.toapp;

public interface BCPLeagueTokenCallback<T extends BCPLeagueToken> extends BCPCallback<T, Exception> {
    void done (BCPLeagueToken token, Exception error);
}
