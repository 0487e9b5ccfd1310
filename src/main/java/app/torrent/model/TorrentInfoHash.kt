/*
 * Holds one hash string as a read-only property, without validation.
 */
package app.torrent.model

class TorrentInfoHash(val hash: String)
