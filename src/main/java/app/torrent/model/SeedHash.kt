/*
 * Holds a single hash string as an unchecked read-only property.
 */
package app.torrent.model

class SeedHash(val hash: String)
