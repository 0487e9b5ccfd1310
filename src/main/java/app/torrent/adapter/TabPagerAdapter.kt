/*
 * Supplies a ViewPager2 with three pages, each a DownloadingFragment built by newInstance from its
 * own page position.
 */
package app.torrent.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.selnorel.intorrent.app.ui.DownloadingFragment

class TabPagerAdapter(fragmentActivity: AppCompatActivity) : FragmentStateAdapter(fragmentActivity) {

    override fun createFragment(position: Int): Fragment {
        return DownloadingFragment.newInstance(position)
    }

    override fun getItemCount(): Int {
        return 3
    }
}
