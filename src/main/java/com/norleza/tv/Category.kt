package com.norleza.tv

/** A panel category: its id and its display name. */
data class Category(val id: String, val name: String)
