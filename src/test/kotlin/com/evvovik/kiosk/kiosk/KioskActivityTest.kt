/*
 * Runs KioskActivity under Robolectric, reaching its WebView as the first child of the web
 * container and calling the shadow's WebViewClient and JavaScript interface by hand to stand for
 * page events. The tests cover printing through KioskBridge to a PrinterSocket via the running
 * print service, the setup panel shown with no address, the corner-tap PIN gesture and its
 * lockout, the same-origin rule and offline overlay, the pause banner and lock task, and reload
 * requests. PinPrompt's lockout outlives a test, so the test that causes it clears it again.
 */
package com.evvovik.kiosk.kiosk

import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import com.evvovik.kiosk.*
import com.evvovik.kiosk.config.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The kiosk screen: page and bridge printing, setup panel, corner gesture and PIN, page rules, lock and pause, reload. */
@RunWith(RobolectricTestRunner::class)
class KioskActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = KioskConfig(app)
    private val url = "https://shop.example/kiosk"

    private fun open() = Robolectric.buildActivity(KioskActivity::class.java).setup()
    private fun KioskActivity.web() = findViewById<ViewGroup>(R.id.web_container).getChildAt(0) as WebView
    private fun KioskActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A main-frame GET without redirect or gesture, which is all the client callbacks below are
     * given.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The PIN dialog's view is a ViewGroup holding the EditText as its first child.
     */
    private fun enterPin(pin: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(d).view as ViewGroup).getChildAt(0) as EditText).setText(pin)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The screen loads the stored address. onPageStarted is called first, as a real load would
     * call it; after that, a print message through the bridge gets back a reply that repeats id 7
     * with status 200, and the receipt text reaches the socket.
     */
    @Test
    fun pageLoadsAndBridgePrints() {
        PrinterSocket().use { socket ->
            config.apply { kioskUrl = url; connection = PrinterConnection.NETWORK; networkHost = "127.0.0.1"; networkPort = socket.port }
            val service = startPrintService()
            try {
                val web = open().get().web()
                assertEquals(url, shadowOf(web).lastLoadedUrl)
                shadowOf(web).webViewClient.onPageStarted(web, url, null)
                val bridge = shadowOf(web).getJavascriptInterface("KioskBridge") as KioskActivity.JsBridge
                val reply = bridge.postMessage("""{"id":7,"action":"print","payload":{"type":"receipt","version":1,"lines":[{"kind":"text","text":"Hi"}]}}""")
                assertTrue(reply, reply.startsWith("""{"id":7,"status":200"""))
                idleUntil { String(socket.received()).contains("Hi") }
            } finally {
                service.destroy()
            }
        }
    }

    @Test
    fun withoutAddressSetupOpensSettings() {
        val a = open().get()
        assertTrue(a.shown(R.id.setup_panel))
        a.findViewById<View>(R.id.setup_open).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun cornerTapsAskPinAndLockOutAfterFiveWrong() {
        val pin = StaffPin.hash("1234")
        config.staffPin = pin
        StaffSession.lock()
        val a = open().get()
        // 1000..3000 step 500 gives five touches 500 ms apart: 1000, 1500, 2000, 2500 and 3000.
        for (t in 1000L..3000L step 500) a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        enterPin("1234")
        assertEquals(MaintenanceActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        repeat(5) { PinPrompt.show(a, pin) {}; enterPin("0000") }
        assertNull(shadowOf(a).nextStartedActivity)
        PinPrompt.show(a, pin) {}
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(app.getString(R.string.pin_locked_out), ShadowToast.getTextOfLatestToast())
        // The lockout outlives the test in this object; clear it for later tests.
        PinPrompt::class.java.getDeclaredField("lockedUntil").apply { isAccessible = true }.setLong(null, 0)
    }

    @Test
    fun pageClientKeepsOriginAndShowsOffline() {
        config.kioskUrl = url
        val a = open().get()
        val web = a.web()
        val c = shadowOf(web).webViewClient
        assertTrue(c.shouldOverrideUrlLoading(web, req("https://other.example/kiosk")))
        assertFalse(c.shouldOverrideUrlLoading(web, req("https://shop.example/next")))
        c.onReceivedError(web, req(url), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        c.onPageFinished(web, url)
        assertTrue(a.shown(R.id.offline))
        c.onPageStarted(web, url, null)
        c.onPageFinished(web, url)
        assertFalse(a.shown(R.id.offline))
    }

    @Test
    fun pauseBannerResumesAndPins() {
        config.kioskEnabled = true
        config.pausedUntil = System.currentTimeMillis() + 60_000
        val a = open().get()
        assertTrue(a.shown(R.id.paused_banner))
        assertFalse(shadowOf(a).isLockTask)
        a.findViewById<View>(R.id.paused_resume).performClick()
        assertEquals(0L, config.pausedUntil)
        assertFalse(a.shown(R.id.paused_banner))
        assertTrue(shadowOf(a).isLockTask)
    }

    @Test
    fun reloadSignalReloadsOnResume() {
        config.kioskUrl = url
        val ctl = open()
        KioskSignals.requestReload()
        ctl.pause().resume()
        assertEquals(1, shadowOf(ctl.get().web()).reloadInvocations)
    }
}
