package com.norleza.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Ficha de una pelicula: portada, titulo, sinopsis/genero/duracion y un boton
 * Reproducir. Los datos extra se intentan desde Xtream (vod_info); si fallan o
 * faltan, queda una ficha basica armada desde el listado (con el poster del
 * listado como portada). El pintado de la portada usa [ImageLoader].
 */
class MovieDetailActivity : AppCompatActivity() {

    private var streamId: Int = 0
    private var movieName: String = ""
    private var iconUrl: String = ""
    private var extension: String = ""
    private var extra: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_movie_detail)
        BrandHeader.bind(this)

        // A missing id falls back to 0, which is then used for progress, favorites and vod_info
        // lookups.
        streamId = intent.getIntExtra(EXTRA_STREAM_ID, 0)
        movieName = intent.getStringExtra(EXTRA_TITLE) ?: "Película"
        iconUrl = intent.getStringExtra(EXTRA_ICON).orEmpty()
        extension = intent.getStringExtra(EXTRA_EXTENSION).orEmpty()
        extra = intent.getStringExtra(EXTRA_EXTRA).orEmpty()
        val ratingHint = intent.getDoubleExtra(EXTRA_RATING, 0.0)
        val yearHint = intent.getIntExtra(EXTRA_YEAR, 0)

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        val tvMeta = findViewById<TextView>(R.id.tvMeta)
        val tvPlot = findViewById<TextView>(R.id.tvPlot)
        val ivCover = findViewById<ImageView>(R.id.ivCover)

        // Pintado inmediato con los datos del listado, sin esperar a vod_info.
        tvTitle.text = movieName
        // En modo prueba la portada se carga ya; con el panel se espera al detalle.
        // Sin portada, se oculta.
        if (AppData.demoMode) {
            if (iconUrl.isNotBlank()) ImageLoader.load(this, iconUrl, ivCover) else ivCover.visibility = View.GONE
        } else if (iconUrl.isBlank()) {
            ivCover.visibility = View.GONE
        }
        val metaImmediate = mutableListOf<String>()
        if (yearHint > 0) metaImmediate.add(yearHint.toString())
        if (ratingHint > 0) metaImmediate.add("★ " + String.format(Locale.US, "%.1f", ratingHint))
        tvMeta.text = metaImmediate.joinToString(" · ")
        tvMeta.visibility = if (metaImmediate.isEmpty()) View.GONE else View.VISIBLE
        // La sinopsis NO se inventa: solo se muestra si el panel la devuelve en vod_info.
        tvPlot.visibility = View.GONE

        // Si ya se empezo a ver (>5s), el boton ofrece continuar.
        val btnPlay = findViewById<Button>(R.id.btnPlay)
        // Recent entries store the id as text, so streamId is compared as a string.
        val inProgress = RecentStore.load(this, "movies")
            .firstOrNull { it.contentId == streamId.toString() }
        // Progress of 5 seconds or less counts as not started, so the button offers a fresh start.
        btnPlay.text = if (inProgress != null && inProgress.positionMs > 5_000L)
            "▶ Continuar en ${fmtClock(inProgress.positionMs)}" else "▶ Ver ahora"
        btnPlay.setOnClickListener { play() }

        // Volver.
        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener { finish() }
        }
        // Boton favoritos: marcar/desmarcar la pelicula.
        val btnFavorite = findViewById<Button>(R.id.btnFavorite)
        fun paintFavorite() {
            btnFavorite.text = if (FavoriteStore.isFavorite(this, "movies", streamId)) "♥ En favoritos"
            else "♡ Agregar a favoritos"
        }
        paintFavorite()
        btnFavorite.setOnClickListener {
            // toggle reports whether the movie ended up added. The button is repainted from the
            // store afterwards.
            val added = FavoriteStore.toggle(this, "movies", FavoriteEntry(streamId, movieName, iconUrl, ratingHint, yearHint))
            paintFavorite()
            Toast.makeText(this, if (added) "Agregada a favoritos" else "Quitada de favoritos", Toast.LENGTH_SHORT).show()
        }

        // En modo prueba la ficha queda con los datos del listado; con el panel
        // se pide el detalle (vod_info) en segundo plano.
        if (AppData.demoMode) return
        // Without a panel client the screen keeps only the listing data, poster included.
        val panel = AppData.panelClient(this) ?: run {
            if (iconUrl.isNotBlank()) ImageLoader.load(this, iconUrl, ivCover)
            return
        }
        Bg.run {
            try {
                val info = panel.getVodInfo(streamId)
                Bg.ui {
                    // The result can arrive after the screen closed, so views are left untouched
                    // then.
                    if (isFinishing) return@ui
                    // Portada: backdrop, luego cover, luego el poster del listado.
                    val bd = info.backdrop.ifBlank { info.cover }.ifBlank { iconUrl }
                    if (bd.isNotBlank()) {
                        ivCover.visibility = View.VISIBLE
                        ImageLoader.load(this, bd, ivCover)
                    } else {
                        ivCover.visibility = View.GONE
                    }
                    val meta = mutableListOf<String>()
                    // The year is the first four characters of releaseDate, e.g. "2019-05-03"
                    // gives "2019". A shorter value yields whatever is there.
                    val yr = info.releaseDate.take(4)
                    if (yr.isNotBlank()) meta.add(yr)
                    if (info.duration.isNotBlank()) meta.add(info.duration)
                    if (info.genre.isNotBlank()) meta.add(info.genre)
                    // Locale.US keeps a dot as the decimal mark, e.g. 7.46 shows as "★ 7.5".
                    if (info.rating > 0.0) meta.add("★ " + String.format(Locale.US, "%.1f", info.rating))
                    // Listing hints are replaced only when vod_info gives at least one field.
                    // Otherwise the year and rating from the listing stay shown.
                    if (meta.isNotEmpty()) { tvMeta.text = meta.joinToString(" · "); tvMeta.visibility = View.VISIBLE }
                    if (info.plot.isNotBlank()) { tvPlot.text = info.plot; tvPlot.visibility = View.VISIBLE }
                }
            } catch (e: Exception) {
                // vod_info no expuso nada util: la ficha sigue con los datos
                // ya pintados y, si hay, la portada del listado.
                Bg.ui {
                    // On failure the listing poster is shown only if one exists. Otherwise the
                    // cover keeps its earlier state.
                    if (!isFinishing && iconUrl.isNotBlank()) {
                        ivCover.visibility = View.VISIBLE
                        ImageLoader.load(this, iconUrl, ivCover)
                    }
                }
            }
        }
    }

    private fun play() {
        val movie = VodItem(
            streamId = streamId, name = movieName, iconUrl = iconUrl,
            categoryId = "", extension = extension, extra = extra
        )
        // Modo prueba usa el video demo; si no, la URL del panel.
        val url: String? = if (AppData.demoMode) DemoData.demoPlayUrl(movie.streamId)
        else AppData.panelClient(this)?.vodStreamUrl(movie.streamId, movie.extension)
        // Outside demo mode the URL is null when there is no panel client, so nothing is opened.
        if (url == null) {
            Toast.makeText(this, "Sin conexión con el panel.", Toast.LENGTH_SHORT).show()
            return
        }
        PlayerActivity.openTracked(this, url, movie.name, movie.toTracked())
    }

    private fun fmtClock(ms: Long): String {
        // Example: 3_725_000 ms gives "1:02:05", and 125_000 ms gives "2:05". Hours appear only
        // when at least one full hour has passed.
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, sec) else String.format("%d:%02d", m, sec)
    }

    companion object {
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_ICON = "icon"
        const val EXTRA_EXTENSION = "extension"
        const val EXTRA_EXTRA = "extra"
        const val EXTRA_RATING = "rating"
        const val EXTRA_YEAR = "year"

        /**
         * The extra keys here must match those read in onCreate, or the detail screen gets its
         * defaults.
         */
        fun intent(context: Context, movie: VodItem): Intent =
            Intent(context, MovieDetailActivity::class.java).apply {
                putExtra(EXTRA_STREAM_ID, movie.streamId)
                putExtra(EXTRA_TITLE, movie.name)
                putExtra(EXTRA_ICON, movie.iconUrl)
                putExtra(EXTRA_EXTENSION, movie.extension)
                putExtra(EXTRA_EXTRA, movie.extra)
                putExtra(EXTRA_RATING, movie.rating)
                putExtra(EXTRA_YEAR, movie.year)
            }
    }
}
