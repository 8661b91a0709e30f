package com.evvovik.kiosk.printer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * [BluetoothPrinter.Link] over the system's Bluetooth adapter: the paired list, the adapter state
 * and RFCOMM serial-port sockets.
 */
class AndroidBluetoothLink(context: Context) : BluetoothPrinter.Link {

    /** The application context, so an Activity passed in is not held on to. */
    private val context = context.applicationContext
    /** Null on a device without Bluetooth. */
    private val adapter: BluetoothAdapter? =
        this.context.getSystemService(BluetoothManager::class.java)?.adapter

    /** A paired device as shown in the picker; [isPrinter] when its class is imaging/printer. */
    data class Paired(val address: String, val name: String, val isPrinter: Boolean)

    override fun hasPermission(): Boolean =
        // BLUETOOTH_CONNECT is a runtime permission from Android 12 (API 31) on only.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** The bonded devices; empty without an adapter or the permission. The name falls back to the
     *  address. */
    @SuppressLint("MissingPermission")
    fun paired(): List<Paired> {
        val adapter = adapter ?: return emptyList()
        if (!hasPermission()) return emptyList()
        // bondedDevices may be null on error.
        return adapter.bondedDevices.orEmpty().map { device ->
            Paired(
                device.address,
                device.name ?: device.address,
                device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING,
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun availability(address: String): BluetoothPrinter.Availability {
        val adapter = adapter ?: return BluetoothPrinter.Availability.NO_ADAPTER
        return when {
            !adapter.isEnabled -> BluetoothPrinter.Availability.OFF
            adapter.bondedDevices.orEmpty().none { it.address == address } ->
                BluetoothPrinter.Availability.NOT_PAIRED
            else -> BluetoothPrinter.Availability.READY
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(address: String): OutputStream {
        val adapter = adapter ?: throw IOException("no Bluetooth adapter")
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP)
        return try {
            socket.connect()
            SocketStream(socket)
        } catch (e: IOException) {
            try { socket.close() } catch (_: IOException) { /* already broken */ }
            throw e
        }
    }

    /** The socket's output stream; closing it closes the socket too. */
    private class SocketStream(private val socket: BluetoothSocket) : OutputStream() {
        private val out = socket.outputStream

        override fun write(b: Int) = out.write(b)

        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

        override fun flush() = out.flush()

        override fun close() {
            try { out.close() } finally { socket.close() }
        }
    }

    companion object {
        /** The serial-port profile (SPP) service UUID. */
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
