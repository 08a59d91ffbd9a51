/*
 * Falls back from live channels to movies and series for queryText: when ok, the query is resolved
 * and a single movie plays, a series opens, or a list of options is shown. When not ok, or for any
 * other result, Albert says nothing matched and suggests other searches.
 */
package com.norleza.tv

internal class VodFallback(private val queryText: String) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // Nothing happens when no panel is open.
        val cur = AlbertPanel.instance ?: return
        if (ok) {
            val r = AlbertVod.resolve(queryText, AppData.vodMovies, AppData.seriesAll)
            when (r) {
                is AlbertVod.Result.Play -> { AlbertPanel.tuneMovie(cur, r.movie); return }
                is AlbertVod.Result.Open -> { AlbertPanel.openSeries(cur, r.series); return }
                is AlbertVod.Result.Options -> {
                    AlbertPanel.showVodOptions(cur, queryText, r.list, "No encontré «${queryText}» como canal, pero sí estos títulos parecidos en películas y series. Toca el que quieres ver:")
                    return
                }
                else -> {}
            }
        }
        AlbertPanel.sayAsAlbert("No encontré «${queryText}» entre los canales en vivo. Puedo intentarlo con otro nombre, o dime un tema o un país (por ejemplo «deportes» o «noticias de México»). Y si prefieres, en «Contactar a soporte» te ayuda una persona.")
    }
}
