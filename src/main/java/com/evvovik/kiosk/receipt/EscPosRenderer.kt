package com.evvovik.kiosk.receipt

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Turns receipt lines into ESC/POS bytes for a printer [paperWidthDots] wide at 203 DPI.
 *
 * Every line leaves the printer in its default state (left aligned, normal weight and size), so
 * each line sets only the styles it needs. A line the printer cannot carry throws
 * [IllegalArgumentException].
 */
class EscPosRenderer(private val paperWidthDots: Int) {

    fun render(lines: List<ReceiptLine>): ByteArray {
        val out = ByteArrayOutputStream()
        out.cmd(ESC, '@'.code)
        for (line in lines) {
            when (line) {
                is ReceiptLine.Text -> styled(out, line.bold, line.large, line.align) { out.write(encode(line.text)) }
                is ReceiptLine.Columns -> styled(out, line.bold, line.large, Align.LEFT) {
                    out.write(encode(columns(line.left, line.right, charsPerLine(line.large))))
                }
                is ReceiptLine.Divider -> {
                    out.write(encode(line.char.toString().repeat(charsPerLine(false))))
                    out.write(LF)
                }
                is ReceiptLine.Barcode -> barcode(out, line)
                is ReceiptLine.Qr -> raster(out, QrRaster.render(line.text, line.sizeMm, paperWidthDots))
                is ReceiptLine.Image -> raster(out, image(line))
                is ReceiptLine.Feed -> {
                    // ESC J takes one byte, so longer feeds go out in 255-dot steps.
                    var dots = (line.mm * QrRaster.DOTS_PER_MM).toInt()
                    while (dots > 0) {
                        out.cmd(ESC, 'J'.code, minOf(dots, 255))
                        dots -= 255
                    }
                }
                // Function B: feeds the paper to the cutter, then cuts leaving one point uncut.
                ReceiptLine.Cut -> out.cmd(GS, 'V'.code, 66, 0)
                is ReceiptLine.Raw -> out.write(line.data)
            }
        }
        return out.toByteArray()
    }

    /** The standard font is 12 dots wide; large text is double width, so half as many fit. */
    private fun charsPerLine(large: Boolean): Int = paperWidthDots / 12 / (if (large) 2 else 1)

    /**
     * Writes one styled line ending in LF, then resets only the styles it set.
     */
    private fun styled(out: ByteArrayOutputStream, bold: Boolean, large: Boolean, align: Align, body: () -> Unit) {
        // ESC a takes 0, 1, 2 for left, centre, right: Align's order.
        if (align != Align.LEFT) out.cmd(ESC, 'a'.code, align.ordinal)
        if (bold) out.cmd(ESC, 'E'.code, 1)
        if (large) out.cmd(GS, '!'.code, 0x11)
        body()
        out.write(LF)
        if (bold) out.cmd(ESC, 'E'.code, 0)
        if (large) out.cmd(GS, '!'.code, 0)
        if (align != Align.LEFT) out.cmd(ESC, 'a'.code, 0)
    }

    /**
     * Pads between [left] and [right] to fill [width] characters. When both don't fit, [left] is
     * cut so that [right] stays whole with one space before it; a [right] of [width] or more is
     * printed alone and wraps.
     */
    private fun columns(left: String, right: String, width: Int): String {
        val room = width - right.length - 1
        val cutLeft = if (left.length > room) left.take(maxOf(room, 0)) else left
        val spaces = (width - cutLeft.length - right.length).coerceAtLeast(0)
        return cutLeft + " ".repeat(spaces) + right
    }

    private fun barcode(out: ByteArrayOutputStream, line: ReceiptLine.Barcode) {
        val text = line.text
        val digits = text.isNotEmpty() && text.all { it in '0'..'9' }
        fun check(ok: Boolean, rule: String) = require(ok) { "${line.format} barcode needs $rule" }
        // GS k function B symbology numbers.
        val m = when (line.format) {
            BarcodeFormat.UPCA -> { check(digits && text.length in 11..12, "11 or 12 digits"); 65 }
            BarcodeFormat.EAN13 -> { check(digits && text.length in 12..13, "12 or 13 digits"); 67 }
            BarcodeFormat.EAN8 -> { check(digits && text.length in 7..8, "7 or 8 digits"); 68 }
            BarcodeFormat.CODE39 -> {
                check(text.isNotEmpty() && text.all { it in CODE39_CHARS }, "0-9, A-Z, space or \$%*+-./")
                69
            }
            BarcodeFormat.ITF -> { check(digits && text.length % 2 == 0, "an even number of digits"); 70 }
            BarcodeFormat.CODE128 -> { check(text.isNotEmpty() && text.all { it.code in 0x20..0x7E }, "printable ASCII"); 73 }
        }
        // CODE128 data starts with the code set to use; set B covers printable ASCII.
        val data = (if (line.format == BarcodeFormat.CODE128) "{B$text" else text).toByteArray(Charsets.US_ASCII)
        // The data length travels in one byte.
        require(data.size <= 255) { "barcode text too long" }

        out.cmd(GS, 'h'.code, (line.heightMm * QrRaster.DOTS_PER_MM).toInt().coerceIn(1, 255))
        out.cmd(GS, 'H'.code, if (line.showText) 2 else 0)
        out.cmd(GS, 'k'.code, m, data.size)
        out.write(data)
    }

    /**
     * Scales the picture to widthMm, rounded down to whole bytes and capped at the paper width, and
     * centres it on a paper-wide raster. Nearest-neighbour sampling; a dot is black when its
     * luminance is below the middle, and mostly transparent pixels count as white.
     */
    private fun image(line: ReceiptLine.Image): Raster {
        val bitmap = BitmapFactory.decodeByteArray(line.data, 0, line.data.size)
            ?: throw IllegalArgumentException("image data does not decode")
        val width = (line.widthMm * QrRaster.DOTS_PER_MM).toInt().coerceAtMost(paperWidthDots) / 8 * 8
        val height = maxOf(1, (bitmap.height.toLong() * width / bitmap.width).toInt())
        val offsetX = (paperWidthDots - width) / 2
        return Raster.build(paperWidthDots, height) { x, y ->
            val ix = x - offsetX
            ix in 0 until width && dark(bitmap.getPixel(ix * bitmap.width / width, y * bitmap.height / height))
        }
    }

    private fun dark(color: Int): Boolean {
        if (Color.alpha(color) < 128) return false
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128 * 1000
    }

    /** GS v 0 in normal density: width in bytes and height in dots, each as two bytes low first. */
    private fun raster(out: ByteArrayOutputStream, raster: Raster) {
        out.cmd(
            GS, 'v'.code, '0'.code, 0,
            raster.widthBytes and 0xFF, raster.widthBytes shr 8,
            raster.height and 0xFF, raster.height shr 8,
        )
        out.write(raster.data)
    }

    /** Code page 437, the printer's default; characters it lacks print as '?'. */
    private fun encode(text: String): ByteArray {
        val encoder = CP437.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith(byteArrayOf('?'.code.toByte()))
        val buffer = encoder.encode(CharBuffer.wrap(text))
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    private fun ByteArrayOutputStream.cmd(vararg bytes: Int) = bytes.forEach { write(it) }

    private companion object {
        const val ESC = 0x1B
        const val GS = 0x1D
        const val LF = 0x0A

        val CP437: Charset = Charset.forName("IBM437")

        const val CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./"
    }
}
