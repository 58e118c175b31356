/*
 * Static helper that forwards a generic done call to the typed done, casting the result to
 * BCPSubscription and the error to Exception.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPSubscriptionCallback$_CC<T extends BCPSubscription> {
    public static void $default$done(BCPSubscriptionCallback $this, Object result, Throwable e) {
        $this.done((BCPSubscription) result, (Exception) e);
    }
}
