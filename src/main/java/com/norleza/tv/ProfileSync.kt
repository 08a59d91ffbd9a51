package com.norleza.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Puente de Perfiles: lleva los usuarios (nombre + color) entre dispositivos
 * atados a la misma cuenta. Tiro fino y blindado: nunca rompe la app si falla.
 *
 * GUARDA DE ORIGEN: una tele limpia (recién logueada) no puede pisar la colección
 * buena de la nube con una vacía. SOLO sube quien ya "posee" esas cargas (owner marcado
 * con este usuario) o, sin owner, si la huella de sesión es de este mismo usuario.
 */
object ProfileSync {
    private const val BASE = "https://sync.example"
    private const val ACTIVADO = false // <-- apaga/enciende todo el tiro

    internal fun owner(context: Context): String =
        context.getSharedPreferences("profiles", Context.MODE_PRIVATE).getString("owner", "") ?: ""

    internal fun setOwner(context: Context, user: String) {
        context.getSharedPreferences("profiles", Context.MODE_PRIVATE).edit().putString("owner", user).apply()
    }

    // Marca de la ÚLTIMA sesión con la que corrió la app. Si coincide con el usuario de
    // ahora, los perfiles de disco son SUYOS aunque no haya pasado por esta guarda antes.
    internal fun sessionStamp(context: Context): String =
        context.getSharedPreferences("profiles", Context.MODE_PRIVATE).getString("session_user", "") ?: ""

    // ¿Puede ESTE dispositivo subir perfiles de ESTE usuario? Solo si posee esas cargas.
    private fun puedeSubir(context: Context, user: String): Boolean {
        val o = owner(context)
        // A marked owner decides alone. The session stamp is checked only while owner is the empty
        // string.
        if (o.isNotEmpty()) return o == user          // owner ya marcado
        return sessionStamp(context) == user          // huella de la última sesión
    }

    /**
     * This blocks for up to 6 s to connect plus 6 s to read. Callers here run it inside Bg.run.
     */
    internal fun post(path: String, body: JSONObject): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 6000; readTimeout = 6000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // A non-2xx status, any network error or a non-JSON body all yield null.
            if (conn.responseCode !in 200..299) null else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    private fun toJson(list: List<UserProfile>) = JSONArray().apply {
        // Only the first 4 profiles are sent. With 6 local profiles, the last 2 never reach the
        // server.
        list.take(ProfileStore.MAX_PROFILES).forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("color", it.colorIndex)) }
    }

    internal fun fromJson(arr: JSONArray?): List<UserProfile> {
        val out = ArrayList<UserProfile>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name", "").trim()
            // Non-object entries and blank names are dropped. A missing id or color becomes 0.
            if (name.isBlank()) continue
            out.add(UserProfile(id = o.optLong("id", 0L), name = name, colorIndex = o.optInt("color", 0)))
        }
        return out
    }

    /** Baja los perfiles de la nube; si la nube tiene alguno, reemplazan a los locales. */
    fun pull(context: Context, demo: Boolean, onDone: () -> Unit) {
        if (!ACTIVADO) return
        val session = SessionStore.load(context)
        // With no session, onDone still runs on the UI thread.
        if (session == null) { Bg.ui(onDone); return }
        Bg.run {
            val res = post("/app/perfiles", JSONObject().put("username", session.email).put("password", session.token))
            if (res != null) {
                val remote = fromJson(res.optJSONArray("profiles"))
                val local = ProfileStore.load(context, false)
                when {
                    remote.isNotEmpty() -> {
                        ProfileStore.save(context, false, remote)
                        // Marking the owner here lets later push calls pass puedeSubir on this
                        // device.
                        setOwner(context, session.email); // la nube es suya → podrá subir cambios
                        // si el activo ya no existe, volver a pedir elección
                        val act = ProfileStore.activeId(context, false)
                        // If the active id is not in the downloaded list, -1 forces the user to
                        // pick again, since the old id would match no profile.
                        if (remote.none { it.id == act }) ProfileStore.setActiveId(context, false, -1L)
                    }
                    local.isNotEmpty() -> {
                        // Nube vacía + hay perfiles locales. Solo se los lleva a la nube
                        // si aún no hay owner marcado y la huella de sesión es de ESTE usuario.
                        val ownsLocalProfiles = owner(context).isEmpty() && sessionStamp(context) == session.email
                        if (ownsLocalProfiles) {
                            setOwner(context, session.email)
                            pushNow(session, local)
                        }
                        // si no, ignoramos lo local en vez de pisar la nube
                    }
                    else -> { setOwner(context, session.email) }
                }
            }
            // onDone runs even when the request failed and nothing changed.
            Bg.ui(onDone)
        }
    }

    /** Sube los perfiles (máx 4) — SOLO si este dispositivo los posee (guarda de origen). */
    fun push(context: Context, demo: Boolean) {
        if (!ACTIVADO) return
        val session = SessionStore.load(context) ?: return
        if (demo) return // el modo demo no se sincroniza
        if (!puedeSubir(context, session.email)) return // tele limpia: no tiene derecho aún
        val list = ProfileStore.load(context, demo)
        Bg.run { pushNow(session, list) }
    }

    internal fun pushNow(session: AccountSession, list: List<UserProfile>) {
        post("/app/perfiles/guardar", JSONObject().put("username", session.email).put("password", session.token).put("profiles", toJson(list)))
    }
}
