/*
 * Binds a list of TorrentItem rows into a RecyclerView and runs a contextual action mode for
 * selecting and deleting several torrents. An empty list is shown as one placeholder row.
 * Otherwise each row shows the item's name, speeds, sizes, progress, status and a start or pause
 * icon. Tapping the icon posts TorrentHash or PeerHash on EventBus and sets the item's state to 1
 * or 2. A long press opens the action mode, and after that row taps toggle selection instead of
 * opening TorrentInfoActivity. The row listeners and the ActionMode callbacks share selectedItems
 * and selectionMode, and onDestroyActionMode resets both.
 */
package app.torrent.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.network.NetworkMonitor
import app.permission.FormatUtils
import app.status.TorrentItem
import app.torrent.model.ItemsHolder
import app.torrent.model.PeerHash
import app.torrent.model.TorrentHash
import com.selnorel.intorrent.app.R
import com.selnorel.intorrent.app.ui.SettingsActivity
import com.selnorel.intorrent.app.ui.TorrentInfoActivity
import org.greenrobot.eventbus.EventBus

class TorrentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>, ActionMode.Callback {

    /**
     * This holds the caller's list itself, not a copy; an empty list makes the adapter report one
     * placeholder row.
     */
    private var items: MutableList<TorrentItem>
    /**
     * Set when a long press starts the mode and cleared in onDestroyActionMode; finishActionMode
     * does nothing while it is null.
     */
    private var actionMode: ActionMode? = null
    /**
     * True from the first long press until onDestroyActionMode; while it is true, row taps toggle
     * selection instead of opening details.
     */
    private var selectionMode = false
    /**
     * Rows chosen during the action mode; contains and remove depend on TorrentItem equality. Only
     * onDestroyActionMode clears it.
     */
    private val selectedItems = ArrayList<TorrentItem>()
    /**
     * Must be an AppCompatActivity, because the long-press handler casts it to start the action
     * mode.
     */
    val context: Context

    companion object {
        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        private var torrentViewType = 0
        private var emptyViewType = 1
    }

    constructor(context: Context, data: MutableList<TorrentItem>) {
        this.context = context
        this.items = data
    }

    /**
     * Lets the owner close the selection mode from outside, which leads to onDestroyActionMode and
     * its reset.
     */
    fun finishActionMode() {
        actionMode?.finish()
    }

    inner class TorrentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val nameView: TextView = view.findViewById(R.id.tvtorrentitemname)
        val uploadSpeedView: TextView = view.findViewById(R.id.tvuploadspeed)
        val downloadSpeedView: TextView = view.findViewById(R.id.tvdownloadspeed)
        val sizeView: TextView = view.findViewById(R.id.tvfilesize)
        val progressBar: ProgressBar = view.findViewById(R.id.progress)
        val startButton: ImageView = view.findViewById(R.id.downloading_start)
        val stateView: TextView = view.findViewById(R.id.tvState)
        val priorityView: TextView = view.findViewById(R.id.tvPriority)
        val remainTimeView: TextView = view.findViewById(R.id.tvRemainTime)
        val fileIconView: ImageView = view.findViewById(R.id.ivFileIcon)
        val iconContainer: FrameLayout = view.findViewById(R.id.flIcon)
    }

    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)


    /**
     * Flips one item's membership in selectedItems and dims the row to 0.3 alpha while it is
     * selected, restoring 1 when it is removed.
     */
    private fun toggleItem(holder: TorrentAdapter.TorrentViewHolder, item: TorrentItem) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
            holder.rootView.alpha = 1f
        } else {
            selectedItems.add(item)
            holder.rootView.alpha = 0.3f
        }
    }

    /**
     * finished is checked before state, so a finished item shows the error string whatever its
     * state is. A state outside 1 to 6 sets no text and leaves whatever a recycled view already
     * held.
     */
    private fun setStatusText(view: TextView, item: TorrentItem) {
        if (item.finished) {
            view.setText(R.string.error)
            return
        }
        when (item.state) {
            1 -> view.setText(R.string.downloading)
            2 -> view.setText(R.string.paused)
            3 -> view.setText(R.string.checking_files)
            4 -> view.setText(R.string.downloading_meta)
            5 -> view.setText(R.string.finished)
            6 -> view.setText(R.string.seeding)
        }
    }

    /**
     * Only the delete item acts, but every item is reported as handled. The dialog checkbox value
     * travels in ItemsHolder next to the selection.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_delete) {
            val deletingDialog = LayoutInflater.from(context).inflate(R.layout.deleteing_view, null, false)
            val checkBox: CheckBox = deletingDialog.findViewById(R.id.checkBox)
            val builder = AlertDialog.Builder(context).setTitle(R.string.deleting).setView(deletingDialog)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                            // A copy is posted because mode.finish() next runs
                            // onDestroyActionMode, which clears selectedItems.
                            EventBus.getDefault().post(ItemsHolder(ArrayList<TorrentItem>(selectedItems), checkBox.isChecked))
                            mode?.finish()
                        }
                    })
            builder.create().show()
        }
        return true
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Needs a non-null mode; the menu_selected entries become the action bar items.
        val inflater = mode!!.menuInflater
        inflater.inflate(R.menu.menu_selected, menu)
        return true
    }

    /**
     * Resets the selection state and rebinds every row, so dimmed rows return to full alpha.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        selectionMode = false
        selectedItems.clear()
        notifyDataSetChanged()
    }

    /**
     * An empty list still reports one row, which getItemViewType marks as the placeholder.
     */
    override fun getItemCount(): Int {
        if (items.isEmpty()) {
            return 1
        }
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        if (items.isEmpty()) {
            return emptyViewType
        }
        return torrentViewType
    }

    /**
     * Placeholder rows need no binding. Listeners are set again on each bind and capture this
     * position's item and holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TorrentViewHolder) {
            val item = items[position]
            holder.nameView.text = item.name
            holder.downloadSpeedView.text = FormatUtils.formatSize(item.downloadRate.toLong()) + "/s"
            holder.uploadSpeedView.text = FormatUtils.formatSize(item.uploadRate.toLong()) + "/s"
            holder.sizeView.text = FormatUtils.formatSize(item.downloadedBytes) + " / " + (FormatUtils.formatSize(item.selectedSize))

            // A zero selectedSize never reaches the division below. For example, downloadedBytes 50
            // and selectedSize 200 give 25.
            if (item.selectedSize == 0L) {
                holder.progressBar.setProgress(0)
            } else {
                holder.progressBar.setProgress(((100 * item.downloadedBytes) / item.selectedSize).toInt())
            }

            setStatusText(holder.stateView, item)
            holder.fileIconView.setImageResource(R.drawable.folder)

            // The document icon is shown only when the file array has exactly one entry; a null files
            // keeps the folder icon.
            if (item.files?.second?.size == 1) holder.fileIconView.setImageResource(R.drawable.document)

            // Icon choice: finished shows play, state 5 shows folder_open, state 2 shows play, and
            // any other state shows pause.
            if (item.finished) {
                holder.startButton.setImageResource(R.drawable.play)
            } else
                if (item.state == 5) {
                    holder.startButton.setImageResource(R.drawable.folder_open)
                } else
                    if (item.state != 2) holder.startButton.setImageResource(R.drawable.pause)
                    else holder.startButton.setImageResource(R.drawable.play)

            // The priority text is always hidden. Remaining time is remaining bytes divided by
            // rate: selectedSize 1000, downloadedBytes 400 and downloadRate 200 pass 3 to
            // formatDuration.
            holder.priorityView.visibility = View.GONE
            // The division only runs when downloadRate is above zero; otherwise the text is the
            // infinity string.
            if (item.downloadRate > 0) holder.remainTimeView.text = FormatUtils.formatDuration((item.selectedSize - item.downloadedBytes) / item.downloadRate)
            else holder.remainTimeView.setText(R.string.infinity)

            // Alpha is set both ways because a recycled view may still carry another item's
            // dimming.
            if (selectedItems.contains(item)) holder.rootView.alpha = 0.3f
            else holder.rootView.alpha = 1f

            holder.iconContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Rows in state 5 ignore icon taps. State 2 resumes after the network checks,
                    // and any other state pauses.
                    if (item.state == 5) return
                    if (item.state == 2) {
                        if (!NetworkMonitor.getInstance().isNetworkConnected(context)) {
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show()
                            return
                        }
                        // In Wi-Fi-only mode a mobile ("NET") connection may not resume downloads
                        if (SettingsActivity.isWifiOnly(context) && NetworkMonitor.getInstance().getStatus() == "NET") {
                            Toast.makeText(context, R.string.wifi_only, Toast.LENGTH_LONG).show()
                            return
                        }
                        // Only item.state changes here; the icon and status text update when the
                        // row is bound again.
                        EventBus.getDefault().post(TorrentHash(item.hash))
                        item.state = 1
                    } else {
                        EventBus.getDefault().post(PeerHash(item.hash))
                        item.state = 2
                    }
                }
            })

            holder.rootView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // A long press during selection mode does nothing; only the first one starts
                    // the mode and selects its row.
                    if (!selectionMode) {
                        selectionMode = true
                        actionMode = (context as AppCompatActivity).startSupportActionMode(this@TorrentAdapter)
                        toggleItem(holder, item)
                    }
                    return true
                }
            })

            holder.rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (selectionMode) {
                        toggleItem(holder, item)
                    } else {
                        // Outside selection mode a tap opens TorrentInfoActivity with the item's
                        // hash under the key "hash".
                        val intent = Intent(context, TorrentInfoActivity::class.java)
                        intent.putExtra("hash", item.hash)
                        context.startActivity(intent)
                    }
                }

            })
            return
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The placeholder inflates with the parent's context, and torrent rows inflate with the
        // adapter's context.
        if (viewType == emptyViewType) {
            return EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view, parent, false))
        }
        return TorrentViewHolder(LayoutInflater.from(context).inflate(R.layout.torrent_downloading_item, parent, false))
    }

    /**
     * The menu is not changed after onCreateActionMode inflates it.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }
}
