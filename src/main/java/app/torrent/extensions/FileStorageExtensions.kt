package app.torrent.extensions

import org.libtorrent4j.FileStorage

/**
 * Finds the index of the largest file in the file storage.
 * 
 * @return the index of the largest file, or -1 if no file has a size above zero
 * 
 * Time Complexity: O(n) where n is the number of files
 * Space Complexity: O(1)
 */
fun FileStorage.getLargestFileIndex(): Int {
    // Starting at 0 with a strict > makes zero-size files never win and ties keep the lower index.
    var largestFileSize: Long = 0
    var idx = -1
    val numFiles = numFiles()
    
    if (numFiles == 0) return -1
    
    for (i in 0 until numFiles) {
        val currentFileSize = fileSize(i)
        if (currentFileSize > largestFileSize) {
            largestFileSize = currentFileSize
            idx = i
        }
    }
    return idx
}
