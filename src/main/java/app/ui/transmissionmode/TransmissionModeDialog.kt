/*
 * Lets the user pick one of three transfer modes and stores the choice under "download_mode" in
 * the "torrent_setting.xml" shared preferences, where each mode's download and upload speeds are
 * kept as well. show() reads the saved mode, builds one row per mode, and binds the rows to a
 * RecyclerView through ModeAdapter. A click on a row changes only downloadMode and the rows'
 * checked flags in memory. Only the positive button writes downloadMode back, so Cancel or any
 * other dismissal discards the pick. The companion object reads and writes the per-mode speeds and
 * maps the saved mode to the download, upload and active limits, with mode 2 as the default.
 */
package app.ui.transmissionmode

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.permission.FormatUtils
import app.status.TransferOptions
import com.selnorel.intorrent.app.R

/**
 * Keeps its state per instance. Each call to show() reloads the mode and rebuilds the rows.
 */
class TransmissionModeDialog {
    /**
     * One row per mode 1..3; activeLimit is shown as the row's max-download count.
     */
    private val modes = ArrayList<TransferOptions>()
    private lateinit var recyclerView: RecyclerView

    // Selected mode: 1 = fast, 2 = medium, 3 = slow
    private var downloadMode = 2

    /**
     * Clears every row so that the click handler can mark exactly one row as checked.
     */
    private fun uncheckAllModes() = modes.forEach { it.checked = false }

    /**
     * Each row's checked is derived from downloadMode, so this must run after it is loaded. Rows
     * are built once per show(), so speeds changed through the companion setters appear on the
     * next show().
     */
    private fun buildModes(context: Context) {
        modes.clear()

        modes.add(TransferOptions().apply {
            mode = 1
            checked = (downloadMode == 1)
            downloadSpeed = getFastDownloadSpeed(context)
            uploadSpeed = getFastUploadSpeed(context)
            // The activeLimit values 4, 3 and 2 match what getActiveLimit returns for modes 1, 2 and
            // 3; keep them in step.
            activeLimit = 4
        })

        modes.add(TransferOptions().apply {
            mode = 2
            checked = (downloadMode == 2)
            downloadSpeed = getMediumDownloadSpeed(context)
            uploadSpeed = getMediumUploadSpeed(context)
            activeLimit = 3
        })

        modes.add(TransferOptions().apply {
            mode = 3
            checked = (downloadMode == 3)
            downloadSpeed = getSlowDownloadSpeed(context)
            uploadSpeed = getSlowUploadSpeed(context)
            activeLimit = 2
        })
    }

    /**
     * A mode outside 1..3 leaves the button's text unchanged but still sets its checked state.
     */
    private fun setModeButtonLabel(context: Context, radioButton: RadioButton, mode: Int, isSelected: Boolean) {
        when (mode) {
            1 -> radioButton.setText(R.string.fast_mode)
            2 -> radioButton.setText(R.string.medium_mode)
            3 -> radioButton.setText(R.string.slow)
        }
        radioButton.isChecked = isSelected
    }

    fun show(context: Context, onDismissListener: DialogInterface.OnDismissListener) {
        // Uses the same file name as the companion accessors, so the dialog and those methods
        // share one store.
        val prefs = context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
        // Falls back to mode 2 when nothing has been saved yet.
        downloadMode = prefs.getInt("download_mode", 2)

        val builder = AlertDialog.Builder(context)
        // The inflated dialog layout, which must contain R.id.recyclerview.
        val inflater = View.inflate(context, R.layout.transmission_mode, null)

        buildModes(context)
        val layoutManager = LinearLayoutManager(context)
        recyclerView = inflater.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = ModeAdapter(context, modes)

        // The positive handler commits synchronously before the dialog is dismissed, so
        // onDismissListener can already read the new mode through the companion getters.
        val dialog = builder.setView(inflater)
            .setOnDismissListener(onDismissListener)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                prefs.edit().putInt("download_mode", downloadMode).commit()
            }.create()
        dialog.show()
    }

    inner class ModeAdapter(private val context: Context, val data: List<TransferOptions>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates a ModeViewHolder.
            val viewHolder = holder as ModeViewHolder
            val item = data[position]
            this@TransmissionModeDialog.setModeButtonLabel(context, viewHolder.radioButton, item.mode, item.checked)

            // 1073741824 stands for an unlimited speed
            viewHolder.downloadSpeedText.text =
                if (item.downloadSpeed == 1073741824) context.getString(R.string.unlimited)
                else FormatUtils.formatSize(item.downloadSpeed.toLong()) + "/s"
            // The upload speed follows the same unlimited convention as the download speed above.
            viewHolder.uploadSpeedText.text =
                if (item.uploadSpeed == 1073741824) context.getString(R.string.unlimited)
                else FormatUtils.formatSize(item.uploadSpeed.toLong()) + "/s"
            // Shows the number stored in activeLimit by buildModes.
            viewHolder.maxDownloadText.text = item.activeLimit.toString()

            // The listener is set again on every bind and captures that bind's position. The
            // rebind triggered by notifyDataSetChanged replaces it.
            viewHolder.radioButton.setOnClickListener {
                uncheckAllModes()
                // data is the modes list passed in by show(), so this sets the same item that
                // uncheckAllModes just cleared.
                data[position].checked = true
                // Held in memory only until the positive button saves it.
                downloadMode = data[position].mode
                // Rebinding every row re-applies isChecked from checked, which unchecks the
                // previously chosen button. recyclerView is assigned in show() before the adapter
                // is attached.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }

        /**
         * Passes attachToRoot = false because the RecyclerView attaches item views itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ModeViewHolder(LayoutInflater.from(context).inflate(R.layout.mode_item, parent, false))

        inner class ModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val radioButton: RadioButton = itemView.findViewById(R.id.rbModeName)
            val downloadSpeedText: TextView = itemView.findViewById(R.id.tvDownloadSpeedValue)
            val maxDownloadText: TextView = itemView.findViewById(R.id.tvMaxDownloadValue)
            val uploadSpeedText: TextView = itemView.findViewById(R.id.tvUploadSpeedValue)
        }
    }

    companion object {
        /**
         * Each setter commits synchronously. A new speed is shown the next time buildModes runs
         * and is returned by the next getDownloadLimit or getUploadLimit call.
         */
        fun setFastDownloadSpeed(context: Context, speed: Int) {
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .edit().putInt("fast_download_speed", speed).commit()
        }

        fun setMediumDownloadSpeed(context: Context, speed: Int) {
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .edit().putInt("medium_download_speed", speed).commit()
        }

        fun setSlowDownloadSpeed(context: Context, speed: Int) {
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .edit().putInt("slow_download_speed", speed).commit()
        }

        fun setFastUploadSpeed(context: Context, speed: Int) {
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .edit().putInt("fast_upload_speed", speed).commit()
        }

        fun setMediumUploadSpeed(context: Context, speed: Int) {
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .edit().putInt("medium_upload_speed", speed).commit()
        }

        fun setSlowUploadSpeed(context: Context, speed: Int) {
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .edit().putInt("slow_upload_speed", speed).commit()
        }

        /**
         * The default for fast is the same value the adapter displays as unlimited.
         */
        fun getFastDownloadSpeed(context: Context) =
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("fast_download_speed", 1073741824)

        fun getMediumDownloadSpeed(context: Context) =
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("medium_download_speed", 4194304)

        fun getSlowDownloadSpeed(context: Context) =
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("slow_download_speed", 262144)

        fun getFastUploadSpeed(context: Context) =
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("fast_upload_speed", 1073741824)

        fun getMediumUploadSpeed(context: Context) =
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("medium_upload_speed", 4194304)

        fun getSlowUploadSpeed(context: Context) =
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("slow_upload_speed", 262144)

        /**
         * Reads the saved mode on every call. For example, mode 3 with no speed saved returns
         * 262144. An unknown mode returns the fixed 4194304, which equals the medium default but
         * does not follow a medium speed saved through setMediumDownloadSpeed.
         */
        fun getDownloadLimit(context: Context): Int {
            val mode = context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("download_mode", 2)
            return when (mode) {
                1 -> getFastDownloadSpeed(context)
                2 -> getMediumDownloadSpeed(context)
                3 -> getSlowDownloadSpeed(context)
                else -> 4194304
            }
        }

        /**
         * Same mapping as getDownloadLimit, but it reads the upload speed for each mode.
         */
        fun getUploadLimit(context: Context): Int {
            val mode = context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("download_mode", 2)
            return when (mode) {
                1 -> getFastUploadSpeed(context)
                2 -> getMediumUploadSpeed(context)
                3 -> getSlowUploadSpeed(context)
                else -> 4194304
            }
        }

        /**
         * Maps mode 1 to 4, 2 to 3 and 3 to 2, the same numbers buildModes puts in activeLimit;
         * any other value maps to 3, like the default mode 2.
         */
        fun getActiveLimit(context: Context): Int {
            val mode = context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
                .getInt("download_mode", 2)
            return when (mode) {
                1 -> 4
                2 -> 3
                3 -> 2
                else -> 3
            }
        }
    }
}
