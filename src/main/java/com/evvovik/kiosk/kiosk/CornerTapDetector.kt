package com.evvovik.kiosk.kiosk

import kotlin.collections.ArrayDeque

/**
 * Sliding-window hidden-gesture detector: [taps] taps inside the top-left corner zone within
 * [windowMs] complete the gesture. Pure time + coordinates, no Android types.
 */
class CornerTapDetector(
    private val cornerPx: Float,
    private val taps: Int = 5,
    private val windowMs: Long = 3_000L,
) {
    private val times = ArrayDeque<Long>()

    /** Feed one tap; returns true when the gesture completes (window is then cleared). */
    fun onTap(x: Float, y: Float, atMs: Long): Boolean {
        // A tap on the boundary, where x or y equals cornerPx, still counts as in the corner.
        val inCorner = !(x > cornerPx || y > cornerPx)
        if (!inCorner) {
            // Any tap outside the corner restarts the sequence.
            times.clear()
            return false
        }
        times.addLast(atMs)
        // Drops taps older than windowMs relative to the newest; with defaults, taps at 0, 1000,
        // 2000, 2500 and 3000 ms complete, but a tap at 3001 would drop the one at 0.
        while (times.isNotEmpty() && atMs - times.first() > windowMs) times.removeFirst()
        if (times.size >= taps) {
            // Clearing means a sixth rapid tap starts a fresh count instead of firing again.
            times.clear()
            return true
        }
        return false
    }
}
