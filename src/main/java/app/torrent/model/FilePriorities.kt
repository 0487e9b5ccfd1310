/*
 * Pairs a hash with nullable arrays of priorities and Boolean flags; each array and element may be
 * null.
 */
package app.torrent.model

import org.libtorrent4j.Priority

class FilePriorities(val hash : String, val prioritiesAndChosens : Pair<Array<Priority?>?, Array<Boolean?>?>)
