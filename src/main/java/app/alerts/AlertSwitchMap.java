/*
 * Builds, once at class load, a table from each AlertType ordinal to a small int, so callers can
 * switch on CASES[type.ordinal()] with constant case labels. Types not assigned below keep the
 * array default 0, which no listed case uses, so they fall to a default branch.
 */
package app.alerts;

import org.libtorrent4j.alerts.AlertType;

// Maps alert type constants to the case indices used when switching on them
public final class AlertSwitchMap {
    /**
     * Sized by values().length so every ordinal, including unlisted types, is a valid index.
     */
    public static final int[] CASES = new int[AlertType.values().length];

    static {
        CASES[AlertType.DHT_BOOTSTRAP.ordinal()] = 1;
        CASES[AlertType.DHT_STATS.ordinal()] = 2;
        CASES[AlertType.METADATA_RECEIVED.ordinal()] = 3;
        CASES[AlertType.METADATA_FAILED.ordinal()] = 4;
        CASES[AlertType.PIECE_FINISHED.ordinal()] = 5;
        CASES[AlertType.TORRENT_DELETE_FAILED.ordinal()] = 6;
        CASES[AlertType.TORRENT_DELETED.ordinal()] = 7;
        CASES[AlertType.TORRENT_REMOVED.ordinal()] = 8;
        CASES[AlertType.TORRENT_RESUMED.ordinal()] = 9;
        CASES[AlertType.TORRENT_PAUSED.ordinal()] = 10;
        CASES[AlertType.TORRENT_FINISHED.ordinal()] = 11;
        CASES[AlertType.TORRENT_ERROR.ordinal()] = 12;
        CASES[AlertType.ADD_TORRENT.ordinal()] = 13;
        CASES[AlertType.BLOCK_UPLOADED.ordinal()] = 14;
        CASES[AlertType.BLOCK_FINISHED.ordinal()] = 15;
        CASES[AlertType.SESSION_STATS.ordinal()] = 16;
        CASES[AlertType.TORRENT_CHECKED.ordinal()] = 17;
        CASES[AlertType.STATE_CHANGED.ordinal()] = 18;
        CASES[AlertType.FILE_COMPLETED.ordinal()] = 19;
    }
}
