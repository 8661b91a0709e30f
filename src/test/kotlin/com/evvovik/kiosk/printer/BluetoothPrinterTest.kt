/*
 * Builds a BluetoothPrinter the way the app does, from a KioskConfig set to Bluetooth with a fixed
 * address, and drives it through Robolectric shadows of the permission, the adapter and its bonded
 * devices. Each check first changes the shadowed state, then builds a new printer and compares the
 * whole WriteResult, so both the failure kind and the exact detail text are fixed by these tests.
 * Delivered bytes are read back from the shadow socket's output sink.
 */
package com.evvovik.kiosk.printer

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothManager
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.PrinterConnection
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

/** Bluetooth printer from the saved setup: delivery to the paired device, each refusal, address parsing. */
@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val addr = "AA:BB:CC:DD:EE:FF"
    /**
     * ESC @ followed by one short text line; the content only has to come back unchanged.
     */
    private val bytes = "\u001b@Tea 2.50\n".toByteArray()

    /**
     * Each call goes through buildPrinter on newly written config, so every check works on a fresh
     * printer over the current shadow state.
     */
    private fun printer() = KioskConfig(app).apply {
        connection = PrinterConnection.BLUETOOTH; bluetoothAddress = addr
    }.buildPrinter(app)

    private fun adapter() = app.getSystemService(BluetoothManager::class.java).adapter

    /**
     * Compares the full Failed value, so a change to the detail wording fails the test as surely
     * as a wrong failure kind.
     */
    private fun fails(failure: PrintFailure, detail: String) =
        assertEquals(WriteResult.Failed(failure, detail), printer().write(bytes))

    @Test
    fun printsToPairedDevice() {
        // Printing needs all three: the permission, an enabled adapter and a bond with the
        // configured address.
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        shadowOf(adapter()).setEnabled(true)
        val device = adapter().getRemoteDevice(addr)
        shadowOf(adapter()).setBondedDevices(setOf(device))
        val p = printer()
        assertTrue(p.status().connected)
        assertEquals(WriteResult.Ok, p.write(bytes))
        // The shadow RFCOMM socket of the bonded device keeps what was written in its output sink,
        // which must equal the bytes sent.
        assertArrayEquals(bytes, shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink.readBytes())
    }

    @Test
    fun refusals() {
        // Refusals checked in turn: no permission gives NO_PERMISSION; permission with the adapter
        // off gives "Bluetooth is off"; adapter on but the address not bonded gives "<address> is
        // not paired", and status() is then not connected.
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        fails(PrintFailure.NO_PERMISSION, "Bluetooth permission not granted")
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        shadowOf(adapter()).setEnabled(false)
        fails(PrintFailure.NO_PRINTER, "Bluetooth is off")
        shadowOf(adapter()).setEnabled(true)
        fails(PrintFailure.NO_PRINTER, "$addr is not paired")
        assertFalse(printer().status().connected)
    }

    @Test
    fun noAdapter() {
        // With Bluetooth reported as unsupported there is no adapter, so even with the permission
        // granted the result is NO_PRINTER.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        fails(PrintFailure.NO_PRINTER, "no Bluetooth adapter")
    }

    @Test
    fun normalizesAddress() {
        // Surrounding spaces are trimmed, letters upper-cased and dashes turned into colons: "
        // aa-bb-cc-dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF".
        assertEquals(addr, BluetoothPrinter.normalizeAddress(" aa-bb-cc-dd-ee-ff "))
        // Five groups, a non-hex letter, spaces as separators and plain text each give null.
        listOf("AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE:FG", "AA BB CC DD EE FF", "printer").forEach {
            // The input is passed as the assertion message, so a failing case names itself.
            assertNull(it, BluetoothPrinter.normalizeAddress(it))
        }
    }
}
