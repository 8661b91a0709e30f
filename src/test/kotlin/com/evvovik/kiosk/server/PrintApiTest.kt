/*
 * Builds one PrintApi per test over a FakePrinter, a JobLog, a PrintQueue stored in a temporary
 * folder and a clock fixed at 5, then sends ApiRequest values through req() and compares status,
 * JSON body and headers. The fake printer's result is switched between calls, so one test covers
 * both the queueing path and the normal print. The bridge test sends JSON messages through
 * PrintBridge.handle to the same api and checks the id, status and body envelope. JobLog.snapshot
 * lists entries newest first, as the indexes used here show.
 */
package com.evvovik.kiosk.server

import com.evvovik.kiosk.bridge.PrintBridge
import com.evvovik.kiosk.printer.PrintFailure
import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.printer.PrinterStatus
import com.evvovik.kiosk.printer.WriteResult
import com.evvovik.kiosk.receipt.EscPosRenderer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** PrintApi routing, CORS, printing and queueing, and PrintBridge on top of it. */
class PrintApiTest {
    /**
     * Each test gets a new directory, so queued job files never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    private class FakePrinter : Printer {
        var result: WriteResult = WriteResult.Ok
        val got = mutableListOf<ByteArray>()
        // The bytes are recorded even when the set result is a failure.
        override fun write(bytes: ByteArray) = result.also { got += bytes }
        // The null value in the details shows up as JSON null in the health body.
        override fun status() = PrinterStatus(true, mapOf("host" to "h", "port" to 9100, "x" to null))
    }

    private val printer = FakePrinter()
    private val log = JobLog()
    /**
     * Lazy so that tmp.root is read only after the rule has created the folder; reading it earlier
     * throws.
     */
    private val queue by lazy { PrintQueue(tmp.root, { 5L }) }
    private val api by lazy { PrintApi("1.2", setOf("https://Shop.example/"), printer, EscPosRenderer(576), log, { 5L }, queue) }
    private val o = "https://shop.example"
    private val receipt = """{"type":"receipt","version":1,"reference":"A1","lines":[{"kind":"text","text":"Hi"}]}"""
    /**
     * big marks a body as over the size limit without sending that many bytes.
     */
    private fun req(m: String, p: String, body: String? = null, origin: String? = o, big: Boolean = false) =
        api.handle(ApiRequest(m, p, origin, body?.toByteArray(), big))
    private fun fail(r: String) = """{"ok":false,"reason":"$r"}"""

    @Test fun printsQueuesFailuresAndReportsHealth() {
        // A NO_PRINTER failure answers 503 with queued true, echoes the origin for CORS and logs
        // time 5, origin, reference A1, the reason and the detail with "(queued)" added.
        printer.result = WriteResult.Failed(PrintFailure.NO_PRINTER, "down")
        assertEquals(ApiResponse(503, """{"ok":false,"reason":"no-printer","queued":true}""", mapOf("Access-Control-Allow-Origin" to o, "Vary" to "Origin")), req("POST", "/print", receipt))
        assertEquals(JobLog.Entry(5, o, "A1", "no-printer", "down (queued)"), log.snapshot()[0])
        printer.result = WriteResult.Ok
        assertEquals(200 to """{"ok":true}""", req("POST", "/print", receipt).let { it.status to it.body })
        // The one text line renders as ESC @, "Hi" and a line feed.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 'H'.code.toByte(), 'i'.code.toByte(), 0x0A), printer.got.last())
        // Newest first: the new receipt printed as "ok", then the earlier queued job logged as
        // "held", then the first failure.
        assertEquals(listOf("ok", "held", "no-printer"), log.snapshot().map { it.result })
        assertEquals("5 bytes", log.snapshot()[0].detail)
        // Health reports the queue counts and lists the printer details after connected, in the
        // same order.
        assertEquals("""{"ok":true,"version":"1.2","queued":1,"held":1,"printer":{"connected":true,"host":"h","port":9100,"x":null}}""", req("GET", "/health").body)
    }

    @Test fun checksOriginPathAndMethod() {
        // A foreign origin gets 403 with only Vary and no Allow-Origin header.
        assertEquals(ApiResponse(403, fail("forbidden-origin"), mapOf("Vary" to "Origin")), req("GET", "/health", origin = "https://evil.example"))
        // A request without an Origin header is served.
        assertEquals(200, req("GET", "/health", origin = null).status)
        // A preflight from the allowed origin in capitals with a trailing slash and space still
        // passes, and its origin is echoed back exactly as sent.
        val pre = req("OPTIONS", "/print", origin = "HTTPS://SHOP.EXAMPLE/ ")
        assertEquals(204, pre.status)
        assertEquals(null, pre.body)
        assertEquals(mapOf("Access-Control-Allow-Origin" to "HTTPS://SHOP.EXAMPLE/ ", "Access-Control-Allow-Methods" to "POST, GET, OPTIONS",
            "Access-Control-Allow-Headers" to "Content-Type", "Access-Control-Allow-Private-Network" to "true",
            "Access-Control-Max-Age" to "86400", "Vary" to "Origin"), pre.headers)
        // An unknown path is 404 even for OPTIONS, before any method check.
        assertEquals(404 to fail("not-found"), req("OPTIONS", "/nope").let { it.status to it.body })
        // A known path with the wrong method answers 405, and nothing reaches the printer.
        assertEquals(listOf(405, 405), listOf(req("POST", "/health"), req("GET", "/print")).map { it.status })
        assertTrue(printer.got.isEmpty())
    }

    @Test fun refusesBadPayloads() {
        // An over-limit body is refused with 413 without being parsed.
        assertEquals(413, req("POST", "/print", receipt, big = true).status)
        // A missing body, broken JSON, and an EAN-8 barcode with two digits all give 400
        // bad-payload.
        val bad = listOf(null, "{", receipt.replace("""{"kind":"text","text":"Hi"}""", """{"kind":"barcode","format":"ean8","text":"12"}"""))
        bad.forEach { assertEquals(400 to fail("bad-payload"), req("POST", "/print", it).let { r -> r.status to r.body }) }
        // Newest first, so the 413 is last; the barcode's entry is at index 0 and its detail
        // starts with "render:", meaning it failed while rendering rather than parsing.
        assertEquals(listOf("bad-payload", "bad-payload", "bad-payload", "payload-too-large"), log.snapshot().map { it.result })
        assertTrue(log.snapshot()[0].detail!!.startsWith("render:"))
        assertTrue(printer.got.isEmpty())
    }

    @Test fun bridgeRepliesWithIdStatusBody() {
        fun b(m: String, origin: String = o) = PrintBridge.handle(m, origin, api)
        // The api response body is embedded as a JSON object next to the id and status, not as a
        // string.
        assertTrue(b("""{"id":7,"action":"health"}""").startsWith("""{"id":7,"status":200,"body":{"ok":true,"version":"1.2","""))
        assertEquals("""{"id":"a","status":200,"body":{"ok":true}}""", b("""{"id":"a","action":"print","payload":$receipt}"""))
        assertEquals(1, printer.got.size)
        // A message that is not JSON has no id to echo, so id is null.
        assertEquals("""{"id":null,"status":400,"body":${fail("bad-message")}}""", b("nope"))
        assertEquals("""{"id":1,"status":400,"body":${fail("unknown-action")}}""", b("""{"id":1,"action":"x"}"""))
        // A print action without a payload is answered with bad-payload.
        assertEquals("""{"id":2,"status":400,"body":${fail("bad-payload")}}""", b("""{"id":2,"action":"print"}"""))
        // The origin passed to the bridge is checked like a request header.
        assertEquals("""{"id":3,"status":403,"body":${fail("forbidden-origin")}}""", b("""{"id":3,"action":"health"}""", "https://evil.example"))
        // With no api to call, every message gets 503 service-not-running.
        assertEquals("""{"id":4,"status":503,"body":${fail("service-not-running")}}""", PrintBridge.handle("""{"id":4,"action":"health"}""", o, null))
    }
}
