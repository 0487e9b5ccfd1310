/*
 * Callback contract for torrent session events, with one method per event kind. Most methods
 * receive the affected TorrentHandle. Session statistics come with no argument, and file
 * completion is identified by a hash and an index. An implementation must supply every method.
 */
package app.session.listener

import org.libtorrent4j.TorrentHandle

interface AlertListener {
    fun onTorrentRemoved(handle: TorrentHandle)
    fun onTorrentError(handle: TorrentHandle)
    fun onPieceFinished(handle: TorrentHandle)
    fun onMetadataFailed(handle: TorrentHandle)
    fun onSessionStats()
    fun onTorrentDeleteFailed(handle: TorrentHandle)
    fun onTorrentFinished(handle: TorrentHandle)
    fun onStateChanged(handle: TorrentHandle)
    /**
     * A completed file is given by its torrent's hex info-hash and its index rather than a handle.
     */
    fun onFileCompleted(hash: String, fileIndex: Int)
    fun onAddTorrent(handle: TorrentHandle)
    fun onBlockUploaded(handle: TorrentHandle)
    fun onBlockFinished(handle: TorrentHandle)
    fun onTorrentChecked(handle: TorrentHandle)
    fun onTorrentPaused(handle: TorrentHandle)
    fun onMetadataReceived(handle: TorrentHandle)
    fun onTorrentDeleted(handle: TorrentHandle)
    fun onTorrentResumed(handle: TorrentHandle)
}
