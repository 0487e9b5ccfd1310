/*
 * Shows a torrent's tracker URLs in a list and lets the user add a URL through a dialog. The host
 * activity must implement MetaInfoSource. Tracker data arrives in two ways: the meta info read in
 * onStart, and MetaInfoHolder events delivered on the main thread between onStart and onStop. Both
 * go through updateTrackers, which refills the one trackers list that the adapter also holds. A
 * newly added URL is appended to that same list and then passed on to the meta info and the event
 * bus.
 */
package com.selnorel.intorrent.app.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.torrent.model.MetaInfoHolder
import app.torrent.model.TrackerEntry
import app.torrent.source.MetaInfoSource
import com.selnorel.intorrent.app.R
import kotlinx.android.synthetic.main.fragment_torrent_trackers.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG = "TorrentTrackersFragment"
private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass. Use the [TorrentTrackersFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TorrentTrackersFragment : Fragment() {

  /**
   * Read from the arguments in onCreate and used only in the log line of onCreateView.
   */
  private var param1: String? = null
  /**
   * Set in onCreateView. onStart, events and the dialog all run after that, so they can use it.
   */
  private lateinit var recyclerView: RecyclerView
  private var infoHash: String? = null
  /**
   * This instance is handed to TrackersAdapter as its data. It is cleared and refilled in place,
   * never reassigned, because a new list would leave the adapter showing the old one.
   */
  private val trackers = ArrayList<String>()

  private fun showAddTrackerDialog() {
    // A duplicate URL is ignored. A new one is added locally and to the host's meta info (which the
    // add screen's Download stores), and posted as a TrackerEntry, which needs infoHash from onStart
    // or a meta info event; the !! throws if it is still null.
    val alertBuilder = AlertDialog.Builder(requireActivity())
    val inflater = View.inflate(requireContext(), R.layout.add_tracker_edit, null)
    val input = inflater.findViewById<EditText>(R.id.etTracker)
    alertBuilder.setView(inflater)
        .setTitle(R.string.add_tracker)
        .setPositiveButton(R.string.ok) { _, _ ->
          run {
            val tracker = input.text.toString()
            // Uses exact string equality, so a URL that differs only by a trailing slash counts as
            // new.
            if (!trackers.contains(tracker)) {
              trackers.add(tracker)
              // The new item's index is the list size after the append minus one. With three
              // trackers the new row goes in at position 3.
              recyclerView.adapter!!.notifyItemInserted(trackers.size - 1)
              (activity as MetaInfoSource).getMetaInfo().addTrackerUrls(arrayListOf(tracker))
              EventBus.getDefault().post(TrackerEntry(infoHash!!, tracker))
            }
          }
        }
        .setNegativeButton(R.string.cancel, null)
    val dialog = alertBuilder.create()
    dialog.show()
  }

  private fun updateTrackers(list: ArrayList<String>) {
    // Hides the waiting panel once usable tracker data is shown.
    llWaitingMeta.visibility = View.GONE
    trackers.clear()
    trackers.addAll(list)
    // The whole list is replaced, so every row is rebound rather than reporting single changes.
    recyclerView.adapter!!.notifyDataSetChanged()
  }

  override fun onStop() {
    super.onStop()
    EventBus.getDefault().unregister(this)
  }

  override fun onStart() {
    super.onStart()
    // Events arrive only while the fragment is started. Reading the host's meta info right after
    // registering covers any change made while it was stopped.
    EventBus.getDefault().register(this)
    val m = (activity as MetaInfoSource).getMetaInfo()
    infoHash = m.hash
    // Both the hash and the tracker list are needed to show anything. Otherwise the waiting panel
    // stays visible and the current list is left as it is.
    if (m.hash == null || m.trackers == null) {
      llWaitingMeta.visibility = View.VISIBLE
    } else {
      updateTrackers(m.trackers!!)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let { param1 = requireArguments().getString(ARG_PARAM1) }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: MetaInfoHolder) {
    // An event without a hash or trackers is ignored, so partial meta info neither clears the list
    // nor changes infoHash.
    if (event.metaInfo.hash == null || event.metaInfo.trackers == null) {
      return
    }
    infoHash = event.metaInfo.hash
    updateTrackers(event.metaInfo.trackers!!)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?,
  ): View? {
    Log.d(TAG, "onCreateView $param1")
    val v = inflater.inflate(R.layout.fragment_torrent_trackers, container, false)
    recyclerView = v.findViewById(R.id.recyclerView)
    recyclerView.setLayoutManager(
        LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    )
    recyclerView.adapter = TrackersAdapter(requireContext(), trackers)

    val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
    val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.divider)
    // If the drawable cannot be loaded, the decoration keeps its default divider.
    drawable?.let { itemDecoration.setDrawable(it) }
    recyclerView.addItemDecoration(itemDecoration)

    val btn = v.findViewById<Button>(R.id.btnAddTracker)
    btn.setOnClickListener { view ->
      showAddTrackerDialog()
    }

    return v
  }

  inner class TrackersAdapter(
      private val context: Context,
      private var data: ArrayList<String>,
  ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class TrackerViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
      val urlView: TextView = view.findViewById(R.id.tvUrl)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val itemView =
          LayoutInflater.from(context).inflate(R.layout.torrent_tracker_item, parent, false)
      return TrackerViewHolder(itemView)
    }

    override fun getItemCount(): Int {
      return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      // The cast holds because onCreateViewHolder only ever creates TrackerViewHolder.
      holder as TrackerViewHolder
      val entry = data[position]
      holder.urlView.text = entry
    }
  }

  companion object {
    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment TorrentTrackersFragment.
     */
    // TODO: Rename and change types and number of parameters
    fun newInstance(param1: String) =
        TorrentTrackersFragment().apply {
          // Arguments are kept in the fragment's saved state, so onCreate can read param1 again
          // after the fragment is recreated.
          arguments = Bundle().apply { putString(ARG_PARAM1, param1) }
        }
  }
}
