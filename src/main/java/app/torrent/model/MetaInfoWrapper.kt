/*
 * Wraps a single TorrentMetaInfo reference exposed as a read-only property.
 */
package app.torrent.model

import app.status.TorrentMetaInfo

class MetaInfoWrapper(val metaInfo: TorrentMetaInfo)
