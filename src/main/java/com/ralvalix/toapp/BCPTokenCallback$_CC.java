/*
 * Static helper that forwards a generic done call to the typed done, casting the result to a
 * Stripe Token and the error to Exception.
 */
package com.ralvalix.toapp;

import com.android.tools.r8.annotations.SynthesizedClass;
import com.stripe.android.model.Token;

@SynthesizedClass(kind = "$-CC")
public final class BCPTokenCallback$_CC<T extends Token> {
    public static void $default$done(BCPTokenCallback $this, Object result, Throwable e) {
        $this.done((Token) result, (Exception) e);
    }
}
