/*
 * Gathers R.id constants under one object so the three screens share names; each value is the
 * generated int id, fixed at build time.
 */
package app.torrent.listener

import com.selnorel.intorrent.app.R

/**
 * The view ids that MainActivity, SettingsActivity and TorrentInfoActivity look up.
 */
object ViewIds {
    val drawerLayout = R.id.drawerLayout
    val navigationView = R.id.navigationView
    /**
     * viewPager and viewPager2 are two separate ids, not aliases.
     */
    val viewPager = R.id.viewpager
    val viewPager2 = R.id.viewpager2
    val tabLayout = R.id.tab_layout
    val fabAdd = R.id.fabAdd
    val downloadModeView = R.id.downloadModeView
    val toolbarDownloadSpeed = R.id.toolbarDownloadSpeed
    val toolbarUploadSpeed = R.id.toolbarUploadSpeed
    /**
     * The property name and the layout id differ here, so search for close in layouts.
     */
    val ivClose = R.id.close
    val ivBack = R.id.ivBack
    val swWifiOnly = R.id.swWifiOnly
    val tvSavePath = R.id.tvSavePath
    val tvPermissionDenied = R.id.tvPermissionDenied
    val btnChooseSavePath = R.id.btnChooseSavePath
    val spHighDownloadSpeed = R.id.spHighDownloadSpeed
    val spHighUploadSpeed = R.id.spHighUploadSpeed
    val spMediumDownloadSpeed = R.id.spMediumDownloadSpeed
    val spMediumUploadSpeed = R.id.spMediumUploadSpeed
    val spSlowDownloadSpeed = R.id.spSlowDownloadSpeed
    val spSlowUploadSpeed = R.id.spSlowUploadSpeed
}
