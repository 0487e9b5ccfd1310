package app.alerts;

import e.a.c0.d_2;

// Maps alert type constants to the case indices used when switching on them
public final class AlertSwitchMap {
    /**
     * One slot per alert type ordinal; case indices start at 1, so a 0 entry means the type has no
     * case and reaches the default branch.
     */
    public static final int[] $SwitchMap$e$a$c0$d_2 = new int[d_2.values().length];

    static {
        // Indices must stay distinct, since each value selects one case in the switch reading this
        // array.
        $SwitchMap$e$a$c0$d_2[d_2.DHT_BOOTSTRAP.ordinal()] = 1;
        $SwitchMap$e$a$c0$d_2[d_2.DHT_STATS.ordinal()] = 2;
        $SwitchMap$e$a$c0$d_2[d_2.METADATA_RECEIVED.ordinal()] = 3;
        $SwitchMap$e$a$c0$d_2[d_2.METADATA_FAILED.ordinal()] = 4;
        $SwitchMap$e$a$c0$d_2[d_2.PIECE_FINISHED.ordinal()] = 5;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_DELETE_FAILED.ordinal()] = 6;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_DELETED.ordinal()] = 7;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_REMOVED.ordinal()] = 8;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_RESUMED.ordinal()] = 9;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_PAUSED.ordinal()] = 10;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_FINISHED.ordinal()] = 11;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_ERROR.ordinal()] = 12;
        $SwitchMap$e$a$c0$d_2[d_2.ADD_TORRENT.ordinal()] = 13;
        $SwitchMap$e$a$c0$d_2[d_2.BLOCK_UPLOADED.ordinal()] = 14;
        $SwitchMap$e$a$c0$d_2[d_2.BLOCK_FINISHED.ordinal()] = 15;
        $SwitchMap$e$a$c0$d_2[d_2.SESSION_STATS.ordinal()] = 16;
        $SwitchMap$e$a$c0$d_2[d_2.TORRENT_CHECKED.ordinal()] = 17;
        $SwitchMap$e$a$c0$d_2[d_2.STATE_CHANGED.ordinal()] = 18;
        $SwitchMap$e$a$c0$d_2[d_2.FILE_COMPLETED.ordinal()] = 19;
    }
}
