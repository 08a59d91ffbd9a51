package com.norleza.tv

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Last-known-good cache of the live channel list.
 *
 * After a successful catalog load the categories and channels are written to
 * app-private internal storage (filesDir). The file is namespaced per logged-in
 * user by a sha256(email) prefix, or "anon" when there is no email, so an
 * account switch never reads another account's channel list. Entries older
 * than 24h are ignored.
 */
object CatalogCache {
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000 // 24h

    private fun file(context: Context): File {
        val email = try {
            // A failing session read falls back to "anon"; trimming and lowercasing give one file
            // per email regardless of case or spacing.
            SessionStore.load(context)?.email?.trim()?.lowercase().orEmpty()
        } catch (e: Exception) { "" }
        val key = if (email.isEmpty()) "anon"
        else try {
            MessageDigest.getInstance("SHA-256").digest(email.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }.take(16)
        } catch (e: Exception) { "anon" }
        return File(context.filesDir, "live_catalog_$key.json")
    }

    /** Save the freshly-loaded catalog as the last-known-good. Never throws. */
    fun save(context: Context, categories: List<Category>, channels: List<Channel>) {
        try {
            // Rows are positional arrays: category [id, name], channel [streamId, name, iconUrl,
            // categoryId]. Load reads the same indices.
            val cats = JSONArray().also { ja -> categories.forEach { ja.put(JSONArray().put(it.id).put(it.name)) } }
            val chns = JSONArray().also { ja -> channels.forEach { ja.put(JSONArray().put(it.streamId).put(it.name).put(it.iconUrl).put(it.categoryId)) } }
            val root = JSONObject().put("ts", System.currentTimeMillis()).put("cats", cats).put("chans", chns)
            val f = file(context); val tmp = File(f.parentFile, f.name + ".tmp")
            // Writing to a temp file and then renaming means an interrupted write leaves the
            // previous cache intact.
            tmp.writeText(root.toString())
            if (!tmp.renameTo(f)) { f.writeText(root.toString()); tmp.delete() }
        } catch (e: Exception) { /* cache failures are ignored */ }
    }

    /** Last-known-good catalog for the logged-in user, or null if none / too old / corrupt / without channels. */
    fun load(context: Context): Pair<List<Category>, List<Channel>>? {
        return try {
            val f = file(context)
            if (!f.exists()) null else {
                val root = JSONObject(f.readText())
                val ts = root.optLong("ts", 0L)
                // A missing or non-positive ts counts as stale. A file saved 25h ago gives
                // 90,000,000 > 86,400,000 ms, so load returns null.
                if (ts <= 0L || System.currentTimeMillis() - ts > MAX_AGE_MS) null
                else {
                    val jc = root.getJSONArray("cats")
                    val cats = ArrayList<Category>(jc.length())
                    for (i in 0 until jc.length()) jc.getJSONArray(i).let { cats.add(Category(it.getString(0), it.getString(1))) }
                    val jh = root.getJSONArray("chans")
                    val chans = ArrayList<Channel>(jh.length())
                    for (i in 0 until jh.length()) jh.getJSONArray(i).let {
                        // A missing streamId or name throws, so the whole load returns null. Icon
                        // and category default to "".
                        chans.add(Channel(it.getInt(0), it.getString(1), it.optString(2, ""), it.optString(3, "")))
                    }
                    if (chans.isEmpty()) null else Pair(cats, chans)
                }
            }
        } catch (e: Exception) { null }
    }
}
