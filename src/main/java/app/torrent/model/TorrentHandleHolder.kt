package app.torrent.model

import e.a.y

/**
 * Holds one non-null y reference; the holder never copies or replaces it.
 */
class TorrentHandleHolder(val torrentHandle: y)
