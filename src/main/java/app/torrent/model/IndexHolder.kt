/*
 * Wraps one Int index, stored as given without any range check.
 */
package app.torrent.model

class IndexHolder(val index: Int)
