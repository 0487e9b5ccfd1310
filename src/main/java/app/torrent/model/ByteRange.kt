package app.torrent.model

/**
 * Stores both ends as given; nothing here checks that start <= end.
 */
class ByteRange(val start : Long, val end : Long)
