/*
 * Lets the user browse a torrent's file tree one directory at a time and change which files are
 * selected and at what priority. The tree comes from the host activity's metadata in onViewCreated
 * or, if that is still incomplete, from a later MetaInfoHolder event. Either way,
 * applyTorrentFiles stores the root and the flat file array and resets the view to the root.
 * rebuildItems fills displayedItems from the current directory and adds a synthetic entry for
 * going up, and TorrentFileAdapter renders the rows. Checkbox and priority changes update the
 * nodes and post a FilePriorities event built from every file.
 */
package com.selnorel.intorrent.app.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnorel.intorrent.app.R
import app.files.FilePriority
import app.files.FileTreeBuilder
import app.files.FileTreeNode
import app.torrent.source.MetaInfoSource
import app.torrent.model.FilePriorities
import app.torrent.model.MetaInfoHolder
import app.torrent.model.SeedEvent
import app.permission.FormatUtils
import kotlinx.android.synthetic.main.fragment_torrent_file.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 * Use the [TorrentFilesFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TorrentFilesFragment : Fragment() {
    /**
     * Hash of the torrent whose files are shown; it must be non-null when a checkbox or priority
     * change is posted, since both use torrentHash!!.
     */
    private var torrentHash: String? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Because this is lateinit, applyTorrentFiles must run before rebuildItems or any row click,
     * or reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var _currentDir: FileTreeNode
    private lateinit var rootFileTree: FileTreeNode
    /**
     * Backing list for TorrentFileAdapter; rebuildItems clears and refills it in place.
     */
    private val displayedItems = ArrayList<FileTreeNode>()
    /**
     * Flat array of file nodes from the metadata pair; it is passed whole to
     * FileTreeBuilder.toStates whenever priorities are posted.
     */
    private var files: Array<FileTreeNode?>? = null

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so both subscriber methods only receive
        // events while the fragment is resumed.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // torrentKey lives in the companion object, so it is shared by every instance, and
            // here it only feeds the onCreateView log line.
            torrentKey = requireArguments().getString("param1")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host activity must implement MetaInfoSource, or this cast throws
        // ClassCastException.
        val metaInfoSource = activity as MetaInfoSource
        val metaInfo = metaInfoSource.getMetaInfo()
        torrentHash = metaInfo.hash
        // Without both a hash and files, the waiting layout is shown, and the MetaInfoHolder
        // handler fills the list once complete metadata arrives.
        if (metaInfo.hash != null && metaInfo.files != null) {
            applyTorrentFiles(metaInfo.hash!!, metaInfo.files!!)
        } else {
            llWaitingMeta.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("TorrentFilesFragment", "onCreateView $torrentKey")

        val rootView = inflater.inflate(R.layout.fragment_torrent_file, container, false)
        recyclerView = rootView.findViewById(R.id.recyclerView)
        recyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = TorrentFileAdapter(requireContext(), displayedItems)
        val dividerItemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.divider)
        if (dividerDrawable != null)
            dividerItemDecoration.setDrawable(dividerDrawable)
        recyclerView.addItemDecoration(dividerItemDecoration)
        return rootView
    }

    /**
     * This runs on the main thread because it ends up changing views; metadata that lacks either
     * the hash or the files is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MetaInfoHolder) {
        val torrentHash = event.metaInfo.hash
        val files = event.metaInfo.files
        if (torrentHash != null && files != null)
            applyTorrentFiles(torrentHash, files)
    }

    /**
     * This only redraws the rows; sizes, progress and selection are read again from the nodes when
     * each row is rebound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SeedEvent) {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class TorrentFileAdapter(private val context: Context, private var data: List<FileTreeNode>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view =
                LayoutInflater.from(context).inflate(R.layout.torrent_file_item, parent, false)
            return TorrentFileViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as TorrentFileViewHolder
            val item = data[position]
            holder.nameView.text = item.getName()

            // The synthetic parent entry has no size, selection or progress of its own, so its
            // info row and checkbox are hidden.
            if (item.getName() == FileTreeNode.getParentName()) {
                holder.infoLayout.visibility = View.GONE
                holder.checkBox.visibility = View.GONE
            } else {
                holder.infoLayout.visibility = View.VISIBLE
                holder.checkBox.visibility = View.VISIBLE
            }

            // This is skipped for zero size to avoid dividing by zero. Multiplying by 100 first
            // keeps integer precision, e.g. 250 of 1000 bytes gives 25000 / 1000 = 25.
            if (item.getSize() > 0) {
                holder.progressBar.progress =
                    (100 * item.getDownloadedBytes() / item.getSize()).toInt()
            }
            holder.checkBox.isChecked = item.isSelected()
            holder.sizeView.text = FormatUtils.formatSize(item.getSize())
            holder.sizeDoneView.text = FormatUtils.formatSize(item.getDownloadedBytes())

            if (item.isFile()) {
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorGray))
                // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to keep
                // it from being scaled twice.
                holder.nameView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.file_size)
                )
                holder.iconView.setImageResource(
                    R.drawable.document_gray
                )
            } else {
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorBalck))
                holder.nameView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.directory_size)
                )
                if (item.getName() == FileTreeNode.getParentName()) {
                    holder.iconView.setImageResource(
                        R.drawable.folder_arrow_up
                    )
                } else {
                    holder.iconView.setImageResource(
                        R.drawable.folder_gray
                    )
                }
            }

            // Any other priority type leaves the text unchanged.
            when (item.getPriority().type) {
                FilePriority.Priority.LOW -> holder.priorityView.setText(R.string.low)
                FilePriority.Priority.NORMAL -> holder.priorityView.setText(R.string.normal)
                FilePriority.Priority.HIGH -> holder.priorityView.setText(R.string.high)
                else -> {
                }
            }
            // Files cannot be opened. A folder or the parent entry becomes the current directory,
            // and the list is rebuilt from it.
            holder.rootView.setOnClickListener(View.OnClickListener clickItem@{
                if (item.isFile())
                    return@clickItem
                _currentDir = item
                rebuildItems()
            })
            holder.priorityView.setOnClickListener {
                showPriorityDialog(item)
            }
            // The item bound here is the one changed. setChecked is asked to update the parent,
            // and then the states of all files, not just the visible ones, are posted for this
            // torrent.
            holder.checkBox.setOnClickListener {
                if (holder.checkBox.isChecked) {
                    item.setChecked(selected = true, shouldUpdateParent = true)
                } else {
                    item.setChecked(selected = false, shouldUpdateParent = true)
                }
                EventBus.getDefault().post(
                    FilePriorities(
                        torrentHash!!,
                        FileTreeBuilder.toStates(files)
                    )
                )
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class TorrentFileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rootView: View = itemView
            val nameView: TextView = itemView.findViewById(R.id.tvName)
            val infoLayout: View = itemView.findViewById(R.id.llInfo)
            val progressBar: ProgressBar = itemView.findViewById(R.id.progress)
            val iconView: ImageView = itemView.findViewById(R.id.ivIcon)
            val checkBox: CheckBox = itemView.findViewById(R.id.cbSelected)
            val sizeView: TextView = itemView.findViewById(R.id.tvSize)
            val sizeDoneView: TextView = itemView.findViewById(R.id.tvSizeDone)
            val priorityView: TextView = itemView.findViewById(R.id.tvPriority)
        }
    }

    private fun applyTorrentFiles(
        torrentHash: String,
        pair: Pair<FileTreeNode?, Array<FileTreeNode?>?>
    ) {
        // Hides the waiting layout that onViewCreated shows when metadata is incomplete.
        llWaitingMeta.visibility = View.GONE
        this.torrentHash = torrentHash
        // Both halves of the pair must be non-null or the !! throws. The view is reset to the
        // root, so any directory the user had opened is left.
        rootFileTree = pair.first!!
        files = pair.second!!
        _currentDir = pair.first!!
        rebuildItems()
    }

    private fun rebuildItems() {
        displayedItems.clear()
        // Clicking the parent entry makes it the current directory, so it is swapped here for its
        // getParent(). That is the node passed as the entry's last constructor argument, which
        // moves the view up one level.
        if (_currentDir.getName() == FileTreeNode.getParentName()) {
            _currentDir = _currentDir.getParent()!!
        }
        val children = _currentDir.getChildren()
        // The root, and any node without a parent, gets no up entry. Otherwise one is put first,
        // with index -1, zero sizes, folder type and the current directory's parent.
        if (_currentDir != rootFileTree && _currentDir.getParent() != null) {
            displayedItems.add(
                0, FileTreeNode(
                    -1,
                    FileTreeNode.getParentName(),
                    0,
                    0,
                    FileTreeNode.getFolderType(),
                    _currentDir.getParent()
                )
            )
        }

        if (children != null) {
            for (child in children) {
                displayedItems.add(child)
            }
        }
        // A full redraw is used because the whole list was replaced.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun showPriorityDialog(item: FileTreeNode) {
        val builder = AlertDialog.Builder(requireActivity())
        var selected = item.getPriority().type
        // Maps the current priority to its position in R.array.priority_choose, so that array must
        // be ordered low, normal, high; unknown types preselect normal.
        val checkedIndex = when (selected) {
            FilePriority.Priority.LOW -> 0
            FilePriority.Priority.NORMAL -> 1
            FilePriority.Priority.HIGH -> 2
            else -> 1
        }
        // Inside this callback item is the chosen index, shadowing the node. The choice is only
        // held in selected until OK is pressed.
        builder.setSingleChoiceItems(R.array.priority_choose, checkedIndex) { _, item ->
            when (item) {
                0 -> selected = FilePriority.Priority.LOW
                1 -> selected = FilePriority.Priority.NORMAL
                2 -> selected = FilePriority.Priority.HIGH
            }
        }.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok) { _, _ ->
            item.setPriority(FilePriority(selected), true)
            // After the node's priority is set, the states of all files are posted just as on a
            // checkbox change; Cancel posts nothing.
            EventBus.getDefault().post(
                FilePriorities(
                    torrentHash!!,
                    FileTreeBuilder.toStates(files)
                )
            )
        }
        val dialog = builder.create()
        dialog.show()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment TorrentFilesFragment.
         */
        fun newInstance(param1: String): TorrentFilesFragment {
            val fragment = TorrentFilesFragment()
            val args = Bundle()
            args.putString("param1", param1)

            fragment.arguments = args
            return fragment
        }

        /**
         * Holds the key from whichever instance ran onCreate last.
         */
        private var torrentKey: String? = null
    }
}
