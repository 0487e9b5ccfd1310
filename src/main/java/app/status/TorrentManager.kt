/*
 * Keeps the single in-memory list of torrents, indexed by info-hash, and mirrors it to LitePal
 * tables for items, files and trackers. loadItems rebuilds the list from the database, addTorrent
 * inserts new torrents from parsed metadata, and refreshItem copies name, path, progress and state
 * from the live libtorrent handle into the item before saving it. Per-file priority, progress and
 * completion are written straight to the file table by hash and file index, not to the in-memory
 * tree. The active and completed lists are filled by getItemsByFilter and then adjusted by
 * markCompleted, resumeItem and removeItem.
 */
package app.status

import app.alerts.TorrentSession
import app.files.FileItem
import app.files.FilePriority
import app.files.FileTreeBuilder
import app.files.FileTreeNode
import app.permission.DiskCache
import com.selnorel.intorrent.app.db.TorrentFileItemPal
import com.selnorel.intorrent.app.db.TorrentItemPal
import com.selnorel.intorrent.app.db.TorrentTrackerItemPal
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentStatus
import org.litepal.LitePal

class TorrentManager private constructor() {

    /**
     * Lazily created singleton: getOrCreate builds the manager on its first call and returns that
     * same instance afterwards.
     */
    companion object {
        private var instance: TorrentManager? = null

        private fun ensureInstance(): TorrentManager? {
            if (instance == null) {
                instance = TorrentManager()
            }

            return instance
        }

        fun getOrCreate(): TorrentManager {
            return ensureInstance()!!
        }
    }

    private val items: ArrayList<TorrentItem> = arrayListOf()
    private val activeItems: ArrayList<TorrentItem> = arrayListOf()
    private val completedItems: ArrayList<TorrentItem> = arrayListOf()

    /**
     * Lookup by hash; loadItems and addTorrent put each item both here and in items, and
     * removeItem drops it from both.
     */
    private val itemsByHash: MutableMap<String, TorrentItem> = mutableMapOf()

    /**
     * Updates only the first stored row for this hash and file index, and writes nothing when no
     * row exists. A null chosen keeps the stored selection flag.
     */
    fun setFilePriority(hash: String, index: Int, priority: Int, chosen: Boolean?) {

        val results = LitePal.where("hash=? and fileIndex=?", hash, index.toString())
            .find(TorrentFileItemPal::class.java)
        if (results.isNotEmpty()) {

            results[0].priority = priority
            if (chosen != null) results[0].chosen = chosen
            results[0].save()
        }

    }

    /**
     * Progress only moves forward: with 800 stored, a call with 500 leaves totalDone at 800,
     * though the row is still saved.
     */
    fun updateFileProgress(hash: String, index: Int, downloaded: Long) {
        val results = LitePal.where("hash=? and fileIndex=?", hash, index.toString())
            .find(TorrentFileItemPal::class.java)
        if (results.isNotEmpty()) {

            if (results[0].totalDone < downloaded) {
                results[0].totalDone = downloaded
            }

            results[0].save()
        }

    }

    /**
     * Adds each tracker URL remembered for the item to the handle; does nothing when the hash is
     * unknown or the item has no tracker list.
     */
    fun announceTrackers(hash: String, torrentHandle: TorrentHandle) {

        val torrentItem = getItem(hash)
        torrentItem?.trackers?.also { it ->
            it.forEach {

                torrentHandle.addTracker(AnnounceEntry(it))
            }

        }
    }

    /**
     * Rebuilds the list from the item table. Each item starts in state 2, is flagged paused when
     * DiskCache holds its hash, and gets its file tree, totals and trackers before it is
     * registered.
     */
    fun loadItems() {
        // The hash map is not cleared here; entries for hashes still in the table are overwritten
        // below.
        items.clear()

        val metaInfos = LitePal.findAll(TorrentItemPal::class.java)
        metaInfos.forEach {
            val item = TorrentItem()
            item.hash = it.hash
            item.savePath = it.savePath
            item.name = it.name
            item.state = 2

            if (DiskCache.getInstance().contains(item.hash)) {
                item.paused = true
            }

            item.files = loadFiles(item.hash)

            // With a file tree, totals come from the root and the item starts as done; without one
            // it stays in state 2. A selected file with 300 of 1000 bytes downloaded sets it back
            // to 2.
            item.files?.also { pair ->
                item.selectedSize = pair.first.getSelectedSize()
                item.downloadedBytes = pair.first.getDownloadedBytes()
                item.state = 5

                // any selected file that is not fully downloaded leaves the item unfinished
                run loop@{
                    pair.second.forEach { fileTreeNode ->

                        fileTreeNode?.also { node ->
                            if (node.isSelected()) {
                                if (node.getDownloadedBytes() < node.getSelectedSize()) {
                                    item.state = 2
                                    // Leaves the run block, so the remaining files are not checked
                                    // once one incomplete file is found.
                                    return@loop
                                }
                            }
                        }
                    }
                }

            }

            item.trackers = loadTrackers(item.hash)

            itemsByHash[item.hash] = item
            items.add(item)
        }
    }

    /**
     * Acts only when the item is known and the session has a handle for the hash; the handle's
     * info hash, name, save path, downloaded bytes and state overwrite the item, which is then
     * saved.
     */
    fun refreshItem(hash: String) {
        val item = getItem(hash)

        item?.also {

            val torrentHandle = TorrentSession.SessionManager.getInstance().findHandle(hash)
            torrentHandle?.also { handle ->

                val savePath = handle.savePath()
                val name = handle.name
                val info = handle.infoHash()

                it.name = name
                it.hash = info.toHex()
                it.savePath = savePath

                it.downloadedBytes = handle.status().totalDone()

                val state = handle.status().state()
                updateState(it, state)

                saveItem(it)
            }
        }
    }

    /**
     * Maps libtorrent states to the item's codes: both checking states give 3, finished and
     * seeding give 5, unknown gives 2. Any other state leaves item.state unchanged.
     */
    fun updateState(item: TorrentItem, state: TorrentStatus.State) {

        when (state) {
            TorrentStatus.State.CHECKING_FILES -> item.state = 3
            TorrentStatus.State.DOWNLOADING_METADATA -> item.state = 4
            TorrentStatus.State.DOWNLOADING -> item.state = 1
            TorrentStatus.State.FINISHED -> item.state = 5
            TorrentStatus.State.SEEDING -> item.state = 5
            TorrentStatus.State.CHECKING_RESUME_DATA -> item.state = 3
            TorrentStatus.State.UNKNOWN -> item.state = 2
            else -> {}
        }
    }

    /**
     * Returns true only when no stored row has this hash; for a duplicate, memory and database are
     * left untouched. The hash must be non-null or the !! throws. The new item keeps the default
     * state 2.
     */
    fun addTorrent(metaInfo: TorrentMetaInfo): Boolean {
        val results = LitePal.where("hash=?", metaInfo.hash)
            .find(TorrentItemPal::class.java)
        var modified = false

        if (results.isEmpty()) {
            val item = TorrentItem()
            item.hash = metaInfo.hash!!
            item.name = metaInfo.name
            item.savePath = metaInfo.savePath
            item.paused = metaInfo.paused
            item.files = metaInfo.files


            // The item row is written first; the item then joins both collections, and its file
            // and tracker rows are stored after that.
            saveItem(item)

            items.add(item)
            itemsByHash[item.hash] = item

            metaInfo.files?.also {
                saveFiles(metaInfo.hash!!, it.second)
            }

            saveTrackers(metaInfo.hash!!, metaInfo.trackers)
            item.trackers = metaInfo.trackers

            modified = true
        }
        return modified
    }

    /**
     * Drops the item from every list and the map, then deletes its item, file and tracker rows;
     * the rows are deleted even when the hash is not in memory.
     */
    fun removeItem(hash: String) {
        val item = getItem(hash)

        item?.let {
            items.remove(it)
            activeItems.remove(it)
            completedItems.remove(it)

            itemsByHash.remove(hash)
        }

        deleteItem(hash)
        deleteFiles(hash)
        deleteTrackers(hash)
    }

    /**
     * Replaces the item's tree, even with null. Only files whose path is not yet stored get new
     * rows, so existing rows keep their priority and progress.
     */
    fun setItemFiles(hash: String?, files: Pair<FileTreeNode, Array<FileTreeNode?>>?) {

        val item = hash?.let { getItem(it) }

        item?.also {
            it.files = files

            it.files?.also { f ->
                saveFiles(it.hash, f.second)
            }
        }

    }

    fun getItem(hash: String): TorrentItem? {
        return itemsByHash[hash]
    }

    /**
     * Filter 1 returns items whose state is not 5, filter 2 those in state 5, and any other value
     * the full list. The returned lists are the manager's own objects, so a later call clears and
     * refills the same list.
     */
    fun getItemsByFilter(filter: Int): ArrayList<TorrentItem> {

        if (filter == 1) {
            // show only unfinished items
            activeItems.clear()

            items.forEach {
                if (it.state != 5) {
                    activeItems.add(it)
                }
            }

            return activeItems

        } else if (filter == 2) {
            // show only finished items
            completedItems.clear()

            items.forEach {

                if (it.state == 5) {
                    completedItems.add(it)
                }

            }

            return completedItems
        } else {
            return items
        }

    }


    /**
     * Sets state 1 and removes the item from the completed list. It is not added to the active
     * list here; that happens on the next filter-1 call.
     */
    fun resumeItem(hash: String) {
        val item = getItem(hash)

        item?.also {
            if (completedItems.contains(it)) {
                completedItems.remove(it)
            }
            it.state = 1
        }

    }

    /**
     * Zeroes both rates and puts the item back in state 2; nothing is written to the database.
     */
    fun resetItem(hash: String) {
        val item = getItem(hash)

        item?.also {

            it.downloadRate = 0
            it.uploadRate = 0
            it.state = 2
        }

    }

    /**
     * Replaces the in-memory tracker list. saveTrackers only inserts URLs not yet stored for the
     * hash, so URLs missing from the new list keep their rows.
     */
    fun setItemTrackers(hash: String?, trackers: ArrayList<String>?) {

        val item = hash?.let { getItem(it) }

        item?.also {
            it.trackers = trackers

            it.trackers?.also { t ->
                saveTrackers(it.hash, t)
            }
        }
    }

    /**
     * Creates the list when it is missing and appends the URL unless it is already present; then
     * the whole list goes to saveTrackers, which skips stored URLs.
     */
    fun addTracker(hash: String, tracker: String) {

        val item = getItem(hash)

        item?.also {

            if (it.trackers == null) {
                it.trackers = arrayListOf()
            }

            it.trackers?.also { trackerUrls ->

                if (!trackerUrls.contains(tracker)) {
                    trackerUrls.add(tracker)
                }

                saveTrackers(it.hash, trackerUrls)
            }
        }
    }

    /**
     * Sets the done flag on the first stored row for this hash and file index; does nothing when
     * no row exists.
     */
    fun markFileDone(hash: String, index: Int) {
        val results = LitePal.where("hash=? and fileIndex=?", hash, index.toString())
            .find(TorrentFileItemPal::class.java)

        if (results.isNotEmpty()) {
            results[0].done = true
            results[0].save()
        }

    }

    /**
     * Sets state 5, recomputes the totals from the tree root when there is a tree, and moves the
     * item from the active list to the completed list without adding it twice. Nothing is saved.
     */
    fun markCompleted(hash: String) {

        val item = getItem(hash)

        item?.also {
            it.state = 5

            it.files?.also { files ->

                it.selectedSize = files.first.getSelectedSize()
                it.downloadedBytes = files.first.getDownloadedBytes()
            }

            activeItems.remove(it)

            if (!completedItems.contains(it)) {
                completedItems.add(it)
            }
        }

    }


    /**
     * Writes each item through saveItem, which persists only hash, name and save path, not state,
     * rates or totals.
     */
    fun saveAll() {

        items.forEach { itemPal ->
            saveItem(itemPal)
        }
    }

    private fun deleteFiles(hash: String) {
        LitePal.deleteAll(TorrentFileItemPal::class.java, "hash = ?", hash)
    }

    private fun deleteItem(hash: String) {

        LitePal.deleteAll(TorrentItemPal::class.java, "hash = ?", hash)
    }

    private fun deleteTrackers(hash: String) {

        LitePal.deleteAll(TorrentTrackerItemPal::class.java, "hash = ?", hash)
    }

    /**
     * Inserts one row for each non-null node whose hash and path pair is not stored yet; existing
     * rows are left unchanged. The priority is stored as the int from FilePriority.typeToInt.
     */
    private fun saveFiles(hash: String, files: Array<FileTreeNode?>) {

        for (file in files) {
            file?.also {

                val result = LitePal.where("hash=? and path=?", hash, it.getPath())
                    .find(TorrentFileItemPal::class.java)
                if (result.isEmpty()) {

                    val item = TorrentFileItemPal()
                    item.hash = hash
                    item.path = it.getPath()
                    item.priority = FilePriority.typeToInt(it.getPriority().type)
                    item.fileIndex = it.getIndex()
                    item.chosen = it.isSelected()
                    item.total = it.getSize()

                    item.save()
                }
            }
        }

    }

    /**
     * Turns each stored file row of the hash into a FileItem, and FileTreeBuilder builds the root
     * node and the per-file node array from them. Returns null when the hash has no file rows.
     */
    private fun loadFiles(hash: String): Pair<FileTreeNode, Array<FileTreeNode?>>? {

        val result = LitePal.where("hash=?", hash)
            .find(TorrentFileItemPal::class.java)
        if (result.isNotEmpty()) {
            val fileItems: ArrayList<FileItem> = arrayListOf()
            result.forEach {
                fileItems.add(
                    FileItem(
                        it.path,
                        it.fileIndex,
                        it.total,
                        FilePriority(FilePriority.typeFromInt(it.priority)),
                        it.totalDone,
                        it.chosen
                    )
                )
            }

            return FileTreeBuilder.buildTree(fileItems)
        }

        return null

    }

    /**
     * Returns the stored URLs for the hash; the list is empty when there are none and is never
     * null.
     */
    private fun loadTrackers(hash: String): ArrayList<String> {

        val trackers = arrayListOf<String>()

        val result = LitePal.where("hash=?", hash)
            .find(TorrentTrackerItemPal::class.java)
        result.forEach {
            trackers.add(it.url)
        }

        return trackers
    }

    /**
     * Runs one query per URL and inserts only URLs not yet stored for this hash, so a URL repeated
     * in the input still gets a single row.
     */
    private fun saveTrackers(hash: String, trackers: List<String>) {

        trackers.forEach { s ->
            val result = LitePal.where("hash=? and url=?", hash, s)
                .find(TorrentTrackerItemPal::class.java)
            if (result.isEmpty()) {

                val item = TorrentTrackerItemPal()
                item.hash = hash
                item.url = s
                item.save()
            }
        }
    }

    /**
     * Upserts by hash: it reuses the first stored row or creates a new one. Name and save path are
     * copied only when non-null, so null values keep the stored ones.
     */
    private fun saveItem(item: TorrentItem) {

        val results = LitePal.where("hash=?", item.hash)
            .find(TorrentItemPal::class.java)

        val itemPal = if (results.isEmpty()) {
            TorrentItemPal()
        } else {
            results[0]
        }

        itemPal.hash = item.hash
        item.name?.also {
            itemPal.name = it
        }
        item.savePath?.also {
            itemPal.savePath = it
        }

        itemPal.save()
    }

}
