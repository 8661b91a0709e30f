package com.evvovik.kiosk.printer

import java.io.IOException
import java.io.OutputStream

/**
 * Bluetooth ESC/POS printer - a raw byte sink to a paired device over an RFCOMM serial-port (SPP)
 * connection. The Android calls sit behind [Link], so this class holds only the job logic.
 */
class BluetoothPrinter(
    /** MAC address of the paired printer, as AA:BB:CC:DD:EE:FF. */
    private val address: String,
    private val link: Link,
) : Printer {

    /** Whether the adapter is there and on, and whether the printer is paired with it. */
    enum class Availability { NO_ADAPTER, OFF, NOT_PAIRED, READY }

    /** The system's Bluetooth, kept out of this class. */
    interface Link {
        /** True when the app may talk to paired devices (BLUETOOTH_CONNECT from Android 12 on). */
        fun hasPermission(): Boolean

        /** The adapter's state and whether [address] is paired. Needs [hasPermission]. */
        fun availability(address: String): Availability

        /**
         * Opens a connected serial-port stream to the paired device at [address]; closing the
         * stream closes the connection. Throws IOException when the device can't be reached.
         */
        fun connect(address: String): OutputStream
    }

    /**
     * Serializes jobs so two writers never interleave bytes on the same printer; status() takes no
     * lock.
     */
    private val lock = Any()

    override fun write(bytes: ByteArray): WriteResult = synchronized(lock) {
        // A blank address never reaches the adapter and is reported like an absent printer.
        if (address.isBlank()) {
            return WriteResult.Failed(PrintFailure.NO_PRINTER, "no printer address configured")
        }
        // Checked first: the paired list can't be read without the permission.
        if (!link.hasPermission()) {
            return WriteResult.Failed(PrintFailure.NO_PERMISSION, "Bluetooth permission not granted")
        }
        val problem = when (link.availability(address)) {
            Availability.NO_ADAPTER -> "no Bluetooth adapter"
            Availability.OFF -> "Bluetooth is off"
            Availability.NOT_PAIRED -> "$address is not paired"
            Availability.READY -> null
        }
        if (problem != null) return WriteResult.Failed(PrintFailure.NO_PRINTER, problem)
        val out = try {
            link.connect(address)
        } catch (e: IOException) {
            // Paired but not reachable (switched off, out of range): absent rather than broken.
            return WriteResult.Failed(PrintFailure.NO_PRINTER, "connect $address: ${e.message}")
        }
        try {
            out.write(bytes)     // the whole job in one write
            out.flush()
            WriteResult.Ok
        } catch (e: IOException) {
            WriteResult.Failed(PrintFailure.WRITE_FAILED, "write $address: ${e.message}")
        } finally {
            // The connection is held for one job only.
            try { out.close() } catch (_: IOException) { /* already broken */ }
        }
    }

    override fun status(): PrinterStatus = PrinterStatus(
        // Without the permission the paired list can't be read, so the printer counts as absent.
        connected = link.hasPermission() && link.availability(address) == Availability.READY,
        info = mapOf("type" to "bluetooth", "address" to address),
    )

    companion object {
        private val ADDRESS = Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")

        /** [text] as an upper-case AA:BB:CC:DD:EE:FF address ('-' accepted as separator), or null
         *  when it is not one. */
        fun normalizeAddress(text: String): String? =
            text.trim().replace('-', ':').uppercase().takeIf { ADDRESS.matches(it) }
    }
}
