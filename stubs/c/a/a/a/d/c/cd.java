// Stand-in for a Google Play services measurement flag source (an analytics service, not
// rebuilt): no flags are set, so every read gives 0.
package c.a.a.a.d.c;

public final class cd {
    public static long c() {
        return 0L;
    }
}
