/*
 * Wraps a single read-only hash string, stored as given without checks.
 */
package app.torrent.model

class FileHash(val hash: String)
