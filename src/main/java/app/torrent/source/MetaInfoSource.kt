/*
 * Single-method contract: implementers must return a non-null TorrentMetaInfo from each
 * getMetaInfo call.
 */
package app.torrent.source

import app.status.TorrentMetaInfo

interface MetaInfoSource {
    fun getMetaInfo(): TorrentMetaInfo
}
