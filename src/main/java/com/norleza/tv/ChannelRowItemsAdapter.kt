/*
 * Fills a horizontal RecyclerView with one ChannelRow's channels and, when the row has an onVerMas
 * callback, one extra "Ver más" cell at the end. Item count and view type both compare against
 * row.channels.size, so positions below it are channels and only the single trailing position is
 * the extra cell. Binding fills the channel views, sends clicks to onClick and reports focus
 * changes to Preloader.
 */
package com.norleza.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Ítems horizontales de una fila dada (con el "Ver más" final si aplica). */
class ChannelRowItemsAdapter(
    private val row: ChannelRow,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_CHANNEL = 0
        private const val TYPE_VER_MAS = 1
    }

    class ChannelVH(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.tvNumber)
        val rank: TextView = view.findViewById(R.id.tvRank)
        val logo: ImageView = view.findViewById(R.id.ivLogo)
        val name: TextView = view.findViewById(R.id.tvName)
        val event: TextView = view.findViewById(R.id.tvEvent)
    }
    class VerMasVH(view: View) : RecyclerView.ViewHolder(view)

    /**
     * For example, 5 channels plus onVerMas gives a count of 6, so position 5 becomes
     * TYPE_VER_MAS; without onVerMas no position reaches 5.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < row.channels.size) TYPE_CHANNEL else TYPE_VER_MAS

    override fun getItemCount(): Int =
        row.channels.size + (if (row.onVerMas != null) 1 else 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_CHANNEL)
            ChannelVH(inflater.inflate(R.layout.item_channel_row, parent, false))
        else
            VerMasVH(inflater.inflate(R.layout.item_ver_mas_channel, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChannelVH) {
            val ch = row.channels[position]
            holder.number.text = ch.number.toString()
            if (row.ranked) {
                holder.rank.visibility = View.VISIBLE
                // The rank is 1-based, so position 0 shows "1".
                holder.rank.text = (position + 1).toString()
            } else {
                holder.rank.visibility = View.GONE
            }
            holder.name.text = ch.name
            holder.event.visibility = if (ChannelOrg.isEvent(ch)) View.VISIBLE else View.GONE
            ImageLoader.load(holder.itemView.context, ch.iconUrl, holder.logo)
            // Both listeners are set again on every bind because holders are recycled, and this
            // replaces the channel captured for an earlier position.
            holder.itemView.setOnClickListener { onClick(ch) }
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) Preloader.focus(ch) else Preloader.unfocus(ch)
            }
        } else {
            // The extra cell exists only when onVerMas is non-null.
            holder.itemView.setOnClickListener { row.onVerMas?.invoke() }
        }
    }
}
