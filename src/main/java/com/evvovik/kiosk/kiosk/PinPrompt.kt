/*
 * Asks for the staff PIN in a numeric password dialog and, on a match, opens the StaffSession
 * window before running the caller's success callback. Wrong entries are counted in fields of this
 * object that every call shares, and the fifth in a row starts a one-minute block during which
 * show() only toasts and calls onCancel. A wrong entry also ends in onCancel, so callers treat it
 * like a cancelled prompt.
 */
package com.evvovik.kiosk.kiosk

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import com.evvovik.kiosk.R
import com.evvovik.kiosk.config.StaffPin
import com.evvovik.kiosk.ui.KioskTheme

/**
 * Staff PIN prompt with failed-attempt throttling: after [MAX_TRIES] wrong entries the prompt is
 * locked for [LOCKOUT_MS]. The lockout is kept in memory only.
 */
object PinPrompt {

    private const val MAX_TRIES = 5
    private const val LOCKOUT_MS = 60_000L

    /**
     * Counts consecutive failures; reset on success and when a lockout starts, so five more wrong
     * entries are needed for the next lockout.
     */
    private var wrongTries = 0
    private var lockedUntil = 0L

    fun show(activity: Activity, stored: StaffPin.Hashed, onCancel: () -> Unit = {}, onSuccess: () -> Unit) {
        // Example: a fifth wrong entry at t = 100,000 ms sets lockedUntil to 160,000, so any
        // show() before then returns without a dialog.
        if (System.currentTimeMillis() < lockedUntil) {
            Toast.makeText(activity, R.string.pin_locked_out, Toast.LENGTH_LONG).show()
            onCancel()
            return
        }
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = activity.getString(R.string.pin_hint)
        }
        val wrapper = FrameLayout(activity).apply {
            // 24 dp in pixels, for example 48 px at density 2, with half that on top.
            val pad = (24 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.pin_title)
            .setView(wrapper)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (StaffPin.verify(input.text.toString(), stored)) {
                    wrongTries = 0
                    // Unlocking before onSuccess lets the callback open PIN-gated screens such as
                    // MaintenanceActivity, which check StaffSession.
                    StaffSession.unlock()
                    onSuccess()
                } else {
                    wrongTries++
                    if (wrongTries >= MAX_TRIES) {
                        wrongTries = 0
                        lockedUntil = System.currentTimeMillis() + LOCKOUT_MS
                    }
                    Toast.makeText(activity, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
                    onCancel()
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
        val shown = KioskTheme.show(activity, dialog)
        // Keep the keyboard up for the PIN field; focus goes last so nothing steals it after show().
        shown.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        input.requestFocus()
    }
}
