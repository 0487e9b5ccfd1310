/*
 * Runs the download engine end to end under Robolectric, with real libtorrent sessions on
 * 127.0.0.1. A local Tracker and Seeder serve a generated torrent, and the test adds it through
 * the download button or the bus. idleUntil then polls the app's items and session handles until
 * the expected outcome appears. Each test starts from resetApp. The Tracker and Seeder are made
 * after that reset and stopped after every test. The event recorder is registered only after the
 * reset, because the reset replaces the default bus.
 */
package com.selnorel.intorrent.app

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import app.alerts.TorrentSession
import app.permission.DiskCache
import app.status.TorrentManager
import app.torrent.model.ByteRange
import app.torrent.model.PauseEvent
import app.torrent.model.PeerHash
import app.torrent.model.TorrentHash
import com.selnorel.intorrent.app.ui.MainActivity
import com.selnorel.intorrent.app.ui.TorrentAddedActivity
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentInfo
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var tracker: Tracker
    private lateinit var seeder: Seeder
    /**
     * The recorder sees only events posted after it is registered, so tests that check events
     * register it before they act.
     */
    private val events = PostedEvents()

    @Before
    fun setUp() {
        // Must run before the Tracker and Seeder are made and before any bus registration, since
        // it drops the default EventBus and the app singletons.
        resetApp()
        tracker = Tracker()
        seeder = Seeder()
    }

    @After
    fun tearDown() {
        seeder.stop()
        tracker.stop()
    }

    @Test
    fun downloadButtonDownloadsToSavePathAndCompletes() {
        val main = startApp(MainActivity::class.java).get()
        EventBus.getDefault().register(events)
        // Writes seed/movie/a.bin and seed/movie/b/c.bin under the temporary folder and announces
        // to the local tracker. The seeder then serves them from the seed folder, where libtorrent
        // finds the files already complete.
        val bytes = makeTorrent(temp.newFolder("seed"), "movie", mapOf("a.bin" to 300_000, "b/c.bin" to 70_000), tracker.url)
        seeder.seed(bytes, File(temp.root, "seed"))

        // The download button uses the default save path, which the assertion below shows is the
        // activity's external Download folder.
        val hash = pressDownload(bytes, temp.root)
        val manager = TorrentManager.getOrCreate()
        // A torrent that finishes fast may show state 5 for a moment before its resume event sets 1 again; the app
        // completes it once it takes the torrent out of the session.
        idleUntil(60, "completed") { TorrentSession.SessionManager.getInstance().findHandle(hash) == null && manager.getItem(hash)?.state == 5 }

        val savePath = manager.getItem(hash)!!.savePath!!
        assertEquals(main.getExternalFilesDir("Download")!!.absolutePath, savePath)
        // Each file is compared byte for byte with the seeder's copy, so both the nested path
        // b/c.bin and the folder movie must come out intact.
        for (name in listOf("a.bin", "b/c.bin")) {
            assertArrayEquals(File(temp.root, "seed/movie/$name").readBytes(), File(savePath, "movie/$name").readBytes())
        }
        // Filter 2 must list the item, and the item stays in the manager after its handle has left
        // the session.
        assertTrue(manager.getItemsByFilter(2).any { it.hash == hash })
        // At least one ByteRange event must have reached the recorder, which was registered before
        // the download started.
        idleUntil(what = "speeds posted") { events.any { it is ByteRange } }
    }

    @Test
    fun peerHashPausesAndTorrentHashResumes() {
        startApp(MainActivity::class.java)
        // There is no tracker and no seeder, so the 2,000,000-byte torrent never gets data and
        // stays running long enough to pause and resume.
        val bytes = makeTorrent(temp.newFolder("seed"), "big.bin", mapOf("big.bin" to 2_000_000), null)
        val hash = pressDownload(bytes, temp.root)
        val manager = TorrentManager.getOrCreate()
        idleUntil(what = "running") { manager.getItem(hash)?.state == 1 }

        EventBus.getDefault().post(PeerHash(hash))
        // Both the handle's paused flag and the item's state must agree before each wait ends.
        idleUntil(what = "paused") { paused(hash) && manager.getItem(hash)!!.state == 2 }
        EventBus.getDefault().post(TorrentHash(hash))
        idleUntil(what = "resumed") { !paused(hash) && manager.getItem(hash)!!.state == 1 }
    }

    @Test
    fun engineErrorMarksItemAndShowsToast() {
        startApp(MainActivity::class.java)
        val bytes = makeTorrent(temp.newFolder("seed"), "x.bin", mapOf("x.bin" to 100_000), tracker.url)
        seeder.seed(bytes, File(temp.root, "seed"))
        // The save folder lies under a plain file, so the first write fails.
        val blocked = File(temp.root, "blocked").apply { writeText("") }
        // The save path preference points at blocked/sub, and sub can't be made as a folder
        // because blocked is a plain file.
        RuntimeEnvironment.getApplication().getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
            .edit().putString("data_save_path", File(blocked, "sub").absolutePath).commit()
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hash = pressDownload(bytes, temp.root)
        val manager = TorrentManager.getOrCreate()
        // The row shows the error text from the finished flag; the state may still move with the
        // resume and pause events that come with the error.
        idleUntil(60, "error") { manager.getItem(hash)?.finished == true }
        // The failure must also surface as a toast with exactly this text.
        idleUntil(what = "toast") { ShadowToast.getTextOfLatestToast() == "A download failed" }
    }

    @Test
    fun torrentOverActiveLimitIsPaused() {
        startApp(MainActivity::class.java)
        EventBus.getDefault().register(events)
        // Slow mode allows two active downloads.
        RuntimeEnvironment.getApplication().getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
            .edit().putInt("download_mode", 3).commit()
        // None of the three has a tracker, so none finishes. The first two must reach state 1
        // before the next is added, while the third's wait passes at once because n == 3 makes the
        // condition true.
        val hashes = (1..3).map { n ->
            val bytes = makeTorrent(temp.newFolder("seed$n"), "t$n.bin", mapOf("t$n.bin" to 500_000), null)
            pressDownload(bytes, temp.root).also { hash ->
                idleUntil(what = "handle $n") { TorrentManager.getOrCreate().getItem(hash)?.state == 1 || n == 3 }
            }
        }
        // The third one's resume event sets state 1 for a moment before the limit check pauses it again.
        idleUntil(what = "third paused") {
            // Requires a PauseEvent on the bus, the paused flag on the third handle and state 2 on
            // its item, all at the same time.
            events.any { it is PauseEvent } && paused(hashes[2]) && TorrentManager.getOrCreate().getItem(hashes[2])!!.state == 2
        }
        // The download button path also stored the first torrent's bytes in the disk cache under
        // its hash.
        assertTrue(DiskCache.getInstance().contains(hashes[0]))
        idleUntil(what = "toast") { ShadowToast.getTextOfLatestToast() == "Too many active downloads: a torrent was paused" }
    }
}
