/*
 * Static bridge that casts an untyped value and Throwable to the typed ParseUser done overload.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;
import com.parse.ParseUser;

@SynthesizedClass(kind = "$-CC")
public final class BCPParseUserCallback$_CC<T extends ParseUser> {
    public static void $default$done(BCPParseUserCallback _this, Object value, Throwable error) {
        _this.done((ParseUser) value, (Exception) error);
    }
}
