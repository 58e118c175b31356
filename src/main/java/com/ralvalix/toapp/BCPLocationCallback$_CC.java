/*
 * Static bridge that casts an untyped value and Throwable to the typed Location done overload.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPLocationCallback$_CC<T extends Location> {
    public static void $default$done(BCPLocationCallback _this, Object value, Throwable error) {
        _this.done((Location) value, (Exception) error);
    }
}
