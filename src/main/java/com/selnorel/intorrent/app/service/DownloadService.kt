/*
 * Creating the service starts the engine and only then reloads stored torrents, which need its
 * session; destroying it stops the engine before the service goes. onBind returns null, so it can
 * be started but not bound.
 */
package com.selnorel.intorrent.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.torrent.task.DownloadingTask

/**
 * Keeps the torrent work running while the app is open: it starts DownloadingTask, which creates
 * the session, and reloads the stored torrents.
 */
class DownloadService : Service() {

    override fun onCreate() {
        super.onCreate()
        DownloadingTask.get().start(applicationContext)
        DownloadingTask.get().reloadTasks()
    }

    override fun onDestroy() {
        DownloadingTask.get().stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
