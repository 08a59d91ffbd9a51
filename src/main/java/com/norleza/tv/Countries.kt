package com.norleza.tv

/**
 * País inferido del NOMBRE de la categoría (p. ej. "Nicaragua", "Latino - México"),
 * para agrupar los canales por país en código.
 */
object Countries {

    // Alias → nombre canónico de país.
    private val ALIASES: List<Pair<String, List<String>>> = listOf(
        "Nicaragua" to listOf("nicaragua"),
        "México" to listOf("méxico", "mexico"),
        "Estados Unidos" to listOf("estados unidos", "ee. uu.", "eeuu", "usa", "u.s.a.", "us", "united states"),
        "España" to listOf("españa", "espana", "spain"),
        "Colombia" to listOf("colombia"),
        "Argentina" to listOf("argentina"),
        "Perú" to listOf("perú", "peru"),
        "Chile" to listOf("chile"),
        "Venezuela" to listOf("venezuela"),
        "Ecuador" to listOf("ecuador"),
        "Bolivia" to listOf("bolivia"),
        "Paraguay" to listOf("paraguay"),
        "Uruguay" to listOf("uruguay"),
        "Panamá" to listOf("panamá", "panama"),
        "Costa Rica" to listOf("costa rica"),
        "Guatemala" to listOf("guatemala"),
        "Honduras" to listOf("honduras"),
        "El Salvador" to listOf("el salvador"),
        "República Dominicana" to listOf("república dominicana", "dominicana"),
        "Puerto Rico" to listOf("puerto rico"),
        "Cuba" to listOf("cuba"),
        "Brasil" to listOf("brasil", "brazil"),
        "Portugal" to listOf("portugal"),
        "Italia" to listOf("italia", "italy"),
        "Francia" to listOf("francia", "france"),
        "Alemania" to listOf("alemania", "germany"),
        "Reino Unido" to listOf("reino unido", "united kingdom", "inglaterra", "uk"),
        "Canadá" to listOf("canadá", "canada")
    )

    // Forma normalizada de los alias, ordenada del más largo al más corto, para que
    // "república dominicana" se pruebe antes que "dominicana".
    private val NORMALIZED_ALIASES: List<Pair<String, String>> = ALIASES
        .flatMap { (country, aliases) -> aliases.map { country to it.normalize().trim() } }
        .sortedByDescending { it.second.length }

    // Minúsculas, solo [a-z0-9] separados por un espacio y con un espacio a cada lado.
    private fun String.normalize(): String =
        normalizeSearchText(this).lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
            .let { " $it ".replace(Regex(" +"), " ") }

    /** Nombre canónico del país inferido del nombre de una categoría, o null si no lo deduce. */
    fun countryOfCategory(categoryName: String): String? {
        // Padding with spaces makes aliases match only as whole words, so "us" does not hit inside
        // "music". For example, "Latino - México" becomes " latino mexico ".
        val hay = categoryName.normalize()
        // Longer aliases are tried first, so the first hit is the most specific one.
        return NORMALIZED_ALIASES.firstOrNull { (_, alias) -> hay.contains(" $alias ") }?.first
    }

    /** País de un canal: override de demo gana si existe; si no, el de su categoría. */
    fun countryOfChannel(channel: Channel, categoryName: String?): String? {
        // A demo override is keyed by the channel name and wins even when the category names a
        // different country.
        if (AppData.demoMode) {
            DemoData.COUNTRY_OVERRIDES[channel.name]?.let { return it }
        }
        // A missing category name gives null, so the channel is left ungrouped.
        return categoryName?.let { countryOfCategory(it) }
    }

    /**
     * "Por país": canales de [channels] agrupados por el país de su categoría. Los canales
     * sin país reconocido se omiten.
     */
    fun groupByCountry(channels: List<Channel>, categories: List<Category>): List<Pair<String, List<Channel>>> {
        // If two categories share an id, associate keeps the last one's name.
        val catName = categories.associate { it.id to it.name }
        // Countries come out in the order they first appear in the channel list. The null key
        // holds every channel with no country, and it is dropped.
        return channels.groupBy { ch -> countryOfChannel(ch, catName[ch.categoryId]) }
            .mapNotNull { (country, group) -> country?.let { it to group } }
    }

    /** Canales de un país concreto. */
    fun channelsOfCountry(country: String): List<Channel> =
        groupByCountry(ChannelOrg.normalChannels(), AppData.categories)
            .firstOrNull { it.first == country }?.second ?: emptyList()
}
