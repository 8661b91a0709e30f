/*
 * Stores the kiosk's settings in one private SharedPreferences file with no in-memory cache, so
 * every getter reads its key again and every setter commits its own asynchronous apply(). Getters
 * fall back to fixed defaults for keys that are missing, and several string setters trim their
 * input. The derived values (allowed origins and the pause state) are recomputed from stored
 * values on each access. buildPrinter turns the current connection settings into a printer client,
 * and apply/toProfile copy settings to and from a Profile.
 */
package com.evvovik.kiosk.config

import android.content.Context
import com.evvovik.kiosk.printer.AndroidBluetoothLink
import com.evvovik.kiosk.printer.BluetoothPrinter
import com.evvovik.kiosk.printer.NetworkPrinter
import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.printer.UsbPrinter
import com.evvovik.kiosk.ui.Palette

/**
 * SharedPreferences-backed app configuration: which page to show, which origins it may
 * use, and how to reach the printer.
 */
class KioskConfig(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Unset reads as an empty string, so callers must handle a blank URL.
     */
    var kioskUrl: String
        get() = prefs.getString(KEY_KIOSK_URL, "")!!
        set(v) = prefs.edit().putString(KEY_KIOSK_URL, v.trim()).apply()

    var kioskEnabled: Boolean
        get() = prefs.getBoolean(KEY_KIOSK_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_KIOSK_ENABLED, v).apply()

    /** Extra allowed origins besides the KioskUrl's own origin. */
    var extraOrigins: List<String>
        get() = prefs.getString(KEY_EXTRA_ORIGINS, "")!!
            .lines().map { it.trim() }.filter { it.isNotEmpty() }
        set(v) = prefs.edit().putString(KEY_EXTRA_ORIGINS, v.joinToString("\n")).apply()

    /**
     * Stored as the enum's name, so renaming a PrinterConnection constant makes old stored values
     * fall back.
     */
    var connection: PrinterConnection
        get() = runCatching {
            // A missing key throws at !! and an unknown name throws in valueOf; runCatching
            // catches both, so a stored "SERIAL", for example, reads as USB.
            PrinterConnection.valueOf(prefs.getString(KEY_CONNECTION, null)!!)
        }.getOrDefault(PrinterConnection.USB) // a missing or bad value falls back to USB
        set(v) = prefs.edit().putString(KEY_CONNECTION, v.name).apply()

    var networkHost: String
        get() = prefs.getString(KEY_HOST, "")!!
        set(v) = prefs.edit().putString(KEY_HOST, v.trim()).apply()

    /**
     * Unset reads as 9100, which is separate from the SERVICE_PORT constant even though the two
     * values match.
     */
    var networkPort: Int
        get() = prefs.getInt(KEY_PORT, 9100)
        set(v) = prefs.edit().putInt(KEY_PORT, v).apply()

    var bluetoothAddress: String
        get() = prefs.getString(KEY_BT_ADDRESS, "")!!
        set(v) = prefs.edit().putString(KEY_BT_ADDRESS, v.trim()).apply()

    var bluetoothName: String
        get() = prefs.getString(KEY_BT_NAME, "")!!
        set(v) = prefs.edit().putString(KEY_BT_NAME, v.trim()).apply()

    /** Printhead width in dots. Defaults to 576. */
    var paperWidthDots: Int
        get() = prefs.getInt(KEY_PAPER_DOTS, 576)
        set(v) = prefs.edit().putInt(KEY_PAPER_DOTS, v).apply()

    /** Staff PIN, stored salted+hashed, or null if unset. */
    var staffPin: StaffPin.Hashed?
        get() {
            // The PIN counts as set only when both salt and hash are present; assigning null
            // writes null for both, which removes both keys.
            val salt = prefs.getString(KEY_PIN_SALT, null)
            val hash = prefs.getString(KEY_PIN_HASH, null)
            return if (salt == null || hash == null) null else StaffPin.Hashed(salt, hash)
        }
        set(v) = prefs.edit()
            .putString(KEY_PIN_SALT, v?.saltHex)
            .putString(KEY_PIN_HASH, v?.hashHex)
            .apply()

    /** Epoch-ms until which the app is paused (0 = not paused). */
    var pausedUntil: Long
        get() = prefs.getLong(KEY_PAUSED_UNTIL, 0)
        set(v) = prefs.edit().putLong(KEY_PAUSED_UNTIL, v).apply()

    /**
     * Reads the wall clock on every access, so changing the device time moves the end of the
     * pause; the default of 0 always reads as not paused.
     */
    val isPaused: Boolean get() = System.currentTimeMillis() < pausedUntil

    /** Accent / background colours, or null when unset. */
    var colorAccent: Int?
        get() = prefs.getString(KEY_COLOR_ACCENT, null)?.let { Palette.parse(it) }
        set(v) = prefs.edit().putString(KEY_COLOR_ACCENT, v?.let { Palette.format(it) }).apply()

    /**
     * Stored as a string in Palette.format's form and read back through Palette.parse; null clears
     * the key.
     */
    var colorBackground: Int?
        get() = prefs.getString(KEY_COLOR_BACKGROUND, null)?.let { Palette.parse(it) }
        set(v) = prefs.edit().putString(KEY_COLOR_BACKGROUND, v?.let { Palette.format(it) }).apply()

    /** Derived allowed origins: the KioskUrl's origin plus the extra list. */
    val allowedOrigins: Set<String>
        get() = (listOf(kioskUrl) + extraOrigins).mapNotNull { UrlPolicy.originOf(it) }.toSet()

    /** Builds a fresh printer client for the current connection settings. */
    fun buildPrinter(context: Context): Printer = when (connection) {
        // USB gets the application context, while Bluetooth gets the context exactly as passed in.
        PrinterConnection.USB -> UsbPrinter(context.applicationContext)
        // Every call builds a new client from the address, host and port stored at that moment.
        PrinterConnection.BLUETOOTH -> BluetoothPrinter(bluetoothAddress, AndroidBluetoothLink(context))
        PrinterConnection.NETWORK -> NetworkPrinter(networkHost, networkPort)
    }

    /** Applies a [Profile] over the local settings. */
    fun apply(p: Profile) {
        // Each assignment is a separate edit, so a reader can see a partly applied profile;
        // kioskEnabled, pausedUntil and the PIN are left untouched.
        kioskUrl = p.kioskUrl
        extraOrigins = p.extraOrigins
        connection = p.connection
        networkHost = p.networkHost
        networkPort = p.networkPort
        paperWidthDots = p.paperWidthDots
        bluetoothAddress = p.bluetoothAddress
        bluetoothName = p.bluetoothName
        colorAccent = p.colorAccent
        colorBackground = p.colorBackground
    }

    /** Snapshot of the current settings as a [Profile] (PIN excluded). */
    fun toProfile() = Profile(
        kioskUrl, extraOrigins, connection, networkHost, networkPort, paperWidthDots,
        bluetoothAddress, bluetoothName, colorAccent, colorBackground,
    )

    /**
     * The key strings are the stored identity of each setting, so renaming one makes the app lose
     * that saved value.
     */
    companion object {
        const val SERVICE_PORT = 9100
        const val PREFS = "settings"
        const val KEY_KIOSK_URL = "kiosk_url"
        const val KEY_KIOSK_ENABLED = "kiosk_enabled"
        const val KEY_EXTRA_ORIGINS = "extra_origins"
        const val KEY_CONNECTION = "connection"
        const val KEY_HOST = "network_host"
        const val KEY_PORT = "network_port"
        const val KEY_BT_ADDRESS = "bluetooth_address"
        const val KEY_BT_NAME = "bluetooth_name"
        const val KEY_PAPER_DOTS = "paper_width_dots"
        const val KEY_PIN_SALT = "pin_salt"
        const val KEY_PIN_HASH = "pin_hash"
        const val KEY_PAUSED_UNTIL = "paused_until"
        const val KEY_COLOR_ACCENT = "color_accent"
        const val KEY_COLOR_BACKGROUND = "color_background"
    }
}
