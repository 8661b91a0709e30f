/*
 * Exercises NetworkPrinter against a local PrinterSocket and UsbPrinter against Robolectric's
 * UsbManager shadow, with the Sink shadow catching the bytes of every USB bulk transfer. Each test
 * changes what is reachable step by step (socket open, then closed; a non-printer device, then a
 * printer without permission, then with it) and checks the failure kind from write and
 * status().connected after each step. Sink.sent lives in a companion object, so one buffer is
 * shared by every Sink instance and is not cleared here.
 */
package com.evvovik.kiosk.printer

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import com.evvovik.kiosk.PrinterSocket
import com.evvovik.kiosk.idleUntil
import com.evvovik.kiosk.usbDevice
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Network and USB printers: delivery, the failure of each missing piece, and status(). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintersTest.Sink::class])
class PrintersTest {
    private val bytes = "\u001b@Tea 2.50\n".toByteArray()

    /**
     * Casts to Failed, so an unexpected Ok ends the test with a ClassCastException.
     */
    private fun failure(r: WriteResult) = (r as WriteResult.Failed).failure

    /** Keeps every byte sent by bulk transfer. */
    @Implements(UsbDeviceConnection::class)
    class Sink : ShadowUsbDeviceConnection() {
        /**
         * Returning len reports every requested byte as transferred, and the slice from off of
         * length len is appended to sent.
         */
        @Implementation
        override fun bulkTransfer(e: UsbEndpoint?, b: ByteArray, off: Int, len: Int, t: Int) = len.also { sent.write(b, off, len) }

        companion object { val sent = ByteArrayOutputStream() }
    }

    @Test
    fun network() {
        // The printer points at the listening socket's port on loopback; use closes the socket
        // when the block ends.
        val socket = PrinterSocket()
        val p = NetworkPrinter("127.0.0.1", socket.port)
        socket.use {
            assertTrue(p.status().connected)
            assertEquals(WriteResult.Ok, p.write(bytes))
            // Waits until the listener has taken in some bytes before comparing them with what was
            // written.
            idleUntil { it.received().isNotEmpty() }
            assertArrayEquals(bytes, it.received())
        }
        // Once the socket is closed, write fails with NO_PRINTER and status() reports not
        // connected.
        assertEquals(PrintFailure.NO_PRINTER, failure(p.write(bytes)))
        assertFalse(p.status().connected)
        // An empty host also gives NO_PRINTER rather than an exception.
        assertEquals(PrintFailure.NO_PRINTER, failure(NetworkPrinter("", 9100).write(bytes)))
    }

    @Test
    fun usb() {
        val app = RuntimeEnvironment.getApplication()
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val p = UsbPrinter(app)
        // A HID-class device, even with permission, is not taken as a printer, so write finds no
        // printer.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/001", UsbConstants.USB_CLASS_HID), true)
        assertEquals(PrintFailure.NO_PRINTER, failure(p.write(bytes)))
        assertFalse(p.status().connected)
        val printer = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
        // A printer-class device without permission gives NO_PERMISSION and still counts as
        // disconnected.
        usb.addOrUpdateUsbDevice(printer, false)
        assertEquals(PrintFailure.NO_PERMISSION, failure(p.write(bytes)))
        assertFalse(p.status().connected)
        // Updating the same device with permission granted makes it connected, and write succeeds
        // with every byte reaching Sink.
        usb.addOrUpdateUsbDevice(printer, true)
        assertTrue(p.status().connected)
        assertEquals(WriteResult.Ok, p.write(bytes))
        assertArrayEquals(bytes, Sink.sent.toByteArray())
    }
}
