/*
 * Shows a row's items as poster cells and, only when the row has an onVerMas callback, one extra
 * trailing cell. getItemCount adds that slot, getItemViewType tells the two kinds apart by
 * comparing the position with items.size, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder fills the poster cells from each item and links the trailing cell to the row
 * callback.
 */
package com.norleza.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Tira plana de pósteres. Si [PosterRow.onVerMas] está puesto, añade una celda
 * final "Ver más" que lanza ese callback. */
class PosterRowItemsAdapter(
    private val row: PosterRow,
    private val onClick: (PosterItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_POSTER = 0
        private const val TYPE_VER_MAS = 1
    }

    class PosterVH(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.ivPoster)
        val rank: TextView = view.findViewById(R.id.tvRank)
        val name: TextView = view.findViewById(R.id.tvItemName)
        val pos: TextView = view.findViewById(R.id.tvItemPos)
        val bar: ProgressBar = view.findViewById(R.id.pbItemProgress)
    }

    class VerMasVH(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Any position at or past items.size is the trailing cell. For example, with 5 items, position
     * 5 gets TYPE_VER_MAS. That position exists only when getItemCount has added the extra slot.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < row.items.size) TYPE_POSTER else TYPE_VER_MAS

    override fun getItemCount(): Int =
        row.items.size + if (row.onVerMas != null) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_POSTER) {
            PosterVH(inflater.inflate(R.layout.item_media_row, parent, false))
        } else {
            VerMasVH(inflater.inflate(R.layout.item_ver_mas, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branches on the holder class instead of the view type. The two always agree because
        // onCreateViewHolder builds a PosterVH only for TYPE_POSTER.
        if (holder is PosterVH) {
            val item = row.items[position]
            holder.name.text = item.title
            bindPoster(holder.poster, item)
            // Posición numérica sobre el póster.
            if (item.rank > 0) { holder.rank.text = item.rank.toString(); holder.rank.visibility = View.VISIBLE }
            else holder.rank.visibility = View.GONE
            // Each optional view is made visible again when it has a value, not only hidden when
            // it has none, because recycled holders keep the visibility from their previous item.
            if (item.posLabel.isNotBlank()) { holder.pos.text = item.posLabel; holder.pos.visibility = View.VISIBLE }
            else holder.pos.visibility = View.GONE
            // A progress of 0 still shows an empty bar. Only a negative value hides it.
            if (item.progress >= 0) { holder.bar.progress = item.progress; holder.bar.visibility = View.VISIBLE }
            else holder.bar.visibility = View.GONE
            // The listener captures this item. Each bind replaces it, so a recycled view never
            // opens the item it showed before.
            holder.itemView.setOnClickListener { onClick(item) }
        } else {
            // "Ver más": lanza el callback de la fila.
            holder.itemView.setOnClickListener { row.onVerMas?.invoke() }
        }
    }

}
