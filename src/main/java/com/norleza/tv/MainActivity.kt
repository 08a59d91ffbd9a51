/*
 * Builds the home screen of live TV channels as horizontal rows and keeps them current. onCreate
 * wires the back, support and search controls, then takes one of three paths: demo content from
 * DemoData, a redirect to LoginActivity when no session is stored, or sync. sync authenticates on
 * a background thread, loads categories and streams into the shared AppData, caches them and
 * renders. showChannelRows builds the rows from AppData and, once per activity instance, starts
 * background downloads of event, direct-live, dead-channel and stability lists; each download that
 * changes AppData renders the rows again without moving focus. onResume re-renders only when
 * RecentStore's version differs from the one recorded at the last render.
 */
package com.norleza.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var tvExpiry: TextView
    private lateinit var expiryBox: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var rvRows: RecyclerView
    /**
     * Holds RecentStore.version as of the last showChannelRows call, and onResume compares against
     * it; it starts at -1 before any render in this instance.
     */
    private var lastRecentVersion = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_main)
        BrandHeader.bind(this)
        AlbertPanel.attachBubble(this)

        // Back is made visible here and simply closes this screen, the same as the hardware back
        // key in onBackPressed.
        val btnBack = findViewById<Button>(R.id.btnBack)
        btnBack.visibility = View.VISIBLE
        btnBack.setOnClickListener { finish() }

        expiryBox = findViewById(R.id.expiryBox)
        tvExpiry = findViewById(R.id.tvExpiry)
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)
        rvRows = findViewById(R.id.rvRows)
        rvRows.layoutManager = LinearLayoutManager(this)

        findViewById<Button>(R.id.btnWhatsapp).setOnClickListener {
            SupportContact.open(this)
        }

        // Both the button and the keyboard's search action send the raw text to openSearch, which
        // trims it and ignores blank input.
        val etSearch = findViewById<EditText>(R.id.etSearch)
        findViewById<Button>(R.id.btnSearch).setOnClickListener { openSearch(etSearch.text.toString()) }
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                openSearch(etSearch.text.toString())
                // Returning true consumes the search action; any other IME action returns false so
                // its default handling still runs.
                true
            } else false
        }

        val creds = SessionStore.load(this)
        // Demo mode is checked before the session, so it runs even when creds is null and never
        // reaches sync.
        if (AppData.demoMode) {
            setupDemo()
            return
        }
        if (creds == null) {
            // NEW_TASK with CLEAR_TASK replaces the current task, so back from the login screen
            // cannot return here without a session.
            startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
            return
        }

        sync(creds.token)
    }

    /** Modo demo: la interfaz real con el contenido de DemoData. Sin login ni servidor. */
    private fun setupDemo() {
        findViewById<TextView>(R.id.tvDemoBadge).visibility = View.VISIBLE
        expiryBox.visibility = View.GONE
        progress.visibility = View.GONE
        tvStatus.visibility = View.GONE

        val cats = DemoData.categories()
        val chans = DemoData.channels()
        // Clearing client and userInfo keeps an earlier real session's client and account out of
        // AppData while demo channels are shown.
        AppData.client = null
        AppData.userInfo = null
        AppData.demoStreamUrls = DemoData.streamUrls(chans)
        AppData.categories = NumberingStore.orderedCategories(cats, chans)
        AppData.orderedChannels = NumberingStore.assignNumbersInMemory(cats, chans)

        showChannelRows(AppData.categories)
    }

    @Deprecated("La gestion de BACK se mantiene explicita en esta app")
    override fun onBackPressed() {
        finish()
    }

    private fun sync(token: String) {
        progress.visibility = View.VISIBLE
        tvStatus.visibility = View.GONE

        // Network work runs inside Bg.run, and every view change is posted through Bg.ui.
        Bg.run {
            try {
                val client = XtreamClient(token)
                val info = client.authenticate()
                // A rejected session shows a message and returns before AppData is touched, so any
                // earlier catalog stays in place.
                if (!info.authOk) {
                    Bg.ui { progress.visibility = View.GONE; tvStatus.text =
                        "La sesión ya no es válida. Cierra sesión y vuelve a entrar."; tvStatus.visibility = View.VISIBLE }
                    return@run
                }
                // Catálogo oficial (categorías + streams)
                val cats = client.getLiveCategories()
                val streams = client.getLiveStreams()
                // AppData is filled before the rows are posted because showChannelRows and the
                // later fetch callbacks read channels and categories from it, not from these
                // locals.
                AppData.client = client
                AppData.userInfo = info
                val orderedCats = NumberingStore.orderedCategories(cats, streams)
                AppData.categories = orderedCats
                AppData.orderedChannels = NumberingStore.assignNumbers(this@MainActivity, cats, streams)
                CatalogCache.save(this@MainActivity, cats, streams)

                Bg.ui {
                    progress.visibility = View.GONE
                    showAccount(info)
                    showChannelRows(orderedCats)
                }
            } catch (e: Exception) {
                // Any exception from authentication through the cache save ends here with one
                // generic message; AppData may already hold the fields set before the failure.
                Bg.ui { progress.visibility = View.GONE; tvStatus.text =
                    "No se pudo cargar la lista de canales. Revisa tu internet e inténtalo de nuevo."; tvStatus.visibility = View.VISIBLE }
            }
        }
    }

    /** El aviso de suscripción solo se muestra cuando vence pronto (5 días o menos) o ya venció. */
    private fun showAccount(info: UserInfo) {
        // The date uses Locale.US and the device's default time zone; a null expiry gives the
        // no-expiry text and the box is hidden below.
        val fecha = info.expDateEpochSec?.let {
            SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(it * 1000))
        } ?: "Sin vencimiento"
        info.expDateEpochSec?.let { exp ->
            val dias = TimeUnit.SECONDS.toDays(exp - System.currentTimeMillis() / 1000)
            when {
                // The past check comes first because dias truncates toward zero: half a day
                // overdue still gives 0, which the next branch would read as time left.
                exp * 1000 <= System.currentTimeMillis() -> {
                    tvExpiry.text = "⚠ Tu suscripción VENCIÓ el $fecha. Renueva para seguir viendo."
                    expiryBox.visibility = View.VISIBLE
                }
                dias <= 5 -> {
                    tvExpiry.text = "⚠ Tu suscripción vence el $fecha (quedan $dias día(s)). Renueva a tiempo."
                    expiryBox.visibility = View.VISIBLE
                }
                else -> expiryBox.visibility = View.GONE
            }
        } ?: run { expiryBox.visibility = View.GONE }
    }

    private fun showChannelRows(cats: List<Category>, focusFirst: Boolean = true) {
        // Rows are built in a fixed order: weekly top, recents, daily events, then one row per own
        // category; a source with no channels adds no row.
        val rows = mutableListOf<ChannelRow>()
        // 0) Top 10 semanal.
        val weekly = RowMath.weeklyTopChannels(ChannelOrg.normalChannels())
        if (weekly.isNotEmpty()) rows.add(ChannelRow("Top 10 semanal", weekly, ranked = true))
        // 1) Recientes: canales vistos hace poco, sin los canales muertos.
        val recents = RecentStore.load(this, "live")
            .mapNotNull { r -> AppData.orderedChannels.firstOrNull { it.streamId.toString() == r.contentId } }
            .filter { it.streamId !in AppData.deadIds }
        if (recents.isNotEmpty()) {
            // Only the first ROW_SIZE recents are shown; the see-more action opens the full list
            // in ChannelListActivity with mode recents.
            rows.add(ChannelRow("Recientes", recents.take(ChannelRow.ROW_SIZE), onVerMas = {
                startActivity(Intent(this, ChannelListActivity::class.java).putExtra("mode", "recents").putExtra("title", "Recientes"))
            }))
        }
        // 2) Eventos del día.
        val events = ChannelOrg.dailyEventChannels()
        if (events.isNotEmpty()) rows.add(ChannelRow("Eventos del día", events.take(ChannelRow.ROW_SIZE), onVerMas = {
            startActivity(Intent(this, ChannelListActivity::class.java).putExtra("mode", "events").putExtra("title", "Eventos del día"))
        }))
        // 3) Categorías propias, ordenadas por estabilidad.
        for (cat in ChannelOrg.taxonomy()) {
            val all = ChannelOrg.channelsOfOwnCategory(cat)
            // Si ya hay directos confirmados, solo entran los canales que figuran en ellos.
            val top = if (AppData.directLiveIds.isEmpty()) all else all.filter { it.streamId in AppData.directLiveIds }
            if (top.isEmpty()) continue
            val byStab = RowMath.byStability(top) { AppData.stabilityOf(it.streamId) }
            // Los 20 más estables, rotados con una clave por categoría.
            val pool = RowMath.dailyRotation(byStab.take(ChannelRow.ROW_SIZE), "live-cat-$cat", ChannelRow.ROW_SIZE)
            rows.add(ChannelRow(cat, pool, onVerMas = {
                startActivity(Intent(this, ChannelListActivity::class.java).putExtra("mode", "own").putExtra("own", cat).putExtra("title", cat))
            }))
        }
        // Descargas en segundo plano, una sola vez; re-renderizan al llegar.
        if (!AppData.demoMode && !eventsFetched) { eventsFetched = true; fetchDailyEvents() }
        if (!AppData.demoMode && !directosFetched) {
            directosFetched = true
            // The callback re-renders only when a catalog exists, and passes false so focus stays
            // where the user is.
            AppData.fetchDirectos { if (AppData.orderedChannels.isNotEmpty()) showChannelRows(AppData.categories, focusFirst = false) }
        }
        if (!AppData.demoMode && !deadFetched) { deadFetched = true; fetchDeadChannels() }
        if (!AppData.demoMode && !stabFetched) { stabFetched = true; fetchStability() }
        // Películas caídas.
        AppData.fetchDeadVod()

        // A new adapter replaces the old one on each render; choosing a channel opens
        // PlayerActivity with its streamId.
        val adapter = ChannelRowAdapter(rows) { ch -> PlayerActivity.open(this, ch.streamId) }
        rvRows.adapter = adapter
        // Enfocar la primera fila solo si se pide.
        if (focusFirst) adapter.focusFirst(rvRows)
        // Recording the version here lets onResume skip a render when recents have not changed.
        lastRecentVersion = RecentStore.version
    }

    // Canales muertos: se descargan una vez; solo re-renderiza si cambió el set.
    private var deadFetched = false
    // Directos confirmados: filtran las filas de categorías.
    private var directosFetched = false
    // Eventos del día (probedEventIds) para la fila "Eventos del día".
    private var eventsFetched = false
    /**
     * Guards fetchStability in the same way as the three flags above.
     */
    private var stabFetched = false
    private fun fetchStability() {
        Bg.run {
            try {
                // Expects an object whose scores field maps channel ids, as string keys, to
                // integer stability values.
                val json = JSONObject(URL("https://feed.streamhub.example/estabilidad.json").readText())
                val scores = json.getJSONObject("scores")
                val map = HashMap<Int, Int>()
                val keys = scores.keys()
                // A key that is not an integer throws, and the catch swallows it, so the whole
                // update is dropped and the previous scores stay.
                while (keys.hasNext()) { val k = keys.next(); map[k.toInt()] = scores.getInt(k) }
                // Rows are rebuilt only when the new map differs from the current one by Map
                // equality, so an unchanged response causes no redraw.
                if (map != AppData.stabilityScores) {
                    AppData.stabilityScores = map
                    // runOnUiThread posts the render to the main thread, and the render is skipped
                    // while no catalog is loaded.
                    runOnUiThread { if (AppData.orderedChannels.isNotEmpty()) showChannelRows(AppData.categories, focusFirst = false) }
                }
            } catch (_: Exception) { }
        }
    }

    private fun fetchDailyEvents() {
        Bg.run {
            try {
                val json = JSONObject(URL("https://feed.streamhub.example/eventos.json").readText())
                // The ids are read as integers into a set, which drops duplicates, so [7, 7, 9]
                // becomes {7, 9}.
                val arr = json.getJSONArray("ids")
                val set = HashSet<Int>()
                for (i in 0 until arr.length()) set.add(arr.getInt(i))
                // Set equality ignores order, so the same ids arriving in a different order do not
                // trigger a redraw.
                if (set != AppData.probedEventIds) {
                    AppData.probedEventIds = set
                    runOnUiThread {
                        if (AppData.orderedChannels.isNotEmpty()) showChannelRows(AppData.categories, focusFirst = false)
                    }
                }
            } catch (_: Exception) { /* silencioso: se conserva el set anterior */ }
        }
    }

    private fun fetchDeadChannels() {
        Bg.run {
            try {
                val json = JSONObject(URL("https://feed.streamhub.example/canales-muertos.json").readText())
                val arr = json.getJSONArray("ids")
                val set = HashSet<Int>()
                for (i in 0 until arr.length()) set.add(arr.getInt(i))
                // A changed dead set triggers a rebuild, and the Recientes filter then hides the
                // newly listed channels.
                if (set != AppData.deadIds) {
                    AppData.deadIds = set
                    runOnUiThread {
                        if (AppData.orderedChannels.isNotEmpty()) showChannelRows(AppData.categories, focusFirst = false)
                    }
                }
            } catch (_: Exception) { /* silencioso: se conserva el set anterior */ }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refrescar solo si cambiaron los recientes.
        if (AppData.orderedChannels.isNotEmpty() && RecentStore.version != lastRecentVersion) {
            showChannelRows(AppData.categories, focusFirst = false)    // sin saltar el foco arriba
        }
    }

    private fun openSearch(query: String) {
        // The trimmed text is used both as the query and in the title, so an input of "news "
        // searches "news" under the title Resultados: news.
        val q = query.trim()
        if (q.isBlank()) return
        startActivity(
            Intent(this, ChannelListActivity::class.java)
                .putExtra("mode", "search").putExtra("query", q).putExtra("title", "Resultados: $q")
        )
    }
}
