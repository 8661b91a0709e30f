package com.evvovik.kiosk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.Profile
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric hosts the app. Applies the setup code in -Dkiosk.setup (as Settings' import
 * does), launches the launcher activity, starts the print service it asked for, prints the screen's
 * text and keeps the main looper going for -Dkiosk.seconds while the service answers on 127.0.0.1:9100.
 * Run with `mvn -q test -Dtest=RunKiosk`; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class RunKiosk {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The setup code is applied before launch so that the launcher activity starts with it.
        // Without -Dkiosk.setup the stored settings are used as they are.
        System.getProperty("kiosk.setup")?.let { KioskConfig(app).apply(Profile.parse(File(it).readText())) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        // Robolectric only records the service start the activity asked for, so the service is
        // built and started here. If none was asked for, nothing runs.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(PrintService::class.java, it).create().startCommand(0, 1) }
        println(shownText(activity.window.decorView).joinToString("\n"))
        // Defaults to 60 seconds; a value that is not a whole number throws here.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("kiosk.seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper work that came due, then sleeps in real time so the service's
            // threads can answer requests between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    /**
     * WebView is a ViewGroup, so it must be matched before the ViewGroup branch to print its
     * address rather than its children.
     */
    private fun shownText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is WebView -> listOf("page: ${view.url}")
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
