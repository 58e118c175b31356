/*
 * Callback given a ParseObject result, or an error.
 */
package com.ralvalix.toapp;

import com.parse.ParseObject;

public interface BCPParseObjectCallback<T extends ParseObject> extends BCPCallback<T, Exception> {
    void done (ParseObject parseObject, Exception error);
}
