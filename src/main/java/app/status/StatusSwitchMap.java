package app.status;

import org.libtorrent4j.TorrentStatus;

// Maps torrent state constants to the case indices used when switching on them
public final class StatusSwitchMap {
    /**
     * Sized by the enum so every ordinal has a slot; constants not listed keep 0, which falls to
     * the default case.
     */
    public static final int[] $SwitchMap$e$a$a0$a = new int[TorrentStatus.State.values().length];

    static {
        $SwitchMap$e$a$a0$a[TorrentStatus.State.CHECKING_FILES.ordinal()] = 1;
        $SwitchMap$e$a$a0$a[TorrentStatus.State.DOWNLOADING_METADATA.ordinal()] = 2;
        $SwitchMap$e$a$a0$a[TorrentStatus.State.DOWNLOADING.ordinal()] = 3;
        $SwitchMap$e$a$a0$a[TorrentStatus.State.FINISHED.ordinal()] = 4;
        $SwitchMap$e$a$a0$a[TorrentStatus.State.SEEDING.ordinal()] = 5;
        $SwitchMap$e$a$a0$a[TorrentStatus.State.CHECKING_RESUME_DATA.ordinal()] = 6;
        $SwitchMap$e$a$a0$a[TorrentStatus.State.UNKNOWN.ordinal()] = 7;
    }
}
