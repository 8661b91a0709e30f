/*
 * Drives a PrintQueue stored in a temporary folder with a clock moved by hand: add() enqueues at
 * the current time and then advances it by 1 ms, so jobs get distinct, ordered times. The tests
 * then call holdAll, printAutomatic and print against a FakePrinter and read the outcome from
 * PrintResult, the strings the printer received, JobLog entries (newest first) and jobs().
 */
package com.evvovik.kiosk.server

import com.evvovik.kiosk.printer.PrintFailure
import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.printer.PrinterStatus
import com.evvovik.kiosk.printer.WriteResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** PrintQueue holding, automatic retry limit, expiry, failed passes and unreadable files. */
class PrintQueueTest {
    @get:Rule val tmp = TemporaryFolder()

    private class FakePrinter : Printer {
        var result: WriteResult = WriteResult.Ok
        val got = mutableListOf<String>()
        override fun write(bytes: ByteArray) = result.also { got += String(bytes) }
        override fun status() = PrinterStatus(true, emptyMap())
    }

    private var now = 1_000_000L
    /**
     * Lazy so that tmp.root exists first; jobs expire after 100,000 ms and are retried
     * automatically for 10,000 ms.
     */
    private val q by lazy { PrintQueue(tmp.root, { now }, maxAgeMs = 100_000, autoRetryMs = 10_000) }
    private val printer = FakePrinter()
    private val log = JobLog()
    /**
     * The text serves as both bytes and reference, with no origin and "no-printer" as the first
     * failure.
     */
    private fun add(s: String) = q.enqueue(s.toByteArray(), s, null, "no-printer").also { now++ }

    @Test fun holdsOnNewerOrderAndAfterAutoRetry() {
        add("a")
        // holdAll returns only jobs newly held, so a second call right after gives 0.
        assertEquals(1, q.holdAll(log))
        assertEquals(0, q.holdAll(log))
        add("b"); add("c")
        // now reaches 1,010,002: b (added at 1,000,001) is 10,001 ms old, past the 10,000 ms
        // window, and is held; c (1,000,002) is exactly 10,000 ms old and still printed. Both
        // remaining jobs then show auto false.
        now += 10_000 - 1
        assertEquals(PrintQueue.PrintResult(1, 0, 2), q.printAutomatic(printer, log))
        assertEquals(listOf("c"), printer.got)
        assertEquals(listOf("ok", "held", "held"), log.snapshot().map { it.result })
        assertEquals(listOf(false, false), q.jobs().map { it.auto })
        // A staff print takes the held jobs oldest first, a then b.
        assertEquals(PrintQueue.PrintResult(2, 0, 0), q.print(printer, log))
        assertEquals(listOf("c", "a", "b"), printer.got)
        // The enqueue counts as one failed attempt, so b's entry reports 1.
        assertEquals("printed by staff after 1 failed attempt(s)", log.snapshot()[0].detail)
    }

    @Test fun expiresOldJobsAndStopsAtFirstFailure() {
        add("old")
        // "old" was added at 1,000,000; at 1,100,001 it is 100,001 ms old, past the 100,000 ms
        // limit, and expires. 100,000 ms in whole hours is 0, hence "0 h".
        now += 100_000
        add("a"); add("b")
        printer.result = WriteResult.Failed(PrintFailure.WRITE_FAILED, "x")
        // The pass stops at a's failure: a is tried once more and b is left untouched, so a has 2
        // attempts with write-failed and b keeps 1 with no-printer.
        assertEquals(PrintQueue.PrintResult(0, 1, 2, "write-failed"), q.print(printer, log))
        assertEquals(listOf("a"), printer.got)
        assertEquals(JobLog.Entry(now, null, "old", "expired", "waiting receipt older than 0 h, not printed"), log.snapshot()[0])
        assertEquals(listOf(2 to "write-failed", 1 to "no-printer"), q.jobs().map { it.attempts to it.lastError })
    }

    @Test fun dropsUnreadableFiles() {
        add("a")
        // A job file whose content is not readable is skipped by jobs() and deleted.
        val bad = File(tmp.root, "0000000000000-bad.job").apply { writeText("{") }
        assertEquals(listOf("a"), q.jobs().map { it.reference })
        assertEquals(false, bad.exists())
    }
}
