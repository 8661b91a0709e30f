package com.evvovik.kiosk.kiosk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import com.evvovik.kiosk.BuildConfig
import com.evvovik.kiosk.PrintRuntime
import com.evvovik.kiosk.PrintService
import com.evvovik.kiosk.R
import com.evvovik.kiosk.SettingsActivity
import com.evvovik.kiosk.bridge.PrintBridge
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.UrlPolicy
import com.evvovik.kiosk.ui.KioskTheme

/**
 * The kiosk screen (launcher and home): shows the configured page full screen, exposes
 * `window.KioskBridge` to it, and pins itself with lock-task while the kiosk lock is on and not
 * paused. Five taps in the top-left corner open the maintenance screen, behind the staff PIN when
 * one is set.
 */
class KioskActivity : Activity() {

    private lateinit var config: KioskConfig
    private lateinit var corner: CornerTapDetector
    private val handler = Handler(Looper.getMainLooper())
    private val relock = Runnable { applyLock() }
    private var webView: WebView? = null
    /** The kiosk address last loaded, so a change made in Settings is noticed on resume. */
    private var loadedUrl = ""
    private var loadFailed = false

    /** Origin of the page now shown; written on the main thread, read by the bridge thread. */
    @Volatile private var pageOrigin = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme before super.onCreate so it applies from the first frame.
        KioskTheme.applyBaseTheme(this)
        super.onCreate(savedInstanceState)
        // The base theme replaces KioskScreenTheme, so full screen is asked for on the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        config = KioskConfig(this)
        corner = CornerTapDetector(80 * resources.displayMetrics.density)
        setContentView(R.layout.activity_kiosk)
        KioskTheme.style(this, findViewById(android.R.id.content))
        PrintService.start(this)

        // Labels come from the layout; only the buttons are wired here.
        findViewById<Button>(R.id.offline_retry).setOnClickListener { webView?.reload() }
        findViewById<Button>(R.id.paused_resume).setOnClickListener {
            // Zero clears the pause immediately.
            config.pausedUntil = 0
            applyLock()
        }
        findViewById<Button>(R.id.setup_open).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        if (KioskSignals.consumeReload()) webView?.reload()
        showPage()
        applyLock()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(relock)
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only touch-downs count as taps; the event still goes on to the page below.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && corner.onTap(ev.x, ev.y, ev.eventTime)) {
            openMaintenance()
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Shows the setup panel while no address is saved, otherwise loads the address if it changed. */
    private fun showPage() {
        val url = config.kioskUrl
        findViewById<View>(R.id.setup_panel).visibility = if (url.isEmpty()) View.VISIBLE else View.GONE
        if (url.isEmpty() || url == loadedUrl) return
        val web = webView ?: createWebView().also { webView = it }
        loadedUrl = url
        web.loadUrl(url)
    }

    private fun createWebView(): WebView {
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.userAgentString = web.settings.userAgentString + " " + BuildConfig.UA_TOKEN
        web.webViewClient = PageClient()
        web.addJavascriptInterface(JsBridge(), PrintBridge.JS_OBJECT_NAME)
        findViewById<FrameLayout>(R.id.web_container).addView(
            web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        return web
    }

    /**
     * Pins the screen unless the kiosk lock is off or paused; while paused shows the banner and
     * schedules itself for when the pause runs out.
     */
    private fun applyLock() {
        handler.removeCallbacks(relock)
        val paused = config.kioskEnabled && config.isPaused
        findViewById<View>(R.id.paused_banner).visibility = if (paused) View.VISIBLE else View.GONE
        if (!config.kioskEnabled) return
        if (paused) {
            handler.postDelayed(relock, config.pausedUntil - System.currentTimeMillis())
            return
        }
        try {
            startLockTask()
        } catch (e: Exception) {
            Log.w("Kiosk", "could not pin", e)
        }
    }

    private fun openMaintenance() {
        val pin = config.staffPin
        if (pin != null && !StaffSession.isUnlocked()) {
            PinPrompt.show(this, pin) { startMaintenance() }
        } else {
            startMaintenance()
        }
    }

    private fun startMaintenance() {
        startActivity(Intent(this, MaintenanceActivity::class.java))
    }

    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            // Refuses any navigation away from the allowed origins.
            !UrlPolicy.isAllowed(request.url.toString(), config.allowedOrigins)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loadFailed = false
            pageOrigin = UrlPolicy.originOf(url) ?: ""
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failed images or scripts leave the page up; only the page itself failing shows offline.
            if (!request.isForMainFrame) return
            loadFailed = true
            findViewById<View>(R.id.offline).visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            pageOrigin = UrlPolicy.originOf(url) ?: ""
            // onPageFinished also follows a failed load, so the panel stays up after an error.
            if (!loadFailed) findViewById<View>(R.id.offline).visibility = View.GONE
        }
    }

    /** Exposed to the page as `window.KioskBridge`; called on a WebView background thread. */
    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(message: String): String = PrintBridge.handle(message, pageOrigin, PrintRuntime.api)
    }
}
