/*
 * Builds the staff settings screen, which edits the kiosk and printer profile and shows the health
 * of the local print service. When a staff PIN is set and the session is still locked, onCreate
 * shows the PIN prompt first and runs init only after a correct entry. Form values become a
 * validated Profile in formProfile, which save then writes into KioskConfig before restarting
 * PrintService. Network work and queue printing run one at a time on the single io thread, and
 * their results come back through runOnUiThread. Status, job log and waiting-queue rows are
 * rebuilt by refresh after every action that could change them.
 */
package com.evvovik.kiosk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.evvovik.kiosk.config.KioskConfig
import com.evvovik.kiosk.config.PrinterConnection
import com.evvovik.kiosk.config.Profile
import com.evvovik.kiosk.config.StaffPin
import com.evvovik.kiosk.kiosk.KioskActivity
import com.evvovik.kiosk.kiosk.PinPrompt
import com.evvovik.kiosk.kiosk.StaffSession
import com.evvovik.kiosk.printer.AndroidBluetoothLink
import com.evvovik.kiosk.printer.BluetoothPrinter
import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.printer.UsbPrinter
import com.evvovik.kiosk.server.JobLog
import com.evvovik.kiosk.server.PrintQueue
import com.evvovik.kiosk.ui.KioskTheme
import com.evvovik.kiosk.ui.Palette
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/** The staff settings screen: form, status, job log, test print, export/import — all on one screen.
 *  Entering it requires the staff PIN once it is set. */
class SettingsActivity : Activity() {
    /**
     * Created in onCreate before the PIN check, so every handler reads and writes the saved
     * profile through this one object.
     */
    private lateinit var config: KioskConfig

    /**
     * The view fields are bound only in init, which may never run if the PIN prompt is cancelled;
     * onResume and onRequestPermissionsResult check isInitialized before they touch them.
     */
    private lateinit var status: TextView
    private lateinit var kioskUrl: EditText
    private lateinit var kioskLock: CheckBox
    private lateinit var origins: EditText
    private lateinit var pinButton: Button
    private lateinit var connection: RadioGroup
    private lateinit var btSection: View
    private lateinit var btDevice: Spinner
    private lateinit var btHint: TextView
    private lateinit var host: EditText
    private lateinit var port: EditText
    private lateinit var paper: Spinner
    private lateinit var colorAccent: EditText
    private lateinit var colorBackground: EditText
    private lateinit var jobs: TextView
    /**
     * A single worker thread runs every refresh, test print and queue print in the order they are
     * queued, so a refresh queued after a print reads the log only once that print has finished.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Holds exactly the rows that back the Bluetooth spinner, in the same order, so a spinner
     * position can be turned back into an address.
     */
    private var btChoices: List<AndroidBluetoothLink.Paired> = emptyList()
    /**
     * The saved address when the current paired list does not contain it, otherwise null;
     * setBluetoothChoices uses it to label that row.
     */
    private var btUnpaired: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        KioskTheme.applyBaseTheme(this)
        super.onCreate(savedInstanceState)
        // Built before the PIN check because the stored PIN hash is read from it.
        config = KioskConfig(this)
        val pin = config.staffPin
        // The prompt is skipped when no PIN exists or when the staff session is already unlocked.
        if (pin != null && !StaffSession.isUnlocked()) {
            // Cancelling closes the screen before any view is bound, so none of the lateinit views
            // exist afterwards.
            PinPrompt.show(this, pin, onCancel = { finish() }, onSuccess = { init() })
        } else {
            init()
        }
    }

    private fun init() {
        // Views are bound here, not in onCreate, so nothing appears until the PIN has been
        // accepted.
        setContentView(R.layout.activity_settings)
        status = findViewById(R.id.status)
        kioskUrl = findViewById(R.id.kiosk_url)
        kioskLock = findViewById(R.id.kiosk_lock)
        origins = findViewById(R.id.origins)
        pinButton = findViewById(R.id.pin_button)
        connection = findViewById(R.id.connection)
        btSection = findViewById(R.id.bt_section)
        btDevice = findViewById(R.id.bt_device)
        btHint = findViewById(R.id.bt_hint)
        host = findViewById(R.id.host)
        port = findViewById(R.id.port)
        paper = findViewById(R.id.paper)
        jobs = findViewById(R.id.jobs)
        colorAccent = findViewById(R.id.color_accent)
        colorBackground = findViewById(R.id.color_background)
        findViewById<TextView>(R.id.title).text = getString(
            R.string.title_version, getString(R.string.app_name), BuildConfig.VERSION_NAME
        )
        // The spinner entries follow PAPER_OPTIONS order, so a selected position is also an index
        // into that list when saving.
        paper.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            PAPER_OPTIONS.map { getString(it.second) }
        )

        // loadForm calls connection.check before the listener is attached, so the Bluetooth list
        // is loaded once, by loadForm's own updateNetworkFields call, not twice.
        loadForm()
        // After loading, each radio change shows or hides the host, port and Bluetooth fields.
        connection.setOnCheckedChangeListener { _, _ -> updateNetworkFields() }

        findViewById<Button>(R.id.bt_pair).setOnClickListener {
            // One tap to Android's own pairing screen; the result is read back from the paired list.
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        // Passing true lets a refresh ask for BLUETOOTH_CONNECT again when it is missing.
        findViewById<Button>(R.id.bt_refresh).setOnClickListener { loadBluetoothDevices(true) }
        findViewById<Button>(R.id.save).setOnClickListener { save() }
        findViewById<Button>(R.id.refresh).setOnClickListener { refresh() }
        findViewById<Button>(R.id.test_print).setOnClickListener { testPrint() }
        // A null id set means every waiting job is printed.
        findViewById<Button>(R.id.queue_retry).setOnClickListener { printWaiting(null) }
        findViewById<Button>(R.id.queue_discard).setOnClickListener { discardQueue() }
        findViewById<Button>(R.id.open_kiosk).setOnClickListener { openKiosk() }
        findViewById<Button>(R.id.home_screen).setOnClickListener {
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }
        findViewById<Button>(R.id.import_setup).setOnClickListener { importSetup() }
        findViewById<Button>(R.id.export_setup).setOnClickListener { exportSetup() }
        pinButton.setOnClickListener { setPin() }
        // Clearing both fields returns them to the theme defaults; nothing is stored until save.
        findViewById<Button>(R.id.colors_reset).setOnClickListener {
            colorAccent.setText("")
            colorBackground.setText("")
        }
        // Each edit to either colour field repaints both swatches, so the preview follows typing
        // before anything is saved.
        listOf(colorAccent, colorBackground).forEach { field: EditText ->
            field.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = updateSwatches()
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        findViewById<Button>(R.id.usb_permission).setOnClickListener { requestUsbPermission() }
        findViewById<Button>(R.id.battery).setOnClickListener { requestBatteryExemption() }

        // POST_NOTIFICATIONS (Android 13+) is needed for the service notification to appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1 has no branch in onRequestPermissionsResult; the result is simply
            // ignored.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Starts the print service when the screen opens so the health check in refresh has
        // something to reach.
        PrintService.start(this)
        // Styling comes after all views exist so the palette reaches the whole tree.
        KioskTheme.style(this, findViewById(android.R.id.content))
        // Swatches are drawn once here for the loaded values; the text watchers handle later
        // edits.
        updateSwatches()
        refresh()
    }

    /** Preview what the form says — not what is saved — so the picker is live, with the default shown
     *  behind an invalid (or empty) value. */
    private fun updateSwatches() {
        // These defaults fill a swatch whenever its field is blank or fails to parse.
        val defaults = KioskTheme.defaults(this)
        // Density turns dp sizes into pixels: at a density of 2.0 the corner radius is 16 px and
        // the stroke 2 px.
        val scale = resources.displayMetrics.density
        listOf(
            Triple(colorAccent, R.id.color_accent_swatch, defaults.accent),
            Triple(colorBackground, R.id.color_background_swatch, defaults.background)
        ).forEach { (field, swatchId, fallback) ->
            val color = Palette.parse(field.text.toString()) ?: fallback
            val swatch = findViewById<View>(swatchId)
            swatch.background = GradientDrawable().apply {
                cornerRadius = 8 * scale
                setColor(color)
                setStroke((1 * scale).toInt(), 0x66888888)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // init may still be waiting behind the PIN prompt, and then no view is bound yet.
        if (::status.isInitialized) {
            refresh()
            // Returning from Android's pairing screen lands here, so the paired list is read again
            // without asking for permission.
            if (connection.checkedRadioButtonId == R.id.conn_bluetooth) loadBluetoothDevices(false)
        }
    }

    /** Bluetooth has a different permission story: BLUETOOTH_CONNECT is a runtime permission from
     *  Android 12 on, and the paired-device list is empty without it. */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The first check keeps BLUETOOTH_CONNECT results apart from the notification request, and
        // the second skips the reload while the form is not built.
        if (requestCode == REQUEST_BLUETOOTH && ::btDevice.isInitialized) loadBluetoothDevices(false)
    }

    override fun onDestroy() {
        // Interrupts any running task and drops queued ones; refresh checks isShutdown, so later
        // delayed refreshes do nothing.
        io.shutdownNow()
        super.onDestroy()
    }

    // --- Form ------------------------------------------------------------------------------------------

    private fun loadForm() {
        kioskUrl.setText(config.kioskUrl)
        kioskLock.isChecked = config.kioskEnabled
        // Origins are edited one per line, matching the line split in formProfile.
        origins.setText(config.extraOrigins.joinToString("\n"))
        // The button text reflects whether a PIN exists, and setPin changes it once one is stored.
        pinButton.setText(if (config.staffPin == null) R.string.pin_set else R.string.pin_change)

        connection.check(
            when (config.connection) {
                PrinterConnection.NETWORK -> R.id.conn_network
                PrinterConnection.BLUETOOTH -> R.id.conn_bluetooth
                PrinterConnection.USB -> R.id.conn_usb
            }
        )
        host.setText(config.networkHost)
        port.setText(config.networkPort.toString())
        // A stored width not in PAPER_OPTIONS gives -1, which is raised to 0, so the spinner then
        // shows the first option, 576 dots.
        paper.setSelection(PAPER_OPTIONS.indexOfFirst { it.first == config.paperWidthDots }.coerceAtLeast(0))
        // Blank means "use the default".
        colorAccent.setText(config.colorAccent?.let(Palette::format).orEmpty())
        colorBackground.setText(config.colorBackground?.let(Palette::format).orEmpty())
        // Called directly because the radio listener is not yet attached on the first load.
        updateNetworkFields()
    }

    private fun updateNetworkFields() {
        // Only one radio can be checked; when neither network nor Bluetooth is, the choice is USB.
        val network = connection.checkedRadioButtonId == R.id.conn_network
        val bluetooth = connection.checkedRadioButtonId == R.id.conn_bluetooth
        // With USB selected, host and port stay visible but disabled; with Bluetooth they are
        // hidden and the device section is shown.
        host.isEnabled = network
        port.isEnabled = network
        host.visibility = if (bluetooth) View.GONE else View.VISIBLE
        port.visibility = if (bluetooth) View.GONE else View.VISIBLE
        btSection.visibility = if (bluetooth) View.VISIBLE else View.GONE
        // Each switch to Bluetooth may ask for BLUETOOTH_CONNECT when it is missing.
        if (bluetooth) loadBluetoothDevices(true)
    }

    /** Fills the device picker from the paired list: paired rows tagged "printer" where they look like
     *  one, and a saved but no longer paired address tagged "not paired". */
    private fun loadBluetoothDevices(askPermission: Boolean) {
        val link = AndroidBluetoothLink(this)
        // Without permission the picker is cleared, so formProfile rejects a Bluetooth save with
        // the missing-device error.
        if (!link.hasPermission()) {
            btHint.setText(R.string.bt_permission)
            // The runtime request is made only from Android 12 on, the level this screen's
            // Bluetooth handling is written around.
            if (askPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BLUETOOTH)
            }
            setBluetoothChoices(emptyList())
            return
        }
        val saved = config.bluetoothAddress
        // The user's current spinner pick wins over the saved address, so reloading after a return
        // from pairing keeps an unsaved choice.
        val chosen = btChoices.getOrNull(btDevice.selectedItemPosition)?.address ?: saved
        val paired = link.paired()
        // A saved address that is no longer paired stays selectable so saving the form cannot
        // silently lose it.
        btUnpaired = saved.takeIf { it.isNotEmpty() && paired.none { item -> item.address == it } }
        // For example, two paired devices plus a saved address that is no longer among them give
        // three rows, the last labelled as not paired, with the saved name or else the address as
        // its name.
        val choices = btUnpaired
            ?.let { paired + AndroidBluetoothLink.Paired(it, config.bluetoothName.ifEmpty { saved }, false) }
            ?: paired
        setBluetoothChoices(choices)
        // When the chosen address is no longer in the list, indexOfFirst gives -1 and the first
        // row is selected.
        btDevice.setSelection(choices.indexOfFirst { it.address == chosen }.coerceAtLeast(0))
        val availability = link.availability(saved.ifEmpty { "00:00:00:00:00:00" })
        // The checks run in order: no adapter, then adapter off, then no paired devices, and
        // otherwise the plain hint to pick a device.
        btHint.setText(
            when {
                availability == BluetoothPrinter.Availability.NO_ADAPTER -> R.string.bt_no_adapter
                availability == BluetoothPrinter.Availability.OFF -> R.string.bt_off
                paired.isEmpty() -> R.string.bt_none
                else -> R.string.bt_choose
            }
        )
    }

    private fun setBluetoothChoices(choices: List<AndroidBluetoothLink.Paired>) {
        // The list is replaced together with the adapter so that positions in the two never
        // differ.
        btChoices = choices
        val labels = choices.map {
            // Each row reads "name (address)" before any tag is added.
            val label = "${it.name} (${it.address})"
            when {
                // The not-paired label is checked first, so a saved unpaired device never gets the
                // printer tag.
                it.address == btUnpaired -> getString(R.string.bt_not_paired, label)
                it.isPrinter -> getString(R.string.bt_printer_tag, label)
                else -> label
            }
        }
        btDevice.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    /** Builds the profile from the form, validating it; on a problem it shows a toast and returns null. */
    private fun formProfile(): Profile? {
        val networkSelected = connection.checkedRadioButtonId == R.id.conn_network
        val bluetoothSelected = connection.checkedRadioButtonId == R.id.conn_bluetooth
        // getOrNull gives null when the spinner is empty or nothing is selected, which the
        // Bluetooth check below rejects.
        val device = btChoices.getOrNull(btDevice.selectedItemPosition)
        // Non-numeric or blank port text becomes null, and null fails the range check below.
        val portNumber = port.text.toString().trim().toIntOrNull()
        // Checks run in order and the first failure ends the build; any IllegalArgumentException
        // raised while building, whether thrown here or by the Profile calls, becomes a toast and
        // a null result.
        return try {
            val url = kioskUrl.text.toString().trim()
            // An empty URL is allowed here; save refuses it only when the kiosk lock is ticked.
            if (url.isNotEmpty()) Profile.validateKioskUrl(url)
            // Blank lines are dropped and each remaining line is validated on its own, so one bad
            // origin rejects the whole form.
            val parsedOrigins = origins.text.lines().map { it.trim() }
                .filter { it.isNotEmpty() }.map { Profile.validateOrigin(it) }
            if (networkSelected && host.text.isBlank()) {
                throw IllegalArgumentException(getString(R.string.err_host))
            }
            // A null port is outside 1..65535, so a blank field fails only while the network
            // option is selected.
            if (networkSelected && portNumber !in 1..65535) {
                throw IllegalArgumentException(getString(R.string.err_port))
            }
            if (bluetoothSelected && device == null) {
                throw IllegalArgumentException(getString(R.string.err_bt_device))
            }
            // A colour that will not parse throws here with its field's label, and is never
            // stored.
            val accent = formProfileColor(colorAccent, R.string.color_accent)
            val background = formProfileColor(colorBackground, R.string.color_background)
            Profile(
                kioskUrl = url,
                extraOrigins = parsedOrigins,
                connection = when {
                    networkSelected -> PrinterConnection.NETWORK
                    bluetoothSelected -> PrinterConnection.BLUETOOTH
                    else -> PrinterConnection.USB
                },
                networkHost = host.text.toString().trim(),
                networkPort = portNumber ?: 9100,
                paperWidthDots = PAPER_OPTIONS[paper.selectedItemPosition].first,
                bluetoothAddress = if (bluetoothSelected) device!!.address else "",
                bluetoothName = if (bluetoothSelected) device!!.name else "",
                colorAccent = accent,
                colorBackground = background
            )
        } catch (e: IllegalArgumentException) {
            // A validation message is shown as it is; the generic error covers exceptions without
            // a message.
            toast(e.message ?: getString(R.string.err_generic))
            null
        }
    }

    /** Parses one profile colour. Blank means "use the default" (`null`); a value that will not parse
     *  is rejected rather than saved. */
    private fun formProfileColor(field: EditText, label: Int): Int? {
        // Only surrounding whitespace is removed before parsing.
        val text = field.text.toString().trim()
        if (text.isEmpty()) return null // blank = follow the theme's default
        // A non-blank value that Palette.parse cannot read throws, which formProfile turns into a
        // toast naming the field.
        return Palette.parse(text)
            ?: throw IllegalArgumentException(getString(R.string.err_color, getString(label)))
    }

    /**
     * Returns false when nothing was stored, which openKiosk uses to stay on this screen.
     */
    private fun save(): Boolean {
        val profile = formProfile() ?: return false
        // The lock refuses to turn on without a kiosk URL and a staff PIN.
        if (kioskLock.isChecked) {
            if (profile.kioskUrl.isEmpty()) {
                toast(getString(R.string.err_lock_needs_url))
                return false
            }
            // The PIN is checked in config rather than in the form because setPin stores it right
            // away.
            if (config.staffPin == null) {
                toast(getString(R.string.err_lock_needs_pin))
                return false
            }
        }
        // Compared before config.apply, which overwrites the stored colours this comparison needs.
        val colorsChanged = profile.colorAccent != config.colorAccent ||
            profile.colorBackground != config.colorBackground
        config.apply(profile)
        // The lock flag is not part of Profile, so it is written on its own after the profile is
        // applied.
        config.kioskEnabled = kioskLock.isChecked
        // A restart makes the service pick up the new connection and printer settings.
        PrintService.start(this, restart = true)
        toast(getString(R.string.saved))
        if (colorsChanged) {
            // recreate rebuilds the screen, and init then runs refresh, so the delayed refresh is
            // not needed on this branch.
            recreate() // the palette is applied when the screen is built
        } else {
            // Give the restarting service a moment before reading its health.
            status.postDelayed({ refresh() }, 500)
        }
        return true
    }

    // --- Kiosk and staff PIN -----------------------------------------------------------------------------

    /** "Open Kiosk" saves the form, then leaves this screen for the kiosk. */
    private fun openKiosk() {
        // A failed or refused save has already shown its own toast.
        if (!save()) return
        // save accepts an empty URL when the lock is unticked, so this second check is still
        // needed before the kiosk opens.
        if (config.kioskUrl.isEmpty()) {
            toast(getString(R.string.err_lock_needs_url))
            return
        }
        // CLEAR_TOP removes activities above an existing kiosk task entry instead of stacking
        // another kiosk screen.
        startActivity(Intent(this, KioskActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        // Finishing keeps this screen out of the back stack behind the kiosk.
        finish()
    }

    private fun setPin() {
        val scale = resources.displayMetrics.density
        val pad = (24 * scale).toInt()
        val first = EditText(this).apply {
            // Digits only, shown masked, in both fields.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.pin_new_hint)
        }
        val second = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.pin_repeat_hint)
        }
        val fields = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(first)
            addView(second)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pin_set)
            .setMessage(R.string.pin_rules)
            .setView(fields)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val pin = first.text.toString()
                when {
                    // Format is checked before the match, so an invalid PIN shows the rules even
                    // when both entries agree.
                    !StaffPin.isValidFormat(pin) -> toast(getString(R.string.pin_rules))
                    pin != second.text.toString() -> toast(getString(R.string.pin_mismatch))
                    else -> {
                        // Only the hash is stored; the entered digits are not kept anywhere after
                        // this block.
                        config.staffPin = StaffPin.hash(pin)
                        // Unlocking here means the staff who just set the PIN are not asked for it
                        // at once.
                        StaffSession.unlock() // setting the PIN also unlocks the session
                        pinButton.setText(R.string.pin_change)
                        toast(getString(R.string.pin_saved))
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
        // Any choice, valid or not, closes the dialog; an invalid entry leaves only a toast and
        // the old PIN stays.
        KioskTheme.show(this, dialog)
    }

    // --- Export / import -----------------------------------------------------------------------------------

    /** Applies a pasted setup document. */
    private fun importSetup() {
        val input = EditText(this).apply {
            minLines = 4
            hint = getString(R.string.setup_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.setup_import)
            .setView(input)
            .setPositiveButton(R.string.setup_apply) { _, _ ->
                try {
                    // Profile.parse and config.apply run inside the try, so a rejected document
                    // leaves the form and service untouched and shows the error message.
                    config.apply(Profile.parse(input.text.toString()))
                    // Reloads every form field from config so the screen shows the imported
                    // values.
                    loadForm()
                    PrintService.start(this, restart = true)
                    toast(getString(R.string.setup_applied))
                } catch (e: IllegalArgumentException) {
                    toast(e.message ?: getString(R.string.err_generic))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
        KioskTheme.show(this, dialog)
    }

    private fun exportSetup() {
        // The saved profile is exported, not what is currently typed in the form.
        val profile = config.toProfile()
        val json = profile.toJson()
        val clipboard = getSystemService(ClipboardManager::class.java)
        // The JSON goes to the clipboard under the label "setup", ready to paste into another
        // device's import dialog.
        clipboard.setPrimaryClip(ClipData.newPlainText("setup", json))
        toast(getString(R.string.setup_copied))
    }

    // --- Status --------------------------------------------------------------------------------------------

    private fun refresh() {
        // A delayed refresh can come after onDestroy has shut the executor down; the screen is gone then.
        if (io.isShutdown) return
        // Runs on the io thread because http blocks for up to the connect and read timeouts.
        io.execute {
            // Any failure, including the service not listening, becomes an unreachable line naming
            // the exception class.
            val serviceLine = try {
                val (code, body) = http("GET", "/health", null)
                "HTTP $code\n$body"
            } catch (e: Exception) {
                getString(R.string.service_unreachable, e.javaClass.simpleName)
            }
            // A new formatter per refresh keeps SimpleDateFormat, which is not thread-safe, off
            // the main thread's shared use; showWaiting later receives this same instance.
            val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
            // Each record becomes, for example, "14:05:09  <result>  <reference>  local", with "-"
            // for a missing or empty reference, "local" for a missing origin, and any detail on an
            // indented second line.
            val jobsText = JobLog.shared.snapshot().joinToString("\n") { record ->
                val time = timeFormat.format(Date(record.atMillis))
                val detail = record.detail?.let { "\n    $it" } ?: ""
                "$time  ${record.result}  ${record.reference?.takeIf { it.isNotEmpty() } ?: "-"}" +
                    "  ${record.origin ?: "local"}$detail"
            }.ifEmpty { getString(R.string.no_jobs) }

            val origins = config.allowedOrigins.joinToString(", ").ifEmpty { getString(R.string.none) }
            val queue = PrintRuntime.queue
            // With no queue available, the screen shows the same text as an empty queue.
            val waiting = queue?.jobs() ?: emptyList()
            // The waiting text gets the total count and the count of jobs not marked auto.
            val queueText = if (waiting.isEmpty()) getString(R.string.queue_none) else
                getString(R.string.queue_waiting, waiting.size, waiting.count { !it.auto })
            // Views may only be changed on the main thread, so all text is handed over in one
            // block.
            runOnUiThread {
                showWaiting(waiting, timeFormat)
                status.text = getString(
                    R.string.status_text, KioskConfig.SERVICE_PORT, config.connection.name, origins, serviceLine,
                    queueText
                )
                jobs.text = jobsText
            }
        }
    }

    /** One row per waiting job, each with its own print and discard buttons. */
    private fun showWaiting(waiting: List<PrintQueue.Job>, timeFormat: SimpleDateFormat) {
        // The list is rebuilt from scratch on each refresh, so removed or printed jobs disappear.
        val list = findViewById<LinearLayout>(R.id.queue_list)
        list.removeAllViews()
        // The print-all row is shown only when more than one job waits, since the per-row button
        // covers a single job.
        findViewById<View>(R.id.queue_all).visibility =
            if (waiting.size > 1) View.VISIBLE else View.GONE
        if (waiting.isEmpty()) {
            list.addView(TextView(this).apply {
                text = getString(R.string.queue_empty)
                setTextColor(KioskTheme.palette(this@SettingsActivity).muted)
            })
            return
        }
        for (job in waiting) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // auto and held jobs get different state labels in their row.
            val mode = getString(
                if (job.auto) R.string.queue_state_auto else R.string.queue_state_held
            )
            row.addView(
                TextView(this).apply {
                    text = getString(
                        R.string.queue_row,
                        job.reference?.takeIf { it.isNotEmpty() } ?: "-",
                        timeFormat.format(Date(job.createdAt)),
                        mode
                    )
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            row.addView(Button(this).apply {
                setText(R.string.queue_print)
                // Prints only this job, through the same path as the print-all button.
                setOnClickListener { printWaiting(setOf(job.id)) }
            })
            row.addView(Button(this).apply {
                setText(R.string.discard)
                setOnClickListener { discardOne(job) }
            })
            // Rows are made after the initial styling in init, so each one is styled here on its
            // own.
            KioskTheme.styleTree(row, KioskTheme.palette(this))
            list.addView(row)
        }
    }

    /** Prints the waiting jobs (all of them when [ids] is null) on the I/O thread. */
    private fun printWaiting(ids: Set<String>?) {
        val queue = PrintRuntime.queue
        val printer = PrintRuntime.printer
        // Both checks run on the main thread before any work is queued, so an empty or missing
        // queue gives a toast at once.
        if (queue == null || queue.size() == 0) {
            toast(getString(R.string.queue_empty))
            return
        }
        if (printer == null) {
            toast(getString(R.string.service_unreachable, "no printer"))
            return
        }
        toast(getString(R.string.queue_printing))
        io.execute {
            // Prints on the io thread, so a refresh queued earlier finishes first and this print
            // runs before any later one.
            val r = queue.print(printer, JobLog.shared, ids)
            runOnUiThread {
                val message = when {
                    // A "busy" failure is reported with the printed-count message, the same as
                    // success.
                    r.failure == null || r.failure == "busy" -> getString(R.string.queue_printed, r.printed)
                    else -> getString(R.string.queue_print_failed, r.failure)
                }
                toast(message)
                // On the main thread, like onDestroy, so that refresh() sees whether the screen is gone.
                refresh()
            }
        }
    }

    private fun discardOne(job: PrintQueue.Job) {
        val dialog = AlertDialog.Builder(this)
            .setMessage(
                getString(R.string.queue_discard_one, job.reference?.takeIf { it.isNotEmpty() } ?: "-")
            )
            .setPositiveButton(R.string.discard) { _, _ ->
                PrintRuntime.queue?.remove(job.id)
                // The toast always reports one job, whether or not the removal found it.
                toast(getString(R.string.queue_discarded, 1))
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
        KioskTheme.show(this, dialog)
    }

    private fun discardQueue() {
        val queue = PrintRuntime.queue
        // The count is taken when the dialog opens; the message after discarding uses the number
        // that clear returns.
        val count = queue?.size() ?: 0
        if (queue == null || count == 0) {
            toast(getString(R.string.queue_empty))
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.queue_discard_confirm, count))
            .setPositiveButton(R.string.discard) { _, _ ->
                toast(getString(R.string.queue_discarded, queue.clear()))
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
        KioskTheme.show(this, dialog)
    }

    private fun testPrint() {
        // The label describes the saved profile, not unsaved form edits; for a network printer it
        // reads like "host:9100".
        val target = when (config.connection) {
            PrinterConnection.NETWORK -> "${config.networkHost}:${config.networkPort}"
            PrinterConnection.BLUETOOTH ->
                "Bluetooth ${config.bluetoothName.ifEmpty { config.bluetoothAddress }}"
            PrinterConnection.USB -> "USB"
        }
        io.execute {
            val message = try {
                // Sent to the service's /print endpoint like any other job, so the test covers the
                // service as well as the printer.
                val payload = TestReceipt.payload(getString(R.string.app_name), target).toString()
                val (code, body) = http("POST", "/print", payload)
                // Only HTTP 200 counts as sent; other codes are shown with the response body.
                if (code == 200) getString(R.string.test_sent)
                else getString(R.string.test_failed, code, body)
            } catch (e: Exception) {
                getString(R.string.service_unreachable, e.javaClass.simpleName)
            }
            runOnUiThread {
                toast(message)
                // On the main thread, like onDestroy, so that refresh() sees whether the screen is gone.
                refresh()
            }
        }
    }

    // --- Battery --------------------------------------------------------------------------------------------

    /** Asks Android to exempt the app from battery optimisation, unless it already is. */
    private fun requestBatteryExemption() {
        val power = getSystemService(PowerManager::class.java)
        // When the exemption is already granted, the settings dialog is not opened again.
        if (power.isIgnoringBatteryOptimizations(packageName)) {
            toast(getString(R.string.battery_done))
            return
        }
        startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        )
    }

    // --- USB permission ------------------------------------------------------------------------------------

    /** Asks for access to the USB printer up front, without printing anything. */
    private fun requestUsbPermission() {
        val printer = UsbPrinter(this)
        // A status without a vendorId means no USB printer was detected, so no permission is asked
        // for.
        if (printer.status().info["vendorId"] == null) {
            toast(getString(R.string.usb_none))
            return
        }
        // A true result means access is already granted; otherwise the system has been asked and
        // the answer comes later.
        if (printer.requestPermission()) {
            toast(getString(R.string.usb_granted))
        } else {
            toast(getString(R.string.usb_asked))
        }
    }

    // --- HTTP / helpers -------------------------------------------------------------------------------------

    /** Calls the local print service and returns the response code and body. */
    private fun http(method: String, path: String, body: String?): Pair<Int, String> {
        // The local service is reached on loopback port SERVICE_PORT, the same port the status
        // text reports.
        val connection = URL("http://127.0.0.1:${KioskConfig.SERVICE_PORT}$path").openConnection() as HttpURLConnection
        // Unlike callers' catch blocks, this method does not catch anything; connection errors and
        // timeouts reach the caller.
        connection.requestMethod = method
        // The connect timeout is short because the service is on the same device, while the longer
        // read timeout covers a /print that waits on the printer.
        connection.connectTimeout = 2000
        connection.readTimeout = 15000
        // Output is enabled and the JSON body is written only when a body is given, so a GET sends
        // nothing.
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { stream -> stream.write(it.toByteArray(Charsets.UTF_8)) }
        }
        // Reading the code sends the request and waits for the response headers.
        val code = connection.responseCode
        // Codes from 400 up have their body on the error stream, which can be null; orEmpty then
        // gives an empty string.
        val text = (if (code < 400) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        return code to text
    }

    /**
     * Every message uses the long duration so it is readable on a kiosk screen.
     */
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    companion object {
        /** Paper widths in dots, with their labels. */
        private val PAPER_OPTIONS = listOf(
            576 to R.string.paper_80_576,
            512 to R.string.paper_80_512,
            384 to R.string.paper_58_384
        )

        // Marks the BLUETOOTH_CONNECT request so onRequestPermissionsResult can tell it apart from
        // the notification request with code 1.
        private const val REQUEST_BLUETOOTH = 2
    }
}
