package com.evvovik.kiosk

import com.evvovik.kiosk.receipt.ReceiptParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The settings screen's test print: a short receipt in the format [ReceiptParser] accepts. */
object TestReceipt {
    /** App name as a heading, then the printer [target], the time, a divider, a feed and a cut. */
    fun payload(appName: String, target: String): JsonObject = buildJsonObject {
        put("type", ReceiptParser.GENERAL_TYPE)
        put("version", ReceiptParser.SUPPORTED_VERSION)
        putJsonArray("lines") {
            addJsonObject {
                put("kind", "text")
                put("text", appName)
                put("align", "center")
                put("bold", true)
                put("size", "large")
            }
            addJsonObject {
                put("kind", "text")
                put("text", target)
            }
            addJsonObject {
                put("kind", "text")
                // Locale.US keeps the digits and format the same whatever the device language.
                put("text", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            }
            addJsonObject { put("kind", "divider") }
            addJsonObject {
                put("kind", "feed")
                put("mm", 10)
            }
            addJsonObject { put("kind", "cut") }
        }
    }
}
