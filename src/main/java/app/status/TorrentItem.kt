/*
 * Holds one torrent's in-memory status: identity, rates, byte totals, file tree, trackers, save
 * path and the numeric state that TorrentManager sets and filters on.
 */
package app.status

import app.files.FileTreeNode

class TorrentItem {

    lateinit var hash: String
    var name: String? = null
    var downloadRate: Int = 0
    var downloadedBytes: Long = 0
    var selectedSize: Long = 0
    var files: Pair<FileTreeNode, Array<FileTreeNode?>>? = null
    var trackers: ArrayList<String>? = null
    var savePath: String? = null

    var paused: Boolean = false
    var uploadRate: Int = 0
    var finished: Boolean = false

    // 1 downloading, 2 paused, 3 checking, 4 fetching metadata, 5 done
    var state: Int = 2

}
