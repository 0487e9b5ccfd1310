package app.status;

import e.a.a0;

// Maps torrent state constants to the case indices used when switching on them
public final class StatusSwitchMap {
    /**
     * Sized by the enum so every ordinal has a slot; constants not listed keep 0, which falls to
     * the default case.
     */
    public static final int[] $SwitchMap$e$a$a0$a = new int[a0.a.values().length];

    static {
        $SwitchMap$e$a$a0$a[a0.a.CHECKING_FILES.ordinal()] = 1;
        $SwitchMap$e$a$a0$a[a0.a.DOWNLOADING_METADATA.ordinal()] = 2;
        $SwitchMap$e$a$a0$a[a0.a.DOWNLOADING.ordinal()] = 3;
        $SwitchMap$e$a$a0$a[a0.a.FINISHED.ordinal()] = 4;
        $SwitchMap$e$a$a0$a[a0.a.SEEDING.ordinal()] = 5;
        $SwitchMap$e$a$a0$a[a0.a.CHECKING_RESUME_DATA.ordinal()] = 6;
        $SwitchMap$e$a$a0$a[a0.a.UNKNOWN.ordinal()] = 7;
    }
}
