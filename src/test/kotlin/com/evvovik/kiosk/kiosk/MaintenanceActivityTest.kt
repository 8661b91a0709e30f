/*
 * Opens MaintenanceActivity under Robolectric, a fresh instance for each check, clicks its buttons
 * by view id and reads the outcome from shared state: KioskConfig fields, the StaffSession lock,
 * the KioskSignals reload flag and the shadow's next started intent. Which buttons are visible
 * follows the config present when an instance is opened, so config has to be written before
 * open(), as the two openings in the pause test show.
 */
package com.evvovik.kiosk.kiosk

import android.app.ActivityManager
import android.view.View
import com.evvovik.kiosk.R
import com.evvovik.kiosk.SettingsActivity
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.StaffPin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The maintenance screen: its PIN gate, its buttons, pause and resume. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceActivityTest {
    /**
     * Built on the same test Application as the activity, so values written here are what a later
     * open() sees.
     */
    private val config = KioskConfig(RuntimeEnvironment.getApplication())

    /**
     * setup() drives the activity through create, start and resume, so a finish() taken in any of
     * those steps already shows as isFinishing on the returned instance.
     */
    private fun open() = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
    private fun MaintenanceActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun MaintenanceActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun closesWhileSessionLocked() {
        // With a stored PIN hash and a locked session, the activity finishes during setup instead
        // of staying open on its buttons.
        config.staffPin = StaffPin.hash("1234")
        StaffSession.lock()
        assertTrue(open().isFinishing)
    }

    @Test
    fun backReloadAndSettings() {
        assertTrue(open().apply { click(R.id.m_back) }.isFinishing)
        // Reload closes the screen and also raises a flag that consumeReload then reports as true.
        assertTrue(open().apply { click(R.id.m_reload) }.isFinishing)
        assertTrue(KioskSignals.consumeReload())
        val a = open().apply { click(R.id.m_settings) }
        // The settings button is checked through the class name of the explicit component in the
        // next started intent.
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun pauseLeavesLockTaskAndResumeClears() {
        // Kiosk mode is off in a fresh config, so neither pause nor resume is offered.
        open().run { assertFalse(shown(R.id.m_pause) || shown(R.id.m_resume)) }
        config.kioskEnabled = true
        open().run {
            assertTrue(shown(R.id.m_pause) && !shown(R.id.m_resume))
            val am = getSystemService(ActivityManager::class.java)
            // The shadow reports lock task mode as locked before the click, so the later NONE
            // shows that pausing left lock task mode.
            shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
            click(R.id.m_pause)
            // pausedUntil has to land ten minutes ahead, 600,000 ms from now, with 1,000 ms of
            // slack for the time between click and check.
            assertEquals(600_000.0, (config.pausedUntil - System.currentTimeMillis()).toDouble(), 1000.0)
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
            assertTrue(isFinishing)
        }
        // A new instance sees the running pause and offers resume in place of pause; clicking it
        // writes pausedUntil back to 0.
        open().run {
            assertTrue(shown(R.id.m_resume) && !shown(R.id.m_pause))
            click(R.id.m_resume)
        }
        assertEquals(0L, config.pausedUntil)
    }
}
