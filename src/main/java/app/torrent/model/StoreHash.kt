/*
 * Wraps one hash string in a read-only, unvalidated property.
 */
package app.torrent.model

class StoreHash(val hash : String)
