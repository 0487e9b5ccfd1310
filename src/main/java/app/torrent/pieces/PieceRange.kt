/*
 * Tracks a span of piece indices from start to end, with head and tail bounds and a downloaded
 * flag per piece. Every read of this state is synchronized on the instance.
 */
package app.torrent.pieces

class PieceRange(val count: Int = 0, private val start: Int = 0, private val end: Int = 0) {

    /**
     * Both bounds at 0 counts as empty; otherwise the span is inclusive, e.g. start 5 and end 9
     * give 5 pieces.
     */
    private val totalPieces: Int = if (start == 0 && end == 0) 0 else (end - start + 1)

    @get:Synchronized
    var head: Int = start
        private set

    @get:Synchronized
    var tail: Int = if (count != 0) (start + count - 1) else end
        private set

    @get:Synchronized
    var lastDownloadedIndex: Int = -1
        private set

    /**
     * Sized to totalPieces, so an empty range reports all pieces downloaded.
     */
    private val downloaded = BooleanArray(totalPieces)

    /**
     * Check if all pieces have been downloaded.
     * Synchronized to ensure thread safety when reading the `downloaded` array.
     */
    @Synchronized
    fun isAllPiecesDownloaded() : Boolean = downloaded.contains(false).not()

    @Synchronized
    override fun toString(): String {
        val description =
                "Total Pieces: $totalPieces, Start: $start, End: $end, Head: $head, Tail: $tail, Last Piece Downloaded " +
                        "Index: $lastDownloadedIndex, All Pieces Downloaded: ${isAllPiecesDownloaded()}"
        return description
    }
}
