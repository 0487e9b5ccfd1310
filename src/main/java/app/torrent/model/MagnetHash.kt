/*
 * Holds one read-only hash string, kept exactly as passed in.
 */
package app.torrent.model

class MagnetHash(val hash: String)
