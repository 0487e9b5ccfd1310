// Stand-in for a Google Play services measurement type (an analytics service, not rebuilt):
// a flag value source.
package com.google.android.gms.measurement.internal;

interface b3 {
    Object a();
}
