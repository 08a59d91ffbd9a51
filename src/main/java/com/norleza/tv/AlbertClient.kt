package com.norleza.tv

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP de ALBERT: chat en streaming, conteos de votos del día y envío de votos.
 */
object AlbertClient {

    /**
     * trimEnd('/') keeps a trailing slash from doubling before the paths, which are all appended
     * as "$BASE/...".
     */
    private val BASE: String = "https://bridge.tv.example".trimEnd('/') + "/rager/bot/registro/api"
    private const val UA = "Rager/1.2.49"

    /**
     * readTimeout limits each wait between streamed reads, not the whole response, so a long reply
     * that keeps arriving is not cut.
     */
    internal var http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Extrae el delta.content de un chunk SSE ("data: {...}"); "" si no aplica. */
    fun deltaContent(chunkJson: String): String {
        return try {
            val choices = JSONObject(chunkJson).optJSONArray("choices") ?: return ""
            val delta = choices.optJSONObject(0)?.optJSONObject("delta") ?: return ""
            // A JSON null or non-string content gives "", so a role-only chunk never adds the text
            // "null".
            if (delta.isNull("content")) "" else (delta.opt("content") as? String) ?: ""
        } catch (e: Exception) { "" }
    }

    private val ORDER_LINE =
        Regex("(?m)^(PONER_CANAL|EVENTO_INFO|EVENTO|PONER_PELICULA):[ \\t]*(\\S.*)$")

    /**
     * Devuelve la línea de orden (PONER_CANAL, EVENTO_INFO, EVENTO o PONER_PELICULA)
     * si el acumulado ya la contiene completa y el modelo siguió escribiendo tras ella;
     * null en caso contrario.
     */
    fun completedOrder(accumulated: String): String? {
        val m = ORDER_LINE.find(accumulated) ?: return null
        // The match must be followed by at least one character (the newline), so the order line is
        // complete. "EVENTO: x" alone returns null; "EVENTO: x\nok" returns "EVENTO: x".
        if (accumulated.length <= m.range.last + 1) return null   // falta la segunda línea
        return m.value.trim()
    }

    /**
     * Chat en streaming. [hist] = turnos previos (rol, contenido).
     * Devuelve el texto acumulado completo; lanza Exception si la respuesta HTTP
     * falla, llega vacía o se corta antes de [DONE].
     * Con [puesta] se envía app_puesta=true y max_tokens baja a 96.
     * [onOrder] se llama una sola vez, antes del [DONE], en cuanto se completa una orden;
     * [onDelta] sigue recibiendo el stream entero.
     */
    fun streamChat(
        system: String,
        hist: List<Pair<String, String>>,
        siteToken: String, conv: String, msgId: String,
        puesta: Boolean = false,
        onOrder: ((String) -> Unit)? = null,
        onDelta: (String) -> Unit
    ): String {
        val msgs = JSONArray()
        msgs.put(JSONObject().put("role", "system").put("content", system))
        for ((role, content) in hist) msgs.put(JSONObject().put("role", role).put("content", content))
        val body = JSONObject()
            .put("model", "rager-bot")
            .put("stream", true)
            .put("temperature", 0.2)
            .put("max_tokens", if (puesta) 96 else 600)
            .put("messages", msgs)
            .put("site_token", siteToken).put("conv", conv).put("msg_id", msgId)
        if (puesta) body.put("app_puesta", true)
        val req = Request.Builder().url("$BASE/v1/chat/completions")
            .header("User-Agent", UA)
            .post(body.toString().toRequestBody(JSON)).build()
        val answer = StringBuilder()
        var sawDone = false
        var orderFired = false
        // Blocks the calling thread until the server closes the stream.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            val src = resp.body?.source() ?: throw Exception("Respuesta vacía")
            while (true) {
                val line = src.readUtf8Line() ?: break
                val t = line.trim()
                // Blank separators and other SSE fields such as "event:" are skipped.
                if (!t.startsWith("data:")) continue
                val data = t.substring(5).trim()
                // Reading continues past [DONE] until the server closes; [DONE] only marks a clean
                // end.
                if (data == "[DONE]") { sawDone = true; continue }
                val piece = deltaContent(data)
                if (piece.isEmpty()) continue
                answer.append(piece)
                // orderFired makes onOrder fire at most once, even if later order lines appear.
                if (!orderFired && onOrder != null) {
                    completedOrder(answer.toString())?.let {
                        orderFired = true
                        onOrder(it)
                    }
                }
                // onDelta gets the whole accumulated text each time, not just the new piece.
                onDelta(answer.toString())
            }
        }
        // Sin [DONE] el stream se cortó
        if (!sawDone) throw Exception("Respuesta cortada")
        return answer.toString()
    }

    /** GET /rechazos-hoy → (counts, conf) de hoy */
    fun getVoteCounts(): Pair<Map<String, Int>, Map<String, Int>> {
        val req = Request.Builder().url("$BASE/rechazos-hoy")
            .header("User-Agent", UA).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            // A missing body parses as {}, giving two empty maps.
            val j = JSONObject(resp.body?.string() ?: "{}")
            fun parse(name: String): Map<String, Int> {
                val o = j.optJSONObject(name) ?: return emptyMap()
                val out = HashMap<String, Int>()
                val keys = o.keys()
                // Non-numeric values are stored as 0.
                while (keys.hasNext()) { val k = keys.next(); out[k] = o.optInt(k, 0) }
                return out
            }
            return parse("counts") to parse("conf")
        }
    }

    /** POST del voto a [path] (relativo a BASE) con el evento de la sesión y el canal de la variante. */
    fun reportVote(path: String, siteToken: String, conv: String, session: AlbertStore.Session, variant: AlbertStore.VariantRef) {
        val body = JSONObject()
            .put("site_token", siteToken).put("conv", conv)
            .put("evento_key", session.fxKey).put("evento_label", session.label)
            .put("canal_id", variant.id).put("canal_nombre", variant.name)
        val req = Request.Builder().url("$BASE$path")
            .header("User-Agent", UA)
            .post(body.toString().toRequestBody(JSON)).build()
        // Errors and non-2xx replies are both ignored; use only closes the response.
        try { http.newCall(req).execute().use { /* se manda y se olvida */ } }
        catch (e: Exception) { /* best-effort */ }
    }
}
