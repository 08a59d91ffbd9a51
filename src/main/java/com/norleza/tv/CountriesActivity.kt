/*
 * Builds a screen with one row of channels per country. The normal channels are grouped with
 * Countries.groupByCountry using the categories in AppData. Each group is ordered through
 * RowMath.byStability by AppData.stabilityOf, cut to ROW_SIZE * 2 (40), and passed to
 * RowMath.dailyRotation for the shown row. Tapping a channel opens PlayerActivity, and tapping a
 * row title opens ChannelListActivity with the country's name.
 */
package com.norleza.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CountriesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiScale.applyOrientation(this)
        setContentView(R.layout.activity_countries)
        BrandHeader.bind(this)

        findViewById<Button>(R.id.btnBack).apply {
            visibility = View.VISIBLE
            setOnClickListener { finish() }
        }

        val rv = findViewById<RecyclerView>(R.id.rvRows)
        rv.layoutManager = LinearLayoutManager(this)

        val channels = ChannelOrg.normalChannels()
        // Una fila por país; tocar el título abre la lista completa de ese país.
        val groups = Countries.groupByCountry(channels, AppData.categories)

        // This early return leaves the RecyclerView without an adapter, so the status text is the
        // only content.
        if (groups.isEmpty()) {
            val status = findViewById<TextView>(R.id.tvStatus)
            status.text = "No hay canales organizados por países en este catálogo."
            status.visibility = View.VISIBLE
            return
        }

        // groupBy and mapNotNull keep first-seen order, so rows follow the order in which each
        // country first appears among the channels.
        val rows = groups.map { (country, pool) ->
            val contiguous = RowMath.byStability(pool) { AppData.stabilityOf(it.streamId) }.take(ROW_SIZE * 2)
            ChannelRow(
                title = country,
                channels = RowMath.dailyRotation(contiguous, "live-country-$country", ROW_SIZE),
                onVerMas = {
                    startActivity(
                        Intent(this, ChannelListActivity::class.java).apply {
                            putExtra("mode", "country")
                            putExtra("country", country)
                            putExtra("title", country)
                        }
                    )
                }
            )
        }
        val adapter = ChannelRowAdapter(rows) { ch -> PlayerActivity.open(this, ch.streamId) }
        rv.adapter = adapter
        adapter.focusFirst(rv)
    }

    companion object {
        // 20 canales por fila, con rotación diaria dentro de los 40 más estables del país.
        private const val ROW_SIZE = 20
    }
}
