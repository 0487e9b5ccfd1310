package com.selnorel.intorrent.app.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionRequester
import com.selnorel.intorrent.app.R

/**
 * The + screen: a magnet or http(s) link typed in, or a .torrent file picked, goes to
 * TorrentAddedActivity as "url".
 */
class AddTorrentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_torrent)

        findViewById<Button>(R.id.btnOpenUrl).setOnClickListener {
            val url = findViewById<EditText>(R.id.etUrl).text.toString().trim()
            // Surrounding blanks are trimmed and an empty field does nothing; the link itself is
            // not checked here.
            if (url.isNotEmpty()) {
                openTorrent(url)
            }
        }
        findViewById<Button>(R.id.btnChooseFile).setOnClickListener {
            PermissionRequester.request(this, object : PermissionRequester.PermissionCallback {
                override fun onGranted(permissions: Array<String>) {
                    val i = Intent(this@AddTorrentActivity, SelectFileActivity::class.java)
                    i.putExtra("filer_title", getString(R.string.choose_torrent_file))
                    i.putExtra("choose_type", 1)
                    // Request code 1 is what onActivityResult expects back.
                    startActivityForResult(i, 1)
                }

                override fun onDenied(permissions: Array<String>) {
                    Toast.makeText(baseContext, R.string.storage_permission_denied, Toast.LENGTH_LONG).show()
                }

                // Rationale gets no reaction, so the button simply does nothing that time.
                override fun onRationale(permissions: Array<String>) = Unit
            }, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SelectFileActivity answers 1 with the chosen file's "path".
        val path = data?.getStringExtra("path")
        // Result code 1 is checked, not RESULT_OK, and a missing path or intent ends here with
        // nothing opened.
        if (requestCode == 1 && resultCode == 1 && path != null) {
            openTorrent("file://$path")
        }
    }

    private fun openTorrent(url: String) {
        startActivity(Intent(this, TorrentAddedActivity::class.java).putExtra("url", url))
        // finish removes this screen, so going back from TorrentAddedActivity skips it.
        finish()
    }
}
