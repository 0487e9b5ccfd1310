/*
 * Wraps an s2 and forwards the flag given to a(boolean) to its e method.
 */
package com.google.android.gms.measurement.a;

import c.a.a.a.d.c.s2;

public class a {
    private final s2 a;

    public a(s2 delegate) {
        this.a = delegate;
    }

    public final void a(boolean isEnabled) {
        a.e(isEnabled);
    }
}
