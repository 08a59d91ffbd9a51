package com.norleza.tv

object Config {
    /** Lowercase category-name fragments, first = numbered first; see NumberingStore. */
    val CATEGORY_PRIORITY = listOf(
        "nicaragua", "usa", "méxico", "mexico", "deportes", "sport", "películas", "peliculas",
        "cine", "infantil", "kids", "noticias", "news", "internacional",
    )
}
