/*
 * Account details: status, optional expiry in epoch seconds, connection limit and auth flag.
 */
package com.norleza.tv

data class UserInfo(
    val username: String,
    val status: String,
    val expDateEpochSec: Long?,
    val maxConnections: Int,
    val authOk: Boolean
)
