package com.evvovik.kiosk.kiosk

/**
 * In-memory "staff is currently unlocked" window. Once a PIN is entered, further PIN-gated actions are
 * allowed for [UNLOCK_MS] without re-prompting; after that the PIN must be entered again.
 *
 * Not persisted to disk, so it does not survive a process restart.
 */
object StaffSession {
    /**
     * Five minutes, 300,000 ms.
     */
    private const val UNLOCK_MS = 5 * 60 * 1000L

    @Volatile private var unlockedUntil = 0L

    /**
     * Each successful unlock restarts the full window from now rather than extending the old one.
     */
    fun unlock(now: Long = System.currentTimeMillis()) { unlockedUntil = now + UNLOCK_MS }

    fun lock() { unlockedUntil = 0L }

    /**
     * Strictly less than, so the session is locked at exactly unlockedUntil.
     */
    fun isUnlocked(now: Long = System.currentTimeMillis()): Boolean = now < unlockedUntil
}
