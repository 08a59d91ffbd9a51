/*
 * Pairs a series' episode list with its metadata in one result.
 */
package com.norleza.tv

data class SeriesDetailData(val episodes: List<Episode>, val meta: SeriesMeta)
