package com.norleza.tv

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Keeps channel numbering persistent, so number keys work like a real remote.
 * A stream keeps its number once assigned; it is not renumbered on a later update.
 */
object NumberingStore {
    private const val FILE_NAME = "channel_numbering.json"
    private const val KEY_MAP = "map"
    private const val KEY_NEXT = "next"

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    private fun load(context: Context): Pair<MutableMap<Int, Int>, Int> {
        val f = file(context)
        if (!f.exists()) return Pair(mutableMapOf(), 1)
        return try {
            val root = JSONObject(f.readText())
            val mapObj = root.optJSONObject(KEY_MAP) ?: JSONObject()
            val map = mutableMapOf<Int, Int>()
            val keys = mapObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Keys that are not integers are skipped.
                val sid = k.toIntOrNull() ?: continue
                map[sid] = mapObj.optInt(k, 0)
            }
            // When "next" is missing, numbering resumes after the highest stored number, e.g.
            // stored values 3 and 7 give 8.
            val next = root.optInt(KEY_NEXT, (map.values.maxOrNull() ?: 0) + 1)
            Pair(map, next)
        } catch (e: Exception) {
            // An unreadable or malformed file restarts numbering at 1, and the next save
            // overwrites it.
            Pair(mutableMapOf(), 1)
        }
    }

    private fun save(context: Context, map: Map<Int, Int>, next: Int) {
        try {
            val mapObj = JSONObject()
            map.forEach { (sid, num) -> mapObj.put(sid.toString(), num) }
            val root = JSONObject().put(KEY_MAP, mapObj).put(KEY_NEXT, next)
            file(context).writeText(root.toString())
        } catch (e: Exception) {
            // ignore persistence failure
        }
    }

    /** Rank by the configured category priority (lower = first); unmatched categories ranked last. */
    private fun categoryRank(name: String): Int {
        val lower = name.lowercase(Locale.ROOT)
        // The first priority entry found in the lowercased name wins.
        val idx = Config.CATEGORY_PRIORITY.indexOfFirst { lower.contains(it) }
        return if (idx >= 0) idx else Int.MAX_VALUE
    }

    /** Categories that actually contain channels, sorted by category priority. */
    fun orderedCategories(categories: List<Category>, channels: List<Channel>): List<Category> {
        val present = categories.filter { cat -> channels.any { it.categoryId == cat.id } }
        return present.sortedBy { categoryRank(it.name) }
    }

    /**
     * Assigns channel numbers and returns the channels sorted ascending by number.
     * Existing streams keep their number. New streams are appended in category priority
     * order, keeping the input order within a category.
     */
    fun assignNumbers(context: Context, categories: List<Category>, channels: List<Channel>): List<Channel> {
        val (map, nextStart) = load(context)
        var next = nextStart

        val orderedCats = orderedCategories(categories, channels)
        val catOrder = orderedCats.mapIndexed { i, c -> c.id to i }.toMap()
        // sortedBy is stable, so input order holds within a category. Channels with an unknown
        // category come last.
        val flat = channels.sortedBy { catOrder[it.categoryId] ?: Int.MAX_VALUE }

        var changed = false
        flat.forEach { ch ->
            val existing = map[ch.streamId]
            // A stored 0 (optInt's fallback for a non-integer value) counts as unassigned, so the
            // stream gets a fresh number.
            if (existing != null && existing > 0) {
                ch.number = existing
            } else {
                map[ch.streamId] = next
                ch.number = next
                next++
                changed = true
            }
        }
        // Writes only when a number was assigned, so unchanged lists cause no disk write.
        if (changed) save(context, map, next)
        // This sorts the original list by number. The category order above only decides which new
        // stream gets the next number.
        return channels.sortedBy { it.number }
    }

    /**
     * Non-persistent numbering: sorts channels by category priority and assigns
     * a fresh running number starting at 1.
     */
    fun assignNumbersInMemory(categories: List<Category>, channels: List<Channel>): List<Channel> {
        val orderedCats = orderedCategories(categories, channels)
        val catOrder = orderedCats.mapIndexed { i, c -> c.id to i }.toMap()
        val flat = channels.sortedBy { catOrder[it.categoryId] ?: Int.MAX_VALUE }
        // Numbers run from 1 to the channel count and are never saved.
        flat.forEachIndexed { i, ch -> ch.number = i + 1 }
        return flat
    }

    /** Clears saved numbering so numbering starts fresh. */
    fun reset(context: Context) {
        try { file(context).delete() } catch (e: Exception) { /* ignore */ }
    }
}
