/*
 * Callback given a ParseUser result, or an error.
 */
package com.ralvalix.toapp;

import com.parse.ParseUser;

public interface BCPParseUserCallback<T extends ParseUser> extends BCPCallback<T, Exception> {
    void done (ParseUser parseUser, Exception error);
}
