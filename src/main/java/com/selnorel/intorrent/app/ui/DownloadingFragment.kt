/*
 * Shows a list of torrent items from TorrentManager, filtered by an integer state passed in
 * through newInstance, and refreshes it every two seconds. onResume fills the items list and
 * starts a Timer that refills it and tells the RecyclerView adapter to redraw. onPause cancels
 * that Timer and ends the adapter's action mode. onCreate sets the state before the first fill,
 * and onCreateView assigns recyclerView before the first timer tick can touch it.
 */
package com.selnorel.intorrent.app.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnorel.intorrent.app.R
import app.torrent.adapter.TorrentAdapter
import app.status.TorrentItem
import app.status.TorrentManager
import app.permission.ThreadUtils
import java.util.Timer
import java.util.TimerTask

/**
 * A simple [Fragment] subclass.
 * Use the [DownloadingFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DownloadingFragment : Fragment() {

    /**
     * Filter value read from the "param1" argument; it stays 0 when the fragment is created
     * without arguments.
     */
    private var downloadState: Int = 0

    private val repository = TorrentManager.getOrCreate()

    /**
     * This is the list given to TorrentAdapter; each refresh clears and refills it in place rather
     * than replacing it.
     */
    private val items = ArrayList<TorrentItem>()

    private lateinit var recyclerView: RecyclerView

    /**
     * A new Timer is created in each onResume because a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    private lateinit var timer: Timer

    override fun onPause() {
        super.onPause()
        // Cancel stops further refresh ticks while the fragment is paused, and purge drops the
        // cancelled tasks from the timer's queue.
        timer.cancel()
        timer.purge()
        (recyclerView.adapter as TorrentAdapter).finishActionMode()
    }

    override fun onResume() {
        super.onResume()
        items.clear()
        items.addAll(repository.getItemsByFilter(downloadState))
        timer = Timer()
        // A delay of 0 runs the first refresh at once; after that it repeats with a fixed 2000 ms
        // delay on the timer's own background thread.
        timer.schedule(RefreshTask(), 0, 2000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            downloadState = requireArguments().getInt("param1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("DownloadingFragment", "onCreateView $downloadState")

        val rootView = inflater.inflate(R.layout.downloading_fragment, container, false)
        val layoutManager = LinearLayoutManager(context)
        recyclerView = rootView.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = context?.let { TorrentAdapter(it, items) }
        val dividerItemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.divider)
        if (dividerDrawable != null)
            dividerItemDecoration.setDrawable(dividerDrawable)
        recyclerView.addItemDecoration(dividerItemDecoration)
        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment DownloadingFragment.
         */
        fun newInstance(param1: Int): DownloadingFragment {
            val fragment = DownloadingFragment()
            val args = Bundle()
            args.putInt("param1", param1)

            fragment.arguments = args
            return fragment
        }
    }

    internal inner class RefreshTask : TimerTask() {
        override fun run() {
            // Each tick arrives on the Timer thread, so the list change and the adapter
            // notification are handed to ThreadUtils.runOnUiThread instead of being done here.
            ThreadUtils.runOnUiThread {
                items.clear()
                items.addAll(repository.getItemsByFilter(downloadState))
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }
}
