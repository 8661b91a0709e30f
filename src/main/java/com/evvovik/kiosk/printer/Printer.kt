package com.evvovik.kiosk.printer

/**
 * A raw ESC/POS byte sink: takes a complete, final byte stream assembled by the caller and
 * transports it.
 */
interface Printer {
    /** Send the whole job. Blocking. */
    fun write(bytes: ByteArray): WriteResult

    /** Cheap reachability/health check. */
    fun status(): PrinterStatus

    /** Release any held connection/handle. */
    fun close() {}
}
