/*
 * Works as a one-shot bridge: it takes the callback out of PermissionRequester by request code,
 * answers at once when every permission is already granted, or asks the system and sorts the reply
 * into granted, rationale or denied; it finishes in every case.
 */
package com.selnorel.intorrent.app.ui

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.permission.PermissionRequester

/**
 * Asks for the "PERMISSIONS" extra, hands the answer to the callback that PermissionRequester
 * keeps under "REQUEST_CODE", and finishes.
 */
class PermissionActivity : Activity() {

    private var callback: PermissionRequester.PermissionCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requestCode = intent.getIntExtra("REQUEST_CODE", -1)
        callback = PermissionRequester.takeCallback(requestCode)
        // A missing extra becomes an empty array, and all() on it is true, so onGranted runs with
        // nothing asked.
        val permissions = intent.getStringArrayExtra("PERMISSIONS") ?: arrayOf()
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            callback?.onGranted(permissions)
            finish()
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // getOrNull counts a permission with no matching result, as in a cancelled request, as
        // denied.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        val rationale = denied.filter { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
        when {
            denied.isEmpty() -> callback?.onGranted(permissions)
            rationale.isNotEmpty() -> callback?.onRationale(rationale.toTypedArray())
            else -> callback?.onDenied(denied.toTypedArray())
        }
        finish()
    }
}
