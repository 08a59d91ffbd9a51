package com.norleza.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Historial de reproducción POR PERFIL, guardado en este aparato.
 *
 * Las secciones comparten reglas pero NO se mezclan:
 *
 *   - [SECTION_LIVE]  "Últimos canales vistos": cada canal entra 1 sola vez.
 *   - [SECTION_MOVIES] / [SECTION_SERIES]: "Continuar viendo" — una fila por película/capítulo, con
 *     su posición guardada para reanudar donde se quedó.
 *
 * Todo vive en SharedPreferences (un JSON por sección). [version] sube cada vez que cambia algo.
 */
object RecentStore {

    const val SECTION_LIVE = "live"
    const val SECTION_MOVIES = "movies"
    const val SECTION_SERIES = "series"

    const val MAX_ITEMS = 20

    @Volatile
    var version = 0L
        private set

    /**
     * Demo mode writes to a separate preferences file, so demo history never mixes with the real
     * one.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(if (AppData.demoMode) "recents_demo" else "recents", Context.MODE_PRIVATE)

    private fun key(section: String): String {
        // With no active profile the key falls back to profile 0. For example, profile 7's movies
        // are stored under "p7_movies".
        val profileId = AppData.activeProfile?.id ?: 0L
        return "p${profileId}_$section"
    }

    /** Ítems de la sección, del más reciente al más viejo. */
    fun load(context: Context, section: String): List<RecentItem> {
        val raw = prefs(context).getString(key(section), null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects, or that have a blank id, are skipped rather
                    // than failing the whole list.
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id", "")
                    if (id.isNotBlank()) {
                        add(
                            RecentItem(
                                contentId = id,
                                seriesId = o.optInt("series", 0),
                                title = o.optString("title", ""),
                                sub = o.optString("sub", ""),
                                imageUrl = o.optString("img", ""),
                                extension = o.optString("ext", ""),
                                positionMs = o.optLong("pos", 0L),
                                durationMs = o.optLong("dur", 0L),
                                watchedAt = o.optLong("ts", 0L),
                            )
                        )
                    }
                }
            }
        } catch (error: Exception) {
            // Any parse error yields an empty list. The next save then overwrites the unreadable
            // value.
            emptyList()
        }
    }

    private fun save(context: Context, section: String, items: List<RecentItem>) {
        val arr = JSONArray()
        // New items are always put at the front, so trimming to MAX_ITEMS drops the oldest. A 21st
        // entry is lost on save.
        items.take(MAX_ITEMS).forEach { recent ->
            arr.put(
                JSONObject()
                    .put("id", recent.contentId)
                    .put("series", recent.seriesId)
                    .put("title", recent.title)
                    .put("sub", recent.sub)
                    .put("img", recent.imageUrl)
                    .put("ext", recent.extension)
                    .put("pos", recent.positionMs)
                    .put("dur", recent.durationMs)
                    .put("ts", recent.watchedAt)
            )
        }
        prefs(context).edit().putString(key(section), arr.toString()).apply()
        // This increments after every write, so callers can compare it to know the history
        // changed.
        version++
    }

    // --- EN VIVO ----------------------------------------------------------------------------

    /** Registra un canal en vivo: queda una sola vez, arriba del todo. */
    fun recordChannel(context: Context, channel: Channel) {
        val contentId = channel.streamId.toString()
        // The old entry for this channel is removed before prepending, so each channel appears
        // only once.
        val current = load(context, SECTION_LIVE).filterNot { it.contentId == contentId }
        save(
            context,
            SECTION_LIVE,
            listOf(
                RecentItem(
                    contentId = contentId,
                    title = channel.name,
                    imageUrl = channel.iconUrl,
                    watchedAt = System.currentTimeMillis(),
                )
            ) + current,
        )
    }

    // --- VOD --------------------------------------------------------------------------------

    /**
     * Marca una película/capítulo como "en reproducción" (sube al primer puesto de la fila)
     * y devuelve la posición guardada — la que se usa para reanudar. 0 = empezar de cero.
     */
    fun beginWatch(context: Context, play: TrackedPlay): Long {
        val current = load(context, play.section)
        val existing = current.firstOrNull { it.contentId == play.contentId }
        // The saved position and duration are kept, but the title and other display data come from
        // the new play.
        val updated = RecentItem(
            contentId = play.contentId,
            seriesId = play.seriesId,
            title = play.title,
            sub = play.sub,
            imageUrl = play.imageUrl,
            extension = play.extension,
            positionMs = existing?.positionMs ?: 0,
            durationMs = existing?.durationMs ?: 0,
            watchedAt = System.currentTimeMillis(),
        )
        save(context, play.section, listOf(updated) + current.filterNot { it.contentId == play.contentId })
        return updated.positionMs
    }

    /** Guarda el progreso. No toca el orden de la lista. */
    fun savePosition(context: Context, section: String, contentId: String, positionMs: Long, durationMs: Long) {
        // Zero or negative positions never overwrite saved progress.
        if (positionMs <= 0L) return
        val current = load(context, section)
        val index = current.indexOfFirst { it.contentId == contentId }
        // Unknown titles are not added here. Only beginWatch creates entries.
        if (index < 0) return
        val old = current[index]
        // A duration of 0 or less keeps the previously known duration.
        val updated = old.copy(
            positionMs = positionMs,
            durationMs = if (durationMs > 0) durationMs else old.durationMs,
        )
        // Skipping unchanged data avoids a write and a version bump.
        if (updated == old) return
        save(context, section, current.toMutableList().also { it[index] = updated })
    }

    /** Quita un título de la lista. */
    fun remove(context: Context, section: String, contentId: String) {
        val current = load(context, section)
        // Absent titles cause no write and no version bump.
        if (current.none { it.contentId == contentId }) return
        save(context, section, current.filterNot { it.contentId == contentId })
    }

    // --- formato para mostrar ---------------------------------------------------------------

    /** "1:24:05" o "42:10". */
    fun formatClock(positionMs: Long): String {
        // Negative positions clamp to 0. For example, 5045000 ms is 5045 s, shown as "1:24:05",
        // and 2530000 ms is shown as "42:10".
        val total = (positionMs / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /** Progreso visto (0..1000) para la mini-barra; -1 si no se sabe la duración. */
    fun progressOf(item: RecentItem): Int {
        if (item.durationMs <= 0 || item.positionMs <= 0) return -1
        // The multiplication is done in Long before dividing. For example, 1800000 ms of 5400000
        // ms gives 333.
        return ((item.positionMs * 1000) / item.durationMs).toInt().coerceIn(0, 1000)
    }
}
