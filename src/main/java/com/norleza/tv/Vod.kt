package com.norleza.tv

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.Normalizer

/**
 * NFD splits accented letters into a base letter plus combining marks, which the regex strips, so
 * "Canción " becomes "cancion".
 */
fun normalizeSearchText(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase()
        .trim()

// Estilo especial para el bloque top10: fuente más grande, color rojo y un fondo diferente
// a los demás rows.
fun styleRowBlock(itemView: View, titleView: TextView, title: String) {
    // The first bind stores the original text size in the tag. Later binds of a recycled view
    // scale from it, so 1.3x never compounds.
    if (titleView.tag == null) titleView.tag = titleView.textSize
    val base = titleView.tag as Float
    // This is an exact, case-sensitive title match.
    if (title == "Top 10 semanal") {
        titleView.setTextColor(0xFFE53935.toInt())
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * 1.3f)
        itemView.setBackgroundResource(R.drawable.bg_row_top10)
    } else {
        titleView.setTextColor(0xFFFFFFFF.toInt())
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, base)
        itemView.background = null
    }
}

// Carga el póster de un item en un ImageView: usa el drawable hardcodeado si lo hay, si no baja la
// imagen remota.
fun bindPoster(imageView: ImageView, item: PosterItem) {
    if (item.posterRes != 0) {
        imageView.tag = null
        imageView.setImageResource(item.posterRes)
    } else {
        ImageLoader.load(imageView.context, item.imageUrl, imageView)
    }
}

fun VodItem.toPoster() = PosterItem(
    name,
    extra,
    iconUrl,
    tag = this,
    posterRes = if (AppData.demoMode) {
        // In demo mode only these categories get a bundled cover. Other categories get 0 and fall
        // back to the remote icon.
        when (categoryId) {
            "demo-vod-2" -> R.drawable.cover_animada
            "demo-vod-3" -> R.drawable.cover_drama
            "demo-vod-4" -> R.drawable.cover_espacio
            else -> 0
        }
    } else {
        0
    }
)

fun VodItem.toTracked() = TrackedPlay(
    section = "movies",
    contentId = streamId.toString(),
    imageUrl = iconUrl,
    title = name,
)

// Abre la pantalla de detalle de la película.
fun openMovieDetail(activity: Activity, movie: VodItem) {
    activity.startActivity(MovieDetailActivity.intent(activity, movie))
}

// Un ítem sin póster real (ni drawable ni imagen remota) no se muestra en el grid.
fun PosterItem.hasPoster(): Boolean = posterRes != 0 || imageUrl.isNotBlank()
