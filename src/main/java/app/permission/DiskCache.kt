/*
 * Stores and reads byte arrays in a DiskLruCache under FileUtils.cacheDirPath, capped at 10 MiB,
 * with one value per entry. Callers take the shared instance from getInstance. They store with put
 * or write, and read with get or the in operator. Reads pass through openSnapshot, then
 * openStream, then readEntry, and writes go through openEditor. I/O errors during reads and writes
 * are printed and turned into null, false or a skipped write instead of being thrown.
 */
package app.permission

import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DiskCache private constructor() {

    private var cache: DiskLruCache? = null

    private fun openEditor(key: String): DiskLruCache.Editor? {
        return cache?.edit(key)
    }

    private fun readEntry(hash: String): ByteArray? {
        return openStream(hash)?.use {
            return try {
                it.readBytes()
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * True only when a snapshot exists; use closes it at once, and a null snapshot or null cache
     * compares as false.
     */
    operator fun contains(hash: String) = openSnapshot(hash)?.use { true } == true

    private fun openSnapshot(hash: String): DiskLruCache.Snapshot? {
        return try {
            cache?.get(hash)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun openStream(hash: String): InputStream? {
        val snapshot = openSnapshot(hash)
        return snapshot?.getInputStream(0)
    }

    fun write(key: String, data: ByteArray?) {
        var outputStream: OutputStream? = null
        var editor: DiskLruCache.Editor? = null
        try {
            // A null editor, from a null cache or an entry already being edited, ends the write
            // without storing anything.
            editor = openEditor(key) ?: return
            outputStream = editor.newOutputStream(0).also {
                it.write(data)
                it.flush()
            }
            // Reached only after write and flush succeed; an exception skips it, and the edit is
            // aborted below so the entry is not left locked.
            editor.commit()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            outputStream?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            editor?.abortUnlessCommitted()
        }
    }

    operator fun get(hash: String): ByteArray? = readEntry(hash)

    fun put(hash: String, data: ByteArray) {
        write(hash, data)
    }

    init {
        // Version 1 with one value per entry, so every read and write uses stream index 0; the
        // size limit is 10 * 1024 * 1024 = 10,485,760 bytes.
        cache = DiskLruCache.open(
            File(FileUtils.cacheDirPath),
            1,
            1,
            10 * 1024 * 1024
        )
    }

    companion object {
        private var instance: DiskCache? = null

        fun getInstance(): DiskCache {
            // Created on the first call and returned again on every later call.
            return instance ?: DiskCache().also { instance = it }
        }
    }
}
