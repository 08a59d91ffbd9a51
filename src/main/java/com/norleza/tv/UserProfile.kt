/*
 * Profile record whose initial is the trimmed name's first character uppercased, or "?" when the
 * name is blank.
 */
package com.norleza.tv

data class UserProfile(
    val id: Long,
    val name: String,
    val colorIndex: Int
) {
    val initial: String get() = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
}
