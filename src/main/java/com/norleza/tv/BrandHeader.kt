package com.norleza.tv

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Shared brand header (Nunito wordmark + DEMO badge + profile menu chip)
 * bound the same way on every screen.
 */
object BrandHeader {

    fun bind(activity: Activity) {
        activity.findViewById<TextView>(R.id.tvBrand)?.let { BrandFont.applyTo(it) }
        activity.findViewById<TextView>(R.id.tvDemoBadge)?.visibility =
            if (AppData.demoMode) View.VISIBLE else View.GONE

        // Profile chip: only visible when a profile is active. Click opens
        // the profile menu.
        val chip = activity.findViewById<View>(R.id.profileChip)
        // Screens without a profile chip skip the rest of the binding.
        if (chip == null) return
        val active = AppData.activeProfile
        // With no active profile the chip is hidden and no listeners are set.
        if (active == null) {
            chip.visibility = View.GONE
            return
        }
        chip.visibility = View.VISIBLE
        // Burger (☰) glyph sized in PX from a dimen, so font-scale settings
        // don't inflate it.
        val burger = activity.findViewById<TextView>(R.id.profileAvatar)?.apply {
            text = "☰"
            setTextColor(0xFFF8F8FA.toInt())
            // Using a PX size bypasses the font-scale setting that an SP size would apply.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.menu_burger_text)
            )
            background = null
        }
        // The profile name is not shown.
        activity.findViewById<TextView>(R.id.profileName)?.visibility = View.GONE

        // Focusing the chip tints the burger red.
        chip.isFocusable = true
        // Each bind replaces the previous listeners, so repeated binds do not stack them.
        chip.setOnFocusChangeListener { _, hasFocus ->
            burger?.setTextColor(if (hasFocus) 0xFFE53935.toInt() else 0xFFF8F8FA.toInt())
        }
        chip.setOnClickListener { ProfileMenu.show(activity, chip) }
    }
}
