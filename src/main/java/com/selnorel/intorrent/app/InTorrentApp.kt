/*
 * Runs once per process before any activity or service: LitePal is initialized first, then the two
 * cache paths are set and the temp folder created before DiskCache opens, then the default save
 * folder is made and the network monitor registered.
 */
package com.selnorel.intorrent.app

import android.app.Application
import app.network.NetworkMonitor
import app.permission.DiskCache
import app.permission.FileUtils
import java.io.File
import org.litepal.LitePal

/**
 * Sets up storage (database, disk cache, save folder) and network monitoring before the first
 * screen reads them.
 */
class InTorrentApp : Application() {

    override fun onCreate() {
        super.onCreate()
        LitePal.initialize(this)
        FileUtils.cacheDirPath = File(cacheDir, "torrents").absolutePath
        FileUtils.cacheDir = File(cacheDir, "temp").also { it.mkdirs() }.absolutePath
        DiskCache.getInstance()
        FileUtils.getDataSavePath(this).mkdirs()
        NetworkMonitor.getInstance().register(this)
    }
}
