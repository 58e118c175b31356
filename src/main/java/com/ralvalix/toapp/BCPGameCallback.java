package com.ralvalix.toapp;

/**
 * Receives the saved game, or null along with the error.
 */
public interface BCPGameCallback<T extends Game> extends BCPCallback<T, Exception> {
    void done(Game game, Exception e);
}
