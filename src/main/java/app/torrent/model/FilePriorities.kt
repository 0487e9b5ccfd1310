package app.torrent.model

import e.a.n

/**
 * Holds two arrays as one pair; nothing here makes their lengths equal.
 */
class FilePriorities(val hash : String, val prioritiesAndChosens : Pair<Array<n>, Array<Boolean>>)
