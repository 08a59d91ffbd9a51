/*
 * Persists favorite movies and series as JSON arrays in shared preferences, using a separate
 * preferences file in demo mode. Each list is stored under a key built from the account, the
 * active profile id and the section, so changing account or profile shows a different list. Every
 * change loads the list, edits it and saves the whole array again. Each save also increments
 * version, so other code can notice that favorites changed.
 */
package com.norleza.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object FavoriteStore {
    const val SECTION_MOVIES = "movies"
    const val SECTION_SERIES = "series"

    private fun prefs(context: Context) =
        context.getSharedPreferences(if (AppData.demoMode) "favorites_demo" else "favorites", Context.MODE_PRIVATE)

    /**
     * A blank or missing session email falls back to "cuenta", and no active profile uses 0. A
     * demo session with profile 3 gives "demo|p3|series".
     */
    private fun key(context: Context, section: String): String {
        // Alcance por cuenta y por perfil.
        val account = if (AppData.demoMode) "demo"
        else (SessionStore.load(context)?.email?.lowercase()?.ifBlank { "cuenta" } ?: "cuenta")
        val profile = AppData.activeProfile?.id ?: 0L
        return "$account|p$profile|$section"
    }

    // Cambia cuando se agrega/quita un favorito.
    @Volatile var version: Long = 0L
        private set

    /**
     * A missing key or unparseable JSON gives an empty list. Elements that aren't objects, or
     * whose id is missing or 0, are dropped.
     */
    fun load(context: Context, section: String): List<FavoriteEntry> {
        val raw = prefs(context).getString(key(context, section), null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optInt("id", 0)
                if (id == 0) return@mapNotNull null
                FavoriteEntry(id, o.optString("title", ""), o.optString("poster", ""),
                    o.optDouble("rating", 0.0), o.optInt("year", 0))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun save(context: Context, section: String, items: List<FavoriteEntry>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject()
                .put("id", it.id).put("title", it.title).put("poster", it.poster)
                .put("rating", it.rating).put("year", it.year))
        }
        // apply() updates the in-memory preferences at once, so the next load already sees the new
        // array.
        prefs(context).edit().putString(key(context, section), arr.toString()).apply()
        version++
    }

    fun isFavorite(context: Context, section: String, id: Int) =
        load(context, section).any { it.id == id }

    /** Agrega o quita; devuelve true si quedó como favorito. */
    fun toggle(context: Context, section: String, entry: FavoriteEntry): Boolean {
        val list = load(context, section)
        return if (list.any { it.id == entry.id }) {
            save(context, section, list.filterNot { it.id == entry.id })
            false
        } else {
            // New favorites are placed first, so lists show the newest first.
            save(context, section, listOf(entry) + list)
            true
        }
    }

    fun remove(context: Context, section: String, id: Int) {
        val list = load(context, section)
        if (list.any { it.id == id }) save(context, section, list.filterNot { it.id == id })
    }
}
