/*
 * Checks the main screen on first start: three tabs in fixed order and, with nothing stored, a
 * single placeholder text row in the list.
 */
package com.selnorel.intorrent.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.selnorel.intorrent.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun startShowsTabsAndEmptyRow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("All", "Downloading", "Completed"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        // The list is measured and laid out by hand so that its first child exists. With no
        // torrents, that child is a plain TextView.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertTrue((list.getChildAt(0) as TextView).text.startsWith("No torrents"))
    }
}
