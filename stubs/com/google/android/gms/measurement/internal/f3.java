// Stand-in for Google Play services' measurement flag list (an analytics service, not rebuilt).
package com.google.android.gms.measurement.internal;

final class f3 {
    static final d3<Long> c_4 = new d3<>();
}
