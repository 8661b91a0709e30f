package com.evvovik.kiosk.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * Native USB ESC/POS printer - the bytes are handed to Android's USB host stack and written to
 * the printer's USB endpoint directly, zero vendor SDK. Transport-wise this is just another
 * byte sink behind [Printer].
 *
 * Discovery is CLASS-based: any attached device exposing a Printer (7) or vendor-specific (255)
 * interface with a bulk OUT endpoint qualifies, so no vendor/product IDs are hardcoded. The
 * first matching device is used.
 */
class UsbPrinter(private val context: Context) : Printer {

    private val usb = context.getSystemService(UsbManager::class.java)
    private val lock = Any()
    /**
     * Cached across jobs and guarded by lock; null means nothing is open.
     */
    private var open: OpenPrinter? = null

    /** A USB device selected for printing, with the interface + bulk OUT endpoint to write to. */
    private class Target(val device: UsbDevice, val iface: UsbInterface, val endpoint: UsbEndpoint)

    /** A device we currently hold open: connection + claimed interface + its bulk OUT endpoint. */
    private class OpenPrinter(
        val device: UsbDevice,
        val connection: UsbDeviceConnection,
        val iface: UsbInterface,
        val endpoint: UsbEndpoint,
    )

    override fun write(bytes: ByteArray): WriteResult = synchronized(lock) {
        val target = findTarget() ?: run {
            // The printer is gone, so any cached connection to it is released.
            closeLocked()
            return@synchronized WriteResult.Failed(PrintFailure.NO_PRINTER, "no USB printer attached")
        }
        // Checked on every job because permission can be missing for a newly attached device.
        if (!usb.hasPermission(target.device)) {
            // requestPermission() shows the system dialog; the caller retries after it's granted.
            return@synchronized WriteResult.Failed(
                PrintFailure.NO_PERMISSION,
                "USB permission not granted for ${target.device.deviceName}",
            )
        }
        // Reuses the cached session when the same device is still selected.
        val op = openLocked(target) ?: return@synchronized WriteResult.Failed(
            PrintFailure.WRITE_FAILED, "could not open ${target.device.deviceName}")
        var offset = 0
        while (offset < bytes.size) {
            // Write in chunks; keep going until the whole job is out.
            val len = minOf(CHUNK, bytes.size - offset)
            val transferred =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // API 28+: in-place bulk write at an offset - no intermediate copy.
                    op.connection.bulkTransfer(op.endpoint, bytes, offset, len, TIMEOUT_MS)
                } else {
                    // Older APIs have no offset overload, so each chunk is copied into its own
                    // array.
                    op.connection.bulkTransfer(
                        op.endpoint, bytes.copyOfRange(offset, offset + len), len, TIMEOUT_MS)
                }
            // A negative return (error) also lands here; bytes already sent are not retracted, so
            // a partial job may have printed.
            if (transferred != len) {
                // Short write / timeout / error - drop the session so the next job reconnects.
                closeLocked()
                return@synchronized WriteResult.Failed(PrintFailure.WRITE_FAILED,
                    "short write: $transferred of $len bytes at offset $offset")
            }
            offset += len
        }
        WriteResult.Ok
    }

    /** Pre-grant flow: shows the system permission dialog (no-op if already granted). Returns
     *  true when permission is already in hand; false when the dialog was fired (retry after). */
    fun requestPermission(): Boolean {
        // With no device attached, this returns false just as when the dialog was shown.
        val target = findTarget() ?: return false
        if (usb.hasPermission(target.device)) return true
        // Android 12+ requires an explicit mutability flag; mutable lets the USB service fill in
        // the intent extras.
        val sdkFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE else 0
        val intent = PendingIntent.getBroadcast(context, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), sdkFlags)
        usb.requestPermission(target.device, intent)
        return false
    }

    override fun status(): PrinterStatus {
        val target = findTarget() ?: return PrinterStatus(
            false, mapOf("type" to "usb"))
        val hasPermission = usb.hasPermission(target.device)
        return PrinterStatus(hasPermission, mapOf(
            "type" to "usb",
            "vendorId" to target.device.vendorId,
            "productId" to target.device.productId,
            "permission" to hasPermission,
        ))
    }

    /**
     * Locks so that closing never races a write that is using the cached connection.
     */
    override fun close() = synchronized(lock) { closeLocked() }

    /** Opens the printer, caching the connection across jobs. Re-opens only when the selected
     *  device changed. */
    private fun openLocked(target: Target): OpenPrinter? {
        open?.let { cached ->
            if (cached.device.deviceName == target.device.deviceName) return cached
            closeLocked() // a different printer was selected
        }
        val connection = usb.openDevice(target.device) ?: return null
        // force=true detaches any kernel driver bound to the interface.
        if (!connection.claimInterface(target.iface, true)) {
            connection.close()
            return null
        }
        return OpenPrinter(target.device, connection, target.iface, target.endpoint).also { open = it }
    }

    private fun closeLocked() {
        open?.let {
            // Release can throw if the device was unplugged; the connection is still closed
            // afterwards.
            try { it.connection.releaseInterface(it.iface) } catch (_: Exception) { /* already gone */ }
            it.connection.close()
        }
        open = null
    }

    /** First attached device with a Printer (7) or vendor-specific (255) interface that carries
     *  a bulk OUT endpoint - class-based, no vendor IDs hardcoded. The Printer class is tried on
     *  every device before vendor-specific is considered. */
    private fun findTarget(): Target? {
        val devices = usb.deviceList.values
        // The class order is the outer loop, so a Printer-class interface on any device beats a
        // vendor-specific one on an earlier device.
        val classes = sequenceOf(UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_CLASS_VENDOR_SPEC)
        return classes.firstNotNullOfOrNull { wantedClass ->
            devices.firstNotNullOfOrNull { device ->
                (0 until device.interfaceCount).firstNotNullOfOrNull { index ->
                    val iface = device.getInterface(index)
                    if (iface.interfaceClass != wantedClass) null
                    else bulkOut(iface)?.let { Target(device, iface, it) }
                }
            }
        }
    }

    /** The interface's bulk OUT endpoint, or null if it has none (not a printer interface). */
    private fun bulkOut(iface: UsbInterface): UsbEndpoint? =
        (0 until iface.endpointCount).map { iface.getEndpoint(it) }.firstOrNull {
            it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
        }

    companion object {
        /** Action of the permission PendingIntent. */
        const val ACTION_USB_PERMISSION = "com.evvovik.kiosk.USB_PERMISSION"
        /** bulkTransfer chunk size. */
        private const val CHUNK = 4096
        /** Per-chunk timeout (ms). */
        private const val TIMEOUT_MS = 5000
    }
}
