// Stand-in for a Google Play services measurement flag (an analytics service, not rebuilt).
package com.google.android.gms.measurement.internal;

final class d3<T> {
}
