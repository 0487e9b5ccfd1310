/*
 * Files and trackers join it by the same hash value.
 */
package com.selnorel.intorrent.app.db

import org.litepal.crud.LitePalSupport

/**
 * One stored torrent.
 */
class TorrentItemPal : LitePalSupport() {
    var hash: String = ""
    var name: String? = null
    var savePath: String? = null
}
