/*
 * Single read-only hash string, kept exactly as the caller gives it.
 */
package app.torrent.model

class TorrentHash(val hash: String)
