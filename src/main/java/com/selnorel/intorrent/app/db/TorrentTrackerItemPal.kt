/*
 * One row per url, so one torrent's hash repeats across rows.
 */
package com.selnorel.intorrent.app.db

import org.litepal.crud.LitePalSupport

/**
 * One tracker url of a stored torrent.
 */
class TorrentTrackerItemPal : LitePalSupport() {
    var hash: String = ""
    var url: String = ""
}
