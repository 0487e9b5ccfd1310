package app.torrent.model

import org.libtorrent4j.TorrentHandle

/**
 * Holds one non-null TorrentHandle reference; the holder never copies or replaces it.
 */
class TorrentHandleHolder(val torrentHandle: TorrentHandle)
