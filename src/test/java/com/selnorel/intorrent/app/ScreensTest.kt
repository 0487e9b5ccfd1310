/*
 * Drives the app's screens under Robolectric: the list and its tabs, details, the row button's
 * network checks, the drawer, the download mode dialog, settings with the folder picker, the
 * first-run network dialog and a lost network. Each test starts from resetApp with a fresh cache
 * folder and wifi_only off. network() fakes connectivity through the ConnectivityManager shadow.
 * Torrents are stored in the database by storedTorrents before the app starts, or added live with
 * addTorrent. Waits go through idleUntil, because views and item states change only after the
 * looper and the engine run.
 */
package com.selnorel.intorrent.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.alerts.TorrentSession
import app.network.NetworkMonitor
import app.status.TorrentManager
import app.torrent.model.ChokeState
import app.torrent.model.ErrorEvent
import app.torrent.model.PauseEvent
import app.torrent.model.StoreHash
import com.google.android.material.navigation.NavigationView
import com.selnorel.intorrent.app.ui.MainActivity
import com.selnorel.intorrent.app.ui.PermissionActivity
import com.selnorel.intorrent.app.ui.SelectFileActivity
import com.selnorel.intorrent.app.ui.SettingsActivity
import com.selnorel.intorrent.app.ui.TorrentInfoActivity
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentFlags
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private lateinit var dir: File
    private val events = PostedEvents()

    @Before
    fun setUp() {
        resetApp()
        dir = File(app.cacheDir, "test").apply { mkdirs() }
        // Starts each test with downloads allowed on any network; tests that need the Wi-Fi rule
        // turn it on themselves.
        prefs.edit().putBoolean("wifi_only", false).commit()
    }

    /**
     * With no transports the faked network offers none; with TRANSPORT_WIFI or TRANSPORT_CELLULAR
     * it is that kind, and VALIDATED is always added. The shadow is updated first, then every
     * registered callback is told directly, so the app's monitor sees the change.
     */
    private fun network(vararg transports: Int): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        return caps
    }

    /** Stores a finished and an unfinished torrent, then starts the app anew. */
    private fun storedTorrents(): Pair<String, String> {
        val manager = TorrentManager.getOrCreate()
        val done = makeTorrent(dir, "done", mapOf("d.bin" to 100), null)
        val doneHash = metaInfo(done, dir.path).also { manager.addTorrent(it) }.hash!!
        // File 0 is d.bin, the only file, and all 100 bytes are marked done, so done reloads as
        // finished. part keeps no progress.
        manager.updateFileProgress(doneHash, 0, 100)
        val part = metaInfo(makeTorrent(dir, "part", mapOf("p.bin" to 100), null), dir.path).also { manager.addTorrent(it) }.hash!!
        // Dropping the singletons makes the next startApp load both items back from storage, as a
        // new process would.
        resetApp()
        return doneHash to part
    }

    /**
     * Finds the page fragment by the tag "f" plus the position. The list is laid out again on each
     * pass, because rows appear only on layout. The wait ends on the first non-empty text list, so
     * callers wrap this in their own idleUntil to wait for the right content.
     */
    private fun page(main: MainActivity, position: Int): List<String> {
        main.findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(position, false)
        lateinit var shown: List<String>
        idleUntil(what = "page $position") {
            val list = main.supportFragmentManager.findFragmentByTag("f$position")?.view as? RecyclerView
            list?.layout(0, 0, 1000, 2000)
            shown = list?.let { texts(it) } ?: listOf()
            shown.isNotEmpty()
        }
        return shown
    }

    @Test
    fun listShowsStoredTorrentsInTheirTabs() {
        storedTorrents()
        val main = startApp(MainActivity::class.java).get()
        // Finished and Paused are the row status texts shown for done and part.
        idleUntil(what = "all") { page(main, 0).containsAll(listOf("done", "Finished", "part", "Paused")) }
        // done must appear only under Completed, and part only under Downloading.
        idleUntil(what = "completed") { page(main, 2).let { "done" in it && "part" !in it } }
        idleUntil(what = "downloading") { page(main, 1).let { "part" in it && "done" !in it } }
    }

    @Test
    fun infoScreenShowsStoredTorrentAndCloseReportsIt() {
        val (doneHash, _) = storedTorrents()
        startApp(MainActivity::class.java)
        EventBus.getDefault().register(events)
        idleUntil(what = "loaded") { TorrentManager.getOrCreate().getItem(doneHash) != null }
        // The details screen gets the torrent's hash as the "hash" extra. Its texts must include
        // the name and the save folder, which here is dir.
        val info = Robolectric.buildActivity(TorrentInfoActivity::class.java, Intent(app, TorrentInfoActivity::class.java).putExtra("hash", doneHash))
            .setup().get()
        idleUntil(what = "info") { texts(info.window.decorView).containsAll(listOf("done", dir.path)) }
        // A torrent with no file left that shows as paused is completed when its details close.
        TorrentManager.getOrCreate().getItem(doneHash)!!.state = 2
        info.findViewById<ImageView>(R.id.close).performClick()
        assertTrue(info.isFinishing)
        // Closing must post a StoreHash for this torrent and end with state 5 on its item.
        idleUntil(what = "store hash") { events.any { it is StoreHash && it.hash == doneHash } }
        idleUntil(what = "completed") { TorrentManager.getOrCreate().getItem(doneHash)!!.state == 5 }
    }

    @Test
    fun rowButtonChecksTheNetworkBeforeResuming() {
        val (_, part) = storedTorrents()
        val main = startApp(MainActivity::class.java).get()
        // Looked up again before every click. It waits for row 0 on the Downloading page, where
        // part is the only item, and for that row's flIcon view.
        fun button(): View {
            lateinit var found: View
            idleUntil(what = "row") {
                page(main, 1)
                val list = main.supportFragmentManager.findFragmentByTag("f1")!!.view as RecyclerView
                list.getChildAt(0)?.findViewById<View>(R.id.flIcon)?.also { found = it } != null
            }
            return found
        }
        // No transport means no connection, so the click only shows a toast.
        network()
        button().performClick()
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
        // With wifi_only on, a cellular network is refused with its own toast.
        prefs.edit().putBoolean("wifi_only", true).commit()
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        button().performClick()
        assertEquals("Downloads are allowed on Wi-Fi only", ShadowToast.getTextOfLatestToast())
        // On Wi-Fi the same click resumes part, and its state is 1 right after the click, with no
        // wait.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        button().performClick()
        assertEquals(1, TorrentManager.getOrCreate().getItem(part)!!.state)
    }

    @Test
    fun drawerPausesResumesAndShowsAboutAndFeedback() {
        val main = startApp(MainActivity::class.java).get()
        // Three 1,000,000-byte torrents with no tracker, so none finishes during the test.
        // addTorrent returns once each one has a handle.
        val hashes = (1..3).map { addTorrent(makeTorrent(dir, "big$it.bin", mapOf("big$it.bin" to 1_000_000), null)) }
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        menu.performIdentifierAction(R.id.nav_pause_all, 0)
        idleUntil(what = "paused") { hashes.all { paused(it) } }
        // Slow mode allows two active downloads, so resume all starts the first two only.
        prefs.edit().putInt("download_mode", 3).commit()
        // Registered only after pause all, so the pause events from that step are not counted.
        EventBus.getDefault().register(events)
        menu.performIdentifierAction(R.id.nav_resume_all, 0)
        idleUntil(what = "resumed") { !paused(hashes[0]) && !paused(hashes[1]) }
        // Waits two seconds of wall time so that late events from resuming can arrive. After that,
        // the third handle must still be paused and no PauseEvent may have been posted, so resume
        // all held it back rather than starting it and pausing it again.
        val settled = System.currentTimeMillis() + 2000
        idleUntil(what = "resume events") { System.currentTimeMillis() > settled }
        assertTrue(paused(hashes[2]))
        assertFalse(events.any { it is PauseEvent })

        menu.performIdentifierAction(R.id.nav_about, 0)
        // The About dialog must show the text v1.0.
        assertTrue("v1.0" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        menu.performIdentifierAction(R.id.nav_feedback, 0)
        // Feedback starts a chooser whose wrapped intent has a mailto URI.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)
        menu.performIdentifierAction(R.id.nav_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun downloadModeDialogStoresAndAppliesTheMode() {
        val main = startApp(MainActivity::class.java).get()
        // The mode label opens a dialog with one row per mode. The rows are laid out by hand until
        // all three exist.
        main.findViewById<TextView>(R.id.downloadModeView).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val rows = dialog.findViewById<RecyclerView>(R.id.recyclerview)!!
        idleUntil(what = "modes") { rows.layout(0, 0, 1000, 2000); rows.childCount == 3 }
        val shown = texts(rows)
        // Each row shows a name, a speed and a count of active downloads, as in Fast, Unlimited,
        // 4.
        assertTrue(shown.containsAll(listOf("Fast", "Unlimited", "4", "Medium", "4.00MB/s", "3", "Slow", "256.00KB/s", "2")))
        // Row 0 is Fast. Confirming stores mode 1 under download_mode and shows Fast on the label.
        rows.getChildAt(0).findViewById<RadioButton>(R.id.rbModeName).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(what = "closed") { !dialog.isShowing }
        assertEquals(1, prefs.getInt("download_mode", 2))
        assertEquals("Fast", main.findViewById<TextView>(R.id.downloadModeView).text)
        // The libtorrent session is read from the private session field of the object that
        // getInstance returns. Its settings are then polled until the rate limit holds the value
        // expected for Fast and four downloads may be active.
        val session = TorrentSession::class.java.getDeclaredField("session").apply { isAccessible = true }
            .get(TorrentSession.SessionManager.getInstance()) as SessionManager
        idleUntil(what = "limits applied") { session.settings().downloadRateLimit() == 1073741824 && session.settings().activeDownloads() == 4 }
    }

    @Test
    fun settingsStoreEachControl() {
        // Set before the settings screen opens. 8388608 must show as 8.00MB/s and 2097152 as
        // 2.00MB/s, which is each value divided by 1048576.
        prefs.edit().putInt("fast_download_speed", 8388608).putInt("fast_upload_speed", 2097152).commit()
        startApp(MainActivity::class.java)
        EventBus.getDefault().register(events)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun spinner(id: Int) = settings.findViewById<Spinner>(id)
        assertEquals("8.00MB/s", spinner(R.id.spHighDownloadSpeed).selectedItem)
        assertEquals("2.00MB/s", spinner(R.id.spHighUploadSpeed).selectedItem)

        // wifi_only is false from setUp, so one click turns it on.
        settings.findViewById<Switch>(R.id.swWifiOnly).performClick()
        assertTrue(prefs.getBoolean("wifi_only", false))
        // Maps each spinner to its preference key and to the int array that holds its values.
        val spinners = mapOf(
            R.id.spHighDownloadSpeed to ("fast_download_speed" to R.array.highdownloadspeed),
            R.id.spHighUploadSpeed to ("fast_upload_speed" to R.array.highuploadspeed),
            R.id.spMediumDownloadSpeed to ("medium_download_speed" to R.array.mediumdownloadspeed),
            R.id.spMediumUploadSpeed to ("medium_upload_speed" to R.array.mediumuploadspeed),
            R.id.spSlowDownloadSpeed to ("slow_download_speed" to R.array.slowdownloadspeed),
            R.id.spSlowUploadSpeed to ("slow_upload_speed" to R.array.slowuploadspeed)
        )
        // Spinner children exist only after layout, so selection waits until every spinner has
        // some.
        idleUntil(what = "spinners laid out") { spinners.keys.all { spinner(it).childCount > 0 } }
        for ((id, setting) in spinners) {
            // Choosing item 1 must store element 1 of that spinner's array under its key. The wait
            // for each spinner lets its selection listener run on the looper.
            spinner(id).setSelection(1, false)
            val wanted = settings.resources.getIntArray(setting.second)[1]
            idleUntil(what = setting.first) { prefs.getInt(setting.first, 0) == wanted }
        }
        // The six spinner changes must be followed by at least six ErrorEvent posts and some
        // ChokeState.
        idleUntil(what = "events") { events.count { it is ErrorEvent } >= 6 && events.any { it is ChokeState } }

        // Storage permissions are granted first. The choose button then starts PermissionActivity,
        // which is set up from the intent it was started with.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        settings.findViewById<Button>(R.id.btnChooseSavePath).performClick()
        Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The folder picker request is taken from the settings activity's started-for-result
        // queue, and the picker is built from that intent.
        val request = shadowOf(settings).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectFileActivity::class.java, request.intent).setup().get()
        // The new-folder button opens a naming dialog. After confirming, the picker's current path
        // must end in /Movies.
        picker.findViewById<View>(R.id.fabNewFolder).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etNewFolder)!!.setText("Movies")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(what = "new folder") { picker.findViewById<TextView>(R.id.tvCurrentPath).text.endsWith("/Movies") }
        picker.findViewById<ImageView>(R.id.ivTick).performClick()
        val picked = shadowOf(picker)
        // The picker's result code and intent are handed to settings by hand through
        // receiveResult, together with the request intent.
        shadowOf(settings).receiveResult(request.intent, picked.resultCode, picked.resultIntent)
        val chosen = settings.findViewById<TextView>(R.id.tvSavePath).text.toString()
        // The shown path must be a real folder ending in /Movies, and it must match what
        // getDataSavePath now returns.
        assertTrue(chosen.endsWith("/Movies") && File(chosen).isDirectory)
        assertEquals(chosen, SettingsActivity.getDataSavePath(app))
    }

    @Test
    fun firstRunAsksNetworkUsageOnce() {
        // Clearing every preference makes this a first run, so MainActivity shows the Network
        // usage dialog.
        prefs.edit().clear().commit()
        startApp(MainActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        idleUntil(what = "dialog") { "Network usage" in texts(dialog.window!!.decorView) }
        // The negative button stores wifi_only as true.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil(what = "stored answer") { prefs.getBoolean("wifi_only", false) }
        // A second MainActivity must not show the dialog again, so only one dialog has been shown
        // in total.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun lostNetworkPausesRunningTorrent() {
        startApp(MainActivity::class.java)
        // Without a tracker the torrent stays running until the network goes.
        val hash = addTorrent(makeTorrent(dir, "big.bin", mapOf("big.bin" to 1_000_000), null))
        idleUntil(what = "running") { !paused(hash) }
        // Another network (a VPN, say) that goes while Wi-Fi stays leaves the type as it was.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(99)) }
        assertEquals("WIFI", NetworkMonitor.getInstance().getStatus())
        // Losing the active network must pause the running handle.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        idleUntil(what = "paused") { paused(hash) }
        // Filter 1 must still list items after the pause, so the torrent is kept rather than
        // removed.
        assertFalse(TorrentManager.getOrCreate().getItemsByFilter(1).isEmpty())
    }
}
