/*
 * Shows profiles as a grid of circular avatars, followed by an add cell while the list has fewer
 * than ProfileStore.MAX_PROFILES entries. submit replaces the list, recomputes whether the add
 * cell appears, stores the edit flag and redraws every cell. getItemCount and onBindViewHolder
 * both treat any position past the profiles as the add cell. A click on a profile calls onSelect,
 * and a long press calls onLong and consumes the event. A click on the add cell calls onAdd, and a
 * long press on it is not handled.
 */
package com.norleza.tv

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Rejilla de perfiles: avatar circular, nombre debajo, última celda "+" (borde
 *  discontinuo) mientras haya menos de [ProfileStore.MAX_PROFILES]. En modo edición
 *  cada avatar muestra su insignia de edición. */
class ProfileAdapter(
    private val onSelect: (UserProfile) -> Unit,
    private val onAdd: () -> Unit,
    private val onLong: () -> Unit,
) : RecyclerView.Adapter<ProfileAdapter.VH>() {

    private var items: List<UserProfile> = emptyList()
    /**
     * Starts as true, so before the first submit the grid holds just the add cell.
     */
    private var showAdd: Boolean = true
    private var editMode: Boolean = false

    fun submit(profiles: List<UserProfile>, editing: Boolean) {
        items = profiles
        // For example, 3 profiles keep the add cell and give 4 cells, while 4 profiles drop it and
        // also give 4 cells.
        showAdd = profiles.size < ProfileStore.MAX_PROFILES
        editMode = editing
        // A full refresh is used because a change to showAdd or editMode can affect every cell,
        // not only the ones that changed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size + if (showAdd) 1 else 0

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: TextView = view.findViewById(R.id.profileAvatarItem)
        val badge: TextView = view.findViewById(R.id.profileEditBadge)
        val name: TextView = view.findViewById(R.id.profileNameItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false))

    /** Borde discontinuo del "+" construido por código. */
    private fun dashedCircle(view: View): ShapeDrawable {
        // The avatar dimension becomes the drawable's intrinsic size so the dashed ring matches
        // the filled avatars.
        val size = view.resources.getDimensionPixelSize(R.dimen.profile_avatar)
        // Dash and stroke sizes are multiplied by density. At density 2 the stroke is 5px and the
        // dashes are 18px on, 14px off.
        val d = view.resources.displayMetrics.density
        return ShapeDrawable(OvalShape()).apply {
            intrinsicWidth = size; intrinsicHeight = size
            paint.style = Paint.Style.STROKE
            paint.color = 0xFF8E8E99.toInt()
            paint.strokeWidth = 2.5f * d
            paint.pathEffect = DashPathEffect(floatArrayOf(9f * d, 7f * d), 0f)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // This branch resets every property the profile branch sets, such as text, color,
        // typeface, background, badge and both listeners, because the same holder can be reused
        // for either kind of cell.
        if (position >= items.size) {
            holder.avatar.text = "+"
            holder.avatar.setTextColor(0xFF9A9AA5.toInt())
            holder.avatar.typeface = Typeface.DEFAULT
            holder.avatar.background = dashedCircle(holder.avatar)
            holder.badge.visibility = View.GONE
            holder.name.text = "Añadir usuario"
            holder.itemView.setOnClickListener { onAdd() }
            // Returning false leaves the long press unconsumed. Setting a listener here also
            // replaces any onLong listener left over from a recycled profile cell.
            holder.itemView.setOnLongClickListener { false }
        } else {
            val p = items[position]
            holder.avatar.text = p.initial
            holder.avatar.setTextColor(0xFFFFFFFF.toInt())
            holder.avatar.typeface = Typeface.DEFAULT_BOLD
            holder.avatar.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(ProfileStore.colorOf(p.colorIndex))
            }
            // Insignia de edición solo en modo edición
            holder.badge.visibility = if (editMode) View.VISIBLE else View.GONE
            holder.name.text = p.name
            holder.itemView.setOnClickListener { onSelect(p) }
            // Returning true consumes the long press, so no click follows it.
            holder.itemView.setOnLongClickListener { onLong(); true }
        }
    }
}
