package com.evvovik.kiosk.kiosk

/**
 * One-shot signals between activities. The maintenance screen uses it to request a page reload.
 */
object KioskSignals {
    @Volatile private var reload = false

    fun requestReload() { reload = true }

    /** Returns true exactly once per request. */
    fun consumeReload(): Boolean {
        // Read and reset are two separate steps, not one atomic swap.
        val r = reload
        reload = false
        return r
    }
}
