package com.norleza.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * rows is fixed at construction and nothing here notifies changes, so the item count never
 * changes.
 */
class ChannelRowAdapter(
    private val rows: List<ChannelRow>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelRowAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvRowTitle)
        val rvRow: RecyclerView = view.findViewById(R.id.rvRowItems)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        styleRowBlock(holder.itemView, holder.title, row.title)

        // Holders are recycled across rows, so every bind sets a fresh layout manager and adapter.
        // Otherwise the nested list would show another row's channels.
        holder.rvRow.layoutManager = LinearLayoutManager(
            holder.itemView.context, RecyclerView.HORIZONTAL, false
        )
        holder.rvRow.adapter = ChannelRowItemsAdapter(row, onClick)
    }

    override fun getItemCount(): Int = rows.size

    // Foco a la primera tarjeta de la primera fila.
    fun focusFirst(recycler: RecyclerView) {
        // Se espera a que exista el holder de la primera fila y luego a que su
        // fila horizontal tenga hijos para pedirle el foco a la primera tarjeta.
        recycler.post {
            // If the list is empty or row 0 is not laid out yet, no focus is requested.
            val vh = recycler.findViewHolderForAdapterPosition(0) as? VH ?: return@post
            // The inner list lays out its cards after the outer one, so a second post waits for
            // them.
            vh.rvRow.post { vh.rvRow.getChildAt(0)?.requestFocus() }
        }
    }
}
