/*
 * Exposes a public url, while the hash stays private to this class.
 */
package app.torrent.model

class UrlHash(val url : String, private val hash : String)
