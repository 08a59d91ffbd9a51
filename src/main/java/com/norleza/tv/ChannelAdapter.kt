/*
 * Shows channels in a RecyclerView, one item_channel row each with number, name, logo and an event
 * marker. Clicks go to the supplied callback, focus changes go to Preloader, and submit swaps the
 * whole list.
 */
package com.norleza.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private var items: List<Channel>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.tvNumber)
        val logo: ImageView = view.findViewById(R.id.ivLogo)
        val name: TextView = view.findViewById(R.id.tvName)
        val event: TextView = view.findViewById(R.id.tvEvent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.number.text = ch.number.toString()
        holder.name.text = ch.name
        // INVISIBLE rather than GONE keeps the marker's space, so rows do not shift between event
        // and non-event channels.
        holder.event.visibility = if (ChannelOrg.isEvent(ch)) View.VISIBLE else View.INVISIBLE
        ImageLoader.load(holder.itemView.context, ch.iconUrl, holder.logo)
        // Listeners are reassigned on every bind so a recycled holder never keeps the previously
        // bound channel captured.
        holder.itemView.setOnClickListener { onClick(ch) }
        // Focus changes are forwarded to the preloader.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) Preloader.focus(ch) else Preloader.unfocus(ch)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Replaces the list without diffing; notifyDataSetChanged rebinds every visible row.
     */
    fun submit(newItems: List<Channel>) {
        items = newItems
        notifyDataSetChanged()
    }
}
