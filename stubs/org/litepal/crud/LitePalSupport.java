// Replacement for LitePal's entity base class (org.litepal, not served): save() stores the row
// through org.litepal.LitePal.
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {
    private transient long id;

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Always returns true and lets failures throw, unlike LitePal, whose save() returns false on
     * failure.
     */
    public boolean save() {
        id = LitePal.save(this, id);
        return true;
    }
}
