/*
 * Holds one TorrentMetaInfo reference as a read-only property, without copying it.
 */
package app.torrent.model

import app.status.TorrentMetaInfo

class MetaInfoHolder(val metaInfo: TorrentMetaInfo)
