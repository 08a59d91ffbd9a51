/*
 * Stores up to MAX_PROFILES profiles as a JSON array in SharedPreferences, with separate files for
 * demo and real mode, and also stores the id of the active profile. load reads the array leniently
 * and save writes it trimmed to the maximum. For a real session, save also writes the signed-in
 * email next to the profiles.
 */
package com.norleza.tv

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

import org.json.JSONArray
import org.json.JSONObject

/** Perfiles de usuario: id, nombre y color, sin PIN, máx. 4.
 *  También persiste cuál de ellos está activo. */
object ProfileStore {
    const val MAX_PROFILES = 4

    /** Paleta de avatar. */
    val COLOR_HEX = listOf("#E53935", "#1E88E5", "#43A047", "#8E24AA", "#FB8C00", "#00ACC1")
    /**
     * The double modulo keeps negative indexes in range. For example, -1 becomes (-1 + 6) % 6 = 5,
     * the last color.
     */
    fun colorOf(index: Int): Int = Color.parseColor(COLOR_HEX[((index % COLOR_HEX.size) + COLOR_HEX.size) % COLOR_HEX.size])

    private fun prefs(ctx: Context, demo: Boolean): SharedPreferences =
        ctx.getSharedPreferences(if (demo) "profiles_demo" else "profiles", Context.MODE_PRIVATE)

    fun load(ctx: Context, demo: Boolean): List<UserProfile> {
        // If nothing has been saved yet, the result is an empty list.
        val raw = prefs(ctx, demo).getString("list", null) ?: return mutableListOf()
        val out = mutableListOf<UserProfile>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name", "").trim()
                // Entries that are not objects or have blank names are skipped, so bad entries are
                // dropped one by one.
                if (name.isBlank()) continue
                out += UserProfile(o.optLong("id", 0L), name, o.optInt("color", 0))
            }
        } catch (e: Exception) { return mutableListOf() }
        return out
    }

    fun save(ctx: Context, demo: Boolean, profiles: List<UserProfile>) {
        val arr = JSONArray()
        // Only the first MAX_PROFILES entries are written, and any extra are dropped.
        for (p in profiles.take(MAX_PROFILES)) {
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("color", p.colorIndex))
        }
        prefs(ctx, demo).edit().putString("list", arr.toString()).apply()
        // Guarda el usuario de la sesión junto a los perfiles (solo real, no demo).
        if (!demo) SessionStore.load(ctx)?.let { prefs(ctx, demo).edit().putString("session_user", it.email).apply() }
    }

    /**
     * Returns -1 when no active profile has been stored.
     */
    fun activeId(ctx: Context, demo: Boolean): Long =
        prefs(ctx, demo).getLong("active_id", -1L)

    fun setActiveId(ctx: Context, demo: Boolean, id: Long) {
        prefs(ctx, demo).edit().putLong("active_id", id).apply()
    }

    /**
     * Ids come from the wall clock in milliseconds.
     */
    fun newId(): Long = System.currentTimeMillis()
}
