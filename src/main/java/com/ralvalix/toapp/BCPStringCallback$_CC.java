/*
 * Static helper that forwards a generic done call to the typed done, casting the result to String
 * and the error to Exception.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPStringCallback$_CC<T extends String> {
    public static void $default$done(BCPStringCallback $this, Object result, Throwable e) {
        $this.done((String) result, (Exception) e);
    }
}
