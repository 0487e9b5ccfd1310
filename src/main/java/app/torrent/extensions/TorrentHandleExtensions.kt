package app.torrent.extensions

import org.libtorrent4j.TorrentHandle

/**
 * Gets the bencoded bytes of the torrent file, or an empty array
 * if the torrent file is not available.
 */
fun TorrentHandle.getBencode(): ByteArray {
    // A null torrentFile() yields an empty array instead of throwing.
    return torrentFile()?.bencode() ?: ByteArray(0)
}

/**
 * Gets the end piece index for a specific file in the torrent.
 * 
 * @param fileIndex Index of the file in the torrent
 * @return The piece index that contains the last byte of the file
 */
fun TorrentHandle.getEndPieceIndex(fileIndex: Int): Int {
    // Offset size - 1 is the file's last byte; a 1000-byte file uses offset 999.
    return torrentFile().mapFile(fileIndex, getFileSize(fileIndex) - 1, 1).piece()
}

/**
 * Gets the size of a specific file in the torrent.
 * 
 * @param fileIndex Index of the file in the torrent
 * @return Size of the file in bytes
 */
fun TorrentHandle.getFileSize(fileIndex: Int): Long {
    // The size comes from the file storage of torrentFile(), indexed like the piece lookups below.
    return torrentFile().files().fileSize(fileIndex)
}

/**
 * Finds the index of the largest file in the torrent.
 * 
 * @return The index of the largest file in the torrent
 */
fun TorrentHandle.getLargestFileIndex(): Int {
    val torrentFile = torrentFile()
    // Delegates to the file-storage scan, so -1 comes back when no file has a positive size.
    return torrentFile.getLargestFileIndex()
}

/**
 * Gets the start piece index for a specific file in the torrent.
 * 
 * @param fileIndex Index of the file in the torrent
 * @return The piece index that contains the first byte of the file
 */
fun TorrentHandle.getStartPieceIndex(fileIndex: Int): Int {
    // Offset 0 is the file's first byte.
    return torrentFile().mapFile(fileIndex, 0, 1).piece()
}
