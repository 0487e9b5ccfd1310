/*
 * Pairs a hash string with a tracker string, both read-only.
 */
package app.torrent.model

class TrackerEntry(val hash: String, val tracker: String)
