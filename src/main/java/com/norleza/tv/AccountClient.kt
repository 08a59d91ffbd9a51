package com.norleza.tv

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Cliente del back-end de cuentas: inicio de sesión con correo y contraseña. */
object AccountClient {
    private const val LOGIN_URL = "https://tv-service.example/app/login"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    internal var http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Bloquea el hilo que llama: se usa desde Bg.run. */
    fun login(email: String, password: String): LoginOutcome {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val req = Request.Builder().url(LOGIN_URL).post(body.toRequestBody(JSON)).build()
        return try {
            http.newCall(req).execute().use { resp ->
                // A body that is not JSON reads as an empty object.
                val j = try { JSONObject(resp.body?.string().orEmpty()) } catch (_: Exception) { JSONObject() }
                if (resp.isSuccessful) LoginOutcome.Ok(
                    token = j.optString("token"),
                    name = j.optString("name"),
                    email = j.optString("email", email),
                    hasService = j.optBoolean("hasService", false),
                    lineState = j.optString("lineState"),
                ) else LoginOutcome.Rejected(resp.code, j.optString("code"), j.optString("message"))
            }
        } catch (_: IOException) {
            LoginOutcome.NetworkError
        }
    }
}
