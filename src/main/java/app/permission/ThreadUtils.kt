/*
 * Runs a task on the Android main thread, directly if already there, otherwise posted to the main
 * looper to run later.
 */
package app.permission

import android.os.Handler
import android.os.Looper

class ThreadUtils {

    companion object {
        fun runOnUiThread(runnable: Runnable) {
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                Handler(Looper.getMainLooper()).post(runnable)
            } else {
                runnable.run()
            }
        }
    }
}
