package app.torrent.model

/**
 * Posted when the torrent being added is already stored; it carries no data.
 */
class MetadataReadyEvent
