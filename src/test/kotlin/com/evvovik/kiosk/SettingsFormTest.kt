/*
 * Drives SettingsActivity under Robolectric through its form checks, staff PIN dialog, setup-code
 * export and import, colour swatches and Bluetooth device picker. Assertions are made on toasts,
 * on stored KioskConfig values and on the intents the screen starts. Each test builds a fresh
 * activity with open() and changes views through small extension helpers that run the main looper
 * after clicks, so posted work and dialogs settle before anything is checked. PinPrompt keeps its
 * wrong-try count and lockout in static fields, so reset() clears them by reflection and locks
 * StaffSession around every test; otherwise the lockout reached in pinPromptGuardsForm would carry
 * over into later tests.
 */
package com.evvovik.kiosk

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.PrinterConnection
import com.evvovik.kiosk.config.Profile
import com.evvovik.kiosk.config.StaffPin
import com.evvovik.kiosk.kiosk.KioskActivity
import com.evvovik.kiosk.kiosk.PinPrompt
import com.evvovik.kiosk.kiosk.StaffSession
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

/** SettingsActivity: the form, its checks, staff PIN, setup code, colours and the Bluetooth picker. */
@RunWith(RobolectricTestRunner::class)
class SettingsFormTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application as the activity, so values written here show up in the form,
     * and the form's saves can be read back here.
     */
    private val config = KioskConfig(app)

    @Before @After fun reset() {
        StaffSession.lock()
        // setInt(null, …) and setLong(null, …) only work because these PinPrompt fields are
        // static; isAccessible lets the test write them even though they are private.
        fun f(n: String) = PinPrompt::class.java.getDeclaredField(n).apply { isAccessible = true }
        f("wrongTries").setInt(null, 0)
        f("lockedUntil").setLong(null, 0)
    }

    /**
     * setup() takes the activity through create, start and resume, so the form's views exist when
     * the test reads them.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Looks only at the last service intent started from the app; an intent without EXTRA_RESTART
     * counts as false.
     */
    private fun restarted() = shadowOf(app).allStartedServices.last().getBooleanExtra(PrintService.EXTRA_RESTART, false)
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SettingsActivity.hint(id: Int) = assertEquals(getString(id), text(R.id.bt_hint))
    private fun SettingsActivity.put(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * The looper is idled after the click so that toasts and work posted by the handler are done
     * before the caller asserts.
     */
    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * The defaults make a form that saves without error, as loadsAndSavesForm shows; each invalid
     * case overrides just one argument. Host " h " has spaces so that trimming can be checked.
     * Every field is written on each call, so one activity can be reused across cases.
     */
    private fun SettingsActivity.fill(url: String = "https://c.example", host: String = " h ", port: String = "9102", conn: Int = R.id.conn_network, color: String = "", lock: Boolean = false) {
        mapOf(R.id.kiosk_url to url, R.id.host to host, R.id.port to port, R.id.color_accent to color).forEach { put(it.key, it.value) }
        findViewById<View>(conn).performClick()
        findViewById<CheckBox>(R.id.kiosk_lock).isChecked = lock
    }
    /**
     * The dialog's view is either a single EditText or a ViewGroup whose i-th child is the i-th
     * field; texts fill them in that order before OK is pressed.
     */
    private fun dialogOk(vararg texts: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val v = shadowOf(d).view
        texts.forEachIndexed { i, t -> ((if (v is ViewGroup) v.getChildAt(i) else v) as EditText).setText(t) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * A stored profile fills the form, and paper width 384 appears as spinner position 2. Saving
     * the defaults from fill() stores the trimmed host "h", port 9102 as a number and a cleared
     * kiosk lock, and it starts the print service with the restart flag.
     */
    @Test fun loadsAndSavesForm() {
        config.apply(Profile("https://a.example/k", listOf("https://b.example"), PrinterConnection.NETWORK, "10.0.0.5", 9101, 384))
        config.kioskEnabled = true
        val a = open().get()
        assertEquals(listOf("https://a.example/k", "https://b.example", "10.0.0.5", "9101", 2),
            listOf(R.id.kiosk_url, R.id.origins, R.id.host, R.id.port).map { a.text(it) } + a.findViewById<Spinner>(R.id.paper).selectedItemPosition)
        a.fill()
        a.click(R.id.save)
        assertEquals(listOf("https://c.example", "h", 9102, false), config.run { listOf(kioskUrl, networkHost, networkPort, kioskEnabled) })
        assertTrue(restarted())
        // Open Kiosk saves, leaves, and the refresh that the save posted must not outlive the screen.
        val c = open()
        c.get().click(R.id.open_kiosk)
        assertEquals(KioskActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
        c.pause().stop().destroy()
        // Advancing one second of looper time runs any delayed callbacks; one that touched the
        // destroyed screen would throw here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * The same activity takes every case: one bad field, one Save, and then the exact toast. An
     * empty address passes on its own and only fails once the lock is checked; with an address and
     * the lock checked, the missing staff PIN is what is reported.
     */
    @Test fun invalidFormIsNotSaved() {
        val a = open().get()
        mapOf<String, SettingsActivity.() -> Unit>(
            "Kiosk address must start with https://" to { fill(url = "http://a.example") },
            a.getString(R.string.err_host) to { fill(host = " ") },
            a.getString(R.string.err_port) to { fill(port = "65536") },
            a.getString(R.string.err_bt_device) to { fill(conn = R.id.conn_bluetooth) },
            "Accent colour is not a colour (#RRGGBB)." to { fill(color = "#12345") },
            a.getString(R.string.err_lock_needs_url) to { fill(url = "", lock = true) },
            a.getString(R.string.err_lock_needs_pin) to { fill(lock = true) },
        ).forEach { (message, form) ->
            a.form()
            a.click(R.id.save)
            assertEquals(message, toast())
        }
        // No case got through, so the stored address keeps the fresh default.
        assertEquals("", config.kioskUrl)
    }

    /**
     * Three rounds through the two-field PIN dialog: a non-digit PIN breaks the rules, "1234"
     * confirmed as "1235" is a mismatch, and a matching "2468" is saved. The stored value is
     * checked with StaffPin.verify, not compared as text.
     */
    @Test fun setsStaffPin() {
        val a = open().get()
        mapOf("12a4" to R.string.pin_rules, "1234" to R.string.pin_mismatch, "2468" to R.string.pin_saved).forEach { (pin, message) ->
            a.click(R.id.pin_button)
            dialogOk(pin, if (pin == "1234") "1235" else pin)
            assertEquals(a.getString(message), toast())
        }
        assertTrue(StaffPin.verify("2468", config.staffPin!!))
    }

    /**
     * With a PIN stored, the form is not built (Save is missing) until the prompt gets the right
     * PIN. After locking, each of five wrong answers finishes the screen. The sixth opening
     * finishes at once and shows the lockout toast.
     */
    @Test fun pinPromptGuardsForm() {
        config.staffPin = StaffPin.hash("2468")
        val a = open().get()
        assertTrue(a.findViewById<View>(R.id.save) == null)
        dialogOk("2468")
        assertTrue(a.findViewById<View>(R.id.save) != null)
        StaffSession.lock()
        repeat(5) { open().get().run { dialogOk("1357"); assertTrue(isFinishing) } }
        assertTrue(open().get().isFinishing)
        assertEquals(app.getString(R.string.pin_locked_out), toast())
    }

    /**
     * Export puts a setup code on the clipboard that parses back to the stored profile. Importing
     * broken JSON shows the parser's message, and a valid code refills the form and requests a
     * service restart.
     */
    @Test fun exportsAndImportsSetup() {
        config.apply(Profile("https://a.example", connection = PrinterConnection.NETWORK, networkHost = "h"))
        val a = open().get()
        a.click(R.id.export_setup)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(config.toProfile(), Profile.parse("$clip"))
        a.click(R.id.import_setup)
        dialogOk("{")
        assertEquals("Setup code is not valid JSON", toast())
        a.click(R.id.import_setup)
        dialogOk("""{"kioskUrl":"https://b.example"}""")
        assertEquals("https://b.example", a.text(R.id.kiosk_url))
        assertTrue(restarted())
    }

    @Test fun coloursPreviewAndApply() {
        val c = open()
        val a = c.get()
        a.put(R.id.color_background, "#203040")
        // #RRGGBB carries no alpha, so the swatch colour is expected to be fully opaque, and the
        // 0xFF Long literal becomes that ARGB Int.
        assertEquals(0xFF203040.toInt(), (a.findViewById<View>(R.id.color_background_swatch).background as GradientDrawable).color!!.defaultColor)
        a.put(R.id.color_accent, "#102030")
        a.click(R.id.colors_reset)
        assertEquals("", a.text(R.id.color_accent) + a.text(R.id.color_background))
        a.put(R.id.color_background, "#203040")
        a.click(R.id.save)
        assertEquals(0xFF203040.toInt(), (c.get().window.decorView.background as ColorDrawable).color)
    }

    /**
     * With BLUETOOTH_CONNECT granted, the hint moves from adapter off to no paired devices. The
     * bonded device is listed first, and the saved but unpaired device is appended as "not paired"
     * and stays selected at position 1.
     */
    @Test fun bluetoothPicker() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
        // An IMAGING major class is what makes the listed entry end in "printer".
        shadowOf(device).run { setName("Printer"); setBluetoothClass(BluetoothClass(BluetoothClass.Device.Major.IMAGING)) }
        config.bluetoothAddress = "11:22:33:44:55:66"
        config.bluetoothName = "Old"
        val a = open().get()
        a.click(R.id.conn_bluetooth)
        a.hint(R.string.bt_off)
        shadowOf(adapter).setEnabled(true)
        a.click(R.id.bt_refresh)
        a.hint(R.string.bt_none)
        shadowOf(adapter).setBondedDevices(setOf(device))
        a.click(R.id.bt_refresh)
        val picker = a.findViewById<Spinner>(R.id.bt_device)
        assertEquals(listOf("Printer (AA:BB:CC:DD:EE:FF) - printer", "Old (11:22:33:44:55:66) - not paired"),
            List(picker.count) { picker.adapter.getItem(it) })
        assertEquals(1, picker.selectedItemPosition)
        a.click(R.id.bt_pair)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).nextStartedActivity.action)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // A new screen opened once Bluetooth is marked unsupported shows the no-adapter hint.
        open().get().run { click(R.id.conn_bluetooth); hint(R.string.bt_no_adapter) }
    }
}
