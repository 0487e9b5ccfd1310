/*
 * Pairs a hash string with an Int index, both read-only and unchecked.
 */
package app.torrent.model

class IndexedHash(val hash : String, val index : Int)
