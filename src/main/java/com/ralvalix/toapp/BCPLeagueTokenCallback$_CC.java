/*
 * Static bridge that casts an untyped value and Throwable to the typed league-token done overload.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPLeagueTokenCallback$_CC<T extends BCPLeagueToken> {
    public static void $default$done(BCPLeagueTokenCallback _this, Object value, Throwable error) {
        _this.done((BCPLeagueToken) value, (Exception) error);
    }
}
