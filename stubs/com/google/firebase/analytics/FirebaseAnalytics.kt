// Stand-in for Firebase Analytics (an analytics service, not rebuilt): events are only logged.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {

    /**
     * Only writes to logcat, unlike Firebase Analytics, which records the event for upload.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "$name $params")
    }
}
