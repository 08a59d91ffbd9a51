/*
 * Shows episodes as one text row each in a RecyclerView and passes the tapped episode to onClick.
 * The label always shows season and number. The title is added only when it differs from the
 * generic "Episodio N".
 */
package com.norleza.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(
    private val items: List<Episode>,
    private val onClick: (Episode) -> Unit,
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.tvEpisodeLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = items[position]
        val title = ep.title.trim()
        // Trimmed, case-insensitive check: "episodio 2" for episode 2 gives "T1 · E2", while
        // "Piloto" gives "T1 · E1 — Piloto".
        holder.label.text = if (title.isNotBlank() && !title.equals("Episodio ${ep.number}", true))
            "T${ep.season} · E${ep.number} — $title"
        else
            "T${ep.season} · E${ep.number}"
        // The listener is set again on every bind, so a recycled row reports its current episode.
        holder.itemView.setOnClickListener { onClick(ep) }
    }

    override fun getItemCount() = items.size
}
