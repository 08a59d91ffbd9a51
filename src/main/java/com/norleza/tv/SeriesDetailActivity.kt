/*
 * Shows one series' details and its episodes, grouped by season, and starts playback of a chosen
 * episode. onCreate reads the title, cover, year and rating from intent extras. In demo mode it
 * shows the demo episodes directly; otherwise it fetches the series detail from the panel client
 * inside Bg.run and hands the result to showMeta and showEpisodes inside Bg.ui. showEpisodes sets
 * allEpisodes and selectedSeason, which refreshSeasonChips and showSeasonEpisodes then read. play
 * builds a stream URL and a TrackedPlay record and opens the player.
 */
package com.norleza.tv

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class SeriesDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_COVER = "cover"
        const val EXTRA_RATING = "rating"
        const val EXTRA_YEAR = "year"
    }

    private lateinit var rv: RecyclerView
    internal lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView
    /**
     * Holds every season's episodes; showSeasonEpisodes filters this list by selectedSeason.
     */
    private var allEpisodes: List<Episode> = emptyList()
    /**
     * Stays 0 until showEpisodes picks the lowest season number present.
     */
    private var selectedSeason = 0
    private var seriesName: String = ""
    private var coverUrl: String = ""
    private var seriesRating: Double = 0.0
    private var seriesYear: Int = 0
    internal var seriesId = 0
    private var favButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_series_detail)
        BrandHeader.bind(this)

        seriesName = intent.getStringExtra(EXTRA_TITLE) ?: "Serie"
        findViewById<TextView>(R.id.tvTitle).text = seriesName
        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener { finish() }
        }

        coverUrl = intent.getStringExtra(EXTRA_COVER).orEmpty()
        val iv = findViewById<ImageView>(R.id.ivCover)
        // In demo mode the cover loads at once; otherwise a non-blank cover waits for showMeta,
        // which uses coverUrl only as its last fallback.
        if (AppData.demoMode) {
            if (coverUrl.isNotBlank()) ImageLoader.load(this, coverUrl, iv)
            else iv.visibility = View.GONE
        } else if (coverUrl.isBlank()) {
            iv.visibility = View.GONE
        }

        val metaParts = mutableListOf<String>()
        // Year and rating are added only when positive, so year 2019 with rating 8.0 gives "2019 ·
        // ★ 8.0". Locale.US keeps the decimal separator a dot.
        seriesYear = intent.getIntExtra(EXTRA_YEAR, 0).also { if (it > 0) metaParts.add("$it") }
        seriesRating = intent.getDoubleExtra(EXTRA_RATING, 0.0)
            .also { if (it > 0) metaParts.add("★ ${String.format(Locale.US, "%.1f", it)}") }
        if (metaParts.isNotEmpty()) findViewById<TextView>(R.id.tvMeta).apply {
            text = metaParts.joinToString(" · "); visibility = View.VISIBLE
        }

        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)
        rv = findViewById(R.id.rvEpisodes)
        rv.layoutManager = LinearLayoutManager(this)
        rv.isNestedScrollingEnabled = false

        // Falls back to 0 when the extra is missing.
        seriesId = intent.getIntExtra(EXTRA_SERIES_ID, 0)
        if (AppData.demoMode) {
            showEpisodes(DemoData.seriesEpisodes(seriesId))
            return
        }

        val client = AppData.panelClient(this)
        // Without a panel client the empty message shows at once, and the spinner never appears.
        if (client == null) { showEmpty(); return }

        progress.visibility = View.VISIBLE
         // The fetch runs inside Bg.run, and views are changed only inside Bg.ui. Any exception
         // hides the spinner and shows the connection message instead of an episode list.
         Bg.run {
             try {
                 val detail = client.getSeriesDetail(seriesId)
                 Bg.ui {
                     progress.visibility = View.GONE
                     showMeta(detail.meta)
                     if (detail.episodes.isEmpty()) showEmpty() else showEpisodes(detail.episodes)
                 }
             } catch (e: Exception) {
                 Bg.ui { progress.visibility = View.GONE; tvStatus.text =
                     "No se pudieron cargar los episodios. Revisa tu internet e inténtalo de nuevo."; tvStatus.visibility = View.VISIBLE }
             }
         }
    }

    internal fun showMeta(meta: SeriesMeta) {
        // Image fallback chain: backdrop, then the detail's cover, then the intent's cover. For
        // example, a blank backdrop and a blank cover leave coverUrl.
        val bd = meta.backdrop.ifBlank { meta.cover }.ifBlank { coverUrl }
        if (bd.isNotBlank()) {
            val iv = findViewById<ImageView>(R.id.ivCover)
            iv.visibility = View.VISIBLE
            ImageLoader.load(this, bd, iv)
        }
        val metaParts = mutableListOf<String>()
        // Keeps the first four characters as the year, so "2019-03-01" becomes "2019". This text
        // replaces whatever onCreate put in tvMeta.
        meta.releaseDate.take(4).ifBlank { null }?.let { metaParts.add(it) }
        meta.genre.ifBlank { null }?.let { metaParts.add(it) }
        if (meta.rating > 0) metaParts.add("★ ${String.format(Locale.US, "%.1f", meta.rating)}")
        if (metaParts.isNotEmpty()) findViewById<TextView>(R.id.tvMeta).apply {
            text = metaParts.joinToString(" · "); visibility = View.VISIBLE
        }
        if (meta.plot.isNotBlank()) findViewById<TextView>(R.id.tvPlot).apply {
            text = meta.plot; visibility = View.VISIBLE
        }
    }

    internal fun showEmpty() {
        tvStatus.text = "Sin episodios disponibles"
        tvStatus.visibility = View.VISIBLE
    }

    internal fun showEpisodes(episodes: List<Episode>) {
        allEpisodes = episodes
        // Seasons are distinct and sorted ascending, so [3, 1, 3] gives [1, 3] and selects 1. An
        // empty list selects 0.
        val seasons = episodes.map { it.season }.distinct().sorted()
        selectedSeason = seasons.firstOrNull() ?: 0

        val scroll = findViewById<View>(R.id.scrollSeasons)
        val ll = findViewById<LinearLayout>(R.id.llSeasons)
        // Clearing the row first keeps repeated calls from stacking duplicate chips.
        ll.removeAllViews()

        // Botón "Agregar a favoritos" como primer chip del selector.
        val fav = Button(this).apply {
            setOnClickListener {
                // The toggle's result is the new state: true means the series was just added.
                val now = FavoriteStore.toggle(this@SeriesDetailActivity, "series",
                    FavoriteEntry(seriesId, seriesName, coverUrl, seriesRating, seriesYear))
                paintFavoriteButton()
                Toast.makeText(this@SeriesDetailActivity,
                    if (now) "Agregada a favoritos" else "Quitada de favoritos", Toast.LENGTH_SHORT).show()
            }
        }
        favButton = fav
        ll.addView(fav)
        paintFavoriteButton()
        scroll.visibility = View.VISIBLE

        // Season chips appear only for two or more seasons. A single season shows just the
        // favorites button.
        if (seasons.size > 1) {
            seasons.forEach { sn ->
                val b = Button(this)
                b.text = "Temporada $sn"
                b.setOnClickListener {
                    selectedSeason = sn
                    refreshSeasonChips()
                    showSeasonEpisodes()
                }
                ll.addView(b)
            }
            refreshSeasonChips()
        }
        showSeasonEpisodes()
    }

    private fun paintFavoriteButton() {
        favButton?.text = if (FavoriteStore.isFavorite(this, "series", seriesId))
            "♥ En favoritos" else "♡ Agregar a favoritos"
    }

    // El chip de "Agregar a favoritos" ocupa la posición 0; los de temporada van en 1..n.
    private fun refreshSeasonChips() {
        val ll = findViewById<LinearLayout>(R.id.llSeasons)
        val seasons = allEpisodes.map { it.season }.distinct().sorted()
        // Child i maps to seasons[i - 1] because the list is rebuilt with the same sort that
        // ordered the chips in showEpisodes.
        for (i in 1 until ll.childCount) {
            val b = ll.getChildAt(i) as? Button ?: continue
            b.isSelected = seasons.getOrNull(i - 1) == selectedSeason
        }
    }

    private fun showSeasonEpisodes() {
        val eps = allEpisodes.filter { it.season == selectedSeason }
        rv.adapter = EpisodeAdapter(eps) { play(it) }
        // Posting waits for layout; before it runs, getChildAt(0) would still be null.
        if (eps.isNotEmpty()) rv.post { rv.getChildAt(0)?.requestFocus() }
    }

    private fun play(ep: Episode) {
        // Demo playback needs a numeric id, so a non-numeric id maps to 0.
        val url = if (AppData.demoMode) DemoData.demoPlayUrl(ep.id.toIntOrNull() ?: 0)
        else AppData.panelClient(this)?.seriesStreamUrl(ep.id, ep.extension)
        if (url == null) {
            Toast.makeText(this, "Sin conexión con el panel.", Toast.LENGTH_SHORT).show()
            return
        }
        val label = "$seriesName · T${ep.season} E${ep.number}"
        // The player's cover comes from the cached series list, not from coverUrl, and is empty
        // when the series isn't cached.
        val cachedSeries = AppData.seriesAll.firstOrNull { it.seriesId == seriesId }
        val item = TrackedPlay("series", ep.id, seriesId, seriesName,
            "T${ep.season} · E${ep.number}", cachedSeries?.coverUrl.orEmpty(), ep.extension)
        PlayerActivity.openTracked(this, url, label, item)
    }
}
