/*
 * Feeds JSON text to ReceiptParser.parse and compares either the whole ReceiptPayload or the
 * message of the BadPayloadException it throws. The valid case fixes how each line kind is read,
 * including defaults and values that come out changed; the refusal table pairs each body with its
 * exact message. Line positions in messages count from zero.
 */
package com.evvovik.kiosk.receipt

import org.junit.Assert.*
import org.junit.Test

/** What a receipt payload may hold, and the message for each refusal. */
class ReceiptParserTest {
    @Test
    fun validReceiptGivesEveryLineKind() {
        val payload = ReceiptParser.parse("""{"type":"kiosk-order-receipt","version":1,"reference":"r","orderKey":"A-17","lines":[
            {"kind":"text","text":"Hi","align":"center","bold":true,"size":"large"},{"kind":"columns","left":"Tea","right":"2.50"},
            {"kind":"divider","char":"="},{"kind":"image","data":"data:image/png;base64,AQID","widthMm":100},
            {"kind":"qr","text":"q","sizeMm":5},{"kind":"barcode","format":"ean13","text":"123","showText":false},
            {"kind":"feed","mm":3},{"kind":"cut"},{"kind":"raw","data":"G0A="}]}""")
        // Read as given: "size":"large" becomes large = true, the data-URL image and the raw
        // base64 decode to bytes, and showText false is kept. Changed on the way: widthMm 100
        // comes out as 72.0, sizeMm 5 as 10.0, and the barcode without a height gets 12.0. An
        // EAN-13 with three digits passes here even though the renderer refuses it.
        assertEquals(ReceiptPayload("kiosk-order-receipt", 1, "A-17", listOf(
            ReceiptLine.Text("Hi", Align.CENTER, bold = true, large = true), ReceiptLine.Columns("Tea", "2.50"),
            ReceiptLine.Divider('='), ReceiptLine.Image(byteArrayOf(1, 2, 3), 72.0), ReceiptLine.Qr("q", 10.0),
            ReceiptLine.Barcode(BarcodeFormat.EAN13, "123", 12.0, false), ReceiptLine.Feed(3.0), ReceiptLine.Cut,
            ReceiptLine.Raw(byteArrayOf(0x1B, 0x40)))), payload)
    }

    @Test
    fun badPayloadsAreRefused() {
        // Type and version without braces, shared by the bodies below.
        val head = """"type":"receipt","version":1"""
        fun line(json: String) = """{$head,"lines":[{"kind":"cut"},$json]}"""
        // Each body maps to the exact message expected. Whole-body checks come first: broken JSON,
        // a non-object, an unknown type, a version given as a string (read as null), an unknown
        // version, no lines, and 501 lines. Then line checks: a non-object, an unknown kind, a
        // wrong-typed field, 2,001 characters of text, unknown align or size values, a space as
        // divider, a missing sizeMm, mm as a string, a barcode format named "qr", non-base64 data,
        // empty data, and 245,764 base64 characters (184,323 bytes) of image data.
        mapOf(
            "{\"type\":" to "invalid JSON",
            "[]" to "body is not an object",
            """{"type":"invoice","version":1,"lines":[]}""" to "unsupported type: invoice",
            """{"type":"receipt","version":"1","lines":[]}""" to "unsupported version: null",
            """{"type":"receipt","version":2,"lines":[]}""" to "unsupported version: 2",
            "{$head}" to "lines missing",
            "{$head,\"lines\":[${List(501) { "{}" }.joinToString(",")}]}" to "too many lines",
            line("\"cut\"") to "line 1 is not an object",
            line("""{"kind":"poem"}""") to "line 1: unknown kind poem",
            line("""{"kind":"text","text":1}""") to "line 1: text missing",
            line("""{"kind":"text","text":"${"x".repeat(2001)}"}""") to "line 1: text too long",
            line("""{"kind":"text","text":"a","align":"middle"}""") to "line 1: bad align",
            line("""{"kind":"columns","left":"a","right":"b","size":"huge"}""") to "line 1: bad size",
            line("""{"kind":"divider","char":" "}""") to "line 1: char must be one printable ASCII character",
            line("""{"kind":"qr","text":"a"}""") to "line 1: sizeMm missing",
            line("""{"kind":"feed","mm":"3"}""") to "line 1: mm is not a number",
            line("""{"kind":"barcode","format":"qr","text":"1"}""") to "line 1: unknown barcode format",
            line("""{"kind":"raw","data":"%%"}""") to "line 1: data is not base64",
            line("""{"kind":"raw","data":""}""") to "line 1: data size out of range",
            line("""{"kind":"image","data":"${"A".repeat(245764)}"}""") to "line 1: data size out of range",
        ).forEach { (body, message) ->
            assertEquals(message, assertThrows(BadPayloadException::class.java) { ReceiptParser.parse(body) }.message)
        }
    }
}
