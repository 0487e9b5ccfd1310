/*
 * Drives one torrent session from EventBus events. Most @Subscribe handlers wrap their work in a
 * Runnable that runOnLooper queues onto one dedicated thread, so session and store changes from
 * different events run one at a time. start must run first: it sets the context, registers with
 * EventBus and creates the session that every handler reads through torrentSession. Handlers look
 * up libtorrent handles by hash to start, pause, remove or reprioritize them, and keep the
 * TorrentManager store items in step. They enforce the active-download limit and post follow-up
 * events such as PauseEvent, ByteRange and ResumeHash, while URL fetches alone go to a
 * three-thread pool.
 */
package app.torrent.task

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.torrent.TorrentSessionOptions
import app.alerts.TorrentSession
import app.permission.DiskCache
import app.permission.FileUtils
import app.torrent.listener.DownloadingListener
import app.files.FilePriority
import app.files.FileTreeBuilder
import app.torrent.model.ByteRange
import app.torrent.model.ChokeState
import app.torrent.model.ErrorEvent
import app.torrent.model.FileHash
import app.torrent.model.FilePriorities
import app.torrent.model.IdleEvent
import app.torrent.model.IndexedHash
import app.torrent.model.ItemsHolder
import app.torrent.model.MagnetHash
import app.torrent.model.MetaInfoWrapper
import app.torrent.model.MetadataReadyEvent
import app.torrent.model.PauseEvent
import app.torrent.model.PeerHash
import app.torrent.model.PieceHash
import app.torrent.model.RawBytes
import app.torrent.model.ReadErrorEvent
import app.torrent.model.ResumeEvent
import app.torrent.model.ResumeHash
import app.torrent.model.SeedEvent
import app.torrent.model.SeedHash
import app.torrent.model.StopEvent
import app.torrent.model.StoreHash
import app.torrent.model.TickEvent
import app.torrent.model.TorrentHandleHolder
import app.torrent.model.TorrentHash
import app.torrent.model.TorrentInfoHash
import app.torrent.model.TrackerEntry
import app.torrent.model.UrlHash
import app.network.NetworkMonitor
import app.status.TorrentItem
import app.status.TorrentManager
import app.ui.transmissionmode.TransmissionModeDialog
import com.selnorel.intorrent.app.ui.SettingsActivity
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.Priority
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.swig.session_handle
import org.libtorrent4j.swig.torrent_handle

/**
 * The private constructor leaves get() in the companion as the only way to obtain an instance, so
 * every caller shares the same session, store and background thread.
 */
class DownloadingTask private constructor() {

    companion object {
        /**
         * Created by the first obtainInstance call; being private, it is reassigned nowhere else
         * in this class.
         */
        private var mInstance: DownloadingTask? = null


        /**
         * obtains a instance
         * @return a instance
         */
        private fun obtainInstance(): DownloadingTask? {
            if (null == mInstance) {
                mInstance = DownloadingTask();
            }
            return mInstance;
        }

        /**
         * return a inited instance
         * @return a instance
         */
        fun get(): DownloadingTask {
            // obtainInstance assigns the field whenever it is null before returning it, which is
            // what the !! relies on.
            return obtainInstance()!!
        }
    }


    /**
     * Assigned by createSession during start; a handler that reads it before start has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var torrentSession: TorrentSession
    /**
     * Set by start and read by every settings lookup here: the active, download and upload limits,
     * the Wi-Fi-only flag and the default save path.
     */
    private lateinit var _context: Context
    private var dir: File? = null;
    private var mDataStore: TorrentManager = TorrentManager.getOrCreate()
    //single thread context the background work runs on
    private val scope = newSingleThreadContext("DownloadingTask")

    /**
     * Used only by the UrlHash handler, so torrent-file fetches run beside the single background
     * thread and never hold up its queued session jobs; up to three fetches run at once.
     */
    private var executor = Executors.newFixedThreadPool(3)



    /**
     * Only items from filter 1 whose state is not 2 are counted. Returns false only when that
     * count exceeds the active limit: limit 3 with 4 counted items gives false, 3 gives true, and
     * an empty list gives true.
     */
    private fun shouldResume(): Boolean {
        var list = mDataStore.getItemsByFilter(1);
        var activateSize = 0;
        var i = 0;
        val size = list.size;
        while (i < size) {
            val loadingItem = list[i]
            if (loadingItem.state != 2) {
                activateSize++;
            }
            i++;
        }
        // The limit is read from settings on every call, so a changed setting applies to the next
        // check without restarting the session.
        if (activateSize > TransmissionModeDialog.getActiveLimit(_context)) {
            return false;
        }
        return true;
    }


    /**
     * Looks up the live handle and passes it with the hash to mDataStore.announceTrackers; when
     * the session has no handle for the hash, nothing happens.
     */
    private fun saveResume(hash: String) {
        val handle = torrentSession.findHandle(hash);
        if (handle != null) {
            mDataStore.announceTrackers(hash, handle);
        }
    }

    /**
     * Every call launches onto the same single-thread context, so queued runnables never run at
     * the same time and start in the order they were launched; the caller returns without waiting.
     */
    private fun runOnLooper(runnable: Runnable) {
        GlobalScope.launch(scope) {
            runnable.run()
        }
    }


    /**
     * Each handle value is stored by the entry's own index, so every index must be inside the
     * returned array. Only entries with isFile() true are updated. Without a handle or files
     * nothing changes.
     */
    private fun syncFileProgress(item: TorrentItem) {
        // Holds the per-file byte counts from fileProgress, one slot per file index;
        // piece_granularity counts only pieces that are fully downloaded.
        var priorities: LongArray? = null;
        val handle = torrentSession.findHandle(item.hash);
        if (handle != null) {
            priorities = handle.fileProgress(torrent_handle.piece_granularity);
        }
        val files = item.files;
        if (priorities != null && files != null) {
            // second holds the flat list of tree entries; null entries and entries whose isFile()
            // is false are skipped below.
            val list = files.second
            var i = 0;
            val size = list.size;
            while (i < size) {
                val value = list[i]
                if (value != null && value.isFile()) {
                    // Example: an entry with index 2 receives priorities[2], and that value is
                    // then written to the store under index 2 for this hash.
                    value.setDownloadedBytes(priorities[value.getIndex()])
                    mDataStore.updateFileProgress(item.hash, value.getIndex(), value.getDownloadedBytes())
                }
                i++;
            }
        }
    }

    /**
     * Builds the only session this object uses, with the download, upload and active limits read
     * once from settings; later limit changes reach it through updateSettings in the ErrorEvent
     * and StopEvent handlers.
     */
    private fun createSession() {
        val downloadLimit = TransmissionModeDialog.getDownloadLimit(_context);
        val uploadLimit = TransmissionModeDialog.getUploadLimit(_context);
        val maxSimultaneousDownload = TransmissionModeDialog.getActiveLimit(_context)
        var options = TorrentSessionOptions(
            saveTorrent = true, enableLogging = false, shouldStream = true,
                downloadRateLimit = downloadLimit, uploadRateLimit = uploadLimit,
                maxSimultaneousDownload = maxSimultaneousDownload
        )
        torrentSession = TorrentSession(options)
        torrentSession.start()
        torrentSession.setListener(DownloadingListener())
    }

    /**
     * Every item is removed from the store whether or not a handle exists. Files are deleted
     * through the session when there is a handle, and when there is none, the torrent's own file or
     * top folder (savePath/name) is deleted directly; the save folder and other torrents stay.
     */
    private fun removeTorrent(holder: ItemsHolder) {
        // The whole batch runs as one queued job, so no other queued work runs between the
        // removals and the final saveAll.
        val rb = object : Runnable {
            override fun run() {
                var i = 0;
                val size = holder.items.size;
                while (i < size) {
                    val loadingItem = holder.items[i]
                    val entryHandle = torrentSession.findHandle(loadingItem.hash);
                    // With a handle, the session handles file removal: delete_files removes the
                    // downloaded data along with the torrent, while plain removeTorrent keeps it
                    // on disk.
                    if (entryHandle != null) {
                        //had a handle
                        if (holder.flag) {
                            //the delete files flag
                            torrentSession.removeTorrentWithFlags(entryHandle, session_handle.delete_files)
                        } else {
                            torrentSession.removeTorrent(entryHandle)
                        }
                    }
                    val downloadPath = loadingItem.savePath
                    //no handle, delete the downloaded files
                    if (entryHandle == null && holder.flag && downloadPath != null) {
                        // A failing delete is only logged and the loop continues, so the remaining
                        // items are still removed from the store.
                        try {
                            FileUtils.deleteFile(File(downloadPath, loadingItem.name));
                        } catch (e: Exception) {
                            Log.e("DownloadingTask", e.toString());
                        }
                    }
                    mDataStore.removeItem(loadingItem.hash);
                    i++;
                }

                // The store is persisted once after the whole batch, not per item.
                mDataStore.saveAll();
            }

        }
        runOnLooper(rb)
    }


    /**
     * Runs on the background thread for a TorrentHandleHolder event. It refreshes the store item
     * and builds its file tree from the torrent info when the item has none. It then passes the
     * handle to announceTrackers, reapplies the stored file choices to the handle and finally
     * enforces the active limit.
     */
    private fun finished(holder: TorrentHandleHolder) {
        val rb = object : Runnable {
            override fun run() {
                // The hex info hash is the key for every store and session lookup in this job.
                val handleHash = holder.torrentHandle.infoHash().toHex()
                // May be null when the store has no item for this hash; every later use goes
                // through ?., so the job still refreshes, announces and checks the limit.
                val itemData = mDataStore.getItem(handleHash);

                //refresh,update
                mDataStore.refreshItem(handleHash)

                val info = holder.torrentHandle.torrentFile()

                // The tree is built only once: an item that already has files keeps them, and a
                // handle whose torrentFile() is still null is skipped.
                if (itemData?.files == null && info != null && info.files() != null) {
                    //build the file tree from the torrent info
                    val tree = FileTreeBuilder.buildTreeFromInfo(info.files());
                    mDataStore.setItemFiles(handleHash, tree)
                }


                saveResume(handleHash);

                val files = itemData?.files
                if (files != null) {
                    // toStates yields the pair that setFilePriorities expects, with priorities
                    // first and chosen flags second.
                    val pair = FileTreeBuilder.toStates(files.second);
                    setFilePriorities(handleHash, pair);
                }


                // The limit is checked after priorities are applied. Over the limit, the handle
                // gets pause(), the item gets state 2 and a PauseEvent is posted.
                if (!shouldResume()) {
                    val entryHandle = torrentSession.findHandle(handleHash);
                    if (entryHandle != null) {
                        entryHandle.pause();
                    }
                    // Set even when no handle was found, so the store item still shows state 2.
                    itemData?.state = 2
                    EventBus.getDefault().post(PauseEvent());
                }
            }
        }
        runOnLooper(rb)
    }

    /**
     * The finished flag is cleared even when a handle already exists. An existing handle only gets
     * resume() and is never re-added.
     */
    private fun startup(hash: String) {
        // Runs on the caller's thread: these lookups, the flag change and resume() are not queued;
        // only the downloads below are.
        val handle = torrentSession.findHandle(hash)
        val itemData = mDataStore.getItem(hash)

        //clean the finished flag
        itemData?.finished = (false);

        if (handle != null) {
            handle.resume()
            return;
        }
        // Without cached torrent bytes for the hash, the only source is a magnet URI built from
        // the hash.
        if (!DiskCache.getInstance().contains(hash)) {
            var savePath = SettingsActivity.getDataSavePath(_context);
            val manualPath = itemData?.savePath
            // A save path stored on the item overrides the default from settings.
            if (manualPath != null) {
                savePath = manualPath;
            }
            runOnLooper(object : Runnable {
                override fun run() {
                    torrentSession.downloadMagnet(_context, Uri.parse("magnet:?xt=urn:btih:$hash"), savePath);
                }
            });

        } else {

            // The item and save path are read again inside the job, since it runs later than this
            // call and the item may have changed.
            val rb = object : Runnable {
                override fun run() {
                    val itemData = mDataStore.getItem(hash)
                    var savePath = SettingsActivity.getDataSavePath(_context);
                    val manualPath = itemData?.savePath;
                    if (manualPath != null) {
                        savePath = manualPath;
                    }
                    var bytes = DiskCache.getInstance().get(hash);
                    if (bytes != null) {
                        try {
                            // If adding the cached bytes throws, the magnet URI is tried instead,
                            // so a bad cache entry does not block the start.
                            torrentSession.downloadTorrent(bytes, savePath)
                        } catch (e: Exception) {
                            torrentSession.downloadMagnet(_context, Uri.parse("magnet:?xt=urn:btih:$hash"), savePath);
                        }

                    } else {
                        // A null from the cache get falls back to the magnet URI as well.
                        torrentSession.downloadMagnet(_context, Uri.parse("magnet:?xt=urn:btih:$hash"), savePath);
                    }
                }
            };
            runOnLooper(rb)
        }
    }

    /**
     * Items with no handle, or where the flag check is true, are zeroed before summing, so they
     * add 0 to both totals. Two counted items downloading at 100 and 50 B/s post 150 as the first
     * ByteRange value.
     */
    private fun updateProgress() {
        // Queued from the SeedEvent handler; one sweep covers every item of filter 0.
        val rb = object : Runnable {
            override fun run() {
                var totalDownloadRate = 0L;
                var totalUploadRate = 0L;
                val itemsByFilter = mDataStore.getItemsByFilter(0)
                var i = 0;
                val size = itemsByFilter.size;
                while (i < size) {
                    val loadingItem = itemsByFilter[i]
                    val entryHandle = torrentSession.findHandle(loadingItem.hash);
                    // A paused or missing handle gets zero rates but keeps its last stored state,
                    // sizes and file progress, since those are updated only in the branch for an
                    // active handle.
                    if (entryHandle != null && !entryHandle.status().flags()
                                .and_(TorrentFlags.PAUSED).non_zero()
                    ) {
                        val listPair = loadingItem.files

                        listPair?.let {
                            // Sizes come from the root of the item's file tree (first of the
                            // pair), not from the handle.
                            loadingItem.selectedSize = (listPair.first.getSelectedSize())
                            loadingItem.downloadedBytes = listPair.first.getDownloadedBytes()
                        }
                        // status() is fetched separately for each value, so the rates and the
                        // state may come from different snapshots.
                        loadingItem.uploadRate = entryHandle.status().uploadRate()
                        loadingItem.downloadRate = entryHandle.status().downloadRate()

                        val scs = entryHandle.status().state();
                        mDataStore.updateState(loadingItem, scs)

                        syncFileProgress(loadingItem);
                    } else {
                        loadingItem.uploadRate = 0;
                        loadingItem.downloadRate = 0;
                    }
                    totalDownloadRate += loadingItem.downloadRate;
                    totalUploadRate += loadingItem.uploadRate;
                    i++;
                }
                // Saved on every sweep, even when no item changed.
                mDataStore.saveAll()
                // The totals are posted only after saving, so a ByteRange receiver sees the same
                // rates the store holds.
                EventBus.getDefault().post(ByteRange(totalDownloadRate, totalUploadRate))

            }
        }
        runOnLooper(rb)
    }

    /**
     * The priorities are copied first, so the caller's array keeps its values. Only entries whose
     * chosen flag is exactly false become IGNORE; true and null keep their priority. Example:
     * priorities [a, b, c] with chosen [true, false, null] become [a, IGNORE, c]. Nothing happens
     * without a handle or when either array is null. The loop runs over the chosen array, so that
     * array must not be longer than the priorities.
     */
    private fun setFilePriorities(hash: String, prioritiesAndChosens: Pair<Array<Priority?>?, Array<Boolean?>?>) {
        val handle = torrentSession.findHandle(hash);
        if (handle != null && prioritiesAndChosens.first != null && prioritiesAndChosens.second != null) {
            val priorities = prioritiesAndChosens.first!!.copyOf();
            val result = prioritiesAndChosens.second!!;
            var i = 0;
            val size = result.size;
            while (i < size) {
                val value = result.get(i)
                if (value == false) {
                    priorities[i] = Priority.IGNORE;
                }
                i++;
            }
            handle.prioritizeFiles(priorities);
        }
    }

    /**
     * Pauses the unfinished torrents when the network may not be used. `&&` binds tighter than
     * `||`, so a NONE or NET_UNKNOWN status pauses them even when Wi-Fi-only is off; the Wi-Fi
     * check applies only with that setting on.
     */
    private fun pauseIfNetworkDisallowed() {
        if (SettingsActivity.isWifiOnly(_context) && !(NetworkMonitor.getInstance().getStatus() == "WIFI")
            || (NetworkMonitor.getInstance().getStatus() == "NONE"
                    || NetworkMonitor.getInstance().getStatus() == "NET_UNKNOWN")
        ) {
            // Only filter-1 items are paused; their store state is not changed and no event is
            // posted.
            val list = mDataStore.getItemsByFilter(1);
            var i = 0;
            val size = list.size;
            while (i < size) {
                val loadingItem = list[i]
                val entryHandle = torrentSession.findHandle(loadingItem.hash);
                entryHandle?.pause();
                i++;

            }
        }
    }

    /**
     * Queues mDataStore.loadItems, so it runs after any jobs already queued on the background
     * thread.
     */
    fun reloadTasks() {
        val rb = object : Runnable {
            override fun run() {
                mDataStore.loadItems();
            }
        };
        runOnLooper(rb)

    }

    /**
     * Must run once before any handler uses the session. Calling it again registers this object a
     * second time, which EventBus rejects with an exception.
     */
    fun start(context: Context) {
        _context = context;
        EventBus.getDefault().register(this);
        dir = File(SettingsActivity.getDataSavePath(context))
        createSession();
    }


    /**
     * Only unregisters from EventBus; the session, the background thread and the pool are left as
     * they are.
     */
    fun stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, but removeTorrent only queues the removal, so the work runs on
     * the background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(holder: ItemsHolder) {
        removeTorrent(holder);
    }


    /**
     * fetch the torrent data of the url
     * @param urlHash
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(urlHash: UrlHash) {
        // A null or empty result is dropped with no event. An IllegalArgumentException posts
        // ReadErrorEvent, while other exceptions are not caught here.
        val task = object : Runnable {
            override fun run() {
                try {
                    val bytes =
                        torrentSession.fetchTorrent(
                            urlHash.url, 300,
                            File(FileUtils.cacheDir)
                        );
                    if (bytes == null || bytes.size <= 0) {
                        return;
                    }
                    EventBus.getDefault().post(RawBytes(bytes));
                } catch (e: IllegalArgumentException) {
                    EventBus.getDefault().post(ReadErrorEvent());
                    //invalid url
                }
            }
        }
        executor.execute(task)
    }


    /**
     * pause the task
     * @param msg
     */
    @Subscribe
    fun onMessageEvent(msg: PeerHash) {
        // With no threadMode, EventBus delivers this on the posting thread, but the pause is
        // queued. Only the handle is paused; the store item is left unchanged.
        var handler = object : Runnable {
            override fun run() {
                var handle = torrentSession.findHandle(msg.hash);
                handle?.pause();
            }
        }
        runOnLooper(handler)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(hash: MagnetHash) {
        // An item that is missing or already marked paused gets nothing. Otherwise the item is
        // marked paused and its name is set from the handle, or to null when there is no handle.
        // Two seconds later a TorrentHash is posted, and its handler calls startup for the same
        // hash.
        val rb = object : Runnable {

            override fun run() {
                val itemData = mDataStore.getItem(hash.hash)
                if (itemData == null) {
                    return;
                }
                if (!itemData.paused) {

                    //to signal the item is paused
                    itemData.paused = (true);
                    val handle = torrentSession.findHandle(hash.hash)
                    itemData.name = (if (handle != null) handle.name else null)

                    // The main looper is used because this job runs on the background thread; the
                    // two-second delay counts from when the job runs, not from when the event
                    // arrived.
                    val handler = Handler(Looper.getMainLooper()!!);
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            EventBus.getDefault().post(TorrentHash(hash.hash));
                        }
                    }, 2000)
                }
            }

        }
        runOnLooper(rb)


    }

    /**
     * add the torrent once its metadata has been found
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(metaInfoWrapper: MetaInfoWrapper) {
        // Items without a hash are ignored. MetadataReadyEvent is posted only when addTorrent
        // returns false, and saveAll runs either way.
        val rb = object : Runnable {
            override fun run() {
                if (metaInfoWrapper.metaInfo.hash != null) {
                    Log.d("DownloadingTask", "metaInfo.name: ${metaInfoWrapper.metaInfo.name}");
                    if (!mDataStore.addTorrent(metaInfoWrapper.metaInfo)) {
                        EventBus.getDefault().post(MetadataReadyEvent());
                    }
                    mDataStore.saveAll();
                }
            }
        }

        runOnLooper(rb)


    }


    /**
     * set files priorities
     * @param filePriorities
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(filePriorities: FilePriorities) {
        // The handle is updated first, then each position of the priority array is stored with its
        // integer form and chosen flag. Unlike the handle, the store keeps the original priority
        // even for a file whose flag is false. Both arrays are indexed by the same file positions,
        // so they must be the same length.
        val rb = object : Runnable {
            override fun run() {
                setFilePriorities(filePriorities.hash, filePriorities.prioritiesAndChosens);
                val pair = filePriorities.prioritiesAndChosens
                if (pair.first != null && pair.second != null) {
                    val arr = pair.first!!

                    var pos = 0
                    while (pos < arr.size) {
                        val p = arr.get(pos)
                        val priority = FilePriority.priorityToInt(p)
                        mDataStore.setFilePriority(
                            filePriorities.hash,
                            pos,
                            priority,
                            pair.second!![pos]
                        )


                        pos += 1
                    }

                }
            }
        }

        runOnLooper(rb)
    }


    /**
     * add tracker
     * @param trackerEntry
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(trackerEntry: TrackerEntry) {

        // The store gets the tracker whether or not a live handle exists; only a live handle gets
        // the AnnounceEntry.
        var rb = object : Runnable {
            override fun run() {
                var handle = torrentSession.findHandle(trackerEntry.hash);
                if (handle != null) {
                    handle.addTracker(AnnounceEntry(trackerEntry.tracker))
                }
                mDataStore.addTracker(trackerEntry.hash, trackerEntry.tracker)
            }

        }
        runOnLooper(rb);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(hash: ResumeHash) {
        // Removes the handle from the session without delete flags, then calls markCompleted. The
        // StoreHash handler posts this event when no selected file has bytes left and the item is
        // in state 2.
        var rb = object : Runnable {
            override fun run() {
                var handle = torrentSession.findHandle(hash.hash)
                if (handle != null) {
                    torrentSession.removeTorrent(handle)
                }
                mDataStore.markCompleted(hash.hash)
            }
        }

        runOnLooper(rb);
    }

    /**
     * Delivered on the main thread; updateProgress queues the actual sweep.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: SeedEvent) {
        updateProgress();
    }

    /**
     * finished queues the work, so nothing heavy runs on the main thread here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(holder: TorrentHandleHolder) {
        finished(holder)
    }

    /**
     * Unlike most handlers, resetItem runs directly on the main thread rather than on the
     * background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: SeedHash) {
        mDataStore.resetItem(msg.hash);
    }

    /**
     * Same as SeedHash except that an item in state 5 is left alone; a missing item still reaches
     * resetItem.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: PieceHash) {
        var item = mDataStore.getItem(msg.hash);
        if (item != null && item.state == 5) {
            return;
        }
        mDataStore.resetItem(msg.hash);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: FileHash) {
        // resumeItem runs before the limit check, so the resumed item is itself counted. If the
        // count then exceeds the limit, this item, not another one, is paused and set to state 2.
        var rb: Runnable = object : Runnable {
            override fun run() {
                mDataStore.resumeItem(msg.hash);
                if (!shouldResume()) {
                    val loadingItem = mDataStore.getItem(msg.hash);
                    val handle = torrentSession.findHandle(msg.hash);
                    if (handle != null) {
                        handle.pause();
                    }
                    loadingItem?.state = (2);
                    EventBus.getDefault().post(PauseEvent());
                }

            }
        };
        runOnLooper(rb)
    }


    /**
     * resume the task
     * @param holder
     */
    @Subscribe
    fun onMessageEvent(holder: TorrentHash) {

        startup(holder.hash)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(errorEvent: ErrorEvent) {
        // Reapplies the current download, upload and active limits to the running session without
        // changing any item.
        val task = object : Runnable {
            override fun run() {
                torrentSession.updateSettings(
                    TransmissionModeDialog.getDownloadLimit(_context),
                    TransmissionModeDialog.getUploadLimit(_context),
                    TransmissionModeDialog.getActiveLimit(_context)
                );
            }
        }

        runOnLooper(task)


    }


    /**
     * Limits are reapplied first. Then the counter grows only for items whose state is not 2, and
     * once it exceeds the active limit every later item in list order gets pause() and state 2.
     * With limit 2 and four counted items, items 3 and 4 are set to 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(value: StopEvent) {
        var task = object : Runnable {
            override fun run() {
                torrentSession.updateSettings(
                    TransmissionModeDialog.getDownloadLimit(_context),
                    TransmissionModeDialog.getUploadLimit(_context),
                    TransmissionModeDialog.getActiveLimit(_context)
                );

                var i = 0;
                val list = mDataStore.getItemsByFilter(1);
                var activateSize = 0;
                val size = list.size;
                while (i < size) {
                    val loadingItem = list[i]
                    if (loadingItem.state != 2) {
                        activateSize++;
                    }
                    // The check sits inside the loop, so items counted before the limit is passed
                    // keep running. Once it is passed, even an item already in state 2 gets
                    // pause() again.
                    if (activateSize > TransmissionModeDialog.getActiveLimit(_context)) {
                        val entryHandle = torrentSession.findHandle(loadingItem.hash);
                        entryHandle?.pause();
                        loadingItem.state = (2);
                    }
                    i++;
                }
                // PauseEvent is posted once, and only when at least one item went over the limit.
                if (activateSize > TransmissionModeDialog.getActiveLimit(_context)) {
                    EventBus.getDefault().post(PauseEvent());
                }

            }
        };

        runOnLooper(task)

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(value: ChokeState) {
        // ChokeState and ResumeEvent both queue the same network check.
        var rb = object : Runnable {
            override fun run() {
                pauseIfNetworkDisallowed()
            }
        };
        runOnLooper(rb)
    }


    @Subscribe
    fun onMessageEvent(msg: IndexedHash) {
        // Per-file progress is synced before the root totals are copied. markFileDone then runs
        // for the index even when the store has no item for the hash.
        var rb = object : Runnable {
            override fun run() {
                var loadingItem = mDataStore.getItem(msg.hash);
                if (loadingItem != null) {
                    syncFileProgress(loadingItem);
                    val listPair = loadingItem.files
                    listPair?.let {
                        loadingItem.selectedSize = (listPair.first.getSelectedSize())
                        loadingItem.downloadedBytes = listPair.first.getDownloadedBytes()
                    }
                }
                mDataStore.markFileDone(msg.hash, msg.index);
            }
        };
        runOnLooper(rb)
    }

    @Subscribe
    fun onMessageEvent(resumeEvent: ResumeEvent) {
        var rb = object : Runnable {
            override fun run() {
                pauseIfNetworkDisallowed()
            }
        };
        runOnLooper(rb)

    }


    /**
     * Every filter-1 item that has a handle gets pause(), with no limit check.
     */
    @Subscribe
    fun onMessageEvent(tickEvent: TickEvent) {
        // Store states are left unchanged and no event is posted.
        var rb = object : Runnable {
            override fun run() {
                val itemsByFilter = mDataStore.getItemsByFilter(1)
                var i = 0;
                val size = itemsByFilter.size;
                while (i < size) {
                    val loadingItem = itemsByFilter[i]
                    val entryHandle = torrentSession.findHandle(loadingItem.hash);
                    if (entryHandle != null) {
                        entryHandle.pause();
                    }
                    i++;
                }
            }
        }
        runOnLooper(rb)

    }

    /**
     * start the loading tasks up to the download limit
     * @param idleEvent
     */
    @Subscribe
    fun onMessageEvent(idleEvent: IdleEvent) {
        // Runs on the posting thread and starts filter-1 items in list order until the active
        // limit is reached; items in state 2 are counted too. With limit 3 and five items, the
        // first three get startup and the last two are left alone. A limit of 0 or less starts
        // nothing.
        var list = mDataStore.getItemsByFilter(1);
        var activateSize = 0;
        val size = list.size;
        var i = 0;
        while (i < size) {
            val value = list[i]
            if (activateSize >= TransmissionModeDialog.getActiveLimit(_context)) {
                break;
            }
            startup(value.hash);
            activateSize++;
            i++
        }
    }

    /**
     * mark the task finished and remove it from the session
     * @param msg
     */
    @Subscribe
    fun onMessageEvent(msg: TorrentInfoHash) {
        // Flags the item finished and sets state 2, then removes the handle without deleting
        // files. A missing item or handle skips only its own step.
        var rb = object : Runnable {
            override fun run() {
                val itemData = mDataStore.getItem(msg.hash)
                itemData?.finished = (true)
                itemData?.state = (2)
                val handle = torrentSession.findHandle(msg.hash);
                if (handle != null) {
                    torrentSession.removeTorrent(handle);
                }
            }
        }
        runOnLooper(rb)
    }


    @Subscribe
    fun onMessageEvent(storeHash: StoreHash) {
        // Looks for a selected file entry whose downloaded bytes are still below its selected
        // size. Example: a selected entry with 900 of 1000 bytes counts as leftover, while
        // unselected or null entries are ignored.
        val rb = object : Runnable {
            override fun run() {
                val itemData = mDataStore.getItem(storeHash.hash) ?: return;
                var hasLeftover = false
                if (itemData.files != null) {
                    val items = itemData.files!!.second
                    var pos = 0
                    while (pos < items.size) {
                        val item = items[pos];
                        if (item != null && item.isSelected()) {
                            if (item.getDownloadedBytes() < item.getSelectedSize()) {
                                hasLeftover = true
                                break
                            }
                        }
                        pos += 1
                    }

                }

                // With leftover data, only an item in state 5 is resumed: resumeItem and then
                // startup, which here runs on the background thread and queues any download.
                if (hasLeftover) {
                    if (itemData.state == 5) {
                        //in finish state

                        mDataStore.resumeItem(storeHash.hash)

                        //resume download
                        startup(storeHash.hash)


                    }
                }

                // With nothing left, ResumeHash is posted only for state 2; items in other states
                // get no action.
                if (!hasLeftover) {
                    //no leftover task,terminate
                    if (itemData.state == 2) {
                        //post the completion event for this item
                        EventBus.getDefault().post(ResumeHash(itemData.hash));
                    }
                }
            }
        }
        runOnLooper(rb)
    }

}
