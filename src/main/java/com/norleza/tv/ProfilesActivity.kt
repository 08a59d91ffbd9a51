/*
 * Shows the profiles from the demo or live store, picked by an intent extra, as a grid, and a tile
 * tap either selects that profile or opens the add/edit dialog, depending on editMode. refresh
 * reloads the list from ProfileStore and resubmits it to the adapter. It runs on create, again
 * when ProfileSync.pull calls back, and after every save or delete. Saves and deletes change the
 * in-memory profiles list in place, write the whole list with ProfileStore.save, then call
 * ProfileSync.push. AppData.activeProfile is updated when the active profile is renamed and
 * cleared when it is deleted.
 */
package com.norleza.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Profile picker. Tap a tile to make it active and enter Home; in "Editar" mode
 * you create, rename, recolor or delete profiles. Demo and live profiles are
 * kept in separate local stores.
 */
class ProfilesActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var adapter: ProfileAdapter
    private lateinit var btnEdit: Button
    private lateinit var hint: TextView
    private var rotator: BackdropRotator? = null

    /**
     * Set once in onCreate from EXTRA_DEMO (false when the extra is missing) and passed to every
     * ProfileStore and ProfileSync call, so demo and live data never mix.
     */
    private var demo = false
    private var editMode = false
    /**
     * Working copy shared by the adapter, the dialog and the delete confirmation; each refresh
     * replaces it with a fresh load from the store.
     */
    private var profiles: MutableList<UserProfile> = mutableListOf()

    companion object {
        const val EXTRA_DEMO = "demo"

        fun intent(context: Context, demo: Boolean): Intent =
            Intent(context, ProfilesActivity::class.java).putExtra(EXTRA_DEMO, demo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        // Must be read before refresh and pull below, since both use it to choose the store.
        demo = intent.getBooleanExtra(EXTRA_DEMO, false)
        setContentView(R.layout.activity_profiles)

        BrandHeader.bind(this)
        rotator = BackdropRotator(findViewById<ImageView>(R.id.backdropA), findViewById<ImageView>(R.id.backdropB))
        rv = findViewById(R.id.rvProfiles)
        btnEdit = findViewById(R.id.btnEditProfiles)
        hint = findViewById(R.id.tvProfilesHint)

        rv.layoutManager = GridLayoutManager(this, UiScale.profileColumns(this))
        // The first callback is routed by editMode at tap time, the second always opens the dialog
        // in add mode, and the third can only turn edit mode on, never off.
        adapter = ProfileAdapter(
            { p -> if (editMode) showProfileDialog(p) else selectProfile(p) },
            { showProfileDialog(null) },
            { enterEditMode() }
        )
        rv.adapter = adapter

        // The only control that toggles edit mode both ways.
        btnEdit.setOnClickListener {
            editMode = !editMode
            applyEditMode()
        }
        findViewById<Button>(R.id.btnLogoutProfiles).setOnClickListener { ProfileMenu.endSession(this) }

        refresh()
        // Local data is shown at once by the refresh above, and this callback shows the list again
        // after the pull.
        ProfileSync.pull(this, demo) { refresh() }
    }

    override fun onResume() {
        super.onResume()
        // The backdrop rotation runs only while the activity is in the foreground and is stopped
        // again in onPause.
        rotator?.start()
    }

    override fun onPause() {
        rotator?.stop()
        super.onPause()
    }

    private fun refresh() {
        profiles = ProfileStore.load(this, demo).toMutableList()
        adapter.submit(profiles, editMode)
        // With no profiles the hint is shown and the edit button hidden.
        hint.visibility = if (profiles.isEmpty()) View.VISIBLE else View.GONE
        btnEdit.visibility = if (profiles.isEmpty()) View.GONE else View.VISIBLE
        // Posted so focus is requested after the grid has laid out its children, giving D-pad
        // focus to the first tile.
        rv.post { rv.getChildAt(0)?.requestFocus() }
    }

    private fun applyEditMode() {
        btnEdit.text = if (editMode) "Listo" else "Editar"
        adapter.submit(profiles, editMode)
    }

    private fun enterEditMode() {
        // Does nothing when edit mode is already on or there are no profiles to edit.
        if (editMode || profiles.isEmpty()) return
        editMode = true
        applyEditMode()
    }

    private fun selectProfile(profile: UserProfile) {
        // Stores the active id and also sets the in-memory profile before Home starts; finish
        // removes this screen from the back stack.
        ProfileStore.setActiveId(this, demo, profile.id)
        AppData.activeProfile = profile
        startActivity(Intent(this, HomeActivity::class.java).putExtra("enter_anim", true))
        finish()
    }

    // ---- Add / edit dialog ---------------------------------------------------

    private fun showProfileDialog(existing: UserProfile?) {
        // The cap applies only to adding, so profiles can still be edited when the store is full.
        if (existing == null && profiles.size >= ProfileStore.MAX_PROFILES) {
            Toast.makeText(this, "Máximo 4 perfiles.", Toast.LENGTH_SHORT).show()
            return
        }
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_profile, null)
        val etName = dialogView.findViewById<EditText>(R.id.etProfileName)
        val palette = dialogView.findViewById<LinearLayout>(R.id.paletteRow)

        // New profiles take the next palette slot: with 2 existing profiles the index is 2,
        // wrapping modulo COLOR_HEX.size.
        var selectedColor = existing?.colorIndex ?: (profiles.size % ProfileStore.COLOR_HEX.size)
        etName.setText(existing?.name ?: "")

        // Build the color palette swatches. Each is focusable so D-pad can pick.
        val swatches = mutableListOf<View>()
        val circle = resources.getDimensionPixelSize(R.dimen.palette_circle)
        // 6 dp converted to pixels for the margin on each side of a swatch.
        val gap = (6 * resources.displayMetrics.density).toInt()
        for (i in ProfileStore.COLOR_HEX.indices) {
            val sw = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(circle, circle).apply {
                    setMargins(gap, 0, gap, 0)
                }
                isFocusable = true
                isClickable = true
                setOnClickListener {
                    // Updates the captured local that the save handler reads, then redraws every
                    // swatch.
                    selectedColor = i
                    renderPalette(swatches, selectedColor)
                }
            }
            palette.addView(sw)
            swatches.add(sw)
        }
        renderPalette(swatches, selectedColor)

        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(if (existing == null) "Añadir perfil" else "Editar perfil")
            .setView(dialogView)
            .setPositiveButton("Guardar", null) // overridden below to prevent auto-dismiss on validation fail
            .setNegativeButton("Cancelar", null)
        if (existing != null) builder.setNeutralButton("Eliminar", null)

        val dialog = builder.create()
        dialog.setOnShowListener {
            // Attached after the dialog is shown, so returning early on a blank name keeps the
            // dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                if (name.isBlank()) {
                    Toast.makeText(this, "El nombre es obligatorio.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (existing != null) {
                    // Matches by id; if the profile is no longer in the list, nothing changes but
                    // the list is still saved and pushed.
                    val idx = profiles.indexOfFirst { it.id == existing.id }
                    if (idx >= 0) {
                        val updated = existing.copy(name = name, colorIndex = selectedColor)
                        profiles[idx] = updated
                        // Keep the active profile in sync when editing it.
                        if (AppData.activeProfile?.id == existing.id) AppData.activeProfile = updated
                    }
                } else {
                    profiles.add(UserProfile(ProfileStore.newId(), name, selectedColor))
                }
                // Saved locally before the push, and refresh runs only after the dialog is
                // dismissed.
                ProfileStore.save(this, demo, profiles)
                ProfileSync.push(this, demo)
                dialog.dismiss()
                refresh()
            }
            // Safe call because the neutral button exists only in edit mode.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                dialog.dismiss()
                if (existing != null) confirmDelete(existing)
            }
            etName.requestFocus()
        }
        dialog.show()
    }

    /**
     * Rebuilds each swatch drawable, and only the selected index gets the 4-pixel white ring.
     */
    private fun renderPalette(swatches: List<View>, selectedColor: Int) {
        swatches.forEachIndexed { i, v ->
            val dot = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ProfileStore.colorOf(i))
                if (i == selectedColor) setStroke(4, 0xFFFFFFFF.toInt())
            }
            v.background = dot
        }
    }

    /**
     * Asks for confirmation, then removes the profile by id, saves, pushes and clears any
     * reference to it as the active profile.
     */
    private fun confirmDelete(profile: UserProfile) {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Eliminar perfil")
            .setMessage("¿Eliminar el perfil «${profile.name}»? Esta acción no se puede deshacer.")
            .setPositiveButton("Eliminar") { _, _ ->
                profiles.removeAll { it.id == profile.id }
                ProfileStore.save(this, demo, profiles)
                ProfileSync.push(this, demo)
                if (AppData.activeProfile?.id == profile.id) AppData.activeProfile = null
                // The stored active id is reset to -1L only if it pointed at the deleted profile.
                if (ProfileStore.activeId(this, demo) == profile.id) ProfileStore.setActiveId(this, demo, -1L)
                refresh()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
