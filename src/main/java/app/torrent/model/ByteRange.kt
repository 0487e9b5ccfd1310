package app.torrent.model

/**
 * The session's total download and upload rates, in bytes per second, stored as given.
 */
class ByteRange(val downloadRate : Long, val uploadRate : Long)
