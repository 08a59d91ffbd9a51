package com.norleza.tv

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter vertical de rows. Cada row es una RecyclerView horizontal anidada
 * que preserva su propio estado de scroll.
 */
class PosterRowAdapter(
    private val rows: List<PosterRow>,
    // Prefijo de la clave de estado: separa el scroll guardado de rows con el
    // mismo título en distintas pantallas.
    private val stateKeyPrefix: String = "",
    private val onClick: (PosterItem) -> Unit,
) : RecyclerView.Adapter<PosterRowAdapter.VH>() {

    /**
     * The map lives in the companion, so saved scroll outlives each adapter. Rows with the same
     * prefix and title share one entry.
     */
    companion object {
        // Persistimos el estado del LayoutManager (posición + offset) de cada row
        // por prefijo + título. Vive mientras el proceso viva.
        private val rowScrollStates: MutableMap<String, Parcelable> = mutableMapOf()

        /** Borra solo los estados cuya clave arranca con [prefix]. */
        fun clearScrollStates(prefix: String) {
            rowScrollStates.keys.removeAll { it.startsWith(prefix) }
        }
    }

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
        // Every bind sets a fresh LayoutManager and adapter, so the row starts at position 0
        // unless a saved state is restored below.
        holder.rvRow.layoutManager =
            LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.rvRow.adapter = PosterRowItemsAdapter(row, onClick)
        // Restaurar scroll de esta row (si la visitamos antes).
        rowScrollStates[stateKeyPrefix + row.title]?.let { state ->
            (holder.rvRow.layoutManager as? LinearLayoutManager)
                ?.onRestoreInstanceState(state)
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Guarda el scroll de la row al reciclar el ViewHolder.
        val pos = holder.bindingAdapterPosition
        // pos is NO_POSITION once the row's data is gone; the size check keeps rows[pos] in range.
        if (pos != RecyclerView.NO_POSITION && pos < rows.size) {
            (holder.rvRow.layoutManager as? LinearLayoutManager)
                ?.onSaveInstanceState()
                ?.let { rowScrollStates[stateKeyPrefix + rows[pos].title] = it }
        }
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Da foco al primer item del primer row. Busca el ViewHolder del row 0 y
     * pide foco sobre el primer hijo de su RecyclerView interior.
     */
    fun focusFirst(recycler: RecyclerView) {
        // Posted so row 0 has been laid out. If it is not attached, nothing gets focus.
        recycler.post {
            val vh = recycler.findViewHolderForAdapterPosition(0) as? VH ?: return@post
            // The second post lets the inner list lay out its children. getChildAt(0) is the first
            // item only when the row is scrolled to its start.
            vh.rvRow.post {
                vh.rvRow.getChildAt(0)?.requestFocus()
            }
        }
    }
}
