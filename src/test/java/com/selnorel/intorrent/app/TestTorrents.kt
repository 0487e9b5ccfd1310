/*
 * Shared helpers for the Robolectric tests. resetApp and startApp imitate a new process and a
 * launch. idleUntil drives the main looper while libtorrent threads run. makeTorrent, Tracker and
 * Seeder build real torrents and serve them on 127.0.0.1. metaInfo, addTorrent and pressDownload
 * add torrents the ways the app does: by posting bus events, or through the added screen's
 * download button. paused, fileIndex and texts read back handle flags, file indexes and on-screen
 * text.
 */
package com.selnorel.intorrent.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.alerts.TorrentSession
import app.files.FileTreeBuilder
import app.permission.DiskCache
import app.status.TorrentMetaInfo
import app.torrent.model.MetaInfoWrapper
import app.torrent.model.TorrentHash
import com.selnorel.intorrent.app.ui.SettingsActivity
import com.selnorel.intorrent.app.ui.TorrentAddedActivity
import app.status.TorrentManager
import app.torrent.task.DownloadingTask
import com.selnorel.intorrent.app.service.DownloadService
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.swig.settings_pack
import org.libtorrent4j.swig.torrent_flags_t
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Clears the app's process-wide singletons (but the network monitor the Application has just
 * registered), so each test starts like a new process. */
fun resetApp() {
    // Each field is static and is set with a null receiver. Nulling EventBus's defaultInstance
    // makes the next getDefault build a new bus, so every earlier subscriber is dropped.
    for ((cls, field) in listOf(
        TorrentManager::class.java to "instance", DiskCache::class.java to "instance",
        DownloadingTask::class.java to "mInstance",
        EventBus::class.java to "defaultInstance", TorrentSession.SessionManager::class.java to "running"
    )) {
        cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** Records each event posted on the bus while registered. */
class PostedEvents {
    private val events = mutableListOf<Any>()

    /**
     * The parameter type is Any, so EventBus delivers every posted event type here.
     */
    @Subscribe
    fun onEvent(event: Any) = synchronized(events) { events.add(event) }

    /**
     * The list is locked because events may be posted on threads other than the test's.
     */
    fun count(predicate: (Any) -> Boolean) = synchronized(events) { events.count(predicate) }

    fun any(predicate: (Any) -> Boolean) = count(predicate) > 0
}

/** Starts the launcher activity and the service it starts, as Android would. */
fun <T : Activity> startApp(activity: Class<T>, intent: Intent? = null): ActivityController<T> {
    // setup runs the activity through create, start and resume. The service it asked for is then
    // created by startServices.
    val controller = Robolectric.buildActivity(activity, intent).setup()
    startServices()
    return controller
}

fun startServices() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
        // Drains the queue of started services. Only DownloadService is built and created; other
        // services are taken off the queue and dropped, and onStartCommand is never run.
        val started = app.nextStartedService ?: return
        if (started.component?.className == DownloadService::class.java.name) {
            Robolectric.buildService(DownloadService::class.java, started).create()
        }
    }
}

/** Runs the main looper until the condition holds. */
fun idleUntil(seconds: Int = 30, what: String = "condition", condition: () -> Boolean) {
    // seconds is wall time. Each pass moves the looper 50 ms on its own clock, checks the
    // condition, then sleeps 50 ms so engine threads can progress. With the default of 30, the
    // wait fails after 30 seconds by asserting false with the what text.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(50)
    }
    assertTrue("timed out waiting for $what", false)
}

fun loopbackSettings(): SettingsPack {
    // Port 0 lets the system pick a free port. DHT, local discovery, UPnP and NAT-PMP are off, so
    // peers are found only through a tracker.
    val settings = SettingsPack().listenInterfaces("127.0.0.1:0")
    settings.setEnableDht(false)
    settings.setEnableLsd(false)
    settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
    settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
    return settings
}

/** A tiny HTTP tracker on 127.0.0.1: each announce is stored and answered with the other peers. */
class Tracker {
    /**
     * Announced peers for each info_hash, kept as IP and port.
     */
    private val peers = mutableMapOf<String, MutableSet<Pair<String, Int>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String

    init {
        // The query is split by hand. Decoding as ISO-8859-1 turns each percent-encoded byte of
        // the binary info_hash into one char, so the map key stays stable.
        server.createContext("/announce") { exchange ->
            val query = exchange.requestURI.rawQuery.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "ISO-8859-1")
            }
            val me = exchange.remoteAddress.address.hostAddress to query.getValue("port").toInt()
            val known = synchronized(peers) {
                // The announcer is added under its info_hash and answered with every other peer
                // there; its own entry is filtered out.
                peers.getOrPut(query.getValue("info_hash")) { mutableSetOf() }.also { it.add(me) }.filter { it != me }
            }
            val out = ByteArrayOutputStream()
            // A bencoded dictionary with interval 5 and a compact peer string of 6 bytes per peer:
            // four IPv4 octets, then the port, high byte first. Two known peers give the prefix
            // peers12:.
            out.write("d8:intervali5e5:peers${known.size * 6}:".toByteArray())
            for ((ip, port) in known) {
                // Each dotted part is written as one byte, so only IPv4 addresses fit.
                ip.split(".").forEach { out.write(it.toInt()) }
                out.write(port shr 8)
                out.write(port and 0xff)
            }
            out.write("e".toByteArray())
            exchange.sendResponseHeaders(200, out.size().toLong())
            exchange.responseBody.use { it.write(out.toByteArray()) }
        }
        server.start()
        // Port 0 was bound, so the real port is read back after start.
        url = "http://127.0.0.1:${server.address.port}/announce"
    }

    fun stop() = server.stop(0)
}

/** Writes files under dir/name and returns the v1 .torrent of them, announcing to trackerUrl. */
fun makeTorrent(dir: File, name: String, files: Map<String, Int>, trackerUrl: String?): ByteArray {
    val root = File(dir, name)
    // The contents are pseudo-random bytes seeded from the name's hashCode, so the same name
    // always gives the same bytes. Int overflow simply wraps.
    var seed = name.hashCode()
    for ((path, size) in files) {
        // A single file named like the torrent is written at dir/name itself, which gives a
        // single-file torrent, as with single.iso. Otherwise files go under dir/name/path.
        val file = if (files.size == 1 && path == name) root else File(root, path)
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(size) { seed = seed * 1103515245 + 12345; (seed shr 16).toByte() })
    }
    val builder = TorrentBuilder().path(root).flags(TorrentBuilder.V1_ONLY)
    if (trackerUrl != null) builder.addTracker(trackerUrl)
    return builder.generate().entry().bencode()
}

/** A libtorrent session on 127.0.0.1 that seeds torrents from their folder. */
class Seeder {
    val session = SessionManager()

    init {
        session.start(SessionParams(loopbackSettings()))
    }

    fun seed(bytes: ByteArray, dir: File) {
        val info = TorrentInfo.bdecode(bytes)
        // dir is the save path and the files already sit in it, so libtorrent checks them and
        // reaches seeding. seed returns 1.5 s after that state first shows, or fails after 20 s.
        session.download(info, dir, null, null, null, torrent_flags_t())
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            val handle = session.find(info.infoHash())
            if (handle != null && handle.status().state() == TorrentStatus.State.SEEDING) return Thread.sleep(1500)
            Thread.sleep(50)
        }
        throw AssertionError("seeder did not start")
    }

    val port: Int
        get() = session.swig().listen_port()

    fun stop() = session.stop()
}

/** The TorrentMetaInfo that TorrentAddedActivity builds from .torrent bytes. */
fun metaInfo(bytes: ByteArray, savePath: String): TorrentMetaInfo {
    val info = TorrentInfo.bdecode(bytes)
    return TorrentMetaInfo().apply {
        hash = info.infoHash().toHex()
        name = info.name()
        size = info.totalSize()
        files = FileTreeBuilder.buildTreeFromInfo(info.files())
        paused = true
        addAnnounceUrls(info.trackers())
        this.savePath = savePath
    }
}

/** Caches, stores and starts a torrent as the download button does; returns its hash once it has a handle or, with
 * all its files already there, has finished. */
fun addTorrent(bytes: ByteArray, savePath: String = SettingsActivity.getDataSavePath(RuntimeEnvironment.getApplication())): String {
    val meta = metaInfo(bytes, savePath)
    // Caches the bytes, then stores the item with MetaInfoWrapper, then starts it with
    // TorrentHash, in that order.
    DiskCache.getInstance().put(meta.hash!!, bytes)
    EventBus.getDefault().post(MetaInfoWrapper(meta))
    EventBus.getDefault().post(TorrentHash(meta.hash!!))
    idleUntil(what = "handle") {
        // A handle or state 5 ends the wait. A torrent whose files are all present can finish and
        // leave the session before any handle is seen.
        TorrentSession.SessionManager.getInstance().findHandle(meta.hash!!) != null || TorrentManager.getOrCreate().getItem(meta.hash!!)?.state == 5
    }
    return meta.hash!!
}

/**
 * Returns the first file index whose name matches; first throws when none does.
 */
fun fileIndex(bytes: ByteArray, name: String): Int =
    TorrentInfo.bdecode(bytes).files().let { fs -> (0 until fs.numFiles()).first { fs.fileName(it) == name } }

/**
 * The !! throws when the hash has no handle in the session, so callers must make sure one exists.
 */
fun paused(hash: String) =
    TorrentSession.SessionManager.getInstance().findHandle(hash)!!.status().flags().and_(TorrentFlags.PAUSED).non_zero()

/** The texts of the shown TextViews under view. */
fun texts(view: View): List<String> = when {
    // isShown is false when the view or any ancestor is hidden or detached, so hidden subtrees add
    // nothing. Texts come out depth first.
    !view.isShown -> listOf()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

fun openAdded(url: String): TorrentAddedActivity {
    val app = RuntimeEnvironment.getApplication()
    return Robolectric.buildActivity(TorrentAddedActivity::class.java, Intent(app, TorrentAddedActivity::class.java).putExtra("url", url))
        .setup().get()
}

/** Opens .torrent bytes from a file as the + screen does, and presses the download button. */
fun pressDownload(bytes: ByteArray, dir: File): String {
    // The file name never changes, so each call overwrites the last file.
    val file = File(dir, "added.torrent").apply { writeBytes(bytes) }
    val added = openAdded("file://" + file.absolutePath)
    val hash = TorrentInfo.bdecode(bytes).infoHash().toHex()
    // Waits until the screen has decoded the file to the same info hash, since the download button
    // acts on that decoded model.
    idleUntil(what = "decoded torrent") { added.torrentModel.hash == hash }
    added.findViewById<ImageView>(R.id.download).performClick()
    return hash
}
