/*
 * Wraps one libtorrent4j SessionManager: start() builds it from the app's settings and records it
 * as the running session, setListener() subscribes to the alert types AlertSwitchMap marks, and
 * dispatch() turns each alert into one AlertListener call with the session's handle for that
 * torrent. Every torrent added, by magnet or .torrent bytes, reaches listeners through the added
 * case, where it is taken off auto-management and resumed.
 */
package app.alerts

import android.content.Context
import android.net.Uri
import app.session.listener.AlertListener
import app.torrent.TorrentSessionOptions
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.FileCompletedAlert
import org.libtorrent4j.alerts.TorrentAlert
import org.libtorrent4j.swig.remove_flags_t
import org.libtorrent4j.swig.settings_pack
import org.libtorrent4j.swig.torrent_flags_t
import java.io.File

/**
 * The app's libtorrent session. Torrents are added without libtorrent's auto-manager, so the
 * pauses the app makes itself (limits, pause all, network rules) stay until the app resumes them.
 */
class TorrentSession(private val options: TorrentSessionOptions) {

    object SessionManager {
        /**
         * Written only by start(); getInstance() throws NullPointerException while it is null, and
         * each later start() replaces it.
         */
        internal var running: TorrentSession? = null

        /**
         * The session started last.
         */
        fun getInstance(): TorrentSession = running!!
    }

    private val session = org.libtorrent4j.SessionManager()

    fun start() {
        val settings = options.sessionSettings
        // Tests and the README's start set this property: the session then listens on the
        // loopback interface only, and finds no peers outside this machine.
        if (System.getProperty("intorrent.loopback") == "true") {
            // Port 0 makes the system pick a free port, so several sessions on one machine can
            // listen at once.
            settings.listenInterfaces("127.0.0.1:0")
            // DHT, local discovery, UPnP and NAT-PMP would reach past loopback, so all four are
            // switched off.
            settings.setEnableDht(false)
            settings.setEnableLsd(false)
            settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
            settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
        }
        session.start(SessionParams(settings))
        SessionManager.running = this
    }

    fun setListener(listener: AlertListener) {
        // Case 0 marks types the app ignores; filtering here keeps libtorrent from posting them at
        // all.
        val types = AlertType.values().filter { AlertSwitchMap.CASES[it.ordinal] != 0 }
        session.addListener(object : org.libtorrent4j.AlertListener {
            override fun types(): IntArray = types.map { it.swig() }.toIntArray()

            override fun alert(alert: Alert<*>) = dispatch(alert, listener)
        })
    }

    /**
     * Cases are AlertSwitchMap's indices; DHT_BOOTSTRAP and DHT_STATS carry no torrent.
     */
    private fun dispatch(alert: Alert<*>, listener: AlertListener) {
        // Uses the same table as setListener, so every case reaching here is non-zero; cases
        // without a branch below fall through with no call.
        val case = AlertSwitchMap.CASES[alert.type().ordinal]
        // Case 16 is handled before the TorrentAlert check, since onSessionStats takes no handle.
        if (case == 16) {
            listener.onSessionStats()
            return
        }
        // The alert's handle is freed with the alert; the session's own one may be kept by listeners.
        val alertHandle = (alert as? TorrentAlert<*>)?.handle() ?: return
        // When the session holds no torrent with this hash, the alert's own handle is passed on
        // instead.
        val handle = session.find(alertHandle.infoHash()) ?: alertHandle
        when (case) {
            3 -> listener.onMetadataReceived(handle)
            4 -> listener.onMetadataFailed(handle)
            5 -> listener.onPieceFinished(handle)
            6 -> listener.onTorrentDeleteFailed(handle)
            7 -> listener.onTorrentDeleted(handle)
            8 -> listener.onTorrentRemoved(handle)
            9 -> listener.onTorrentResumed(handle)
            10 -> listener.onTorrentPaused(handle)
            11 -> listener.onTorrentFinished(handle)
            12 -> listener.onTorrentError(handle)
            13 -> {
                // Added torrents come paused and auto-managed; the app runs them itself.
                handle.unsetFlags(TorrentFlags.AUTO_MANAGED)
                // Without this resume the torrent would stay paused, as auto-management is no
                // longer there to start it.
                handle.resume()
                listener.onAddTorrent(handle)
            }
            14 -> listener.onBlockUploaded(handle)
            15 -> listener.onBlockFinished(handle)
            17 -> listener.onTorrentChecked(handle)
            18 -> listener.onStateChanged(handle)
            // The cast holds while case 19 belongs only to FileCompletedAlert; listeners get the
            // hex hash and file index, not the handle.
            19 -> listener.onFileCompleted(handle.infoHash().toHex(), (alert as FileCompletedAlert).index())
        }
    }

    /**
     * Finds a torrent by the hex info-hash the app stores.
     */
    fun findHandle(hash: String): TorrentHandle? = session.find(Sha1Hash.parseHex(hash))

    fun downloadMagnet(context: Context, uri: Uri, savePath: String) {
        // An empty torrent_flags_t leaves libtorrent's defaults; nothing is returned, so listeners
        // learn of the torrent from its alerts.
        session.download(uri.toString(), File(savePath), torrent_flags_t())
    }

    fun downloadTorrent(bytes: ByteArray, savePath: String) {
        // bdecode throws on bytes that are not a torrent; the nulls leave resume file, file
        // priorities and peers unset.
        session.download(TorrentInfo.bdecode(bytes), File(savePath), null, null, null, torrent_flags_t())
    }

    fun removeTorrent(handle: TorrentHandle) = session.remove(handle)

    fun removeTorrentWithFlags(handle: TorrentHandle, flags: remove_flags_t) = session.remove(handle, flags)

    fun updateSettings(downloadLimit: Int, uploadLimit: Int, activeLimit: Int) {
        // A fresh pack holds only these three values, so other session settings keep theirs.
        session.applySettings(
            SettingsPack().downloadRateLimit(downloadLimit).uploadRateLimit(uploadLimit).activeDownloads(activeLimit)
        )
    }

    /**
     * The .torrent bytes of a magnet link, or null when its metadata did not come in time.
     */
    fun fetchTorrent(url: String, timeoutSeconds: Int, tempDir: File): ByteArray? =
        session.fetchMagnet(url, timeoutSeconds, tempDir)
}
