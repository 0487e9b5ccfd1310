package app.alerts;

import org.libtorrent4j.alerts.AlertType;

// Maps alert type constants to the case indices used when switching on them
public final class AlertSwitchMap {
    /**
     * One slot per alert type ordinal; case indices start at 1, so a 0 entry means the type has no
     * case and reaches the default branch.
     */
    public static final int[] $SwitchMap$e$a$c0$d_2 = new int[AlertType.values().length];

    static {
        // Indices must stay distinct, since each value selects one case in the switch reading this
        // array.
        $SwitchMap$e$a$c0$d_2[AlertType.DHT_BOOTSTRAP.ordinal()] = 1;
        $SwitchMap$e$a$c0$d_2[AlertType.DHT_STATS.ordinal()] = 2;
        $SwitchMap$e$a$c0$d_2[AlertType.METADATA_RECEIVED.ordinal()] = 3;
        $SwitchMap$e$a$c0$d_2[AlertType.METADATA_FAILED.ordinal()] = 4;
        $SwitchMap$e$a$c0$d_2[AlertType.PIECE_FINISHED.ordinal()] = 5;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_DELETE_FAILED.ordinal()] = 6;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_DELETED.ordinal()] = 7;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_REMOVED.ordinal()] = 8;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_RESUMED.ordinal()] = 9;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_PAUSED.ordinal()] = 10;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_FINISHED.ordinal()] = 11;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_ERROR.ordinal()] = 12;
        $SwitchMap$e$a$c0$d_2[AlertType.ADD_TORRENT.ordinal()] = 13;
        $SwitchMap$e$a$c0$d_2[AlertType.BLOCK_UPLOADED.ordinal()] = 14;
        $SwitchMap$e$a$c0$d_2[AlertType.BLOCK_FINISHED.ordinal()] = 15;
        $SwitchMap$e$a$c0$d_2[AlertType.SESSION_STATS.ordinal()] = 16;
        $SwitchMap$e$a$c0$d_2[AlertType.TORRENT_CHECKED.ordinal()] = 17;
        $SwitchMap$e$a$c0$d_2[AlertType.STATE_CHANGED.ordinal()] = 18;
        $SwitchMap$e$a$c0$d_2[AlertType.FILE_COMPLETED.ordinal()] = 19;
    }
}
