/*
 * Drives the app by hand in one long Robolectric test: it builds each activity the app starts,
 * steps the main looper in 100 ms slices against a wall-clock limit, fires timed clicks, and at
 * the end prints the visible texts, the latest toast and the save folder's files, then draws the
 * top window plus any open dialog into a PNG. All input comes from system properties, each with a
 * default.
 */
package com.selnorel.intorrent.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selnorel.intorrent.app.ui.MainActivity
import com.selnorel.intorrent.app.ui.SettingsActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as a user would: the launcher activity (with -Dstart.url as its VIEW data: a
 * link or a file path), the service it starts, and each screen it opens; runs the main looper for
 * -Dstart.seconds, clicking -Dstart.press views ("id@second", comma-separated) on the way, then
 * prints the texts on screen and writes a PNG of the window to -Dstart.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val url = System.getProperty("start.url", "")
        // Seconds may be fractional; the default run lasts 5 seconds of wall time.
        val seconds = System.getProperty("start.seconds", "5").toDouble()
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        val presses = System.getProperty("start.press", "").split(",").filter { it.contains("@") }
            .map { it.substringBefore("@") to it.substringAfter("@").toDouble() }.toMutableList()
        val app = RuntimeEnvironment.getApplication()
        val intent = if (url.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(if (url.startsWith("/")) "file://$url" else url))
        }
        val opened = mutableListOf<Activity>(startApp(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).get())
        // The newest activity not finishing; throws NoSuchElementException once every opened one
        // is finishing.
        fun current() = opened.last { !it.isFinishing }
        val start = System.currentTimeMillis()
        // The limit counts real time, while idleFor advances the looper's clock by 100 ms per
        // pass.
        while (System.currentTimeMillis() - start < seconds * 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val next = shadowOf(app).nextStartedActivity
            val name = next?.component?.className
            // Only the app's own activities are built; other intents, such as a browser or picker,
            // are just printed.
            if (name != null && name.startsWith(BuildConfig.APPLICATION_ID)) {
                @Suppress("UNCHECKED_CAST")
                opened.add(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).setup().get())
                println("opened $name")
            } else if (next != null) {
                println("started ${next.action} ${next.data ?: ""}")
            }
            val elapsed = (System.currentTimeMillis() - start) / 1000.0
            // Every press whose time has come fires once and is removed; an id missing from the
            // current screen prints null.
            presses.filter { it.second <= elapsed }.forEach { press ->
                presses.remove(press)
                val id = app.resources.getIdentifier(press.first, "id", app.packageName)
                println("pressed ${press.first}: ${current().findViewById<View>(id)?.performClick()}")
            }
            // Gives background threads wall time between looper passes.
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        val top = current()
        val windows = mutableListOf(top.window.decorView)
        // A dialog still showing is read and drawn too, as a second window.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { windows.add(it.window!!.decorView) }
        println("Texts on screen (${top.javaClass.simpleName}):")
        windows.forEach { printTexts(it) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val saveDir = File(SettingsActivity.getDataSavePath(app))
        println("save folder $saveDir: " + saveDir.walk().filter { it.isFile }.map { "${it.relativeTo(saveDir)} (${it.length()} bytes)" }.toList())

        val root = windows[0]
        // Sized from the activity window; createBitmap throws if its width or height is 0, as when
        // the window was never laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        windows.drop(1).forEach {
            canvas.save()
            // Centres the dialog window over the activity window, where a dialog normally sits.
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    private fun printTexts(view: View) {
        // Hidden views and their children are skipped; only non-blank TextView texts are printed,
        // depth first.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
