package com.evvovik.kiosk

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A network printer for tests: listens on 127.0.0.1 and keeps every byte that it receives. */
class PrinterSocket : Closeable {
    /**
     * Port 0 picks a free port, and binding to loopback keeps the socket off the network.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val bytes = ByteArrayOutputStream()
    val port: Int get() = server.localPort

    private val acceptor = thread(isDaemon = true) {
        runCatching {
            // Each connection is read to end of stream, so its bytes appear only after the client
            // closes. The loop ends when accept() throws after close(), which runCatching
            // swallows.
            while (true) server.accept().use { s -> s.getInputStream().readBytes().let { synchronized(bytes) { bytes.write(it) } } }
        }
    }

    /**
     * Returns a copy taken under the lock, because the acceptor thread may still be writing.
     */
    fun received(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    /** Waits for the accept thread too: a blocked accept() can still take a connection until it returns. */
    override fun close() {
        server.close()
        acceptor.join(5_000)
    }
}

/** A USB device with one interface of class [cls] that has a bulk OUT endpoint. */
fun usbDevice(name: String, cls: Int): UsbDevice {
    val iface = UsbInterface(0, 0, null, cls, 0, 0)
    // Endpoint address 0x01 has the direction bit clear, so it is an OUT endpoint; bulk transfer
    // with a 64-byte max packet.
    iface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val conf = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(iface)) }
    return UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, null, null, "1", arrayOf(conf), null,
        false, false, false, false, false).build(IUsbSerialReader.Default())
}

/** Runs the main looper until [done] holds (work on other threads posts back to it), for at most 10 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Throws IllegalStateException after 10 s rather than hanging the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeping gives the other threads time to finish and post back.
        Thread.sleep(20)
    }
}

/** Starts the print service as Android would; destroy() it at the end of the test. */
fun startPrintService(): ServiceController<PrintService> {
    val app = RuntimeEnvironment.getApplication()
    return Robolectric.buildService(PrintService::class.java, Intent(app, PrintService::class.java)).create().startCommand(0, 1)
}

/** One request to the running service on 127.0.0.1:9100: the status and the body. */
fun http(method: String, path: String, body: String? = null, origin: String? = null): Pair<Int, String> {
    // The port is fixed at 9100, so the print service must already be running.
    val c = URL("http://127.0.0.1:9100$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    origin?.let { c.setRequestProperty("Origin", it) }
    body?.let {
        c.doOutput = true
        c.outputStream.use { out -> out.write(it.toByteArray()) }
    }
    val code = c.responseCode
    // Codes of 400 and above are read from errorStream, which may be null; then the body is "".
    return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: "")
}
