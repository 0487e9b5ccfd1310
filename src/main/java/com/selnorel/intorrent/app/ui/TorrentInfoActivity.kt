/*
 * Hosts a three-tab pager titled info, files and trackers for one torrent, chosen by the "hash"
 * extra of the launching intent. The activity also acts as MetaInfoSource: getMetaInfo refreshes a
 * single shared TorrentMetaInfo from TorrentManager on each call. Closing through ivClose posts a
 * StoreHash event with the same hash before finishing.
 */
package com.selnorel.intorrent.app.ui

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import app.torrent.listener.ViewIds
import app.torrent.adapter.TorrentPagerAdapter
import app.torrent.model.StoreHash
import app.torrent.source.MetaInfoSource
import app.status.TorrentManager
import app.status.TorrentMetaInfo
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.selnorel.intorrent.app.R
import org.greenrobot.eventbus.EventBus

class TorrentInfoActivity : AppCompatActivity(), MetaInfoSource {
    /**
     * Indexed by tab position in onConfigureTab, so it needs an entry for every page the pager
     * adapter reports.
     */
    private val tabTitles = arrayOf(
        R.string.info,
        R.string.files,
        R.string.trackers
    )

    private lateinit var _hash: String
    /**
     * One instance is reused and returned by every getMetaInfo call, so all callers share it and
     * see later updates.
     */
    private val infoHolder = TorrentMetaInfo()

    private fun setupViewPager() {
        findViewById<ViewPager2>(ViewIds.viewPager2).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        findViewById<ViewPager2>(ViewIds.viewPager2).adapter = TorrentPagerAdapter(this)
        TabLayoutMediator(findViewById<TabLayout>(ViewIds.tabLayout), findViewById<ViewPager2>(ViewIds.viewPager2), object : TabLayoutMediator.TabConfigurationStrategy {
            override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                tab.setText(getString(tabTitles[position]))
                findViewById<ViewPager2>(ViewIds.viewPager2).setCurrentItem(tab.position, true)
            }
        }).attach()
    }

    /**
     * Requires onCreate to have set _hash, else the lateinit read throws. If TorrentManager has no
     * item for the hash, only hash is updated and the other fields keep whatever an earlier call
     * stored.
     */
    override fun getMetaInfo(): TorrentMetaInfo {
        infoHolder.hash = _hash
        val torrent = TorrentManager.getOrCreate().getItem(_hash)
        if (torrent != null) {
            infoHolder.name = torrent.name
            infoHolder.size = torrent.selectedSize
            infoHolder.savePath = torrent.savePath
            infoHolder.paused = torrent.paused
            infoHolder.files = torrent.files
            infoHolder.addTrackerUrls(torrent.trackers)
        }
        return infoHolder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_torrent_info)
        // The !! throws if the intent lacks a "hash" extra, so every launcher must supply it; it
        // is set before setupViewPager creates the pages.
        _hash = intent.getStringExtra("hash")!!

        setupViewPager()
        findViewById<ImageView>(ViewIds.ivClose).setOnClickListener {
            // Posts the hash on the default EventBus, then closes the screen.
            EventBus.getDefault().post(StoreHash(_hash))
            finish()
        }
    }
}
