package com.evvovik.kiosk.printer

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Network (LAN/Wi-Fi) ESC/POS printer - a raw byte sink to a host:port.
 */
class NetworkPrinter(
    private val host: String,
    private val port: Int,
    /** Connect timeout when actually printing. */
    private val connectTimeoutMs: Int = 3000,
    /** Full-connect probe timeout for status(). */
    private val probeTimeoutMs: Int = 500,
    /** After sending, wait up to this long for the peer to close. */
    private val closeWaitMs: Int = 2000,
    /** Fixed pause after the job is flushed, before closing the write half. */
    private val settleMs: Long = 200,
) : Printer {

    /**
     * Serializes jobs so two writers never interleave bytes on the same printer; status() takes no
     * lock and may probe while a job is running.
     */
    private val lock = Any()

    override fun write(bytes: ByteArray): WriteResult = synchronized(lock) {
        // A blank host never reaches the network and is reported like an unreachable printer.
        if (host.isBlank()) {
            return WriteResult.Failed(PrintFailure.NO_PRINTER, "no printer address configured")
        }
        val socket = Socket()
        try {
            try {
                // A connect failure is NO_PRINTER rather than WRITE_FAILED, so callers can tell
                // "absent" from "broke mid-job".
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            } catch (e: IOException) {
                // Couldn't reach the printer at all.
                return WriteResult.Failed(PrintFailure.NO_PRINTER, "connect $host:$port: ${e.message}")
            }
            return try {
                // Bounds any blocking read until awaitPeerClose sets its own timeout.
                socket.soTimeout = 5000
                socket.getOutputStream().apply {
                    write(bytes)     // the whole job in one write
                    flush()
                }
                // The pause runs before the write side is closed.
                Thread.sleep(settleMs)
                // TCP half-close: FIN the write side ...
                socket.shutdownOutput()
                // ... then up to closeWaitMs to see the peer close. A timeout means only that we
                // stopped waiting, never that printing failed; the socket is closed in the
                // finally block. Only write/connect failures are errors.
                awaitPeerClose(socket)
                // Ok means the bytes were flushed and the write half was closed; it does not
                // confirm the printer finished printing.
                WriteResult.Ok
            } catch (e: IOException) {
                WriteResult.Failed(PrintFailure.WRITE_FAILED, "write $host:$port: ${e.message}")
            }
        } finally {
            // Runs on every path, including the early connect-failure return, so no socket is
            // leaked.
            try { socket.close() } catch (_: IOException) { /* already broken */ }
        }
    }

    /**
     * Waits up to closeWaitMs (via SO_TIMEOUT on reads) for the peer to close its side. Any
     * data the peer sends in the meantime is consumed and ignored. Timing out is not an error -
     * see the caller comment.
     */
    private fun awaitPeerClose(socket: Socket) {
        socket.soTimeout = closeWaitMs
        val buf = ByteArray(256)
        try {
            val input = socket.getInputStream()
            // A read of -1 is the peer's FIN; with no timeout this loop could block forever on a
            // printer that never closes.
            while (input.read(buf) >= 0) { /* drain until the peer closes */ }
        } catch (_: IOException) {
            // SocketTimeoutException (or a reset) - we gave up waiting, not a failed print.
        }
    }

    override fun status(): PrinterStatus {
        // Short-circuits so a blank host is reported disconnected without opening a socket.
        val reachable = host.isNotBlank() && try {
            // A full connect is the only check; the probe socket is closed at once and nothing is
            // sent.
            Socket().use { it.connect(InetSocketAddress(host, port), probeTimeoutMs) }
            true
        } catch (_: IOException) {
            false
        }
        return PrinterStatus(
            connected = reachable,
            info = mapOf("type" to "network", "host" to host, "port" to port),
        )
    }
}
