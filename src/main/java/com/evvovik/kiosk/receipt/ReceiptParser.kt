/*
 * Validates a JSON receipt body and converts it into a ReceiptPayload, throwing
 * BadPayloadException for anything out of spec. parse checks the root object's type, version and
 * line count, picks a reference, then maps each line element through parseLine. parseLine
 * dispatches on the line's kind and reads fields through a LineView, which wraps one line object
 * and prefixes every error with that line's index. Each accessor returns a checked value or
 * throws, so the first bad field aborts the whole parse, while numeric sizes are clamped to fixed
 * millimetre ranges instead of rejected.
 */
package com.evvovik.kiosk.receipt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import java.util.Base64

/**
 * Validates an inbound JSON payload and turns it into a [ReceiptPayload].
 * Anything out of spec throws [BadPayloadException].
 */
object ReceiptParser {

    /** A plain receipt. */
    const val GENERAL_TYPE = "receipt"

    /** A kiosk order receipt. */
    const val EVVOVIK_KIOSK_TYPE = "kiosk-order-receipt"

    /** Every type the parser accepts. */
    val SUPPORTED_TYPES: Set<String> = setOf(GENERAL_TYPE, EVVOVIK_KIOSK_TYPE)

    /** The only accepted payload version. */
    const val SUPPORTED_VERSION = 1

    /**
     * Caps on lines per receipt, characters per text field, and decoded bytes for image and raw
     * lines (180 KiB and 64 KiB).
     */
    private const val MAX_LINES = 500
    private const val MAX_TEXT = 2000
    private const val MAX_IMAGE_BYTES = 180 * 1024
    private const val MAX_RAW_BYTES = 64 * 1024

    private val json = Json { isLenient = false }

    @Throws(BadPayloadException::class)
    fun parse(body: String): ReceiptPayload {
        val element = try {
            json.parseToJsonElement(body)
        } catch (e: Exception) {
            throw BadPayloadException("invalid JSON")
        }
        val root = element as? JsonObject
            ?: throw BadPayloadException("body is not an object")

        // string() yields null for a missing key or a non-string value, so "type": 5 is reported
        // as "unsupported type: null".
        val type = root.string("type")
        if (type == null || type !in SUPPORTED_TYPES) {
            throw BadPayloadException("unsupported type: $type")
        }

        // Only a JSON number counts: 1 passes, while "1" is dropped by the isString check and 1.5
        // fails intOrNull, both leaving null.
        val version = (root["version"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.intOrNull
        if (version == null || version != SUPPORTED_VERSION) {
            throw BadPayloadException("unsupported version: $version")
        }

        val linesArray = root["lines"] as? JsonArray
            ?: throw BadPayloadException("lines missing")
        // The count is checked before any line is parsed, so a 501-element array is rejected
        // without reading its elements.
        if (linesArray.size > MAX_LINES) throw BadPayloadException("too many lines")

        // orderKey wins when it is a string; otherwise reference is used, and with neither the
        // result is empty; either way it is cut to 64 characters.
        val reference = (root.string("orderKey") ?: root.string("reference").orEmpty())
            .take(64)

        val lines = linesArray.mapIndexed { i, el -> parseLine(i, el) }
        return ReceiptPayload(type, version, reference, lines)
    }

    private fun parseLine(index: Int, element: JsonElement): ReceiptLine {
        val obj = element as? JsonObject
            ?: throw BadPayloadException("line $index is not an object")
        val line = LineView(index, obj)
        fun fail(message: String): Nothing = throw BadPayloadException("line $index: $message")

        // Optional fields fall back to defaults (image width 48 mm, barcode height 12 mm with text
        // shown, divider '-') and numbers are clamped, so widthMm 100 becomes 72.0 and feed mm -3
        // becomes 0.0. A divider char of "==" or a space fails, since singleOrNull needs exactly
        // one character and its code must lie in 0x21..0x7E.
        return when (obj.string("kind")) {
            "text" -> ReceiptLine.Text(
                text = line.text("text"),
                align = line.align(),
                bold = line.bool("bold") ?: false,
                large = line.large(),
            )
            "columns" -> ReceiptLine.Columns(
                left = line.text("left"),
                right = line.text("right"),
                bold = line.bool("bold") ?: false,
                large = line.large(),
            )
            "divider" -> ReceiptLine.Divider(
                char = (obj.string("char") ?: "-").singleOrNull()
                    ?.takeIf { c -> c.code in 0x21..0x7E }
                    ?: fail("char must be one printable ASCII character"),
            )
            "image" -> ReceiptLine.Image(
                data = line.base64("data", MAX_IMAGE_BYTES),
                widthMm = (line.numberOrNull("widthMm") ?: 48.0).coerceIn(5.0, 72.0),
            )
            "qr" -> ReceiptLine.Qr(
                text = line.text("text"),
                sizeMm = line.number("sizeMm").coerceIn(10.0, 72.0),
            )
            "barcode" -> ReceiptLine.Barcode(
                format = when (obj.string("format")) {
                    "upca" -> BarcodeFormat.UPCA
                    "ean8" -> BarcodeFormat.EAN8
                    "ean13" -> BarcodeFormat.EAN13
                    "code39" -> BarcodeFormat.CODE39
                    "itf" -> BarcodeFormat.ITF
                    "code128" -> BarcodeFormat.CODE128
                    else -> fail("unknown barcode format")
                },
                text = line.text("text"),
                heightMm = (line.numberOrNull("heightMm") ?: 12.0).coerceIn(5.0, 40.0),
                showText = line.bool("showText") ?: true,
            )
            "feed" -> ReceiptLine.Feed(line.number("mm").coerceIn(0.0, 100.0))
            "cut" -> ReceiptLine.Cut
            "raw" -> ReceiptLine.Raw(line.base64("data", MAX_RAW_BYTES))
            else -> fail("unknown kind ${obj.string("kind")}")
        }
    }

    /**
     * Binds one line object to its index so every accessor reports errors as "line N: ...".
     */
    private class LineView(val index: Int, val obj: JsonObject) {
        fun fail(message: String): Nothing = throw BadPayloadException("line $index: $message")

        fun text(key: String): String {
            val value = obj.string(key) ?: fail("$key missing")
            if (value.length > MAX_TEXT) fail("$key too long")
            return value
        }

        /**
         * Null when the key is absent or its content is not a boolean literal; callers then apply
         * their own default.
         */
        fun bool(key: String): Boolean? = (obj[key] as? JsonPrimitive)?.booleanOrNull

        fun number(key: String): Double = numberOrNull(key) ?: fail("$key missing")

        /**
         * An absent key gives null, but a present string, boolean, JSON null or non-finite value
         * throws, so "sizeMm": "20" fails while omitting sizeMm lets optional callers default.
         */
        fun numberOrNull(key: String): Double? {
            val primitive = (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }
            return primitive?.doubleOrNull
                ?.takeIf { it.isFinite() }
                ?: if (obj[key] != null) fail("$key is not a number") else null
        }

        /**
         * A missing align means left.
         */
        fun align(): Align = when (obj.string("align")) {
            null, "left" -> Align.LEFT
            "center" -> Align.CENTER
            "right" -> Align.RIGHT
            else -> fail("bad align")
        }

        fun large(): Boolean = when (obj.string("size")) {
            null, "normal" -> false
            "large" -> true
            else -> fail("bad size")
        }

        /** Decodes bare or `data:...;base64,`-prefixed base64 and bounds it. */
        fun base64(key: String, maxBytes: Int): ByteArray {
            val value = obj.string(key) ?: fail("$key missing")
            // Everything through the first "base64," is dropped, so a data URL decodes only its
            // payload; input without that marker passes through unchanged.
            val stripped = value.substringAfter("base64,")
            val bytes = try {
                // The basic decoder throws IllegalArgumentException on characters outside the
                // standard alphabet, including line breaks.
                Base64.getDecoder().decode(stripped)
            } catch (e: IllegalArgumentException) {
                fail("$key is not base64")
            }
            // An empty decode is rejected along with an oversized one.
            if (bytes.isEmpty() || bytes.size > maxBytes) fail("$key size out of range")
            return bytes
        }
    }

    /**
     * Returns content only for JSON strings; numbers, booleans, JSON null, objects and arrays give
     * null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
