package app.torrent.extensions

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads all bytes from this input stream using the specified buffer size.
 * 
 * @param bufferSize The size of the buffer to use for reading. Defaults to 4096 bytes.
 * @return ByteArray containing all bytes read from the stream
 */
fun InputStream.readBytes(bufferSize: Int = 4096): ByteArray {
    // Holds the whole stream in memory and never closes it; the caller owns the stream.
    val outputStream = ByteArrayOutputStream()
    val buffer = ByteArray(bufferSize)
    var bytesRead: Int
    // Stops at end of stream (-1); with bufferSize 0, read returns 0 at once, giving an empty
    // array.
    while (read(buffer).also { bytesRead = it } > 0) {
        outputStream.write(buffer, 0, bytesRead)
    }
    return outputStream.toByteArray()
}
