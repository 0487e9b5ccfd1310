/*
 * Collects what is known about a torrent before TorrentManager.addTorrent stores it: hash, name,
 * save path, size, paused flag, file tree and tracker URLs. The three add methods append only URLs
 * not already in the list, and callers cannot assign a new list. A null list, or a null or empty
 * vector, adds nothing.
 */
package app.status

import app.files.FileTreeNode
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.swig.string_vector
import java.net.URLDecoder

class TorrentMetaInfo {

    var paused: Boolean = false

    var savePath: String? = null
    var files: Pair<FileTreeNode, Array<FileTreeNode?>>? = null

    var size: Long = 0
    var hash: String? = null
    var name: String? = null

    var trackers: ArrayList<String> = arrayListOf()
        private set

    fun addAnnounceUrls(ts: ArrayList<AnnounceEntry>) {
        ts.forEach {
            // Stored, and so compared, after decoding as UTF-8.
            val url = URLDecoder.decode(it.url(), "UTF-8")
            if (!trackers.contains(url)) {
                trackers.add(url)
            }
        }
    }

    fun addTrackerUrls(list: ArrayList<String>?) {

        list?.forEach {
            if (!trackers.contains(it)) {
                trackers.add(it)
            }
        }
    }

    fun addTrackerStrings(vector: string_vector?) {

        if (vector == null || vector.isEmpty()) {
            return
        }

        vector.forEach {
            if (!trackers.contains(it)) {
                trackers.add(it)
            }
        }
    }

}
