package app.session.listener

import org.libtorrent4j.TorrentHandle

/**
 * None of the methods has a default body, so every implementer must handle all seventeen events.
 */
interface AlertListener {
    fun onTorrentAdded(handle: TorrentHandle)
    fun onTorrentRemoved(handle: TorrentHandle)
    fun onTorrentPaused(handle: TorrentHandle)
    fun onTorrentResumed(handle: TorrentHandle)
    fun onSessionClosed()
    fun onTorrentFinished(handle: TorrentHandle)
    fun onStateChanged(handle: TorrentHandle)
    fun onMetadataReceived(handle: TorrentHandle)
    /**
     * Tracker errors carry a URL and code rather than a handle.
     */
    fun onTrackerError(url: String, errorCode: Int)
    fun onPieceFinished(handle: TorrentHandle)
    fun onFileCompleted(handle: TorrentHandle)
    fun onStorageMoved(handle: TorrentHandle)
    fun onCheckComplete(handle: TorrentHandle)
    fun onBlockFinished(handle: TorrentHandle)
    fun onPeerConnected(handle: TorrentHandle)
    fun onPeerDisconnected(handle: TorrentHandle)
    fun onSeedingDone(handle: TorrentHandle)
}
