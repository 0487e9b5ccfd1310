/*
 * Holds a ByteArray reference; the array contents themselves remain mutable.
 */
package app.torrent.model

class RawBytes(val byteArray: ByteArray)
