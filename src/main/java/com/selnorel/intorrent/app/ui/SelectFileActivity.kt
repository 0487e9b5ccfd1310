/*
 * Lets the user browse device storage and pick either a .torrent file or a folder, handing the
 * chosen path back to the caller as an activity result. onCreate reads the "filer_title" and
 * "choose_type" extras, picks a file filter, starts at the external storage directory and calls
 * refreshView. refreshView rebuilds the shared entries list through loadEntries, shows the current
 * path and tells FileAdapter to redraw; the adapter reads that same list object. Tapping a
 * directory row sets currentDir and refreshes again. Tapping a file returns result code 1, and the
 * tick button returns the current directory with result code 2.
 */
package com.selnorel.intorrent.app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selnorel.intorrent.app.R
import app.permission.FileUtils
import app.permission.LabeledFile
import app.permission.PatternFileFilter
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.util.Collections
import java.util.LinkedList

class SelectFileActivity : AppCompatActivity() {

    private lateinit var fileFilter: FileFilter
    private var currentDir : File? = null
    private lateinit var fileAdapter : FileAdapter
    private var sdCardPath: String? = null
    private var primaryPath: String? = null
    private val entries = ArrayList<File>()
    private val parentName = ".."


    private fun listMountPoints() {

        val dir = File("/mnt/")
        if (dir.isDirectory) {
            val items = dir.list()
            if (items != null)
                for (item in items) {
                }
        }
    }

    /**
     * Rebuilds entries for currentDir: at most one navigation entry first, then sorted
     * directories, then sorted files.
     */
    private fun loadEntries() {
        entries.clear()

        // Fallback for a null currentDir; onCreate sets it before the first refresh, so this
        // branch only matters if it was never set.
        if (currentDir == null) {
            currentDir = File(FileUtils.getStoragePath(this, false))
        }

        val files = currentDir!!.listFiles(fileFilter)

        // Both storage paths start null, so they are looked up on the first load and reused on
        // later loads.
        if (sdCardPath == null || primaryPath == null) {
            sdCardPath = FileUtils.getStoragePath(this, true)
            primaryPath = FileUtils.getStoragePath(this, false)
        }

        // offer a jump between primary and SD card storage when they are separate
        if (!sdCardPath!!.contains(primaryPath!!)) {
            if (currentDir!!.absolutePath == primaryPath) {
                entries.add(LabeledFile(sdCardPath!!, "SDCard Storage"))
            } else if (currentDir!!.absolutePath == sdCardPath) {
                entries.add(LabeledFile(primaryPath!!, "Primary Storage"))
            }
        }

        // The ".." entry is added only when no storage-jump entry was added, the parent exists and
        // can be read, and the current directory is not a storage root. For example, in /x/y (not
        // a root) it adds an entry pointing to /x.
        if (entries.isEmpty() &&
            currentDir!!.parentFile != null &&
                    currentDir!!.parentFile!!.canRead() &&
                    currentDir!!.absolutePath != primaryPath &&
                    currentDir!!.absolutePath != sdCardPath) {
            entries.add(LabeledFile(currentDir!!.parentFile!!.absolutePath, parentName))
        }

        // listFiles returns null when the directory cannot be listed, so the list then holds only
        // the navigation entry, if any.
        if (files == null)
            return

        // Directories are gathered apart from files so all folders are listed before any file,
        // each group in name order.
        val dirs : MutableList<File> = LinkedList()
        val fs : MutableList<File> = LinkedList()

        for (file in files) {
            if (file.isDirectory)
                dirs.add(file)
            else
                fs.add(file)
        }

        sortFiles(dirs)
        sortFiles(fs)

        entries.addAll(dirs)
        entries.addAll(fs)

    }

    private fun showNewFolderDialog() {
        val builder = AlertDialog.Builder(this)

        val view = View.inflate(this, R.layout.new_folder, null)
        val input = view.findViewById<EditText>(R.id.etNewFolder)

        builder.setView(view)
            .setTitle(R.string.new_folder)
            .setPositiveButton(R.string.ok,
                DialogInterface.OnClickListener { _, _ ->
                    val newFolder = input.text.toString()
                    if (newFolder.isNotEmpty()) {
                        try {
                            // The typed name is joined onto the current path, so a name like "a/b"
                            // asks for a nested path. mkdir creates only the last level and fails
                            // if "a" is missing.
                            val filePath = "${currentDir!!.absolutePath}${File.separatorChar}$newFolder"
                            val file = File(filePath)
                            // An existing path is accepted without creating anything, and the
                            // browser then moves into it.
                            if (!file.exists() && !file.mkdir()) {
                                throw IOException(filePath)
                            }
                            currentDir = file
                            refreshView()
                        } catch (e : Exception) {
                            // Any failure, including the IOException thrown above, ends in this
                            // toast, and currentDir stays unchanged.
                            Toast.makeText(this, R.string.new_folder_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            .setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Must run after fileAdapter is assigned, because it notifies the adapter after reloading
     * entries.
     */
    private fun refreshView() {
        loadEntries()
        findViewById<TextView>(R.id.tvCurrentPath).apply {
            text = currentDir!!.absolutePath
        }

        fileAdapter.notifyDataSetChanged()
    }

    private fun sortFiles(from: List<File>) {
        Collections.sort(from, FileNameComparator)
    }

    private object FileNameComparator : Comparator<File> {
        override fun compare(file1: File, file2: File): Int {
            // Names are lowercased before comparing, so "alpha" sorts before "Zeta", while a plain
            // compareTo would put "Zeta" first because uppercase letters have lower code points.
            return file1.name.toLowerCase().compareTo(file2.name.toLowerCase())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_file)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        listMountPoints()

        findViewById<TextView>(R.id.tvFilerTitle).apply {
            text = intent.getStringExtra("filer_title")
        }

        // A missing extra defaults to 1, which means file mode; any other value selects folder
        // mode.
        val chooseType = intent.getIntExtra("choose_type", 1)
        // In file mode the tick and new-folder controls are hidden, so a result can only come from
        // tapping a file row, and the filter pattern matches names ending in ".torrent".
        if (chooseType == 1) {
            // choose file
            findViewById<ImageView>(R.id.ivTick).apply {
                visibility = View.INVISIBLE
            }
            findViewById<FloatingActionButton>(R.id.fabNewFolder).apply {
                visibility = View.INVISIBLE
            }
            fileFilter = PatternFileFilter(false, false, ".*\\.(torrent)")
        } else {
            // choose folder
            fileFilter = PatternFileFilter(true, false, "")
        }

        findViewById<ImageView>(R.id.ivBack).apply {
            setOnClickListener {
                finish()
            }
        }

        findViewById<FloatingActionButton>(R.id.fabNewFolder).apply {
            setOnClickListener {
                showNewFolderDialog()
            }
        }

        findViewById<ImageView>(R.id.ivTick).apply {
            setOnClickListener {
                // Result code 2 marks a folder choice and code 1 a file choice, so the caller can
                // tell the two modes apart by result code.
                if (currentDir!!.isDirectory) {
                    val data = Intent()
                    data.putExtra("path", currentDir!!.absolutePath)
                    setResult(2, data)
                    finish()
                }
            }
        }

        // Set before refreshView, so the first load starts here instead of at the FileUtils
        // fallback.
        currentDir = Environment.getExternalStorageDirectory()

        findViewById<RecyclerView>(R.id.rvFiles).apply {
            layoutManager = LinearLayoutManager(this@SelectFileActivity,
                RecyclerView.VERTICAL, false)
        }

        // The adapter keeps a reference to entries itself, so loadEntries' in-place changes appear
        // after notifyDataSetChanged.
        fileAdapter = FileAdapter(this, entries)
        findViewById<RecyclerView>(R.id.rvFiles).adapter = fileAdapter

        refreshView()
    }

    inner class FileAdapter(private val context: Context,
                            private val items: List<File>) : RecyclerView.Adapter<RecyclerView.ViewHolder> () {

        /**
         * Looks up the row's child views once per inflated row, so rebinding a recycled row does
         * no further lookups.
         */
        inner class FileViewHolder(private val rootView: View) :
            RecyclerView.ViewHolder(rootView) {
            private val nameView = rootView.findViewById<TextView>(R.id.tvName)
            private val iconView = rootView.findViewById<ImageView>(R.id.ivIcon)
            private val arrowView = rootView.findViewById<ImageView>(R.id.ivRight)

            val IconView: ImageView
                get() = iconView

            val ArrowView: ImageView
                get() = arrowView

            val NameView: TextView
                get() = nameView

            val RootView: View
                get() = rootView
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates FileViewHolder.
            val holderView = holder as FileViewHolder
            val file = items[position]

            holderView.NameView.text = file.name
            if (file.isFile) {
                holderView.NameView.setTextColor(ContextCompat.getColor(context, R.color.colorGray))
                // getDimension already returns pixels, which is why the text size is set with
                // COMPLEX_UNIT_PX.
                with (resources.getDimension(R.dimen.file_size)) {
                    holderView.NameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this)
                    holderView.IconView.setImageResource(R.drawable.document_gray)
                }
                holderView.ArrowView.visibility = View.INVISIBLE
            } else {
                holderView.NameView.setTextColor(ContextCompat.getColor(context, R.color.colorBalck))
                with (resources.getDimension(R.dimen.directory_size)) {
                    holderView.NameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this)
                    // The entry is compared by name with parentName to give the navigation row the
                    // up-arrow folder icon.
                    if (file.name == parentName)
                        holderView.IconView.setImageResource(R.drawable.folder_arrow_up)
                    else
                        holderView.IconView.setImageResource(R.drawable.folder_gray)
                }
                holderView.ArrowView.visibility = View.VISIBLE
            }

            // The listener is set again on every bind, so a recycled row acts on the file now
            // shown in it. A directory tap changes currentDir and rebuilds the list the adapter is
            // reading.
            holderView.RootView.setOnClickListener {
                if (file.isFile) {
                    val data = Intent()
                    data.putExtra("path", file.absolutePath)
                    setResult(1, data)
                    finish()
                } else {
                    currentDir = file
                    refreshView()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val rootView = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false)
            return FileViewHolder(rootView)
        }

    }
}
