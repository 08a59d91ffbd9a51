/*
 * Feeds a RecyclerView grid from a list of PosterItem values: each row inflates item_media,
 * binding fills the title and subtitle views, passes the image view and item to bindPoster, and
 * wires taps to the supplied callback. Calling submit replaces the whole list and redraws every
 * row.
 */
package com.norleza.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Adapter for VOD poster grids. */
class PosterAdapter(
    private var items: List<PosterItem>,
    private val onClick: (PosterItem) -> Unit
) : RecyclerView.Adapter<PosterAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.ivPoster)
        val name: TextView = view.findViewById(R.id.tvItemName)
        val sub: TextView = view.findViewById(R.id.tvItemSub)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.title
        holder.sub.text = item.sub
        // INVISIBLE rather than GONE keeps the subtitle's space, so cells stay the same height
        // whether or not a subtitle exists.
        holder.sub.visibility = if (item.sub.isBlank()) View.INVISIBLE else View.VISIBLE
        bindPoster(holder.poster, item)
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    fun submit(newItems: List<PosterItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}
