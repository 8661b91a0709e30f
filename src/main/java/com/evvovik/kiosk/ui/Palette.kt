package com.evvovik.kiosk.ui

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pure colour math for the kiosk UI. User config only ever sets the two base
 * colours — [accent] (buttons/highlights) and [background] (the surface) — and
 * every other colour on screen (on-accent, accent-pressed, text, muted text,
 * and the surface shade) is **derived** here via contrast-ratio logic, so
 * arbitrary combinations stay legible.
 */
data class Palette(val accent: Int, val background: Int) {

    /** True when the light ink reads at least as well on the background as the dark ink. */
    val dark: Boolean = contrast(TEXT_ON_DARK, background) >= contrast(INK, background)

    /** Ink that reads on top of the accent (solid accent buttons). */
    val onAccent: Int =
        if (contrast(WHITE, accent) >= contrast(INK, accent)) WHITE else INK

    /** A touch deeper than the accent, for pressed/active states. */
    val accentPressed: Int = mix(accent, BLACK, 0.10)

    /** Primary body text + headings. */
    val text: Int = when {
        // Uses the preferred ink only when it meets the 4.5:1 text contrast; otherwise falls back
        // to pure white or black, which give the largest contrast possible on that side.
        contrast(if (dark) TEXT_ON_DARK else INK, background) >= 4.5 -> if (dark) TEXT_ON_DARK else INK
        else -> if (dark) WHITE else BLACK
    }

    /** Secondary / hint text. */
    val muted: Int = if (dark) MUTED_ON_DARK else MUTED_ON_LIGHT

    /** Background shifted slightly toward white (dark) or black (light). */
    val surface: Int = if (dark) mix(background, WHITE, 0.07) else mix(background, BLACK, 0.04)

    companion object {
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val BLACK = 0xFF000000.toInt()
        private const val INK = 0xFF080808.toInt()
        private const val TEXT_ON_DARK = 0xFFF6F5FF.toInt()
        private const val MUTED_ON_DARK = 0xFF9D9D9D.toInt()
        private const val MUTED_ON_LIGHT = 0xFF555555.toInt()

        // Accepts exactly six hex digits with an optional leading #; three-digit and alpha forms
        // do not match.
        private val HEX = Regex("^#?([0-9a-fA-F]{6})$")

        /** Parse a 6-hex-digit colour (`#RRGGBB` or `RRGGBB`); null if invalid. */
        fun parse(hex: String): Int? =
            HEX.matchEntire(hex.trim())?.groupValues?.get(1)?.let { (0xFF000000 or it.toLong(16)).toInt() }

        /** Upper-case `#RRGGBB` for display/persist; input (alpha) is ignored. */
        fun format(color: Int): String = "#%06X".format(color and 0xFFFFFF)

        // The sRGB channel linearisation used by WCAG: 8-bit value scaled to 0..1, then the
        // low-end linear segment or the gamma curve.
        private fun luminanceChannel(c: Int, shift: Int): Double {
            val s = ((c shr shift) and 0xFF) / 255.0
            return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
        }

        /** WCAG relative luminance, 0 (black) … 1 (white). */
        fun luminance(c: Int): Double =
            0.2126 * luminanceChannel(c, 16) + 0.7152 * luminanceChannel(c, 8) + 0.0722 * luminanceChannel(c, 0)

        /** WCAG contrast ratio between two colours, 1 … 21. */
        fun contrast(a: Int, b: Int): Double {
            // The lighter colour is always the numerator, so the ratio is symmetric and never
            // below 1; e.g. white on black is (1.05)/(0.05) = 21.
            val la = listOf(luminance(a), luminance(b)).sortedDescending()
            return (la[0] + 0.05) / (la[1] + 0.05)
        }

        private fun mixChannel(from: Int, to: Int, amount: Double, shift: Int): Int {
            val f = (from shr shift) and 0xFF
            val t = (to shr shift) and 0xFF
            // Clamping keeps an amount outside 0..1 from overflowing into a neighbouring channel;
            // e.g. from 200 toward 0 by 0.10 gives 180.
            return (f + (t - f) * amount).roundToInt().coerceIn(0, 255)
        }

        /** Linear blend of [from] toward [to] by [amount] (0 = from, 1 = to). */
        fun mix(from: Int, to: Int, amount: Double): Int =
            (0xFF shl 24) or
                (mixChannel(from, to, amount, 16) shl 16) or
                (mixChannel(from, to, amount, 8) shl 8) or
                // Alpha is always forced to opaque, regardless of the inputs' alpha.
                mixChannel(from, to, amount, 0)
    }
}
