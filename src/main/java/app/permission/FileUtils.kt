/*
 * Holds the app's shared file helpers in a companion object: two folder paths the Application
 * fills in at start, recursive deletion that reports leftovers as IOException, and the lookup of
 * storage roots and of the default save folder.
 */
package app.permission

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException

class FileUtils {

    companion object {
        /**
         * DiskCache's folder; the Application sets it before the cache is first opened.
         */
        lateinit var cacheDirPath: String

        /**
         * Temporary folder for metadata fetched from magnet links; set by the Application.
         */
        lateinit var cacheDir: String

        /**
         * Deletes a file or a whole folder; throws when something is left behind.
         */
        fun deleteFile(file: File) {
            // A missing file is not an error; deleteRecursively may remove part of a folder before
            // it returns false.
            if (file.exists() && !file.deleteRecursively()) {
                throw IOException("Cannot delete ${file.absolutePath}")
            }
        }

        /**
         * The primary storage root, or with sdCard a removable volume's root when one is mounted
         * (the primary root otherwise).
         */
        fun getStoragePath(context: Context, sdCard: Boolean): String {
            val primary = Environment.getExternalStorageDirectory().absolutePath
            if (sdCard) {
                for (dir in context.getExternalFilesDirs(null)) {
                    // getExternalFilesDirs lists null for volumes that are not available, hence
                    // the check.
                    if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                        // Cuts the app-specific part, so /storage/card/Android/data/pkg/files
                        // becomes /storage/card.
                        return dir.absolutePath.substringBefore("/Android/data")
                    }
                }
            }
            return primary
        }

        /**
         * The default save folder: the app's own downloads folder, which needs no permission.
         */
        fun getDataSavePath(context: Context): File {
            // getExternalFilesDir returns null when shared storage is unavailable; the internal
            // fallback is not created here, which InTorrentApp does with mkdirs.
            return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)
        }
    }
}
