// Stand-in for the views that Kotlin's Gradle-only synthetic-views plugin makes for layout fragment_torrent_trackers.
package kotlinx.android.synthetic.main.fragment_torrent_trackers

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selnorel.intorrent.app.R

/**
 * Looks the view up on every read and throws before the view exists, unlike the plugin, which
 * caches views and gives null then.
 */
val Fragment.llWaitingMeta: LinearLayout
    get() = requireView().findViewById(R.id.llWaitingMeta)

