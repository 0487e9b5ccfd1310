/*
 * Fills, once at class load, a table from each TorrentStatus.State ordinal to case numbers 1 to 7,
 * so switches can use CASES[state.ordinal()]; any state not listed stays 0.
 */
package app.status;

import org.libtorrent4j.TorrentStatus;

// Maps torrent state constants to the case indices used when switching on them
public final class StatusSwitchMap {
    public static final int[] CASES = new int[TorrentStatus.State.values().length];

    static {
        CASES[TorrentStatus.State.CHECKING_FILES.ordinal()] = 1;
        CASES[TorrentStatus.State.DOWNLOADING_METADATA.ordinal()] = 2;
        CASES[TorrentStatus.State.DOWNLOADING.ordinal()] = 3;
        CASES[TorrentStatus.State.FINISHED.ordinal()] = 4;
        CASES[TorrentStatus.State.SEEDING.ordinal()] = 5;
        CASES[TorrentStatus.State.CHECKING_RESUME_DATA.ordinal()] = 6;
        CASES[TorrentStatus.State.UNKNOWN.ordinal()] = 7;
    }
}
