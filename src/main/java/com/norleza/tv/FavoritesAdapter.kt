/*
 * Binds a flat list of rows to a grid. Headers and empty notes become padded TextViews, and
 * favourites reuse PosterAdapter's poster holder. The view type and isFullRow both depend on
 * whether a row is an Item, so a grid span lookup can ask isFullRow which rows should span the
 * full width. A tap on a favourite goes to onOpen, and a long press goes to onRemove.
 */
package com.norleza.tv

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Favourites grid: section headers and notes span the row; each favourite is a poster card. */
class FavoritesAdapter(
    private val rows: List<Row>,
    private val onOpen: (Row.Item) -> Unit,
    private val onRemove: (Row.Item) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class Row {
        data class Header(val title: String) : Row()
        data class EmptyNote(val text: String) : Row()
        data class Item(val entry: FavoriteEntry, val section: String) : Row()
    }

    private class TextVH(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * This is public so the grid's span lookup can call it. It must agree with getItemViewType,
     * because view type 1 always builds a TextVH.
     */
    fun isFullRow(position: Int): Boolean = rows[position] !is Row.Item

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (isFullRow(position)) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) PosterAdapter.VH(LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false))
        else TextVH(TextView(parent.context).apply {
            val d = resources.displayMetrics.density
            fun dp(v: Int) = (v * d).toInt()
            setPadding(dp(16), dp(24), dp(16), dp(8))
        })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on the view types: type 0 built a PosterAdapter.VH for items, and type 1
        // built a TextVH for everything else.
        when (val row = rows[position]) {
            is Row.Header -> (holder as TextVH).text.apply {
                // Size and alpha are set on every bind because headers and notes share one
                // recycled holder type.
                text = row.title; setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f); alpha = 1f
            }
            is Row.EmptyNote -> (holder as TextVH).text.apply {
                text = row.text; setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); alpha = 0.7f
            }
            is Row.Item -> (holder as PosterAdapter.VH).apply {
                name.text = row.entry.title
                sub.text = row.entry.sub()
                ImageLoader.load(itemView.context, row.entry.poster, poster)
                itemView.setOnClickListener { onOpen(row) }
                // A long press removes the favourite.
                itemView.setOnLongClickListener { onRemove(row); true }
            }
        }
    }
}
