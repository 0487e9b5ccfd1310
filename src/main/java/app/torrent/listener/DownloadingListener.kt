package app.torrent.listener

import android.util.Log
import app.session.listener.AlertListener
import app.torrent.model.FileHash
import app.torrent.model.IndexedHash
import app.torrent.model.MagnetHash
import app.torrent.model.PieceHash
import app.torrent.model.ResumeHash
import app.torrent.model.SeedEvent
import app.torrent.model.SeedHash
import app.torrent.model.TorrentHandleHolder
import app.torrent.model.TorrentInfoHash
import e.a.w
import e.a.y
import org.greenrobot.eventbus.EventBus

/**
 * Turns session callbacks into EventBus posts, so subscribers receive a hash, a handle holder or a
 * plain event instead of the raw callback.
 */
class DownloadingListener : AlertListener {

    companion object {

    }

    override fun onStateChanged(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentFinished  state: " + torrentHandle.u().e().name)
        // Every hash event here wraps the same m().m() value, so subscribers can match events from
        // different callbacks by it.
        val hash = torrentHandle.m().m()
        EventBus.getDefault().post(ResumeHash(hash))
    }

    override fun onPieceFinished(torrentHandle: y) {
        Log.d("DownloadingListener", "onAddTorrent name: " + torrentHandle.l() + " hash: " + torrentHandle.m().m() + " total: " + torrentHandle.u().g() + " state: " + torrentHandle.u().e().name)
        // t(w.j) runs before the post, so subscribers get the handle after that call has been
        // made.
        torrentHandle.t(w.j)
        EventBus.getDefault().post(TorrentHandleHolder(torrentHandle))
    }

    override fun onBlockFinished(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentPaused state: " + torrentHandle.u().e().name)
        val hash = torrentHandle.m().m()
        EventBus.getDefault().post(SeedHash(hash))
    }

    override fun onMetadataReceived(torrentHandle: y) {
    }

    override fun onTorrentResumed(torrentHandle: y) {
        Log.d("DownloadingListener", "onMetadataFailed state: " + torrentHandle.u().e().name)
    }

    override fun onStorageMoved(torrentHandle: y) {
    }

    override fun onFileCompleted(torrentHandle: y) {
        Log.d("DownloadingListener", "onBlockUploaded")
    }

    override fun onTorrentRemoved(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentError")
        val hash = torrentHandle.m().m()
        EventBus.getDefault().post(TorrentInfoHash(hash))
    }

    override fun onSeedingDone(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentResumed state: " + torrentHandle.u().e().name)
        val hash = torrentHandle.m().m()
        EventBus.getDefault().post(FileHash(hash))
    }

    override fun onPeerConnected(torrentHandle: y) {
        Log.d("DownloadingListener", "onMetadataReceived name: " + torrentHandle.l() + " hash: " + torrentHandle.m().m() + " total: " + torrentHandle.u().g() + " state: " + torrentHandle.u().e().name)
        // w() and p() both run before MagnetHash is posted, so subscribers see the torrent after
        // both calls.
        torrentHandle.w()
        torrentHandle.p()
        val hash = torrentHandle.m().m()
        EventBus.getDefault().post(MagnetHash(hash))
    }

    override fun onTorrentAdded(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentRemoved state: " + torrentHandle.u().e().name)
        val hash = torrentHandle.m().m()
        EventBus.getDefault().post(PieceHash(hash))
    }

    override fun onTorrentFinished(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentDeleteFailed")
    }

    override fun onCheckComplete(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentChecked  state: " + torrentHandle.u().e().name)
    }

    override fun onPeerDisconnected(torrentHandle: y) {
        Log.d("DownloadingListener", "onTorrentDeleted")
    }

    /**
     * No handle is passed here, so SeedEvent carries no hash.
     */
    override fun onSessionClosed() {
        EventBus.getDefault().post(SeedEvent())
    }

    override fun onTorrentPaused(torrentHandle: y) {
    }

    /**
     * The hash and status code go out unchanged in IndexedHash.
     */
    override fun onTrackerError(hash: String, statusCode: Int) {
        EventBus.getDefault().post(IndexedHash(hash, statusCode))
    }
}
