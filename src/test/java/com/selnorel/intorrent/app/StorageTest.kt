/*
 * Checks what survives a restart and what removal clears. Items, file priorities, selection,
 * progress and trackers are written to the LitePal database, and .torrent bytes are kept in
 * DiskCache. Deleting from the list's action mode must clear the database rows and the session
 * handle, and also the downloaded files when asked. A restart is imitated by resetApp, which drops
 * the singletons so that the next getOrCreate or startApp reads from storage.
 */
package com.selnorel.intorrent.app

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.alerts.TorrentSession
import app.files.FilePriority
import app.permission.DiskCache
import app.status.TorrentManager
import app.torrent.adapter.TorrentAdapter
import app.torrent.model.TorrentHash
import com.selnorel.intorrent.app.db.TorrentFileItemPal
import com.selnorel.intorrent.app.db.TorrentItemPal
import com.selnorel.intorrent.app.ui.MainActivity
import com.selnorel.intorrent.app.ui.SettingsActivity
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before
    fun setUp() {
        resetApp()
        dir = File(app.cacheDir, "test").apply { mkdirs() }
    }

    @Test
    fun torrentComesBackWholeFromDatabase() {
        val manager = TorrentManager.getOrCreate()
        val done = makeTorrent(dir, "done", mapOf("a.bin" to 1000, "b.bin" to 500), "http://127.0.0.1:1/announce")
        val doneHash = metaInfo(done, dir.path).also { assertTrue(manager.addTorrent(it)) }.hash!!
        val a = fileIndex(done, "a.bin")
        val b = fileIndex(done, "b.bin")
        // a.bin gets priority 3 and is selected; b.bin gets priority 1 and is not. After the
        // reload these come back as HIGH and LOW.
        manager.setFilePriority(doneHash, a, 3, true)
        manager.setFilePriority(doneHash, b, 1, false)
        // Progress is reported as 1000 and then 10, yet the reload still gives 1000 bytes for
        // a.bin, so the later, smaller report doesn't lower the stored value.
        manager.updateFileProgress(doneHash, a, 1000)
        manager.updateFileProgress(doneHash, a, 10)
        // The added tracker is kept after the one from the .torrent, in that order.
        manager.addTracker(doneHash, "http://127.0.0.1:2/announce")
        val partial = makeTorrent(dir, "partial", mapOf("c.bin" to 800), null)
        val partialHash = metaInfo(partial, dir.path).also { manager.addTorrent(it) }.hash!!
        // 799 of 800 bytes leaves partial one byte short of finished.
        manager.updateFileProgress(partialHash, 0, 799)
        // Adding the same hash a second time returns false.
        assertFalse(manager.addTorrent(metaInfo(partial, dir.path)))

        resetApp()
        val restarted = TorrentManager.getOrCreate()
        // The new manager is filled from the database by loadItems.
        restarted.loadItems()
        val item = restarted.getItem(doneHash)!!
        // files.second is indexed by file index, so the indexes from fileIndex pick the right
        // nodes.
        val nodes = item.files!!.second
        assertEquals(FilePriority.Priority.HIGH, nodes[a]!!.getPriority().type)
        assertEquals(FilePriority.Priority.LOW, nodes[b]!!.getPriority().type)
        assertEquals(listOf(true, false), listOf(nodes[a]!!.isSelected(), nodes[b]!!.isSelected()))
        assertEquals(1000L, nodes[a]!!.getDownloadedBytes())
        assertEquals(listOf("http://127.0.0.1:1/announce", "http://127.0.0.1:2/announce"), item.trackers)
        // With a.bin whole and b.bin unselected, done reloads with state 5. partial reloads with
        // state 2 and is the only item that filter 1 lists.
        assertEquals(5, item.state)
        assertEquals(2, restarted.getItem(partialHash)!!.state)
        assertEquals(listOf(partialHash), restarted.getItemsByFilter(1).map { it.hash })
    }

    @Test
    fun cachedTorrentRestartsWithoutFetchingMetadata() {
        val bytes = makeTorrent(dir, "cached", mapOf("c.bin" to 5000), null)
        val meta = metaInfo(bytes, File(dir, "save").path)
        // The .torrent bytes go into the disk cache under the hash before the item is stored.
        DiskCache.getInstance().put(meta.hash!!, bytes)
        TorrentManager.getOrCreate().addTorrent(meta)

        resetApp()
        // The cache keeps the same bytes across the reset.
        assertArrayEquals(bytes, DiskCache.getInstance()[meta.hash!!])
        startApp(MainActivity::class.java)
        // The item comes back paused. Posting TorrentHash then starts it, and a handle appears.
        idleUntil(what = "reloaded") { TorrentManager.getOrCreate().getItem(meta.hash!!)?.paused == true }
        EventBus.getDefault().post(TorrentHash(meta.hash!!))
        idleUntil(what = "handle") { TorrentSession.SessionManager.getInstance().findHandle(meta.hash!!) != null }
        // The handle already has its torrent file as soon as it exists.
        assertNotNull(TorrentSession.SessionManager.getInstance().findHandle(meta.hash!!)!!.torrentFile())
        // Refreshing from the handle, as its add event does, keeps the selected size that the row and details show.
        TorrentManager.getOrCreate().refreshItem(meta.hash!!)
        // 5000 is the size of c.bin, the torrent's only file.
        assertEquals(5000L, TorrentManager.getOrCreate().getItem(meta.hash!!)!!.selectedSize)
    }

    @Test
    fun deleteFromActionModeRemovesItemsAndOnlyCheckedFiles() {
        val main = startApp(MainActivity::class.java).get()
        val save = SettingsActivity.getDataSavePath(app)
        val names = listOf("one", "two", "single.iso", "photos")
        // single.iso is a single-file torrent of 20,000 bytes. The others each hold have.bin and
        // want.bin, 20,000 bytes each.
        val hashes = names.map { name ->
            val files = if (name == "single.iso") mapOf(name to 20_000) else mapOf("have.bin" to 20_000, "want.bin" to 20_000)
            val bytes = makeTorrent(dir, name, files, null)
            // "one" and "two" hold one file; "single.iso" and "photos" hold all, so they finish and leave the session.
            if (name in listOf("one", "two")) File(dir, "$name/have.bin").copyTo(File(save, "$name/have.bin"))
            else File(dir, name).copyRecursively(File(save, name))
            addTorrent(bytes)
        }
        // single.iso and photos must finish and leave the session before any deletion.
        idleUntil(what = "finished") {
            hashes.drop(2).all { TorrentSession.SessionManager.getInstance().findHandle(it) == null && TorrentManager.getOrCreate().getItem(it)!!.state == 5 }
        }
        val list = main.findViewById<RecyclerView>(R.id.recyclerview)
        val adapter = list.adapter as TorrentAdapter
        // one is deleted with its files, two keeps its files, and single.iso is deleted with its
        // file.
        for ((n, deleteFiles) in listOf(0 to true, 1 to false, 2 to true)) {
            // One row goes with each deletion, so 4 - n rows must be laid out, with their name
            // views, before the next row is picked by its name.
            idleUntil(what = "rows") { list.layout(0, 0, 1000, 2000); list.childCount == 4 - n && list.getChildAt(0).findViewById<View>(R.id.tvtorrentitemname) != null }
            val row = (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<android.widget.TextView>(R.id.tvtorrentitemname).text == names[n] }
            // A long click starts action mode. The adapter's private actionMode field is read so
            // that its delete item can be clicked directly.
            row.performLongClick()
            val mode = TorrentAdapter::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(adapter) as ActionMode
            adapter.onActionItemClicked(mode, mode.menu.findItem(R.id.action_delete))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog's check box decides whether the files on disk are removed too.
            dialog.findViewById<CheckBox>(R.id.checkBox)!!.isChecked = deleteFiles
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Removal must clear the manager item, both LitePal tables for the hash and the
            // session handle.
            idleUntil(what = "removed") { TorrentManager.getOrCreate().getItem(hashes[n]) == null }
            assertTrue(LitePal.where("hash=?", hashes[n]).find(TorrentItemPal::class.java).isEmpty())
            assertTrue(LitePal.where("hash=?", hashes[n]).find(TorrentFileItemPal::class.java).isEmpty())
            assertNull(TorrentSession.SessionManager.getInstance().findHandle(hashes[n]))
        }
        // Files whose box was ticked are gone. two's file stays because its box was clear, and
        // photos was never deleted.
        idleUntil(what = "files deleted") { !File(save, "one/have.bin").exists() && !File(save, "single.iso").exists() }
        assertTrue(File(save, "two/have.bin").exists())
        assertTrue(File(save, "photos/want.bin").exists())
        // One item remains, so the list stays visible.
        assertEquals(View.VISIBLE, list.visibility)
    }
}
