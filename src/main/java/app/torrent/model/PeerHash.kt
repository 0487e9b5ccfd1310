/*
 * Wraps one hash string in a read-only property, without validation.
 */
package app.torrent.model

class PeerHash(val hash: String)
