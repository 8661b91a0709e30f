package com.evvovik.kiosk.receipt

/**
 * One thing to print.
 */
sealed interface ReceiptLine {
    /** A line of text at the given alignment and size. */
    data class Text(
        val text: String,
        val align: Align = Align.LEFT,
        val bold: Boolean = false,
        val large: Boolean = false,
    ) : ReceiptLine

    /**
     * A line of text in two columns: [left] pushed to the left edge and [right] to the right.
     */
    data class Columns(
        val left: String,
        val right: String,
        val bold: Boolean = false,
        val large: Boolean = false,
    ) : ReceiptLine

    /** A barcode. */
    data class Barcode(
        val format: BarcodeFormat,
        val text: String,
        val heightMm: Double = 12.0,
        val showText: Boolean = true,
    ) : ReceiptLine

    /** A QR code. */
    data class Qr(val text: String, val sizeMm: Double) : ReceiptLine

    /** A rule across the paper, drawn with [char]. */
    data class Divider(val char: Char = '-') : ReceiptLine

    /** A picture, as encoded image bytes, printed [widthMm] wide. */
    class Image(val data: ByteArray, val widthMm: Double) : ReceiptLine {
        /**
         * Compares bytes by content. A data class would compare arrays by identity, so equal
         * images would differ.
         */
        override fun equals(other: Any?) =
            other is Image && other.widthMm == widthMm && other.data.contentEquals(data)

        override fun hashCode() = 31 * data.contentHashCode() + widthMm.hashCode()

        /**
         * Prints the size instead of the bytes to keep logs short.
         */
        override fun toString() = "Image(${data.size} bytes, ${widthMm}mm)"
    }

    /** Empty space, in millimetres of paper. */
    data class Feed(val mm: Double) : ReceiptLine

    /** Cuts the paper. */
    data object Cut : ReceiptLine

    /**
     * Raw printer bytes, for commands this model has no line for.
     */
    class Raw(val data: ByteArray) : ReceiptLine {
        /**
         * Content equality for the same reason as Image. Byte order matters.
         */
        override fun equals(other: Any?) = other is Raw && other.data.contentEquals(data)
        override fun hashCode() = data.contentHashCode()
        override fun toString() = "Raw(${data.size} bytes)"
    }
}
