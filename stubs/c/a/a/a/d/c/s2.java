// Stand-in for a Google Play services measurement class (an analytics service, not rebuilt):
// it keeps the collection flag it is given.
package c.a.a.a.d.c;

public class s2 {
    private boolean enabled;

    public void e(boolean enabled) {
        this.enabled = enabled;
    }
}
