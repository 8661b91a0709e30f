package com.evvovik.kiosk.receipt

/**
 * A 1-bit bitmap, packed MSB-first and padded to whole bytes.
 */
class Raster(
    val widthBytes: Int,
    val height: Int,
    val data: ByteArray,
) {
    val widthDots: Int get() = widthBytes * 8

    /** Whether the dot at ([x], [y]) is printed black. */
    fun isBlack(x: Int, y: Int): Boolean {
        // Rows are widthBytes apart, so padding bits at a row's end are never read as the next
        // row.
        val byte = data[y * widthBytes + x / 8].toInt()
        return (byte shr (7 - (x % 8))) and 1 == 1
    }

    companion object {
        /**
         * Builds a raster by asking [black] about every dot.
         *
         * @param widthDots Must be a multiple of 8: the format has no sub-byte widths.
         */
        fun build(widthDots: Int, height: Int, black: (x: Int, y: Int) -> Boolean): Raster {
            // Callers such as QrRaster pass the paper width here, so that width must also be a
            // multiple of 8.
            require(widthDots % 8 == 0) { "raster width must be a multiple of 8 dots" }
            val widthBytes = widthDots / 8
            val data = ByteArray(widthBytes * height)
            for (y in 0 until height) {
                for (x in 0 until widthDots) {
                    if (black(x, y)) {
                        // Bit 0x80 ushr (x % 8) is the bit isBlack reads with shr (7 - x % 8).
                        // Both must stay MSB-first.
                        data[y * widthBytes + x / 8] = (data[y * widthBytes + x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
                    }
                }
            }
            return Raster(widthBytes, height, data)
        }
    }
}
