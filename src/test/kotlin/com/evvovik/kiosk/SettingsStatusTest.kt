/*
 * Tests the parts of SettingsActivity beyond the form: the status text, job log, test print,
 * waiting-receipt list and device helper buttons. withService opens a PrinterSocket, points the
 * stored printer settings at it over the network, starts PrintService and destroys it after the
 * block, so printing reaches real bytes on a local socket. Status, printing and queue changes
 * arrive on the main looper from other threads, so the tests poll with idleUntil instead of idling
 * once. The tests also read and replace PrintRuntime.queue and PrintRuntime.printer directly.
 */
package com.evvovik.kiosk

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.PrinterConnection
import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.printer.PrinterStatus
import com.evvovik.kiosk.printer.UsbPrinter
import com.evvovik.kiosk.printer.WriteResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Settings beyond the form: status, job log, test print, waiting receipts and the device helpers. */
@RunWith(RobolectricTestRunner::class)
class SettingsStatusTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The try/finally sits inside use, so the service is destroyed before the socket is closed.
     */
    private fun withService(block: (PrinterSocket) -> Unit) = PrinterSocket().use { p ->
        KioskConfig(app).apply { connection = PrinterConnection.NETWORK; networkHost = "127.0.0.1"; networkPort = p.port }
        val s = startPrintService()
        try { block(p) } finally { s.destroy() }
    }

    /**
     * Idling first lets the confirmation dialog appear before the latest dialog is fetched; idling
     * again runs what OK posted.
     */
    private fun confirm() {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Before any service runs, the status names the failure as ConnectException. With the service
     * up, one held job in the queue and one receipt R-7 posted over HTTP, a refresh shows the
     * connection type, the origins taken from kioskUrl and extraOrigins, the raw HTTP reply, the
     * queue counts and a job log line.
     */
    @Test
    fun statusShowsServiceOriginsQueueAndJobs() {
        KioskConfig(app).apply { kioskUrl = "https://shop.example/k"; extraOrigins = listOf("https://b.example") }
        val a = open()
        val status = a.findViewById<TextView>(R.id.status)
        idleUntil { "Service:" in status.text }
        assertTrue(status.text.toString(), "Service: Print service unreachable (ConnectException)" in status.text)
        withService {
            // This is the job that the status later reports as queued and held; R-7 went through
            // and left no queue entry.
            PrintRuntime.queue!!.enqueue(byteArrayOf(1), "A-1", null, "no-printer")
            http("POST", "/print", """{"type":"receipt","version":1,"reference":"R-7","lines":[]}""")
            a.click(R.id.refresh)
            idleUntil { "HTTP" in status.text }
            val s = status.text.toString()
            listOf("Printer: NETWORK", "origins: https://shop.example, https://b.example", "Service: HTTP 200\n{\"ok\":true",
                "\"queued\":1,\"held\":1", "Queue: 1 waiting (1 held)").forEach { assertTrue(s, it in s) }
            // Expected log line: a HH:MM:SS time, the result "ok", the reference, "local", then an
            // indented byte count on the next line.
            assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d  ok  R-7  local\n    \\d+ bytes").containsMatchIn(a.findViewById<TextView>(R.id.jobs).text))
        }
    }

    @Test
    fun testPrintReachesPrinterThroughService() = withService { p ->
        open().click(R.id.test_print)
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("Test print sent.", ShadowToast.getTextOfLatestToast())
        // ISO_8859_1 maps every byte to one character, so printer control bytes cannot spoil the
        // substring check.
        assertTrue("Kiosk Print" in String(p.received(), Charsets.ISO_8859_1))
    }

    @Test
    fun waitingReceiptsPrintAndDiscard() = withService { p ->
        val q = PrintRuntime.queue!!
        // Each job's payload is its own reference, so the socket's bytes show which jobs were
        // printed.
        listOf("A-1", "A-2", "A-3", "A-4").forEach { q.enqueue(it.toByteArray(), it, null, "no-printer") }
        val a = open()
        val list = a.findViewById<LinearLayout>(R.id.queue_list)
        fun row(i: Int) = list.getChildAt(i) as LinearLayout
        // A row's first child is a label that starts with the reference; children 1 and 2 are the
        // Print and Discard buttons.
        fun ref(i: Int) = (row(i).getChildAt(0) as TextView).text.split(" ")[0]
        idleUntil { list.childCount == 4 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.queue_all).visibility)
        assertEquals(listOf("Print", "Discard"), (1..2).map { (row(0).getChildAt(it) as TextView).text })
        val printed = ref(0)
        row(0).getChildAt(1).performClick()
        idleUntil { list.childCount == 3 }
        assertEquals(printed, String(p.received()))
        val gone = ref(0)
        row(0).getChildAt(2).performClick()
        confirm()
        idleUntil { list.childCount == 2 }
        assertTrue(q.jobs().none { it.reference == gone })
        a.click(R.id.queue_retry)
        // Done once the queue is empty and the list's first child is no longer a job row.
        idleUntil { q.size() == 0 && list.getChildAt(0) !is LinearLayout }
        // Each reference is three characters, so chunked(3) splits the received bytes back into
        // references; sorting drops the order in which the retry printed them.
        assertEquals(listOf("A-1", "A-2", "A-3", "A-4") - gone, String(p.received()).chunked(3).sorted())
        q.enqueue(byteArrayOf(1), "B", null, "no-printer")
        a.click(R.id.queue_discard)
        confirm()
        assertEquals(0, q.size())
    }

    /**
     * The screen is destroyed while a retry is still inside the printer's write; the worker must
     * end without an uncaught exception once it returns.
     */
    @Test
    fun leavingWhileWaitingReceiptsPrint() = withService {
        PrintRuntime.queue!!.enqueue(byteArrayOf(1), "A-1", null, "no-printer")
        val crashes = mutableListOf<Throwable>()
        var worker: Thread? = null
        // A printer still busy when the screen goes: it returns once the screen's executor is shut down.
        PrintRuntime.printer = object : Printer {
            override fun write(bytes: ByteArray): WriteResult {
                worker = Thread.currentThread().apply { setUncaughtExceptionHandler { _, e -> crashes += e } }
                // runCatching swallows the InterruptedException, so an interrupted write still
                // returns Ok, well before the ten seconds pass.
                runCatching { Thread.sleep(10_000) }
                return WriteResult.Ok
            }
            override fun status() = PrinterStatus(true, emptyMap())
        }
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        c.get().click(R.id.queue_retry)
        idleUntil { worker != null }
        c.pause().stop().destroy()
        // After the worker finishes, idling runs anything it posted back to the main thread once
        // the screen is already gone.
        worker!!.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * USB: no device gives usb_none; a printer-class device without permission gives usb_asked
     * plus a pending permission broadcast; granted gives usb_granted. Battery asks to ignore
     * optimisations for this package until that is granted, then reports battery_done. Home screen
     * opens the home settings.
     */
    @Test
    fun deviceHelpers() {
        val a = open()
        val usb = shadowOf(a.getSystemService(UsbManager::class.java))
        fun toast(id: Int) = assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast())
        a.click(R.id.usb_permission)
        toast(R.string.usb_none)
        val dev = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
        usb.addOrUpdateUsbDevice(dev, false)
        a.click(R.id.usb_permission)
        toast(R.string.usb_asked)
        // FLAG_NO_CREATE makes getBroadcast return null unless a matching PendingIntent already
        // exists, so a non-null result shows the button created one for this action and package.
        assertNotNull(PendingIntent.getBroadcast(a, 0, Intent(UsbPrinter.ACTION_USB_PERMISSION).setPackage(a.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
        usb.addOrUpdateUsbDevice(dev, true)
        a.click(R.id.usb_permission)
        toast(R.string.usb_granted)

        a.click(R.id.battery)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.action)
        assertEquals("package:${a.packageName}", i.dataString)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        a.click(R.id.battery)
        toast(R.string.battery_done)
        a.click(R.id.home_screen)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }
}
