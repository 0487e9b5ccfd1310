package app.torrent.extensions

import org.libtorrent4j.TorrentInfo

/**
 * Gets the index of the largest file in the torrent.
 * 
 * @return The index of the largest file in the torrent
 * 
 * Time Complexity: O(n) where n is the number of files in the torrent
 * Space Complexity: O(1)
 */
fun TorrentInfo.getLargestFileIndex(): Int {
    // Shares the file-storage scan: -1 when every file is empty.
    return files().getLargestFileIndex()
}
