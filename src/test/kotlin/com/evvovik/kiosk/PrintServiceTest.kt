package com.evvovik.kiosk

import android.content.Intent
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.PrinterConnection
import com.evvovik.kiosk.server.JobLog
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local print service over HTTP: health, receipt printing, size limit, queue, restart and stop. */
@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val receipt = """{"type":"receipt","version":1,"lines":[{"kind":"text","text":"Tea 2.50"},{"kind":"divider"}]}"""

    private fun usePort(port: Int) = KioskConfig(app).apply {
        connection = PrinterConnection.NETWORK; networkHost = "127.0.0.1"; networkPort = port
    }

    @Test
    fun printsReceiptAtSavedWidth() = PrinterSocket().use { printer ->
        usePort(printer.port).paperWidthDots = 384
        val svc = startPrintService()
        try {
            val (code, health) = http("GET", "/health")
            assertEquals(200, code)
            assertTrue(health, """"connected":true""" in health && """"type":"network"""" in health)
            assertEquals(200 to """{"ok":true}""", http("POST", "/print", receipt))
            idleUntil { printer.received().isNotEmpty() }
            val got = printer.received()
            assertEquals(listOf<Byte>(0x1B, 0x40), got.take(2))
            assertTrue("Tea 2.50\n" + "-".repeat(32) + "\n" in String(got))
            // Only the header is sent: the service answers from Content-Length and closes.
            Socket("127.0.0.1", 9100).use {
                it.getOutputStream().write("POST /print HTTP/1.1\r\nContent-Length: 1048577\r\n\r\n".toByteArray())
                assertEquals("HTTP/1.1 413", it.getInputStream().bufferedReader().readLine().take(12))
            }
        } finally {
            svc.destroy()
        }
    }

    @Test
    fun queuesWhileDownAndRestartPicksUpNewPrinter() = PrinterSocket().use { printer ->
        usePort(PrinterSocket().use { it.port })
        val svc = startPrintService()
        try {
            val (code, body) = http("POST", "/print", receipt)
            assertEquals(503, code)
            assertTrue(body, """"queued":true""" in body)
            usePort(printer.port)
            svc.withIntent(Intent(app, PrintService::class.java).putExtra(PrintService.EXTRA_RESTART, true)).startCommand(0, 2)
            assertTrue(""""port":${printer.port}""" in http("GET", "/health").second)
            assertEquals(1, PrintRuntime.queue!!.printAutomatic(PrintRuntime.printer!!, JobLog.shared).printed)
            idleUntil { "Tea 2.50" in String(printer.received()) }
        } finally {
            svc.destroy()
        }
        assertNull(PrintRuntime.printer ?: PrintRuntime.queue ?: PrintRuntime.api)
        assertTrue(runCatching { http("GET", "/health") }.isFailure)
    }
}
