package com.selnorel.intorrent.app.ui

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import app.torrent.model.IndexHolder
import app.torrent.model.MetadataReadyEvent
import app.torrent.model.MetaInfoHolder
import app.torrent.model.MetaInfoWrapper
import app.torrent.model.RawBytes
import app.torrent.model.TorrentHash
import app.torrent.model.UrlHash

import app.torrent.adapter.TorrentPagerAdapter
import app.status.TorrentManager
import app.status.TorrentMetaInfo
import app.files.FileTreeBuilder
import app.permission.DiskCache
import app.torrent.source.MetaInfoSource

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import com.selnorel.intorrent.app.R

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.libtorrent4j.InfoHash
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.libtorrent

class TorrentAddedActivity : AppCompatActivity(), MetaInfoSource {
    /**
     * Holds the intent URL; for file URLs it is replaced by the bare path, and onResume uses
     * whether it is initialized to tell the first resume from later ones.
     */
    private lateinit var _url: String

    /**
     * Tab titles are picked by pager position in setupTabs, so their order sets which label each
     * page gets.
     */
    private val tabTitles =
        arrayOf(R.string.info, R.string.files, R.string.trackers)

    private fun addTorrent() {
        // The !! throws if the intent has no "url" extra. The magnet prefix is checked before the
        // URLUtil tests, and any scheme none of them accepts ends in the info1 error dialog.
        _url = intent.getStringExtra("url")!!

        if (_url.startsWith("magnet")) {
            parseMagnet(_url)
        } else if (URLUtil.isNetworkUrl(_url)) {
            // The coroutine runs on Main so the Toast and finish happen on the UI thread, while
            // downloadTorrentFromNetwork switches to IO for the request itself.
            GlobalScope.launch(Dispatchers.Main) {
                val fileBytes = downloadTorrentFromNetwork(URL(_url))
                if (fileBytes != null) {
                    decodeTorrentFile(fileBytes)
                } else {
                    Toast.makeText(baseContext!!, R.string.download_torrent_file_failed, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        } else if (URLUtil.isFileUrl(_url)) {
            try {
                // strip the "file://" scheme
                _url = _url.substring(7)
                val file = File(_url)
                if (file.exists()) {
                    val fileInputStream = FileInputStream(file)
                    val fileBytes = fileInputStream.readBytes()
                    fileInputStream.close()
                    // The bytes are read here and then decoded on IO by decodeTorrentFile.
                    GlobalScope.launch(Dispatchers.Main) {
                        decodeTorrentFile(fileBytes)
                    }
                }
            } catch (e: FileNotFoundException) {
                showErrorDialog(R.string.add_torrent_error_info2)
            }
        } else if (URLUtil.isContentUrl(_url)) {
            try {
                val contentResolver = this.contentResolver
                val uri = Uri.parse(_url)
                // A null descriptor makes !! throw, and the broad catch below turns that into the
                // same info2 dialog as a read failure.
                val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")!!
                val fileInputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
                // The nested use blocks close the stream and the descriptor even if readBytes
                // throws.
                val fileBytes = parcelFileDescriptor.use { fileInputStream.use { it.readBytes() } }
                GlobalScope.launch(Dispatchers.Main) {
                    decodeTorrentFile(fileBytes)
                }
            } catch (e: Exception) {
                showErrorDialog(R.string.add_torrent_error_info2)
            }
        } else {
            showErrorDialog(R.string.add_torrent_error_info1)
        }
    }

    /**
     * Returns null only when connect or reading throws. A non-200 code is just logged, but for
     * error codes HttpURLConnection's inputStream throws, so those also end as null.
     */
    suspend fun downloadTorrentFromNetwork(url: URL): ByteArray? =
        withContext(Dispatchers.IO) {
            var fileBytes: ByteArray? = null
            with(url.openConnection() as HttpURLConnection) {
                requestMethod = "GET"
                instanceFollowRedirects = true
                try {
                    connect()
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Log.w(
                            "TorrentAddedActivity",
                            "Unexpected response code returned from server: $responseCode"
                        )
                    }
                    val inputStream = inputStream
                    fileBytes = inputStream.readBytes()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The last expression is the withContext result returned to the caller.
            fileBytes
        }

    private fun parseMagnet(magnet: String) {
        // parse_magnet_uri reports failure through this error_code instead of throwing, so it is
        // checked before params is used.
        val error = error_code()
        val params = libtorrent.parse_magnet_uri(_url, error)
        if (!error.failed()) {
            val hash = params.info_hashes
            val infoHash = InfoHash(hash)
            // The hex of the best info-hash becomes the key used for DiskCache, TorrentManager and
            // the UrlHash event.
            torrentModel.hash = infoHash.best.toHex()

            if (params.trackers != null && params.trackers.isNotEmpty()) {
                torrentModel.addTrackerStrings(params.trackers)
            }

            // When the magnet carries no name or an empty one, the hash hex is used so the model
            // still has a label.
            torrentModel.name = if (params.name?.isEmpty() == false) {
                params.name
            } else {
                infoHash.best.toHex()
            }

            Log.d(
                "TorrentAddedActivity",
                "hash: ${torrentModel.hash} name: ${torrentModel.name}"
            )

            // A cache hit means an earlier decodeTorrentFile stored bytes for this hash, so they
            // are decoded at once without posting requests.
            if (DiskCache.getInstance().contains(torrentModel.hash!!)) {
                val metaData = DiskCache.getInstance()[torrentModel.hash!!]
                GlobalScope.launch(Dispatchers.Main) {
                    if (metaData != null) {
                        decodeTorrentFile(metaData)
                    }
                }
            } else {
                // On a miss, the partial model (hash, name, trackers, no files) is posted, and
                // then the URL is posted with its hash.
                EventBus.getDefault().post(
                    MetaInfoHolder(
                        torrentModel
                    )
                )
                EventBus.getDefault().post(
                    UrlHash(
                        _url,
                        torrentModel.hash!!
                    )
                )
            }
        } else {
            Log.e("TorrentAddedActivity", "parseMagnet failed: ${error.message()}")
            showErrorDialog(R.string.add_torrent_error_info1)
        }
    }

    /**
     * One model shared with the pages through getMetaInfo. parseMagnet and decodeTorrentFile
     * mutate it in place, and the latter does so on an IO thread.
     */
    val torrentModel = TorrentMetaInfo()

    override fun getMetaInfo(): TorrentMetaInfo {
        // The save path is re-read from settings on every call, so a changed setting is picked up.
        torrentModel.savePath = SettingsActivity.getDataSavePath(this)
        return torrentModel;
    }

    private fun setupTabs() {
        findViewById<ViewPager2>(R.id.viewpager2).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        val adapter = TorrentPagerAdapter(this)
        findViewById<ViewPager2>(R.id.viewpager2).adapter = adapter

        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tab_layout),
            findViewById<ViewPager2>(R.id.viewpager2)
        ) { tab, position ->
            tab.text = getString(tabTitles[position])
            findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(tab.position, true)
        }.attach()
    }

    /**
     * Pressing OK on this dialog closes the activity.
     */
    private fun showErrorDialog(resId: Int) {
        val textView = View.inflate(this, R.layout.add_torrent_error_info, null) as TextView
        textView.setText(resId)
        AlertDialog.Builder(this).setTitle(R.string.add_torrent_error)
            .setView(textView).setPositiveButton(R.string.ok) { _, _ -> finish() }
            .create().show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: IndexHolder) {
        // IndexHolder carries a string resource id, which decodeTorrentFile posts when bdecode
        // rejects the bytes.
        showErrorDialog(event.index)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MetadataReadyEvent) {
        showExistsDialog()
    }

    private fun showExistsDialog() {
        val textView = View.inflate(this, R.layout.add_torrent_error_info, null) as TextView
        textView.text = _url
        // Unlike the error dialog, OK here only dismisses, so the screen stays open.
        AlertDialog.Builder(this).setTitle(R.string.add_torrent_exist)
            .setView(textView).setPositiveButton(R.string.ok, null)
            .create().show()
    }

    /**
     * An IllegalArgumentException from bdecode is not rethrown. It is posted as IndexHolder, so
     * the dialog opens on the main thread through onMessageEvent.
     */
    suspend fun decodeTorrentFile(bytes: ByteArray) = withContext(Dispatchers.IO) {
        try {
            val torrentInfo = TorrentInfo.bdecode(bytes)
            val torrentHash = torrentInfo.infoHash().toHex()

            torrentModel.name = torrentInfo.name()
            torrentModel.hash = torrentHash
            torrentModel.files = FileTreeBuilder.buildTreeFromInfo(torrentInfo.files())
            // A freshly decoded torrent is marked paused, which makes the download button also
            // post its TorrentHash.
            torrentModel.paused = true
            torrentModel.size = torrentInfo.totalSize()

            torrentModel.addAnnounceUrls(torrentInfo.trackers())

            // Caching by info-hash lets a later magnet for the same torrent take the cache branch
            // in parseMagnet.
            DiskCache.getInstance().put(torrentHash, bytes)

            TorrentManager.getOrCreate().setItemFiles(torrentModel.hash, torrentModel.files)
            TorrentManager.getOrCreate().setItemTrackers(torrentModel.hash, torrentModel.trackers)

            EventBus.getDefault().post(
                MetaInfoHolder(
                    torrentModel
                )
            )
        } catch (e: IllegalArgumentException) {
            EventBus.getDefault().post(IndexHolder(R.string.add_torrent_error_info2))
        }
    }

    override fun onStart() {
        super.onStart()
        // Events posted while stopped are not delivered; onResume re-runs addTorrent for a magnet
        // still lacking files to make up for this.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RawBytes) {
        // Bytes supplied by an event take the same decode path as file and network bytes.
        GlobalScope.launch(Dispatchers.Main) {
            decodeTorrentFile(event.byteArray)
        }
    }

    override fun onResume() {
        super.onResume()
        // The intent URL is parsed on the first resume. Later resumes parse it again only while a
        // magnet's metadata is still awaited, since a result posted while stopped is missed.
        if (!::_url.isInitialized || torrentModel.hash != null && torrentModel.files == null) {
            addTorrent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_torrent_added)

        // Tabs are set up here, before onResume calls addTorrent, so the pages exist when the
        // model is first posted.
        setupTabs()

        findViewById<ImageView>(R.id.close)
            .setOnClickListener { finish() }

        findViewById<ImageView>(R.id.download).setOnClickListener {
            // With no hash yet, nothing is posted and the button only closes the screen.
            if (torrentModel.hash != null) {
                torrentModel.savePath = SettingsActivity.getDataSavePath(this)
                EventBus.getDefault().post(
                    MetaInfoWrapper(
                        torrentModel
                    )
                )
                // TorrentHash is posted after MetaInfoWrapper, and only for a model left paused by
                // decodeTorrentFile.
                if (torrentModel.paused && torrentModel.hash != null) {
                    EventBus.getDefault().post(
                        TorrentHash(
                            torrentModel.hash!!
                        )
                    )
                }
            }
            finish()
        }
    }

}
