/*
 * Receives torrent session callbacks through AlertListener and turns many of them into EventBus
 * posts that wrap the torrent's hex info hash. Finished posts ResumeHash, paused posts SeedHash,
 * error posts TorrentInfoHash, resumed posts FileHash, metadata received posts MagnetHash and
 * removed posts PieceHash. Session stats posts a bare SeedEvent, a completed file posts
 * IndexedHash, and an added torrent posts its handle. The other callbacks only log or do nothing.
 * The listener keeps no state, so the event class posted is all that tells subscribers which
 * callback fired.
 */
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
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.greenrobot.eventbus.EventBus

class DownloadingListener : AlertListener {

    override fun onTorrentFinished(torrentHandle: TorrentHandle) {
        // status() is read here only for the log line.
        Log.d("DownloadingListener", "onTorrentFinished  state: " + torrentHandle.status().state().name)
        // Every hash event here wraps the same infoHash().toHex() value, so subscribers can match events from
        // different callbacks by it.
        val hash = torrentHandle.infoHash().toHex()
        EventBus.getDefault().post(ResumeHash(hash))
    }

    /**
     * Unlike the other callbacks, this one changes the torrent before posting and passes on the
     * handle itself, not just its hash.
     */
    override fun onAddTorrent(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onAddTorrent name: " + torrentHandle.name + " hash: " + torrentHandle.infoHash().toHex() + " total: " + torrentHandle.status().totalDone() + " state: " + torrentHandle.status().state().name)
        // setFlags(SEQUENTIAL_DOWNLOAD) runs before the post, so subscribers get the handle after that call has been
        // made.
        torrentHandle.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
        EventBus.getDefault().post(TorrentHandleHolder(torrentHandle))
    }

    override fun onTorrentPaused(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onTorrentPaused state: " + torrentHandle.status().state().name)
        val hash = torrentHandle.infoHash().toHex()
        // A pause is reported as SeedHash, keyed by the same hex hash.
        EventBus.getDefault().post(SeedHash(hash))
    }

    /**
     * State changes are ignored; no event is posted.
     */
    override fun onStateChanged(torrentHandle: TorrentHandle) {
    }

    override fun onMetadataFailed(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onMetadataFailed state: " + torrentHandle.status().state().name)
    }

    /**
     * Finished blocks produce no event.
     */
    override fun onBlockFinished(torrentHandle: TorrentHandle) {
    }

    override fun onBlockUploaded(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onBlockUploaded")
    }

    override fun onTorrentError(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onTorrentError")
        val hash = torrentHandle.infoHash().toHex()
        // Errors reach subscribers only as the hash; no error detail is posted.
        EventBus.getDefault().post(TorrentInfoHash(hash))
    }

    override fun onTorrentResumed(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onTorrentResumed state: " + torrentHandle.status().state().name)
        val hash = torrentHandle.infoHash().toHex()
        // A resume is reported as FileHash.
        EventBus.getDefault().post(FileHash(hash))
    }

    override fun onMetadataReceived(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onMetadataReceived name: " + torrentHandle.name + " hash: " + torrentHandle.infoHash().toHex() + " total: " + torrentHandle.status().totalDone() + " state: " + torrentHandle.status().state().name)
        // torrentFile() and pause() both run before MagnetHash is posted, so subscribers see the torrent after
        // both calls.
        torrentHandle.torrentFile()
        torrentHandle.pause()
        val hash = torrentHandle.infoHash().toHex()
        // Subscribers get MagnetHash for a torrent that has just been paused, even if it was
        // downloading before.
        EventBus.getDefault().post(MagnetHash(hash))
    }

    override fun onTorrentRemoved(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onTorrentRemoved state: " + torrentHandle.status().state().name)
        val hash = torrentHandle.infoHash().toHex()
        // Removal is reported as PieceHash, while the delete outcomes below are only logged.
        EventBus.getDefault().post(PieceHash(hash))
    }

    override fun onTorrentDeleteFailed(torrentHandle: TorrentHandle) {
        // Failed deletes are logged and post no event.
        Log.d("DownloadingListener", "onTorrentDeleteFailed")
    }

    override fun onTorrentChecked(torrentHandle: TorrentHandle) {
        Log.d("DownloadingListener", "onTorrentChecked  state: " + torrentHandle.status().state().name)
    }

    override fun onTorrentDeleted(torrentHandle: TorrentHandle) {
        // Completed deletes are logged and post no event.
        Log.d("DownloadingListener", "onTorrentDeleted")
    }

    override fun onSessionStats() {
        // SeedEvent carries no hash, so it applies to no single torrent.
        EventBus.getDefault().post(SeedEvent())
    }

    /**
     * Finished pieces produce no event; per-file completion arrives through onFileCompleted.
     */
    override fun onPieceFinished(torrentHandle: TorrentHandle) {
    }

    /**
     * The hash and file index go out unchanged in IndexedHash.
     */
    override fun onFileCompleted(hash: String, fileIndex: Int) {
        EventBus.getDefault().post(IndexedHash(hash, fileIndex))
    }
}
