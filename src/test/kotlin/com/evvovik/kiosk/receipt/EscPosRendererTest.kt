/*
 * Checks the exact ESC/POS bytes EscPosRenderer gives at 384 dots, both end to end from JSON
 * through ReceiptParser and for single lines through render(), which drops the two-byte reset at
 * the start. Expected arrays are built byte by byte with bytes(), so any change in command order
 * or argument encoding shows up as a mismatch. Native graphics mode lets Bitmap really encode and
 * decode the PNG used by the image check.
 */
package com.evvovik.kiosk.receipt

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** ESC/POS bytes on 384-dot paper (32 characters a line); native graphics decode real PNGs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EscPosRendererTest {
    private val renderer = EscPosRenderer(384)
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * drop(2) removes the leading ESC @ (0x1B 0x40) that every render begins with, as the full
     * head in the first test shows.
     */
    private fun render(vararg lines: ReceiptLine) = renderer.render(lines.toList()).drop(2).toByteArray()

    @Test
    fun parsedReceiptRendersToCommands() {
        val out = renderer.render(ReceiptParser.parse("""{"type":"receipt","version":1,"lines":[
            {"kind":"text","text":"Total","align":"center","bold":true},{"kind":"columns","left":"Tea","right":"2.50"},
            {"kind":"divider","char":"="},{"kind":"qr","text":"hi","sizeMm":20},{"kind":"feed","mm":40},{"kind":"cut"}]}""").lines)
        // Centred bold text is wrapped in ESC a 1 and ESC E 1, then bold off and left align; the
        // columns line is 3 + 25 spaces + 4 = 32 characters and the divider 32 '='; the QR is a GS
        // v 0 raster 48 bytes (384 dots) wide and 145 rows high, each as a low and high byte.
        val head = bytes(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1) + "Total\n".toByteArray() + bytes(0x1B, 0x45, 0, 0x1B, 0x61, 0) +
            ("Tea" + " ".repeat(25) + "2.50\n" + "=".repeat(32) + "\n").toByteArray() + bytes(0x1D, 0x76, 0x30, 0, 48, 0, 145, 0)
        // The 40 mm feed is 320 dots, 8 a millimetre; one ESC J takes at most 255, so it is split
        // into 255 + 65; GS V 66 0 then cuts.
        val tail = bytes(0x1B, 0x4A, 255, 0x1B, 0x4A, 65, 0x1D, 0x56, 66, 0)
        assertArrayEquals(head, out.copyOf(head.size))
        // Head, 48 × 145 raster bytes and tail add up to the whole output, so nothing else sits
        // between the QR and the feed.
        assertEquals(head.size + 48 * 145 + tail.size, out.size)
        assertArrayEquals(tail, out.copyOfRange(out.size - tail.size, out.size))
    }

    @Test
    fun columnsFitTheLine() {
        // A too long left side is cut to 27 characters so that one space and "9.99" fill the 32:
        // 27 + 1 + 4.
        assertEquals("A".repeat(27) + " 9.99\n", String(render(ReceiptLine.Columns("A".repeat(40), "9.99"))))
        // A right side longer than the line is kept whole and the left side is dropped.
        assertEquals("R".repeat(40) + "\n", String(render(ReceiptLine.Columns("L", "R".repeat(40)))))
        // GS ! 0x11 doubles width and height, leaving 16 characters: "Tea", 9 spaces, "2.50"; GS !
        // 0 restores normal size.
        assertArrayEquals(bytes(0x1D, 0x21, 0x11) + "Tea         2.50\n".toByteArray() + bytes(0x1D, 0x21, 0),
            render(ReceiptLine.Columns("Tea", "2.50", large = true)))
    }

    @Test
    fun barcodesTheirFormatRefusesThrow() {
        // Too few digits for EAN-13, an odd digit count for ITF and lower case for Code 39 each
        // throw IllegalArgumentException when rendered; the text is the assertion message.
        listOf(BarcodeFormat.EAN13 to "12345", BarcodeFormat.ITF to "123", BarcodeFormat.CODE39 to "abc").forEach { (format, text) ->
            assertThrows(text, IllegalArgumentException::class.java) { render(ReceiptLine.Barcode(format, text)) }
        }
    }

    @Test
    fun imageBecomesCentredRaster() {
        // A fresh ARGB_8888 bitmap starts transparent, so the third pixel stays clear.
        val png = ByteArrayOutputStream().also { o ->
            Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.BLACK); setPixel(1, 0, Color.WHITE) }
                .compress(Bitmap.CompressFormat.PNG, 100, o)
        }.toByteArray()
        // 3 mm: 24 dots from dot 180, black, white, clear; 8 rows.
        val row = ByteArray(48).also { it[22] = 15; it[23] = -16 }
        // 3 pixels scale to 24 dots, 8 per pixel, and the one row to 8 rows; centring gives (384 −
        // 24) / 2 = 180, so the black pixel fills dots 180–187: the low four bits of byte 22 (15)
        // and the high four of byte 23 (-16 is 0xF0).
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 48, 0, 8, 0) + List(8) { row }.reduce(ByteArray::plus),
            render(ReceiptLine.Image(png, 3.0)))
        // Bytes that do not decode as an image throw IllegalArgumentException instead of printing
        // anything.
        assertThrows(IllegalArgumentException::class.java) { render(ReceiptLine.Image(byteArrayOf(1, 2, 3), 20.0)) }
    }
}
