/*
 * Shows and saves the torrent settings screen: a Wi-Fi-only switch, a data save path and six speed
 * dropdowns for high, medium and slow download and upload. Each control takes its start value from
 * storage (the companion object's SharedPreferences file or TransmissionModeDialog's getters),
 * writes back on change, and may post an EventBus event so subscribers can react. Choosing a save
 * path runs in a fixed order: the storage permission request, then PermissionListener.onGranted
 * starting SelectFileActivity with request code 2, then onActivityResult storing the returned path
 * and refreshing the label. The companion functions take any Context, so they can be called
 * without an activity instance.
 */
package com.selnorel.intorrent.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.torrent.listener.ViewIds
import app.ui.transmissionmode.TransmissionModeDialog
import app.torrent.model.ChokeState
import app.torrent.model.ErrorEvent
import app.permission.FileUtils
import app.permission.FormatUtils
import app.permission.PermissionRequester
import com.selnorel.intorrent.app.R
import org.greenrobot.eventbus.EventBus

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned a new listener on each tap of the choose-path button, just before
     * PermissionRequester.request is called.
     */
    private lateinit var _permissionListener: PermissionRequester.PermissionCallback

    /**
     * Asks for read and write external storage together; the outcome comes back through
     * PermissionListener, whose onGranted opens the directory picker.
     */
    private fun askForStoragePermission() {
        _permissionListener = PermissionListener()
        val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PermissionRequester.request(this, _permissionListener, *permissions)
    }

    /**
     * Fills the high download spinner from the highdownloadspeed int array, preselects the stored
     * speed and saves any new choice. Labels and speeds share indices, so spinner position i
     * always maps to speeds[i]. The other five setup methods follow the same steps with their own
     * array and getter/setter pair.
     */
    private fun setupHighDownloadSpinner() {
        val speeds = resources.getIntArray(R.array.highdownloadspeed)
        val items = buildSpeedLabels(speeds)
        val adapter = ArrayAdapter(this, R.layout.speed_dropdown, items)
        adapter.setDropDownViewResource(R.layout.speed_dropdown)

        // indexOf gives -1 when the stored speed is not one of the array values, and that -1 is
        // passed on to setSelection unchanged.
        val index = speeds.indexOf((TransmissionModeDialog.getFastDownloadSpeed(this.baseContext)))
        findViewById<Spinner>(ViewIds.spHighDownloadSpeed).setAdapter(adapter)
        // This spinner alone uses the animate flag of setSelection; the other five call the
        // one-argument form.
        findViewById<Spinner>(ViewIds.spHighDownloadSpeed).setSelection(index, true)
        findViewById<Spinner>(ViewIds.spHighDownloadSpeed).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                // Saves the picked speed, then posts an ErrorEvent on the default EventBus.
                TransmissionModeDialog.setFastDownloadSpeed(this@SettingsActivity.baseContext, speeds[i])
                EventBus.getDefault().post(ErrorEvent())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * Same steps as setupHighDownloadSpinner, using the highuploadspeed array and the stored fast
     * upload speed.
     */
    private fun setupHighUploadSpinner() {
        val speeds = resources.getIntArray(R.array.highuploadspeed)
        val items = buildSpeedLabels(speeds)
        val adapter = ArrayAdapter(this, R.layout.speed_dropdown, items)
        adapter.setDropDownViewResource(R.layout.speed_dropdown)

        val spHighUploadSpeed = findViewById<Spinner>(ViewIds.spHighUploadSpeed)
        spHighUploadSpeed.setAdapter(adapter)
        val index = speeds.indexOf(TransmissionModeDialog.getFastUploadSpeed(this.baseContext))
        findViewById<Spinner>(ViewIds.spHighUploadSpeed).setSelection(index)
        spHighUploadSpeed.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                TransmissionModeDialog.setFastUploadSpeed(this@SettingsActivity.baseContext, speeds[i])
                EventBus.getDefault().post(ErrorEvent())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * Same steps again, backed by the mediumdownloadspeed array and the medium download getter and
     * setter.
     */
    private fun setupMediumDownloadSpinner() {
        val speeds = resources.getIntArray(R.array.mediumdownloadspeed)
        val items = buildSpeedLabels(speeds)
        val adapter = ArrayAdapter(this, R.layout.speed_dropdown, items)
        adapter.setDropDownViewResource(R.layout.speed_dropdown)

        val spMediumDownloadSpeed = findViewById<Spinner>(ViewIds.spMediumDownloadSpeed)
        spMediumDownloadSpeed.setAdapter(adapter)
        val index = speeds.indexOf(TransmissionModeDialog.getMediumDownloadSpeed(this.baseContext))
        findViewById<Spinner>(ViewIds.spMediumDownloadSpeed).setSelection(index)
        spMediumDownloadSpeed.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                TransmissionModeDialog.setMediumDownloadSpeed(this@SettingsActivity.baseContext, speeds[i])
                EventBus.getDefault().post(ErrorEvent())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * Same steps, backed by the mediumuploadspeed array.
     */
    private fun setupMediumUploadSpinner() {
        val speeds = resources.getIntArray(R.array.mediumuploadspeed)
        val items = buildSpeedLabels(speeds)
        val adapter = ArrayAdapter(this, R.layout.speed_dropdown, items)
        adapter.setDropDownViewResource(R.layout.speed_dropdown)

        val spMediumUploadSpeed = findViewById<Spinner>(ViewIds.spMediumUploadSpeed)
        spMediumUploadSpeed.setAdapter(adapter)
        val index = speeds.indexOf(TransmissionModeDialog.getMediumUploadSpeed(this.baseContext))
        findViewById<Spinner>(ViewIds.spMediumUploadSpeed).setSelection(index)
        spMediumUploadSpeed.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                TransmissionModeDialog.setMediumUploadSpeed(this@SettingsActivity.baseContext, speeds[i])
                EventBus.getDefault().post(ErrorEvent())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * Same steps, backed by the slowdownloadspeed array.
     */
    private fun setupSlowDownloadSpinner() {
        val speeds = resources.getIntArray(R.array.slowdownloadspeed)
        val items = buildSpeedLabels(speeds)
        val adapter = ArrayAdapter(this, R.layout.speed_dropdown, items)
        adapter.setDropDownViewResource(R.layout.speed_dropdown)

        val spSlowDownloadSpeed = findViewById<Spinner>(ViewIds.spSlowDownloadSpeed)
        spSlowDownloadSpeed.setAdapter(adapter)
        val index = speeds.indexOf(TransmissionModeDialog.getSlowDownloadSpeed(this.baseContext))
        findViewById<Spinner>(ViewIds.spSlowDownloadSpeed).setSelection(index)
        spSlowDownloadSpeed.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                TransmissionModeDialog.setSlowDownloadSpeed(this@SettingsActivity.baseContext, speeds[i])
                EventBus.getDefault().post(ErrorEvent())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * Same steps, backed by the slowuploadspeed array.
     */
    private fun setupSlowUploadSpinner() {
        val speeds = resources.getIntArray(R.array.slowuploadspeed)
        val items = buildSpeedLabels(speeds)
        val adapter = ArrayAdapter(this, R.layout.speed_dropdown, items)
        adapter.setDropDownViewResource(R.layout.speed_dropdown)

        val spSlowUploadSpeed = findViewById<Spinner>(ViewIds.spSlowUploadSpeed)
        spSlowUploadSpeed.setAdapter(adapter)
        val index = speeds.indexOf(TransmissionModeDialog.getSlowUploadSpeed(this.baseContext))
        findViewById<Spinner>(ViewIds.spSlowUploadSpeed).setSelection(index)
        spSlowUploadSpeed.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                TransmissionModeDialog.setSlowUploadSpeed(this@SettingsActivity.baseContext, speeds[i])
                EventBus.getDefault().post(ErrorEvent())
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * Builds one label per speed at the same index. The value 1073741824 becomes the localized
     * unlimited string; any other value is widened to Long, passed to FormatUtils.formatSize and
     * given a "/s" suffix. Example: speeds [1073741824, s] give [unlimited text, formatSize(s) +
     * "/s"]. An empty array gives an empty list.
     */
    private fun buildSpeedLabels(speeds: IntArray): ArrayList<String> {
        val items = ArrayList<String>()
        for (speed in speeds) {
            if (speed == 1073741824) {
                items.add(getString(R.string.unlimited))
            } else {
                items.add(FormatUtils.formatSize(speed.toLong()) + "/s")
            }
        }
        return items
    }

    /**
     * Handles the directory picker result. Request code 2 must match the code used in
     * PermissionListener.onGranted; any other code, or a null Intent, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && data != null) {
            val path = data.getStringExtra("path")
            // A null or empty "path" extra leaves the stored path as it was.
            if (path != null && path.isNotEmpty()) {
                setDataSavePath(this, path)
                val tvSavePath = findViewById<TextView>(ViewIds.tvSavePath)
                // The label is read back through getDataSavePath instead of being set from path,
                // so it shows the default path if storage permission is no longer held.
                tvSavePath.text = getDataSavePath(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before any findViewById below, which would otherwise find none
        // of these views.
        setContentView(R.layout.activity_settings)

        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { finish() }

        // The switch starts from the stored value, which is false if never saved.
        findViewById<Switch>(ViewIds.swWifiOnly).isChecked = isWifiOnly(this)
        findViewById<Switch>(ViewIds.swWifiOnly).setOnClickListener {
            // A click listener runs after the switch has toggled, so isChecked already holds the
            // new state saved here.
            setWifiOnly(this@SettingsActivity, findViewById<Switch>(ViewIds.swWifiOnly).isChecked)
            // Only switching Wi-Fi-only on posts a ChokeState event; switching it off just saves
            // false.
            if (findViewById<Switch>(ViewIds.swWifiOnly).isChecked) {
                EventBus.getDefault().post(ChokeState())
            }
        }

        // Shows the effective save path, which may be the default even when a custom one is
        // stored.
        findViewById<TextView>(ViewIds.tvSavePath).text = getDataSavePath(this)
        findViewById<Button>(ViewIds.btnChooseSavePath).setOnClickListener { askForStoragePermission() }

        setupHighDownloadSpinner()
        setupHighUploadSpinner()
        setupMediumDownloadSpinner()
        setupMediumUploadSpinner()
        setupSlowDownloadSpinner()
        setupSlowUploadSpinner()
    }

    /**
     * Hides the permission-denied label once both storage permissions are granted. Nothing in this
     * class makes it visible again.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<TextView>(ViewIds.tvPermissionDenied).visibility = View.GONE
        }
    }

    /**
     * Receives the outcome of askForStoragePermission; as an inner class it calls the activity's
     * findViewById, getString and startActivityForResult directly.
     */
    inner class PermissionListener : PermissionRequester.PermissionCallback {
        override fun onGranted(permissions: Array<String>) {
            findViewById<TextView>(ViewIds.tvPermissionDenied).visibility = View.GONE
            val i = Intent(baseContext, SelectFileActivity::class.java)
            i.putExtra("filer_title", getString(R.string.choose_directory))
            i.putExtra("choose_type", 2)
            // Request code 2 is the value onActivityResult checks before reading the "path" extra.
            startActivityForResult(i, 2)
        }

        override fun onDenied(permissions: Array<String>) {
            // On denial only a long toast is shown; the picker is not opened and the stored path
            // is untouched.
            Toast.makeText(baseContext, R.string.storage_permission_denied, Toast.LENGTH_LONG).show()
        }

        /**
         * Rationale callbacks do nothing.
         */
        override fun onRationale(permissions: Array<String>) = Unit
    }

    /**
     * Every function opens the private preferences file torrent_setting.xml by name, so the keys
     * used here must stay the same across them.
     */
    companion object SettingsPrefs {
        /**
         * Tells a never-saved Wi-Fi-only value apart from a saved false, which isWifiOnly cannot
         * do since it returns false for both.
         */
        fun hasWifiOnlySetting(context: Context): Boolean {
            return context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE).contains("wifi_only")
        }

        fun isWifiOnly(context: Context): Boolean {
            return context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE).getBoolean("wifi_only", false)
        }

        fun setWifiOnly(context: Context, v: Boolean) {
            // commit writes synchronously on the calling thread; its Boolean result is discarded
            // here and in setDataSavePath.
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE).edit().putBoolean("wifi_only", v).commit()
        }

        fun setDataSavePath(context: Context, v: String) {
            context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE).edit().putString("data_save_path", v).commit()
        }

        // Falls back to the default path when a custom path is set but storage permission is missing.
        fun getDataSavePath(context: Context): String {
            val prefs = context.getSharedPreferences("torrent_setting.xml", Context.MODE_PRIVATE)
            // When the key is absent the FileUtils default path is returned; that default is
            // non-null, so the !! holds in that case.
            var path = prefs.getString("data_save_path", FileUtils.getDataSavePath(context).absolutePath)!!
            // Example: a stored path equal to the default is returned even without permission; a
            // different stored path is kept only when both read and write are granted, otherwise
            // the default replaces it. The stored value itself is not changed.
            if (path != FileUtils.getDataSavePath(context).absolutePath &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ) {
                path = FileUtils.getDataSavePath(context).absolutePath
            }
            return path
        }
    }
}
