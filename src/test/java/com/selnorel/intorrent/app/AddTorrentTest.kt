/*
 * Robolectric tests for adding torrents, end to end from the + screen to the session and the
 * LitePal tables. FileProvider stands in for a file manager's content provider, .torrent bytes are
 * served over a local HttpServer, and a Tracker and Seeder made fresh in setUp and stopped in
 * tearDown back the magnet case. Checks read what the screens show, what the session handles hold
 * and which rows were stored, and every activity is built by hand from the intent the app started.
 */
package com.selnorel.intorrent.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.alerts.TorrentSession
import app.permission.FormatUtils
import com.selnorel.intorrent.app.db.TorrentFileItemPal
import com.selnorel.intorrent.app.db.TorrentTrackerItemPal
import com.selnorel.intorrent.app.ui.AddTorrentActivity
import com.selnorel.intorrent.app.ui.MainActivity
import com.selnorel.intorrent.app.ui.PermissionActivity
import com.selnorel.intorrent.app.ui.SelectFileActivity
import com.selnorel.intorrent.app.ui.TorrentAddedActivity
import com.selnorel.intorrent.app.ui.TorrentInfoActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.Priority
import org.libtorrent4j.TorrentInfo
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Serves a file for content:// uris, as a file manager's provider would. */
class FileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The other provider operations are not used by the tests and return null or 0.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AddTorrentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var dir: File
    private lateinit var tracker: Tracker
    private lateinit var seeder: Seeder

    @Before
    fun setUp() {
        resetApp()
        // Torrent content and .torrent files for the test are written under the app's cache
        // folder.
        dir = File(app.cacheDir, "test").apply { mkdirs() }
        tracker = Tracker()
        seeder = Seeder()
    }

    @After
    fun tearDown() {
        seeder.stop()
        tracker.stop()
    }

    /**
     * Each read takes the next intent the app started, so calls must follow the order activities
     * were started in.
     */
    private fun nextActivity(): Intent = shadowOf(app).nextStartedActivity

    private fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /** Waits for the Info tab to show the name, then checks size and the Files tab's rows. */
    private fun assertShown(activity: TorrentAddedActivity, name: String, size: Long, files: List<String>) {
        idleUntil(60, "info of $name") { name in texts(activity.window.decorView) }
        assertTrue(FormatUtils.formatSize(size) in texts(activity.window.decorView))
        activity.findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(1, false)
        // A torrent with several files shows a row named after it first, which must be opened to
        // list its files; a single file is listed at once.
        if (files.size > 1) row(activity, name).performClick()
        idleUntil(what = "files of $name") { texts(activity.window.decorView).containsAll(files) }
    }

    private fun assertErrorDialog(activity: Activity, message: String) {
        // Waits for a showing AlertDialog rather than assuming one is up when the activity
        // returns.
        idleUntil(what = "error dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(message in texts(dialog.window!!.decorView))
        dialog.dismiss()
        activity.finish()
    }

    @Test
    fun plusScreenOpensTorrentAddedWithTypedLinkAndPickedFile() {
        val main = startApp(MainActivity::class.java).get()
        // The + button starts AddTorrentActivity through an intent, which launch then builds.
        main.findViewById<View>(R.id.fabAdd).performClick()
        val add = launch<AddTorrentActivity>(nextActivity())
        add.findViewById<EditText>(R.id.etUrl).setText("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567")
        add.findViewById<Button>(R.id.btnOpenUrl).performClick()
        // The typed link must come through unchanged as the url extra.
        assertEquals("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567", nextActivity().getStringExtra("url"))

        val torrent = File(Environment.getExternalStorageDirectory(), "film.torrent")
        torrent.writeBytes(makeTorrent(dir, "film.bin", mapOf("film.bin" to 1000), null))
        // Granted beforehand, so PermissionActivity answers at once with onGranted instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val picker = Robolectric.buildActivity(AddTorrentActivity::class.java).setup()
        picker.get().findViewById<Button>(R.id.btnChooseFile).performClick()
        // PermissionActivity must be built by hand for the callback to run and start
        // SelectFileActivity for a result.
        launch<PermissionActivity>(nextActivity())
        val select = shadowOf(picker.get()).nextStartedActivityForResult
        val files = launch<SelectFileActivity>(select.intent)
        val list = files.findViewById<RecyclerView>(R.id.rvFiles)
        // RecyclerView adds its child rows only when laid out, so the list is measured and laid
        // out by hand before rows are searched.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvName).text == "film.torrent" }
        row.performClick()
        val result = shadowOf(files)
        // Hands the picker's result back to AddTorrentActivity, as the system would on return.
        shadowOf(picker.get()).receiveResult(select.intent, result.resultCode, result.resultIntent)
        assertEquals("file://" + torrent.absolutePath, nextActivity().getStringExtra("url"))
    }

    @Test
    fun viewIntentReachesTorrentAdded() {
        val link = "https://example.org/a.torrent"
        // A VIEW intent to the launcher screen must forward its link to TorrentAddedActivity as
        // url.
        startApp(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val forwarded = nextActivity()
        assertEquals(TorrentAddedActivity::class.java.name, forwarded.component!!.className)
        assertEquals(link, forwarded.getStringExtra("url"))
    }

    @Test
    fun readsFileContentHttpAndMagnetAndRejectsBadInput() {
        startApp(MainActivity::class.java)
        // Two files, one in a folder, so the Files tab shows one.txt and sub at the top level.
        val files = mapOf("one.txt" to 40_000, "sub/two.txt" to 9_000)
        val bytes = makeTorrent(dir, "pack", files, tracker.url)
        val torrentFile = File(dir, "pack.torrent").apply { writeBytes(bytes) }
        // The expected size is computed from the same bytes rather than added up by hand.
        val size = TorrentInfo.bdecode(bytes).totalSize()

        assertShown(openAdded("file://" + torrentFile.absolutePath), "pack", size, listOf("one.txt", "sub"))

        Robolectric.buildContentProvider(FileProvider::class.java).create("files.test")
        assertShown(openAdded("content://files.test" + torrentFile.absolutePath), "pack", size, listOf("one.txt", "sub"))

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Content length is sent up front so the client reads exactly bytes.size bytes.
        server.createContext("/pack.torrent") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { b -> b.write(bytes) } }
        server.start()
        assertShown(openAdded("http://127.0.0.1:${server.address.port}/pack.torrent"), "pack", size, listOf("one.txt", "sub"))
        server.stop(0)

        val magnetFiles = mapOf("clip.bin" to 30_000)
        val magnetBytes = makeTorrent(dir, "clip.bin", magnetFiles, tracker.url)
        // Seeded before the magnet is opened, so its metadata can be fetched from a peer.
        seeder.seed(magnetBytes, dir)
        val hash = TorrentInfo.bdecode(magnetBytes).infoHash().toHex()
        // The tracker url is uri-encoded so its : and / don't break the magnet's query.
        val magnet = "magnet:?xt=urn:btih:$hash&dn=clip.bin&tr=" + Uri.encode(tracker.url)
        assertShown(openAdded(magnet), "clip.bin", 30_000, listOf("clip.bin"))

        val bad = File(dir, "bad.torrent").apply { writeText("not a torrent") }
        assertErrorDialog(openAdded("file://" + bad.absolutePath), "This file is not a valid torrent.")
        // Dialogs shown so far, to check that the ftp link brings exactly one more.
        val shown = ShadowDialog.getShownDialogs().size
        // pause then resume returns to the screen without recreating it.
        val ftp = Robolectric.buildActivity(TorrentAddedActivity::class.java, Intent(app, TorrentAddedActivity::class.java).putExtra("url", "ftp://example.org/x.torrent"))
            .setup().pause().resume()
        // Coming back to the screen does not read the link again.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        assertErrorDialog(ftp.get(), "This link is not a torrent link.")
    }

    @Test
    fun tabsOpenedBeforeTheTorrentArrivesUseItsHash() {
        startApp(MainActivity::class.java)
        val bytes = makeTorrent(dir, "late", mapOf("one.txt" to 40_000, "two.txt" to 9_000), tracker.url)
        // The server handler blocks on this latch, so the torrent arrives only after the tabs
        // below are open.
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/late.torrent") {
            release.await()
            it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { b -> b.write(bytes) }
        }
        server.start()
        val added = openAdded("http://127.0.0.1:${server.address.port}/late.torrent")
        val pager = added.findViewById<ViewPager2>(R.id.viewpager2)
        // Pages 2 and 1 are opened while the download is still held back, before any hash is
        // known.
        pager.setCurrentItem(2, false)
        idleUntil(what = "trackers tab") { added.findViewById<Button>(R.id.btnAddTracker)?.isShown == true }
        pager.setCurrentItem(1, false)
        // ViewPager2 tags its fragments f plus the item id, so f1 is the page at position 1.
        idleUntil(what = "files tab") { added.supportFragmentManager.findFragmentByTag("f1")?.view?.isShown == true }
        // Lets the server answer; the rows clicked next exist only once the torrent has been read.
        release.countDown()
        row(added, "late").performClick()
        // Toggles two.txt in a tab opened early, to check such choices still apply.
        row(added, "two.txt").findViewById<CheckBox>(R.id.cbSelected).performClick()

        pager.setCurrentItem(2, false)
        idleUntil(what = "trackers") { tracker.url in texts(added.window.decorView) }
        added.findViewById<Button>(R.id.btnAddTracker).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Any url works here; the test only checks that it is stored and reaches the handle.
        dialog.findViewById<EditText>(R.id.etTracker)!!.setText("http://127.0.0.1:9/announce")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(what = "tracker row") { "http://127.0.0.1:9/announce" in texts(added.window.decorView) }
        server.stop(0)

        // The download button adds the torrent, after which the tracker added earlier must be
        // kept.
        added.findViewById<ImageView>(R.id.download).performClick()
        val hash = TorrentInfo.bdecode(bytes).infoHash().toHex()
        idleUntil(what = "added tracker kept") { trackerKept(hash, "http://127.0.0.1:9/announce") }
    }

    /** The tracker is stored for the torrent and its session handle has it. */
    private fun trackerKept(hash: String, url: String) =
        LitePal.where("hash=?", hash).find(TorrentTrackerItemPal::class.java).any { it.url == url } &&
            TorrentSession.SessionManager.getInstance().findHandle(hash)?.trackers()?.any { it.url() == url } == true

    private fun addAndOpenInfo(files: Map<String, Int>): Pair<String, TorrentInfoActivity> {
        startApp(MainActivity::class.java)
        val hash = pressDownload(makeTorrent(dir, "two", files, null), dir)
        // The handle appears only after the session's added alert, so the info screen is opened
        // once findHandle sees the hash.
        idleUntil(what = "handle") { TorrentSession.SessionManager.getInstance().findHandle(hash) != null }
        val info = Robolectric.buildActivity(TorrentInfoActivity::class.java, Intent(app, TorrentInfoActivity::class.java).putExtra("hash", hash))
            .setup().get()
        return hash to info
    }

    private fun row(activity: Activity, name: String): View {
        // lateinit lets the idleUntil block assign the row it finds.
        lateinit var found: View
        idleUntil(what = "row $name") {
            // Rows are found through their cbSelected checkbox, whose parent holds the tvName
            // text.
            val rows = (activity.window.decorView as ViewGroup).let { root -> allViews(root).filter { it.id == R.id.cbSelected } }
            rows.map { it.parent as View }.firstOrNull { it.findViewById<TextView>(R.id.tvName).text == name }?.also { found = it } != null
        }
        return found
    }

    /**
     * Depth first: a view comes before its children, each group's children in index order.
     */
    private fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else listOf()

    @Test
    fun filesTabChoiceAndPriorityReachHandleAndDatabase() {
        val (hash, info) = addAndOpenInfo(mapOf("a.bin" to 20_000, "b.bin" to 20_000))
        info.findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(1, false)
        val handle = TorrentSession.SessionManager.getInstance().findHandle(hash)!!
        row(info, "two").performClick()
        // Maps file name to index from the handle's own file storage, so priorities are read by
        // the index libtorrent uses.
        val index = handle.torrentFile().files().let { fs -> (0 until fs.numFiles()).associateBy { fs.fileName(it) } }

        row(info, "b.bin").findViewById<CheckBox>(R.id.cbSelected).performClick()
        row(info, "a.bin").findViewById<TextView>(R.id.tvPriority).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the third entry of the priority list; the checks below expect TOP_PRIORITY on the
        // handle and 3 in the table.
        dialog.listView.performItemClick(null, 2, 2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Polled, since both priorities reach the handle only after the dialog closes.
        idleUntil(what = "priorities") {
            handle.filePriority(index.getValue("b.bin")) == Priority.IGNORE && handle.filePriority(index.getValue("a.bin")) == Priority.TOP_PRIORITY
        }
        idleUntil(what = "stored choice") {
            // Stored paths are matched by their last segment, so a.bin and b.bin are found
            // whatever folder precedes them.
            val rows = LitePal.where("hash=?", hash).find(TorrentFileItemPal::class.java).associateBy { it.path.substringAfterLast('/') }
            // An unticked file is stored with chosen false.
            rows.getValue("b.bin").chosen == false && rows.getValue("a.bin").priority == 3
        }
    }

    @Test
    fun addedTrackerReachesHandleAndDatabase() {
        val (hash, info) = addAndOpenInfo(mapOf("a.bin" to 20_000, "b.bin" to 20_000))
        info.findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(2, false)
        // The button exists only once the Trackers tab has been created, so the test waits for it.
        idleUntil(what = "trackers tab") { info.findViewById<Button>(R.id.btnAddTracker)?.isShown == true }
        info.findViewById<Button>(R.id.btnAddTracker).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etTracker)!!.setText("http://127.0.0.1:9/announce")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(what = "tracker row") { "http://127.0.0.1:9/announce" in texts(info.window.decorView) }
        idleUntil(what = "tracker") { trackerKept(hash, "http://127.0.0.1:9/announce") }
        // Adding a tracker must leave the info screen open.
        assertFalse(info.isFinishing)
    }
}
