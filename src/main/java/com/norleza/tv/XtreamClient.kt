/*
 * Fetches live channels, movies, series, episodes and now/next guide data from a player_api.php
 * endpoint, and builds playback URLs under the same base path. Every request carries the
 * URL-encoded token as the first path segment of `base`. Small replies go through getJson, which
 * loads the whole body into a JSONObject. Large lists go through streamArray, which hands each
 * element to a per-row lambda as a flat string map. Each list method fills its own ArrayList from
 * those rows, dropping rows without a usable id, so no state is shared between calls beyond the
 * OkHttp client.
 */
package com.norleza.tv

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStreamReader
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Cliente del puente: una URL base con el token y bajo ella /player_api.php. */
class XtreamClient(private val token: String) {
    /**
     * The 90-second read timeout leaves room for slow transfers of the large list replies that
     * streamArray reads.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
    /**
     * The token is URL-encoded, so any reserved characters in it stay inside a single path
     * segment.
     */
    private val base = "https://bridge.streamhub.example".trimEnd(*charArrayOf()) + "/" + enc(token)

    /**
     * `extra` is appended as-is, so callers must pass an already-formed query string starting with
     * "?", or an empty string for the bare authentication call.
     */
    private fun apiUrl(extra: String = "") = "$base/player_api.php$extra"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Loads the whole body into memory before parsing, so it is only used for single-object
     * replies. A non-2xx status or a missing body throws, and `use` closes the response on every
     * path.
     */
    private fun getJson(url: String): JSONObject {
        val req = Request.Builder().url(url).header("User-Agent", "TvClient/0.1").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            val body = resp.body?.string() ?: throw Exception("Respuesta vacia del panel")
            return JSONObject(body)
        }
    }

    /**
     * Lee un array grande en STREAMING (JsonReader) entregando cada objeto como mapa
     * plano de string. Los anidados se saltan sin materializar.
     */
    private fun streamArray(url: String, row: (Map<String, String>) -> Unit) {
        // Sends the same request shape as getJson, but parses the body incrementally so large
        // catalogues never need to be held in memory as one string.
        val req = Request.Builder().url(url).header("User-Agent", "TvClient/0.1").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            val stream = resp.body?.byteStream() ?: throw Exception("Respuesta vacia del panel")
            JsonReader(InputStreamReader(stream, Charsets.UTF_8)).use { r ->
                r.beginArray()
                while (r.hasNext()) {
                    // Array elements that are not objects, such as stray strings or nulls, are
                    // skipped rather than failing the whole list.
                    if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                    val m = HashMap<String, String>()
                    r.beginObject()
                    while (r.hasNext()) {
                        val k = r.nextName()
                        when (r.peek()) {
                            // Numbers are kept as their literal text, so callers parse them
                            // themselves: "123" stays "123" and "7.5" stays "7.5".
                            JsonToken.STRING, JsonToken.NUMBER -> m[k] = r.nextString()
                            JsonToken.BOOLEAN -> m[k] = r.nextBoolean().toString()
                            // Null fields are consumed but not stored, so a lookup for that key
                            // returns null and triggers the caller's fallback.
                            JsonToken.NULL -> r.nextNull()
                            else -> r.skipValue() // objetos/arrays anidados sin materializar
                        }
                    }
                    r.endObject()
                    // The row is handed over while the response is still open. An exception thrown
                    // by the callback aborts the read, and both `use` blocks close the stream.
                    row(m)
                }
                r.endArray()
            }
        }
    }

    /** Valida credenciales (llamada sin action). Lanza excepcion si fallan. */
    fun authenticate(): UserInfo {
        // An empty call with no action returns the account block. A reply without "user_info" is
        // treated as a failed login.
        val info = getJson(apiUrl()).optJSONObject("user_info")
            ?: throw Exception("El panel no devolvio user_info")
        // A JSON null, a blank value or non-numeric text for exp_date all end up as a null expiry.
        val expRaw = if (info.isNull("exp_date")) null else info.optString("exp_date", "")
        return UserInfo(
            username = info.optString("username", ""),
            status = info.optString("status", ""),
            expDateEpochSec = expRaw?.takeIf { it.isNotBlank() }?.toLongOrNull(),
            maxConnections = info.optString("max_connections", "0").toIntOrNull() ?: 0,
            authOk = info.optInt("auth", 0) == 1
        )
    }

    /**
     * Replaces each emoji code point with a space, then collapses runs of whitespace. If nothing
     * is left, the trimmed original is returned, so a name made only of emoji is never blanked.
     */
    internal fun cleanCategoryName(raw: String): String {
        val noEmoji = buildString {
            var i = 0
            while (i < raw.length) {
                // The loop walks by code point rather than by char, so characters stored as
                // surrogate pairs are tested and skipped as one unit.
                val cp = Character.codePointAt(raw, i)
                val isEmoji = (cp in 0x1F000..0x1FAFF) || (cp in 0x2600..0x27BF) ||
                    (cp in 0x2B00..0x2BFF) || (cp in 0x2300..0x23FF) ||
                    (cp in 0x25A0..0x25FF) || cp == 0xFE0F || cp == 0x200D
                if (isEmoji) append(' ') else appendCodePoint(cp)
                i += Character.charCount(cp)
            }
        }
        val tidy = noEmoji.replace(Regex("\\s+"), " ").trim()
        return if (tidy.isEmpty()) raw.trim() else tidy
    }

    /**
     * Category ids are kept as strings exactly as sent, and a missing id becomes "".
     */
    fun getLiveCategories(): List<Category> {
        val out = ArrayList<Category>()
        streamArray(apiUrl("?action=get_live_categories")) { m ->
            out.add(Category(m["category_id"].orEmpty(), cleanCategoryName(m["category_name"].orEmpty())))
        }
        return out
    }

    fun getLiveStreams(): List<Channel> {
        val out = ArrayList<Channel>()
        streamArray(apiUrl("?action=get_live_streams")) { m ->
            val id = m["stream_id"]?.toIntOrNull() ?: 0
            if (id == 0) return@streamArray
            out.add(Channel(id, m["name"] ?: "Canal $id", m["stream_icon"] ?: "", m["category_id"] ?: ""))
        }
        return out
    }

    /** EPG ahora/siguiente de un canal (graceful: (null,null) si no hay datos). */
    fun getShortEpg(streamId: Int): NowNext {
        // Any network or parse failure is swallowed and yields (null, null), so the guide never
        // breaks the caller.
        return try {
            val root = getJson(apiUrl("?action=get_short_epg&stream_id=$streamId"))
            val list = root.optJSONArray("epg_listings") ?: return NowNext(null, null)
            // Times are parsed in the device's default time zone. A start or end that fails to
            // parse becomes 0, and such an entry matches neither branch below.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val nowMs = System.currentTimeMillis()
            var nowT: String? = null; var nextT: String? = null
            for (i in 0 until list.length()) {
                val o = list.optJSONObject(i) ?: continue
                val s = try { fmt.parse(o.optString("start"))?.time ?: 0L } catch (e: Throwable) { 0L }
                val t = try { fmt.parse(o.optString("end"))?.time ?: 0L } catch (e: Throwable) { 0L }
                val title = decodeB64(o.optString("title", ""))
                // The first listing that contains now gives the current title, and the listing
                // right after it gives the next one. Example: with 10:00–11:00 and 11:00–12:00 and
                // now at 10:30, now is the first title and next is the second.
                if (s <= nowMs && nowMs <= t) {
                    nowT = title; nextT = list.optJSONObject(i + 1)?.let { decodeB64(it.optString("title", "")) }; break
                } else if (s > nowMs && nowT == null) { nextT = title; break }
            }
            NowNext(nowT, nextT)
        } catch (e: Exception) { NowNext(null, null) }
    }

    /**
     * Titles arrive Base64-encoded. If decoding fails, the raw string is returned unchanged, and a
     * blank input gives "".
     */
    private fun decodeB64(s: String): String = try {
        if (s.isBlank()) "" else String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8).trim()
    } catch (e: Exception) { s }

    private fun parseRating(o: JSONObject): Double = when (val r = o.opt("rating")) {
        is Number -> r.toDouble()
        is String -> r.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /** Acepta epoch numerico en string y tambien "yyyy-MM-dd HH:mm:ss" (a epoch seg). 0 si vacio/errado. */
    internal fun parseEpoch(raw: String): Long {
        // A purely numeric value is returned as-is and taken to be seconds already. A date-time
        // string is parsed in the device's time zone and its milliseconds are divided by 1000.
        val s = raw.trim(); if (s.isEmpty()) return 0L
        s.toLongOrNull()?.let { return it }
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(s)?.time?.div(1000) ?: 0L
        } catch (e: Exception) { 0L }
    }

    fun streamUrl(streamId: Int): String {
        // Live streams always use the fixed "ts" extension.
        val ext = "ts"
        return "$base/live/$streamId.$ext"
    }

    fun streamUrlRemux(streamId: Int) = "$base/liveremux/$streamId"

    fun streamUrlBaja(streamId: Int) = "$base/livebaja/$streamId"

    fun getVodCategories(): List<Category> {
        val out = ArrayList<Category>()
        streamArray(apiUrl("?action=get_vod_categories")) { m ->
            out.add(Category(m["category_id"].orEmpty(), cleanCategoryName(m["category_name"].orEmpty())))
        }
        return out
    }

    /**
     * Rows with an id of 0 and rows whose id is in AppData.deadVodIds are left out of the result.
     */
    fun getVodStreams(): List<VodItem> {
        val out = ArrayList<VodItem>()
        streamArray(apiUrl("?action=get_vod_streams")) { m ->
            val id = m["stream_id"]?.toIntOrNull() ?: 0
            if (id == 0) return@streamArray
            if (id in AppData.deadVodIds) return@streamArray // filtrar muertos cacheados
            // The display year comes from "year", or else the first four characters of
            // "releasedate". When both are blank, the rating is shown in `extra` instead.
            val year = m["year"].orEmpty().ifBlank { m["releasedate"].orEmpty().take(4) }
            val rawName = m["name"] ?: "Película $id"
            out.add(
                VodItem(
                    streamId = id,
                    name = rawName,
                    iconUrl = m["stream_icon"] ?: "",
                    categoryId = m["category_id"] ?: "",
                    extension = m["container_extension"] ?: "",
                    extra = year.ifBlank { m["rating"] ?: "" },
                    rating = m["rating"]?.toDoubleOrNull() ?: 0.0,
                    added = m["added"]?.toLongOrNull() ?: 0L,
                    year = Regex("[(\\[]((?:19|20)\\d{2})[)\\]]").find(rawName)?.groupValues?.get(1)?.toIntOrNull()
                        ?: Regex("\\b(?:19|20)\\d{2}\\b").findAll(rawName).lastOrNull()?.value?.toIntOrNull() ?: 0
                )
            )
        }
        return out
    }

    fun vodStreamUrl(streamId: Int, extension: String): String {
        val ext = extension.ifBlank { "mp4" }
        return "$base/movie/$streamId.$ext"
    }

    fun getSeriesCategories(): List<Category> {
        val out = ArrayList<Category>()
        streamArray(apiUrl("?action=get_series_categories")) { m ->
            out.add(Category(m["category_id"].orEmpty(), cleanCategoryName(m["category_name"].orEmpty())))
        }
        return out
    }

    fun getSeries(): List<SeriesItem> {
        val out = ArrayList<SeriesItem>()
        // Series are keyed by series_id rather than stream_id, and ids in AppData.deadSeriesIds
        // are skipped.
        streamArray(apiUrl("?action=get_series")) { m ->
            val id = m["series_id"]?.toIntOrNull() ?: 0
            if (id == 0) return@streamArray
            if (id in AppData.deadSeriesIds) return@streamArray // filtrar series muertas cacheadas
            out.add(
                SeriesItem(
                    seriesId = id,
                    name = m["name"] ?: "Serie $id",
                    coverUrl = m["cover"] ?: "",
                    categoryId = m["category_id"] ?: "",
                    rating = m["rating"]?.toDoubleOrNull() ?: 0.0,
                    added = parseEpoch(m["last_modified"].orEmpty()),
                    year = m["releaseDate"].orEmpty().take(4).toIntOrNull() ?: 0
                )
            )
        }
        return out
    }

    fun getSeriesInfo(seriesId: Int): List<Episode> = parseEpisodes(getJson(apiUrl("?action=get_series_info&series_id=$seriesId")))

    /**
     * Episodes are grouped by season key, and a non-numeric key falls back to season 0. Each
     * episode's own season and episode_num fields override the key and the position, and
     * episode_num falls back to the 1-based position. Entries without an id are dropped.
     */
    private fun parseEpisodes(root: JSONObject): List<Episode> {
        val bySeason = root.optJSONObject("episodes") ?: return emptyList()
        val out = ArrayList<Episode>()
        val it = bySeason.keys()
        while (it.hasNext()) {
            val seasonKey = it.next()
            val seasonNum = seasonKey.toIntOrNull() ?: 0
            val arr = bySeason.optJSONArray(seasonKey) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val epId = o.optString("id", "")
                if (epId.isBlank()) continue
                out.add(
                    Episode(
                        id = epId,
                        season = o.optInt("season", seasonNum),
                        number = o.optInt("episode_num", i + 1),
                        title = o.optString("title", ""),
                        extension = o.optString("container_extension", "")
                    )
                )
            }
        }
        // The result is ordered by season and then episode number, whatever order the keys came
        // in.
        return out.sortedWith(compareBy({ it.season }, { it.number }))
    }

    /** Episodios + metadata en UNA sola llamada a get_series_info (Detalles de la Serie). */
    fun getSeriesDetail(seriesId: Int): SeriesDetailData {
        val root = getJson(apiUrl("?action=get_series_info&series_id=$seriesId"))
        val info = root.optJSONObject("info")
        val meta = if (info == null) SeriesMeta() else SeriesMeta(
            plot = info.optString("plot").ifBlank { info.optString("description") },
            genre = info.optString("genre"),
            releaseDate = info.optString("releaseDate").ifBlank { info.optString("releasedate") },
            rating = info.optString("rating").toDoubleOrNull() ?: 0.0,
            cover = info.optString("cover"),
            backdrop = info.optJSONArray("backdrop_path")?.optString(0) ?: ""
        )
        return SeriesDetailData(parseEpisodes(root), meta)
    }

    /** Detalles de pelicula (sinopsis/genero/estreno/duracion/backdrop). Graceful si viene vacío. */
    fun getVodInfo(streamId: Int): VodInfo {
        val root = getJson(apiUrl("?action=get_vod_info&vod_id=$streamId"))
        val info = root.optJSONObject("info") ?: return VodInfo()
        return VodInfo(
            plot = info.optString("plot").ifBlank { info.optString("description") },
            genre = info.optString("genre"),
            duration = info.optString("duration"),
            releaseDate = info.optString("releasedate").ifBlank { info.optString("releaseDate") },
            rating = info.optString("rating").toDoubleOrNull() ?: 0.0,
            cover = info.optString("cover"),
            backdrop = info.optJSONArray("backdrop_path")?.optString(0) ?: ""
        )
    }

    /**
     * The episode id is a string, so it is URL-encoded before it is placed in the path. A blank
     * extension defaults to "mp4", as in vodStreamUrl.
     */
    fun seriesStreamUrl(episodeId: String, extension: String): String {
        val ext = extension.ifBlank { "mp4" }
        return "$base/series/${enc(episodeId)}.$ext"
    }
}
