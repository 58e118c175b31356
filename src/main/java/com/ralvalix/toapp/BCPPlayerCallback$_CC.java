/*
 * Static bridge that casts an untyped value and Throwable to the typed Player done overload.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPPlayerCallback$_CC<T extends Player> {
    public static void $default$done(BCPPlayerCallback _this, Object value, Throwable error) {
        _this.done((Player) value, (Exception) error);
    }
}
