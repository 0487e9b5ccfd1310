package app.session.listener

import e.a.y

/**
 * None of the methods has a default body, so every implementer must handle all seventeen events.
 */
interface AlertListener {
    fun onTorrentAdded(handle: y)
    fun onTorrentRemoved(handle: y)
    fun onTorrentPaused(handle: y)
    fun onTorrentResumed(handle: y)
    fun onSessionClosed()
    fun onTorrentFinished(handle: y)
    fun onStateChanged(handle: y)
    fun onMetadataReceived(handle: y)
    /**
     * Tracker errors carry a URL and code rather than a handle.
     */
    fun onTrackerError(url: String, errorCode: Int)
    fun onPieceFinished(handle: y)
    fun onFileCompleted(handle: y)
    fun onStorageMoved(handle: y)
    fun onCheckComplete(handle: y)
    fun onBlockFinished(handle: y)
    fun onPeerConnected(handle: y)
    fun onPeerDisconnected(handle: y)
    fun onSeedingDone(handle: y)
}
