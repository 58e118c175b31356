/*
 * Static helper that forwards a generic done call to the typed done, casting the result to User
 * and the error to Exception.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPUserCallback$_CC<T extends User> {
    public static void $default$done(BCPUserCallback $this, Object result, Throwable e) {
        $this.done((User) result, (Exception) e);
    }
}
