/*
 * Supplies three pages for a ViewPager2. Position 0 gives TorrentInfoFragment, 1 gives
 * TorrentFilesFragment, and any other position gives TorrentTrackersFragment. Each fragment
 * receives its position as a string.
 */
package app.torrent.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.selnorel.intorrent.app.ui.TorrentFilesFragment
import com.selnorel.intorrent.app.ui.TorrentInfoFragment
import com.selnorel.intorrent.app.ui.TorrentTrackersFragment

class TorrentPagerAdapter(fragmentActivity: AppCompatActivity) : FragmentStateAdapter(fragmentActivity) {

    override fun createFragment(position: Int): Fragment {
        if (position == 0) return TorrentInfoFragment.newInstance(position.toString())
        if (position == 1) return TorrentFilesFragment.newInstance(position.toString())

        return TorrentTrackersFragment.newInstance(position.toString())
    }

    override fun getItemCount(): Int {
        // With a count of 3, positions 0 to 2 map one-to-one onto the three fragment types.
        return 3
    }
}
