/*
 * Hosts the main torrent list screen. onCreate builds the layout, starts DownloadService, wires
 * the navigation drawer, the three-tab pager, the add button and the transfer-mode badge, then
 * forwards any link the activity was launched with. Drawer actions either open other screens and
 * dialogs or post events on the default EventBus. In the other direction, the activity receives
 * speed readings, download errors and a pause notice from the bus while it is registered between
 * onStart and onStop. Most user actions are also logged to Firebase Analytics.
 */
package com.selnorel.intorrent.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.Process.myPid
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.selnorel.intorrent.app.BuildConfig
import com.selnorel.intorrent.app.R
import app.torrent.listener.ViewIds
import app.torrent.adapter.TabPagerAdapter
import app.torrent.model.ByteRange
import app.torrent.model.IdleEvent
import app.torrent.model.PauseEvent
import app.torrent.model.StopEvent
import app.torrent.model.TickEvent
import app.torrent.model.TorrentInfoHash
import com.selnorel.intorrent.app.service.DownloadService
import app.status.TorrentManager
import app.ui.transmissionmode.TransmissionModeDialog
import app.permission.FormatUtils
import java.net.URLDecoder
import kotlin.system.exitProcess
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {

    /**
     * Non-null while an error toast is cooling down. showDownloadError sets it and clears it 4000
     * ms later, so errors arriving in that window are dropped.
     */
    private var errorMessage: String? = null
    /**
     * Created in onCreate, so showDownloadModeDialog must not run before that or the lateinit
     * access throws.
     */
    private lateinit var downloadMode: TransmissionModeDialog
    /**
     * Assigned in onCreate before anything logs through it. handleIncomingIntent and onNewIntent
     * depend on that order.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private val pageLimit = 10
    private val allTabTitle = R.string.all
    private val downloadingTabTitle = R.string.downloading
    private val completedTabTitle = R.string.completed
    /**
     * String resources for the pager tabs, indexed by page position: 0 is all, 1 downloading, 2
     * completed. A position above 2 would throw, so the pager may show at most three pages.
     */
    private var tabTitles = arrayOf(allTabTitle, downloadingTabTitle, completedTabTitle)

    private fun sendFeedbackEmail() {
        val to = "feedback@seedly.example"
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Seedly Feedback")
        // The body is the feedback template filled with this build's version name.
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            getString(R.string.feedback, BuildConfig.VERSION_NAME) + ""
        )
        startActivity(
            Intent.createChooser(
                emailIntent,
                getString(R.string.select_mail_client)
            )
        )
    }

    // Asked only once, until the user has chosen a network usage
    private fun showNetworkUsageDialog() {
        if (SettingsActivity.hasWifiOnlySetting(this)) {
            return
        }
        val builder = AlertDialog.Builder(this)
        // The dialog is not cancelable, so back presses and outside taps cannot dismiss it. Each
        // of the two buttons stores a choice, so after either one the early return above skips
        // later prompts.
        builder.setTitle(R.string.network_usage)
            .setMessage(R.string.first_tip)
            .setPositiveButton(R.string.any_connection) { _: DialogInterface?, _: Int ->
                SettingsActivity.setWifiOnly(this, false)
            }
            .setNegativeButton(R.string.wifi_only2) { _: DialogInterface?, _: Int ->
                SettingsActivity.setWifiOnly(this, true)
            }
            .setCancelable(false)
        val dialog = builder.create()
        dialog.show()
    }

    @Synchronized
    private fun getAppVersionName(context: Context): String? {
        var versionName: String?
        try {
            versionName = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName
        } catch (ex: Exception) {
            ex.printStackTrace()
            versionName = null
        }
        return versionName
    }

    private fun setupAddButton() {
        // The floating add button opens AddTorrentActivity with no extras.
        val add = findViewById<FloatingActionButton>(ViewIds.fabAdd)
        add.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    AddTorrentActivity::class.java
                )
            )
        }
    }

    private fun setupDownloadModeButton() {
        val button = findViewById<TextView>(ViewIds.downloadModeView)
        button.setOnClickListener { showDownloadModeDialog() }
    }

    private fun setupViewPager() {
        val viewPager = findViewById<ViewPager2>(ViewIds.viewPager)
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        val adapter = TabPagerAdapter(this)
        viewPager.adapter = adapter
        val tabLayout = findViewById<TabLayout>(ViewIds.tabLayout)
        // The lambda runs each time the mediator builds the tabs, not on tab clicks. It labels the
        // tab from tabTitles[position] and also asks the pager to scroll to that position.
        TabLayoutMediator(tabLayout, viewPager
        ) { tab: TabLayout.Tab, position: Int ->
            tab.text = getString(tabTitles[position])
            findViewById<ViewPager2>(ViewIds.viewPager).setCurrentItem(
                tab.position, true
            )
        }.attach()
    }

    // Forwards a torrent link opened from another app to TorrentAddedActivity
    @SuppressLint("InvalidAnalyticsName")
    private fun handleIncomingIntent(intent: Intent) {
        // Only intents that carry a data URI go on. A launch without one does nothing here.
        val uri = intent.data
        if (uri != null) {
            val addIntent = Intent(this, TorrentAddedActivity::class.java)
            var uriString = uri.toString()
            val bundle = Bundle()
            if (uriString.startsWith("file://")) {
                uriString = URLDecoder.decode(uriString, "utf-8")
                // The bundle's "value" records the scheme for analytics. A link with an
                // unrecognised scheme is still forwarded, with an empty bundle.
                bundle.putString("value", "file")
            } else if (uriString.startsWith("magnet:")) {
                bundle.putString("value", "magnet")
            } else if (uriString.startsWith("http://")) {
                bundle.putString("value", "http")
            } else if (uriString.startsWith("https://")) {
                bundle.putString("value", "https")
            } else if (uriString.startsWith("content:")) {
                bundle.putString("value", "content")
                uriString = uri.toString()
            }
            firebaseAnalytics.logEvent("MainActivity.openFromOtherApps", bundle)
            // TorrentAddedActivity receives the link under the extra key "url".
            addIntent.putExtra("url", uriString)
            startActivity(addIntent)
        }
    }

    private fun showDownloadModeDialog() {
        // The callback given to show repaints the badge from preferences, then posts a StopEvent
        // on the bus.
        downloadMode.show(this) { dialog: DialogInterface? ->
            updateDownloadModeView()
            EventBus.getDefault().post(StopEvent())
        }
    }

    /**
     * ThreadMode.MAIN delivers these events on the UI thread, so the handlers may touch views and
     * show toasts even when a background thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PauseEvent) {
        Toast.makeText(this, R.string.active_overstep, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: TorrentInfoHash) {
        // The event's hash serves only as the throttle token in showDownloadError. The toast shows
        // a fixed string, not the hash.
        showDownloadError(event.hash)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ByteRange) {
        val down = findViewById<TextView>(ViewIds.toolbarDownloadSpeed)
        // Each rate is formatted by FormatUtils.formatSize, and this line adds the "/s" suffix.
        down.text = FormatUtils.formatSize(event.downloadRate) + "/s"
        val up = findViewById<TextView>(ViewIds.toolbarUploadSpeed)
        up.text = FormatUtils.formatSize(event.uploadRate) + "/s"
    }

    private fun showAboutDialog() {
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.about, null)
        val version = getAppVersionName(this)
        val tv = view.findViewById<TextView>(R.id.tvVersionName)
        // When the lookup fails the view keeps its layout text. Otherwise a versionName of 1.2 is
        // shown as v1.2.
        if (version != null) {
            tv.text = "v$version"
        }
        builder.setView(view)
            .setPositiveButton(R.string.ok, null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun showDownloadError(message: String) {
        // Only the first error in a window shows a toast. Until the delayed reset runs, further
        // calls return at once, whatever their message.
        if (errorMessage != null) {
            return
        }
        errorMessage = message
        Toast.makeText(this, R.string.download_error, Toast.LENGTH_SHORT).show()
        // Allow the next error toast after a short pause
        Handler(Looper.getMainLooper()).postDelayed({
            errorMessage = null
        }, 4000)
    }

    private fun updateDownloadModeView() {
        val defaultSharedPreferences = getSharedPreferences(
            "torrent_setting.xml", MODE_PRIVATE
        )
        // Reads download_mode from the private torrent_setting.xml preferences. It defaults to 2
        // when unset, so a fresh install shows the medium badge.
        val type = defaultSharedPreferences.getInt("download_mode", 2)

        // Values 1, 2 and 3 map to the fast, medium and slow background and label. Any other value
        // leaves the badge as it was.
        when (type) {
            1 -> {
                findViewById<TextView>(ViewIds.downloadModeView)
                    .setBackgroundResource(R.drawable.mode_fast_solid)
                findViewById<TextView>(ViewIds.downloadModeView).setText(R.string.fast)
            }
            2 -> {
                findViewById<TextView>(ViewIds.downloadModeView)
                    .setBackgroundResource(R.drawable.mode_medium_solid)
                findViewById<TextView>(ViewIds.downloadModeView).setText(R.string.medium)
            }
            3 -> {
                findViewById<TextView>(ViewIds.downloadModeView)
                    .setBackgroundResource(R.drawable.mode_slow_solid)
                findViewById<TextView>(ViewIds.downloadModeView).setText(R.string.slow)
            }
        }
    }

    public override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the activity once the drawer is closed.
        if (findViewById<DrawerLayout>(ViewIds.drawerLayout).isDrawerOpen(START)) {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(START)
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("InvalidAnalyticsName")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Analytics must be set before the logEvent calls below and before handleIncomingIntent
        // runs at the end of onCreate.
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("MainActivity", null)
        // The service is started on every creation. In this class, only the exit menu item stops
        // it.
        startService(Intent(this, DownloadService::class.java))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<NavigationView>(ViewIds.navigationView).setNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.nav_feedback -> {
                    sendFeedbackEmail()
                    firebaseAnalytics.logEvent("MainActivity.nav_feedback", null)
                }
                R.id.nav_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                    firebaseAnalytics.logEvent("MainActivity.nav_settings", null)
                }
                R.id.nav_about -> {
                    showAboutDialog()
                    firebaseAnalytics.logEvent("MainActivity.nav_about", null)
                }
                R.id.nav_pause_all -> {
                    // Pause all posts a TickEvent and resume all posts an IdleEvent. Whatever
                    // subscribes to those types does the actual work.
                    EventBus.getDefault().post(TickEvent())
                    firebaseAnalytics.logEvent("MainActivity.nav_pause_all", null)
                }
                R.id.nav_resume_all -> {
                    EventBus.getDefault().post(IdleEvent())
                    firebaseAnalytics.logEvent("MainActivity.nav_resume_all", null)
                }
                R.id.nav_exit -> {
                    firebaseAnalytics.logEvent("MainActivity.nav_exit", null)
                    // The service is stopped first, then the process ends through killProcess
                    // followed by exitProcess(0), so nothing after this branch runs.
                    stopService(
                        Intent(
                            this,
                            DownloadService::class.java
                        )
                    )
                    Process.killProcess(myPid())
                    exitProcess(0)
                }
            }
            // Returning true marks the item as handled for every id, including ids not listed
            // above.
            true
        }
        downloadMode = TransmissionModeDialog()
        val drawerLayout = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            R.string.open,
            R.string.close
        )
        drawerLayout.addDrawerListener(drawerToggle)
        // syncState matches the toggle's indicator to whether the drawer is currently open or
        // closed.
        drawerToggle.syncState()
        val actionBar = supportActionBar
        // This shows the home button. onOptionsItemSelected turns its android.R.id.home click into
        // opening the drawer.
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // The remaining setup steps need the views inflated above. The network-usage prompt comes
        // after the rest of the UI is built.
        updateDownloadModeView()
        setupViewPager()
        setupAddButton()
        setupDownloadModeButton()
        showNetworkUsageDialog()
        val intent = this.intent
        // Handles the link that created the activity. Links delivered later to this same instance
        // arrive through onNewIntent instead.
        handleIncomingIntent(intent)
    }

    @SuppressLint("InvalidAnalyticsName")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        firebaseAnalytics.logEvent("MainActivity.onNewIntent", null)
        // Uses the same forwarding path as onCreate, so a link behaves the same whether or not the
        // activity already existed.
        handleIncomingIntent(intent)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // The home button opens the drawer and consumes the click. Any other id returns the
        // superclass result.
        val result: Boolean = when (item.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(ViewIds.drawerLayout).openDrawer(START)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Every torrent is saved whenever the framework saves instance state, for example before
        // the activity is stopped or recreated on rotation.
        TorrentManager.getOrCreate().saveAll()
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means the subscribers update views only
        // while the activity is started. Events posted while it is stopped are not delivered to
        // it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
