/*
 * Static bridge that casts an untyped value and Throwable to the typed ParseObject done overload.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;
import com.parse.ParseObject;

@SynthesizedClass(kind = "$-CC")
public final class BCPParseObjectCallback$_CC<T extends ParseObject> {
    public static void $default$done(BCPParseObjectCallback _this, Object value, Throwable error) {
        _this.done((ParseObject) value, (Exception) error);
    }
}
