/*
 * Compares (variant, original index) pairs for orderVariants: variants not in rej come first,
 * ranked by net rejections under "fixtureKey|streamId"; rejected ones go last by rejection
 * position; ties keep the original index.
 */
package com.norleza.tv

internal class VariantOrderComparison(private val rej: HashMap<String, Int>, private val fx: AlbertEvents.AlbFixture, private val rejCounts: Map<String, Int>, private val confCounts: Map<String, Int>) : (Pair<AlbertEvents.AlbVariant, Int>, Pair<AlbertEvents.AlbVariant, Int>) -> Int {
    override fun invoke(a: Pair<AlbertEvents.AlbVariant, Int>, b: Pair<AlbertEvents.AlbVariant, Int>): Int {
        val ra = rej[a.first.ch.streamId.toString()]; val rb = rej[b.first.ch.streamId.toString()]
        // Ka is 1 for a rejected variant, so ka - kb puts every unrejected variant (0) ahead of
        // every rejected one (1).
        val ka = if (ra != null) 1 else 0; val kb = if (rb != null) 1 else 0
        return if (ka != kb) ka - kb else if (ka == 1) ((ra ?: 0) - (rb ?: 0)).let { if (it != 0) it else a.second - b.second } else {
            // pendientes por rechazos netos (rechazos - confirmaciones)
            val na = (rejCounts[fx.key + "|" + a.first.ch.streamId] ?: 0) -
                     (confCounts[fx.key + "|" + a.first.ch.streamId] ?: 0)
            // With 3 rejections and 1 confirmation, the net is 2, so that variant sorts after one
            // with no counts (net 0).
            val nb = (rejCounts[fx.key + "|" + b.first.ch.streamId] ?: 0) -
                     (confCounts[fx.key + "|" + b.first.ch.streamId] ?: 0)
            (na - nb).let { if (it != 0) it else a.second - b.second }
        }
    }
}
