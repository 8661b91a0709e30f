package com.evvovik.kiosk.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evvovik.kiosk.R
import com.evvovik.kiosk.config.KioskConfig

/** Theme application + a branded [AlertDialog] helper, so every screen and
 *  dialog matches the configured colours without each XML having to know. */
object KioskTheme {

    /** Baseline palette from the app theme resources (used until the device
     *  config overrides it). */
    fun defaults(context: Context) = Palette(
        accent = context.getColor(R.color.brand_accent),
        background = context.getColor(R.color.brand_background),
    )

    /**
     * Config colours replace only what they set; a null accent or background falls back to the
     * resource default independently, so a partial config still yields a full palette.
     */
    fun palette(context: Context): Palette {
        val base = defaults(context)
        val c = KioskConfig(context)
        return Palette(
            accent = c.colorAccent ?: base.accent,
            background = c.colorBackground ?: base.background,
        )
    }

    /** Pick the base Light/Dark theme before a view inflates, so un-styled
     *  widgets and resource colours resolve correctly. */
    fun applyBaseTheme(activity: Activity) {
        // Must run before setContentView, since a theme set after inflation does not re-resolve
        // views already created.
        activity.setTheme(if (palette(activity).dark) R.style.AppThemeDark else R.style.AppThemeLight)
    }

    /** Re-style an already-theme-resolved screen. Applies the background to the
     *  window and recursively applies the palette's text, hint and accent
     *  colours to every widget under [root]. */
    fun style(activity: Activity, root: View, p: Palette = palette(activity)) {
        activity.window.decorView.setBackgroundColor(p.background)
        styleTree(root, p)
    }

    /**
     * Order of the when branches matters: CompoundButton and EditText are subclasses of TextView
     * (CompoundButton also of Button), so the more specific checks must come first or they would
     * only get plain text colour.
     */
    fun styleTree(view: View, p: Palette) {
        when (view) {
            is CompoundButton -> {
                view.setTextColor(p.text)
                view.buttonTintList = ColorStateList.valueOf(p.accent)
            }
            is Button -> styleButton(view, p)
            is EditText -> {
                view.setTextColor(p.text)
                view.setHintTextColor(p.muted)
                view.backgroundTintList = ColorStateList.valueOf(p.accent)
            }
            is TextView -> view.setTextColor(if (view.tag == "muted") p.muted else p.text)
            is Spinner -> view.backgroundTintList = ColorStateList.valueOf(p.accent)
        }
        // Recurses into every child, so a container is styled before its descendants; a deep tree
        // costs one stack frame per level.
        if (view is ViewGroup) for (i in 0 until view.childCount) styleTree(view.getChildAt(i), p)
    }

    /** Convert a button in place, keeping its listeners and layout params —
     *  solid accent fill by default, or a background-coloured fill with accent
     *  text when [inverse]. Backed by a ripple for touch feedback. */
    fun styleButton(b: Button, p: Palette, inverse: Boolean = false) {
        val d = b.resources.displayMetrics.density
        // The gradient is the ripple's content layer and the mask is null, so the ripple is
        // bounded by the content's rounded shape.
        b.background = RippleDrawable(
            ColorStateList.valueOf(p.accentPressed),
            GradientDrawable().apply {
                cornerRadius = 12 * d
                setColor(if (inverse) p.background else p.accent)
            },
            null,
        )
        b.setTextColor(if (inverse) p.accent else p.onAccent)
        b.isAllCaps = false
        // Removes the elevation animation that would otherwise draw a shadow around the flat
        // custom fill.
        b.stateListAnimator = null
        (b.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            val gap = (4 * d).toInt()
            // Side margins only grow to at least 4dp while vertical margins are forced to exactly
            // 4dp; at density 2.0 that is 8px.
            lp.setMargins(
                lp.leftMargin.coerceAtLeast(gap), gap,
                lp.rightMargin.coerceAtLeast(gap), gap,
            )
            // Reassigning the params triggers a re-layout so the new margins take effect.
            b.layoutParams = lp
        }
        b.setPadding((16 * d).toInt(), b.paddingTop, (16 * d).toInt(), b.paddingBottom)
    }

    /** Show [builder]'s dialog with its buttons in the accent colour. Input
     *  fields inside are tinted once the dialog is shown, when its views exist. */
    fun show(context: Context, builder: AlertDialog.Builder): AlertDialog {
        val p = palette(context)
        val dialog = builder.create()
        // Buttons and content views only exist after show, so colouring must wait for this
        // listener.
        dialog.setOnShowListener {
            for (which in intArrayOf(
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL,
            )) {
                dialog.getButton(which)?.setTextColor(p.accent)
            }
            // Walk the dialog's views and tint every input to the accent.
            (dialog.window?.decorView as? ViewGroup)?.let { tintInputs(it, p) }
        }
        // Shows the dialog here; callers must not call show on the builder as well.
        dialog.show()
        return dialog
    }

    private fun tintInputs(view: View, p: Palette) {
        if (view is EditText) view.backgroundTintList = ColorStateList.valueOf(p.accent)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) tintInputs(view.getChildAt(i), p)
        }
    }
}
