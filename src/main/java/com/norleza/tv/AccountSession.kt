package com.norleza.tv

/** The signed-in account as SessionStore keeps it. */
data class AccountSession(val token: String, val email: String, val name: String)
