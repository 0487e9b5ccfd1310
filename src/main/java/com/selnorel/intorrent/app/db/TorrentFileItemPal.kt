/*
 * LitePal maps each var to a column; rows belong to a torrent only through the hash string.
 */
package com.selnorel.intorrent.app.db

import org.litepal.crud.LitePalSupport

/**
 * One file of a stored torrent: its choice, priority and progress.
 */
class TorrentFileItemPal : LitePalSupport() {
    var hash: String = ""
    var path: String = ""
    var fileIndex: Int = 0
    var priority: Int = 0
    var chosen: Boolean = false
    var total: Long = 0
    var totalDone: Long = 0
    var done: Boolean = false
}
