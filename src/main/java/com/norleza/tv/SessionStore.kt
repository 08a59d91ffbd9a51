package com.norleza.tv

import android.content.Context

/**
 * Persists the account session (token, email, name) in shared preferences.
 */
object SessionStore {
    private const val PREFS = "session"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"
    private const val KEY_NAME = "name"

    fun save(context: Context, token: String, email: String, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, email)
            .putString(KEY_NAME, name)
            // Drop any stored username/password entries.
            .remove("username").remove("password")
            .apply()
    }

    fun load(context: Context): AccountSession? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank token counts as no session.
        val token = p.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        if (token == null) {
            // Without a token, wipe the prefs if username/password entries are present.
            if (p.contains("username") || p.contains("password")) p.edit().clear().apply()
            return null
        }
        // A missing email or name becomes an empty string.
        return AccountSession(token, p.getString(KEY_EMAIL, "").orEmpty(), p.getString(KEY_NAME, "").orEmpty())
    }

    /**
     * Removes every key in the session file, including any username and password entries.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
