/*
 * Singleton b3, held in a, whose a() returns the long from cd.c() boxed as a Long.
 */
package com.google.android.gms.measurement.internal;

import c.a.a.a.d.c.cd;

final class l1 implements b3 {
    static final b3 a = new l1();

    private l1() {}
    @Override public final Object a() {
        d3<Long> flag = f3.c_4;
        return Long.valueOf(cd.c());
    }
}
