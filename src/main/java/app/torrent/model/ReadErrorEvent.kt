package app.torrent.model

/**
 * Posted when a link cannot be read as a magnet; it carries no data.
 */
class ReadErrorEvent
