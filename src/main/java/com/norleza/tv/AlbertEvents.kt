package com.norleza.tv

/**
 * Modelos de eventos de ALBERT: variantes (canal con su posición) y fixtures con sus variantes.
 */
object AlbertEvents {

    data class AlbVariant(val ch: AlbertLogic.AlbCh, val pos: Int)
    /**
     * key is joined with a streamId as "key|streamId" to look up vote counts.
     */
    data class AlbFixture(val home: String, val away: String, val comp: String?,
                          val live: Boolean, val start: String, val startMs: Long?, val key: String,
                          val finazo: Boolean = false, val variants: List<AlbVariant>)
}
