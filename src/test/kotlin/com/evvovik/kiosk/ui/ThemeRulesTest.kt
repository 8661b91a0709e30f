/*
 * Checks that Palette derives dark mode, text and on-accent colours from background and accent,
 * parses and formats hex colours, that KioskTheme.palette takes colours set in KioskConfig over
 * resource defaults, and when CornerTapDetector's onTap(x, y, time) fires.
 */
package com.evvovik.kiosk.ui

import com.evvovik.kiosk.R
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.kiosk.CornerTapDetector
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Palette's contrast rules and colour text, KioskTheme's palette from config, and the corner gesture. */
@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    private val white = 0xFFFFFFFF.toInt()
    private val ink = 0xFF080808.toInt()

    @Test
    fun paletteFollowsContrast() {
        // A near-black background gives dark true, near-white text and white on the accent.
        Palette(0xFF7E4EF3.toInt(), 0xFF101014.toInt()).run {
            assertTrue(dark)
            assertEquals(0xFFF6F5FF.toInt(), text)
            assertEquals(white, onAccent)
        }
        // On white with a yellow accent, the dark ink serves both for text and on the accent.
        Palette(0xFFFFFF00.toInt(), white).run {
            assertFalse(dark)
            assertEquals(ink, text)
            assertEquals(ink, onAccent)
        }
        // Neither ink reaches 4.5:1 on mid grey, so the text falls back to black.
        assertEquals(0xFF000000.toInt(), Palette(white, 0xFF777777.toInt()).text)
    }

    @Test
    fun parseAndFormat() {
        // With or without '#' and in any case, six hex digits parse with alpha forced to FF; three
        // digits or a non-hex letter give null.
        assertEquals(0xFF7E4EF3.toInt(), Palette.parse("#7e4ef3"))
        assertEquals(0xFF7E4EF3.toInt(), Palette.parse("7E4EF3"))
        assertNull(Palette.parse("#7E4"))
        assertNull(Palette.parse("#7E4EFG"))
        // Formatting drops the alpha byte and writes upper-case hex.
        assertEquals("#7E4EF3", Palette.format(0x117E4EF3))
    }

    @Test
    fun configColoursOverDefaults() {
        val app = RuntimeEnvironment.getApplication()
        // Only the accent is set, so the background falls back to R.color.brand_background.
        KioskConfig(app).colorAccent = 0xFF00AA00.toInt()
        val p = KioskTheme.palette(app)
        assertEquals(0xFF00AA00.toInt(), p.accent)
        assertEquals(app.getColor(R.color.brand_background), p.background)
    }

    @Test
    fun cornerTaps() {
        // Every tap here is at (10, 10), inside an 80-unit corner.
        val taps = { d: CornerTapDetector, times: List<Long> -> times.map { d.onTap(10f, 10f, it) } }
        // Five taps 750 ms apart fire on the fifth, 3,000 ms after the first.
        assertEquals(listOf(false, false, false, false, true), taps(CornerTapDetector(80f), listOf(0, 750, 1500, 2250, 3000)))
        val d = CornerTapDetector(80f)
        taps(d, listOf(0, 1, 2, 3))
        // Four taps in a row, then one at x = 81 outside the corner; the four taps after it do not
        // fire, so the stray tap started the count over.
        assertFalse(d.onTap(81f, 10f, 4))
        assertFalse(true in taps(d, listOf(5, 6, 7, 8)))
        // The same five taps at 800 ms gaps, 3,200 ms in all, never fire.
        assertFalse(true in taps(CornerTapDetector(80f), listOf(0, 800, 1600, 2400, 3200)))
    }
}
