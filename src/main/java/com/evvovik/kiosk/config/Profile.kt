package com.evvovik.kiosk.config

import com.evvovik.kiosk.printer.BluetoothPrinter
import com.evvovik.kiosk.ui.Palette
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A kiosk's setup profile: the kiosk website, any extra allowed origins and how the receipt
 * printer is reached. Read from the setup-code JSON by [parse] and written back by [toJson].
 *
 * Anything that would let the WebView reach a non-secure website is rejected while parsing.
 */
data class Profile(
    /** The kiosk's start address; must pass the https check. */
    val kioskUrl: String,
    /** Extra origins the kiosk may load, beyond the kiosk system's own. */
    val extraOrigins: List<String> = emptyList(),
    val connection: PrinterConnection = PrinterConnection.USB,
    val networkHost: String = "",
    val networkPort: Int = 9100,
    val paperWidthDots: Int = 576,
    /** MAC address of the Bluetooth printer, kept only when [connection] is Bluetooth. */
    val bluetoothAddress: String = "",
    /** The Bluetooth printer's name. */
    val bluetoothName: String = "",
    /**
     * Accent / background colour as an int, or null when the setup code sets none.
     */
    val colorAccent: Int? = null,
    val colorBackground: Int? = null
) {
    /** Re-serialise the profile, in the same wire shape [parse] reads. */
    fun toJson(): String = buildJsonObject {
        put("kioskUrl", kioskUrl)
        // An empty list is left out, and parse reads an absent key as empty, so both shapes
        // round-trip to the same profile.
        if (extraOrigins.isNotEmpty()) {
            putJsonArray("allowedOrigins") { extraOrigins.forEach { add(it) } }
        }
        putJsonObject("printer") {
            put("connection", connection.name.lowercase())
            // Host and port are written only for a network printer; for any other connection,
            // parse falls back to an empty host and port 9100.
            if (connection == PrinterConnection.NETWORK) {
                put("host", networkHost)
                put("port", networkPort)
            }
            if (connection == PrinterConnection.BLUETOOTH) {
                put("address", bluetoothAddress)
                if (bluetoothName.isNotEmpty()) put("name", bluetoothName)
            }
            put("paperWidthDots", paperWidthDots)
        }
        // The colors object appears only when at least one colour is set; parse treats a missing
        // object as no colours.
        if (colorAccent != null || colorBackground != null) {
            putJsonObject("colors") {
                colorAccent?.let { put("accent", Palette.format(it)) }
                colorBackground?.let { put("background", Palette.format(it)) }
            }
        }
    }.toString()

    companion object {
        val PAPER_WIDTHS = setOf(576, 512, 384)

        /** @throws IllegalArgumentException when the setup code is invalid, with a readable message. */
        fun parse(text: String): Profile {
            val root = try {
                // Leading and trailing whitespace is trimmed before parsing; every parse failure
                // becomes one readable message instead of the library's exception.
                Json.parseToJsonElement(text.trim())
            } catch (e: Exception) {
                throw IllegalArgumentException("Setup code is not valid JSON")
            }
            val obj = root as? JsonObject ?: throw IllegalArgumentException("Setup code must be a JSON object")

            // The untrimmed value is validated but the trimmed value is stored; validateKioskUrl
            // must accept the surrounding spaces for this order to work.
            val kioskUrl = obj.str("kioskUrl")?.also { validateKioskUrl(it) }
                ?: throw IllegalArgumentException("kioskUrl is missing")

            // An absent allowedOrigins means no extra origins; a present value that is not a list
            // of strings rejects the whole code.
            val extraOrigins = (obj["allowedOrigins"] ?: JsonArray(emptyList())).let { el ->
                val arr = el as? JsonArray
                    ?: throw IllegalArgumentException("allowedOrigins must be a list of website addresses")
                arr.map { item ->
                    val raw = (item as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?: throw IllegalArgumentException("allowedOrigins must be a list of website addresses")
                    // Each entry is stored as its reduced origin, so any path or query in the
                    // setup code is dropped.
                    validateOrigin(raw)
                }
            }

            // A missing printer entry, or one that is not an object, is treated as an empty
            // object, so every printer setting takes its default and the connection becomes USB.
            val printer = (obj["printer"] as? JsonObject) ?: JsonObject(emptyMap())
            val connection = when (printer.str("connection")) {
                null, "usb" -> PrinterConnection.USB
                "network" -> PrinterConnection.NETWORK
                "bluetooth" -> PrinterConnection.BLUETOOTH
                else -> throw IllegalArgumentException("printer.connection must be \"usb\", \"network\" or \"bluetooth\"")
            }
            val host = printer.str("host").orEmpty()
            // isBlank also rejects a host made only of spaces; the stored host is trimmed.
            if (connection == PrinterConnection.NETWORK && host.isBlank()) {
                throw IllegalArgumentException("printer.host is required for a network printer")
            }
            // The address is normalised and validated whenever it is present, even for a USB or
            // network printer, so a bad address rejects the code although it is later dropped.
            val bluetoothAddress = printer.str("address")?.let {
                BluetoothPrinter.normalizeAddress(it)
                    ?: throw IllegalArgumentException("printer.address must be a Bluetooth address like AA:BB:CC:DD:EE:FF")
            }.orEmpty()
            if (connection == PrinterConnection.BLUETOOTH && bluetoothAddress.isEmpty()) {
                throw IllegalArgumentException("printer.address is required for a Bluetooth printer")
            }
            // The printer name is optional; trim it and cap its length at 64 characters.
            val bluetoothName = (printer.str("name") ?: "").trim().take(64)
            // intOrNull yields null for a quoted or fractional port, so a value like "9100" in
            // quotes silently falls back to 9100 rather than failing; only an unquoted whole
            // number is range-checked below.
            val port = (printer["port"] as? JsonPrimitive)?.intOrNull ?: 9100
            if (port !in 1..65535) throw IllegalArgumentException("printer.port must be 1-65535")
            // Same rule as the port: a non-integer or quoted width becomes 576, and any other
            // whole number fails the PAPER_WIDTHS check.
            val paperWidth = (printer["paperWidthDots"] as? JsonPrimitive)?.intOrNull ?: 576
            if (paperWidth !in PAPER_WIDTHS) {
                throw IllegalArgumentException("printer.paperWidthDots must be 576, 512 or 384")
            }

            val colors = (obj["colors"] as? JsonObject) ?: JsonObject(emptyMap())
            return Profile(
                kioskUrl = kioskUrl.trim(),
                extraOrigins = extraOrigins,
                connection = connection,
                networkHost = host.trim(),
                networkPort = port,
                paperWidthDots = paperWidth,
                bluetoothAddress = if (connection == PrinterConnection.BLUETOOTH) bluetoothAddress else "",
                bluetoothName = if (connection == PrinterConnection.BLUETOOTH) bluetoothName else "",
                colorAccent = parseColor(colors, "accent"),
                colorBackground = parseColor(colors, "background")
            )
        }

        // A colour entry is optional, but if present it must parse — otherwise reject the code
        // rather than silently ignoring it.
        private fun parseColor(colors: JsonObject, key: String): Int? {
            val raw = colors.str(key) ?: return null
            return Palette.parse(raw)
                ?: throw IllegalArgumentException("colors.$key must be a colour like #7E4EF3")
        }

        /**
         * An allowed origin is reduced to its origin by [UrlPolicy.originOf] and must pass
         * [UrlPolicy.isSecureEnough]. Returns the origin.
         */
        fun validateOrigin(url: String): String {
            // originOf returning null means the text had no origin at all; the https rule is
            // checked separately.
            val origin = UrlPolicy.originOf(url) ?: throw IllegalArgumentException("Not a website address: $url")
            if (!UrlPolicy.isSecureEnough(origin)) {
                throw IllegalArgumentException("Must start with https://: $url")
            }
            return origin
        }

        /**
         * The kiosk address must have an origin that passes [UrlPolicy.isSecureEnough].
         */
        fun validateKioskUrl(url: String) {
            val origin = UrlPolicy.originOf(url)
                ?: throw IllegalArgumentException("Kiosk address must start with https://")
            if (!UrlPolicy.isSecureEnough(origin)) {
                throw IllegalArgumentException("Kiosk address must start with https://")
            }
        }

        // A present key whose value is not a JSON string, such as a number, reads as null, as if
        // absent.
        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
