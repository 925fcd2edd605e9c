/*
 * Shows a simple list of rows in a RecyclerView for the side panels. Callers replace the whole
 * list through submit, which redraws every row. Each bound row hides its subtitle and right text
 * when they are null or blank, and a click passes that row's position to the onClick callback.
 */
package com.cyvidex.iptv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.cyvidex.iptv.R

/**
 * Generic row list for the side panels; a click reports the row position.
 */
class SideListAdapter(
    private val layoutRes: Int = R.layout.item_side,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<SideListAdapter.Holder>() {

    /**
     * One displayed row: a null or blank subtitle or right hides that view, selected sets the item
     * view's selected state, and live shows the live badge.
     */
    data class Row(
        val title: String,
        val subtitle: String? = null,
        val right: String? = null,
        val selected: Boolean = false,
        val live: Boolean = false,
    )

    private val rows = ArrayList<Row>()

    fun submit(items: List<Row>) {
        /**
         * Replaces all contents and redraws every row with no diffing, so an empty list clears the
         * panel.
         */
        rows.clear(); rows.addAll(items); notifyDataSetChanged()
    }

    fun rowCount(): Int = rows.size

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.sideTitle)
        val subtitle: TextView = v.findViewById(R.id.sideSubtitle)
        val right: TextView = v.findViewById(R.id.sideRight)
        val live: TextView = v.findViewById(R.id.sideLive)
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val r = rows[position]
        holder.title.text = r.title
        holder.subtitle.text = r.subtitle ?: ""
        holder.subtitle.isVisible = !r.subtitle.isNullOrBlank()
        holder.right.text = r.right ?: ""
        holder.right.isVisible = !r.right.isNullOrBlank()
        holder.live.isVisible = r.live
        holder.itemView.isSelected = r.selected
        // The click reports the position captured when the row was bound, not the holder's current
        // adapter position.
        holder.itemView.setOnClickListener { onClick(position) }
    }
}
