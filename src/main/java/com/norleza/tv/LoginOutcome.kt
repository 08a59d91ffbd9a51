package com.norleza.tv

/**
 * Resultado del intento de login desde el celular.
 */
sealed class LoginOutcome {
    /** Cuenta autorizada. */
    data class Ok(
        val token: String,
        val name: String,
        val email: String,
        val hasService: Boolean,
        val lineState: String,
    ) : LoginOutcome()

    /** Rechazado por el servidor, con codigo HTTP, codigo y mensaje. */
    data class Rejected(val httpCode: Int, val code: String, val message: String) : LoginOutcome()

    /** Sin red / servidor caido. */
    object NetworkError : LoginOutcome()
}
