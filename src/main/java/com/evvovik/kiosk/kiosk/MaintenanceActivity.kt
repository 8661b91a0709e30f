/*
 * Shows the staff maintenance menu and turns each button into a change of shared state: a reload
 * request through KioskSignals, a pause-until time in KioskConfig, or leaving lock-task mode.
 * Access is checked against StaffSession twice, in onCreate and again in onResume, so the screen
 * closes whenever a staff PIN is set but the unlock window has lapsed. Most buttons finish the
 * activity after acting.
 */
package com.evvovik.kiosk.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evvovik.kiosk.BuildConfig
import com.evvovik.kiosk.R
import com.evvovik.kiosk.SettingsActivity
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.ui.KioskTheme

/**
 * Maintenance screen. When a staff PIN is set it only stays open while the staff session is unlocked.
 * "Pause" suspends the kiosk for [PAUSE_MS] and leaves lock-task mode.
 */
class MaintenanceActivity : Activity() {

    private lateinit var config: KioskConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme before super.onCreate so it applies from the first frame.
        KioskTheme.applyBaseTheme(this)
        super.onCreate(savedInstanceState)
        // Created before the gate check because that check reads staffPin from it, and onResume
        // reads it again.
        config = KioskConfig(this)
        if (config.staffPin != null && !StaffSession.isUnlocked()) {
            finish()
            return
        }
        setContentView(R.layout.activity_maintenance)

        KioskTheme.style(this, findViewById(android.R.id.content))
        findViewById<TextView>(R.id.maintenance_title).text =
            getString(R.string.maintenance_title, getString(R.string.app_name), BuildConfig.VERSION_NAME)

        findViewById<Button>(R.id.m_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.m_reload).setOnClickListener {
            // This only raises a one-shot flag; the reload happens when the flag's consumer next
            // calls consumeReload after this activity finishes.
            KioskSignals.requestReload()
            finish()
        }
        findViewById<Button>(R.id.m_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.m_pause).setOnClickListener {
            pause()
            finish()
        }
        findViewById<Button>(R.id.m_android_settings).setOnClickListener {
            // Unpin first: system screens outside the allowlist are blocked while lock-task is active.
            pause()
            startActivity(Intent(Settings.ACTION_SETTINGS))
            finish()
        }
        findViewById<Button>(R.id.m_resume).setOnClickListener {
            // Clearing the pause-until time undoes a pause set by pause() without waiting out the
            // ten minutes.
            config.pausedUntil = 0
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on every return, for example coming back from SettingsActivity after the
        // five-minute staff window has run out, so a lapsed session cannot keep this screen open.
        if (config.staffPin != null && !StaffSession.isUnlocked()) {
            finish()
            return
        }
        val paused = config.isPaused
        // Pause and Resume are never shown together, and both stay hidden while kiosk mode is off.
        findViewById<View>(R.id.m_pause).visibility = if (config.kioskEnabled && !paused) View.VISIBLE else View.GONE
        findViewById<View>(R.id.m_resume).visibility = if (config.kioskEnabled && paused) View.VISIBLE else View.GONE
    }

    private fun pause() {
        // Example: at now = 1,000,000 ms this stores 1,600,000. The time is written before
        // unpinning, so the pause is recorded even if stopLockTask throws.
        config.pausedUntil = System.currentTimeMillis() + PAUSE_MS
        val am = getSystemService(ActivityManager::class.java)
        // Unpinning is tried only while a lock-task mode is active; a failure is logged and
        // otherwise ignored.
        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            try {
                stopLockTask()
            } catch (e: Exception) {
                Log.w("Kiosk", "could not unpin", e)
            }
        }
    }

    companion object {
        /**
         * 10 × 60 × 1000 = 600,000 ms, ten minutes.
         */
        const val PAUSE_MS = 10 * 60 * 1000L
    }
}
