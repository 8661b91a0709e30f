package com.evvovik.kiosk.receipt

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import kotlin.math.max

/**
 * Renders a QR as a 1-bit [Raster] at the printer's native resolution.
 */
object QrRaster {
    /** Dots per millimetre at 203 DPI. */
    const val DOTS_PER_MM = 8

    // White margin around the code. 4 modules is the QR spec's quiet zone.
    private const val QUIET_MODULES = 4

    /**
     * @param sizeMm Printed side length, quiet zone included.
     * @param paperWidthDots Centres the code on the paper and refuses payloads too big for it.
     */
    @Throws(WriterException::class)
    fun render(text: String, sizeMm: Double, paperWidthDots: Int): Raster {
        val matrix = Encoder.encode(
            text,
            ErrorCorrectionLevel.M,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"),
        ).matrix

        // The quiet zone is counted in modules on each side, so it scales with the dot size like
        // the code itself.
        val modules = matrix.width + 2 * QUIET_MODULES

        // Each module is printed as a whole number of dots.
        val dotsPerModule = max(1, (sizeMm * DOTS_PER_MM).toInt().coerceAtMost(paperWidthDots) / modules)
        // Example: 30 mm is 240 dots and a 25-module code gives 33 modules, so 7 dots each and 231
        // dots printed. The truncation leaves the code slightly smaller than asked.
        val qrDots = modules * dotsPerModule

        // The max(1, …) floor can push a dense code past the paper width. This throws
        // IllegalArgumentException, not WriterException.
        require(qrDots <= paperWidthDots) { "QR does not fit on the paper" }

        // On 384-dot paper the 231-dot code above starts at dot 76.
        val offsetX = (paperWidthDots - qrDots) / 2
        return Raster.build(paperWidthDots, qrDots) { x, y ->
            val col = (x - offsetX).floorDiv(dotsPerModule) - QUIET_MODULES
            val row = y / dotsPerModule - QUIET_MODULES
            x >= offsetX && col in 0 until matrix.width && row in 0 until matrix.height && matrix[col, row].toInt() == 1
        }
    }
}
