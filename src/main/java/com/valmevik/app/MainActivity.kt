/*
 * Hosts the app's web page in a WebView that fills a padded frame, with a Bridge tied to it, and
 * tears the page down a minute after the window leaves view, once a readiness value reads "ready"
 * and no call is busy. onCreate builds the frame and calls open, which replaces any earlier page.
 * onStart cancels a pending teardown and reopens a closed page, while onStop schedules teardown
 * through later. The client keeps top-level loads on the app's own host, shows a retry screen when
 * the main page fails to load, and reopens a crashed renderer unless it crashed again within a
 * minute. Permission requests go through askPermissions and end in the ask callback.
 */
package com.valmevik.app

import android.Manifest
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : ComponentActivity() {

    /**
     * Created in open and dropped whenever the page is torn down; the previous one is closed
     * before each new WebView is built.
     */
    private var bridge: Bridge? = null
    private lateinit var frame: FrameLayout
    private var web: WebView? = null

    private val ask = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Whatever was granted or denied, set things going again.
        Phone.tell()
        Ringer.gone(this, Ringer.NEWS)
    }

    /**
     * Elapsed realtime of the last renderer crash. Starting at minus one minute means the first
     * crash never counts as a repeat, since now minus -60000 is at least 60000.
     */
    private var goneAt = -60_000L

    // Closes the page once it is ready and no call is on; otherwise tries again later.
    private val shut = Runnable {
        if (Keep.state == "ready" && !Phone.busy) {
            bridge?.close()
            bridge = null
            frame.removeAllViews()
            web?.destroy()
            web = null
            note("the page is shut")
        } else {
            // When either check fails, the runnable is posted again, so teardown is retried each
            // minute until both conditions hold.
            later()
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        frame = FrameLayout(this).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.ground)) }
        // Hold the page clear of the cameras, the bars and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(frame) { v, insets ->
            val types = WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            val pad = insets.getInsets(types)
            v.setPadding(pad.left, pad.top, pad.right, pad.bottom)
            // Returning CONSUMED keeps these insets from reaching the WebView, so the padding is
            // applied once, at the frame.
            WindowInsetsCompat.CONSUMED
        }
        setContentView(frame)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = web
                // Back walks the page's history first; with none left, the task goes to the
                // background instead of finishing, so the activity and its page stay alive.
                if (w != null && w.canGoBack()) w.goBack() else moveTaskToBack(true)
            }
        })

        open()
    }

    /**
     * Clears any old Bridge, views and WebView first, so repeated calls from the retry button,
     * onStart or a crash leave no earlier page running.
     */
    private fun open() {
        bridge?.close()
        frame.removeAllViews()
        web?.destroy()

        val w = WebView(this)
        web = w
        frame.addView(w, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Remote debugging of page contents follows the build's debuggable flag.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        CookieManager.getInstance().setAcceptCookie(true)

        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Incoming audio plays without being touched.
            mediaPlaybackRequiresUserGesture = false
            // The page gets no access to local files or content providers and cannot open extra
            // windows.
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
        }
        w.webViewClient = Client()
        bridge = Bridge(this, w)
        w.loadUrl(BuildConfig.WEB)
    }

    private fun unreachable() {
        // The failed WebView is hidden, not destroyed; the retry screen sits over it, and its
        // button calls open, which clears both.
        web?.visibility = View.GONE
        trouble("You’re not connected", "ValmeVik couldn’t be reached. Check your internet.")
    }

    private fun trouble(what: String, todo: String) {
        val f = Page(this).apply {
            heading(what)
            say(todo)
            button("Try again") { open() }
        }
        frame.addView(f.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** Ask for whatever is missing; the result comes back through [ask]. */
    fun askPermissions(again: Boolean) {
        // Lists the runtime permissions this API level has, then keeps only those not yet granted;
        // on API 31 or 32, for example, it holds audio recording and Bluetooth connect but not
        // notifications.
        val wanted = permissions().filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isEmpty()) return

        val asked = getPreferences(MODE_PRIVATE)
        // Rationale is false both before any request and after a permanent denial, so the stored
        // flag tells them apart: only after an earlier request does false for every missing
        // permission mean the dialog is blocked.
        if (asked.getBoolean("asked", false) && wanted.none { shouldShowRequestPermissionRationale(it) }) {
            // Permanently declined; the system dialog will not appear again.
            if (again) startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)))
            return
        }
        // With again false, the dialog appears only on the very first request; later such calls do
        // nothing.
        if (again || !asked.getBoolean("asked", false)) {
            asked.edit().putBoolean("asked", true).apply()
            ask.launch(wanted.toTypedArray())
        }
    }

    /** Closes the page a minute from now unless cancelled. */
    private fun later() {
        // Removing first keeps a single pending teardown, so each call restarts the one-minute
        // countdown.
        main.removeCallbacks(shut)
        main.postDelayed(shut, 60_000)
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // Any touch stops Busy.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) Busy.stop()
        return super.dispatchTouchEvent(e)
    }

    override fun onStart() {
        super.onStart()
        // Coming back to the window ends any closing of the page, and reopens it if it was
        // closed.
        main.removeCallbacks(shut)
        // web is null only after shut or a renderer crash has torn the page down.
        if (web == null) open()
        Phone.watched = true
        PhoneService.look(true)
    }

    override fun onResume() {
        super.onResume()
        Ringer.gone(this, Ringer.NEWS)
        PhoneService.look(true)
        Phone.tell()
    }

    override fun onStop() {
        Phone.watched = false
        Ready.away()
        PhoneService.look()
        Shift.look()
        // Schedules the one-minute teardown; onStart cancels it if the window comes back first.
        later()
        super.onStop()
    }

    override fun onDestroy() {
        // Dropping the pending teardown keeps shut from running against a destroyed activity.
        main.removeCallbacks(shut)
        bridge?.close()
        web?.destroy()
        web = null
        super.onDestroy()
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
            // Keep the app's own address inside. Send web and mail links to the system.
            if (!request.isForMainFrame) return false
            val ours = Uri.parse(BuildConfig.WEB)
            // A match on scheme and authority stays in the WebView, whatever the path.
            if (request.url.scheme == ours.scheme && request.url.authority == ours.authority) return false
            try {
                // Any other scheme is dropped: returning true cancels the load without opening
                // anything, and a missing handler is ignored the same way.
                if (request.url.scheme in setOf("https", "http", "mailto"))
                    startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {}
            return true
        }

        override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
            // Errors for images, scripts or frames are ignored; only the main page triggers the
            // retry screen.
            if (r.isForMainFrame) unreachable()
        }

        override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
            note("the page is gone")
            bridge?.close()
            bridge = null
            frame.removeAllViews()
            // Returning true tells WebView the crash was handled so the app is not killed; the
            // dead WebView cannot be reused, so it is destroyed and dropped.
            v.destroy()
            web = null

            // If the page died again within a minute, stop reopening it and say what to do.
            val again = SystemClock.elapsedRealtime() - goneAt < 60_000
            // Stored before the finishing check so every crash counts toward the next one.
            goneAt = SystemClock.elapsedRealtime()
            if (isFinishing) return true
            if (again)
                trouble("ValmeVik can’t be shown", "Update Android System WebView in the Play Store, then try again. Calls still ring.")
            else
                open()
            return true
        }
    }

    companion object {
        /** The runtime permissions the app asks for on this API level. */
        fun permissions() = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        /**
         * Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent for this activity, and
         * FLAG_IMMUTABLE stops senders from filling in or altering its intent.
         */
        fun open(c: Context): PendingIntent =
            PendingIntent.getActivity(c, 1, Intent(c, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
