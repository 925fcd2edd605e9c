/*
 * Channel list adapter with two row kinds: group headers and channel items. Items show a number,
 * logo, name, group (plus the current programme when known) and a favorite star. A click opens
 * the channel, while the star or a long press toggles the favorite; both report the row's channel
 * index rather than the adapter position. The item layout is configurable so the player's TV panel
 * can reuse it.
 */
package com.cyvidex.iptv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvidex.iptv.R
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.util.ImageLoader

class ChannelAdapter(
    private val onOpen: (Int) -> Unit,
    private val onFavorite: (Int) -> Unit,
    private val layoutRes: Int = R.layout.item_channel,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class Row {
        data class Header(val group: String, val count: Int) : Row()
        data class Item(
            val channel: Channel,
            val index: Int,
            val favorite: Boolean,
            val nowText: String?,
            val number: String? = null,
        ) : Row()
    }

    private val rows = ArrayList<Row>()

    fun submit(rows: List<Row>) {
        this.rows.clear(); this.rows.addAll(rows); notifyDataSetChanged()
    }

    class HeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.headerText)
    }

    class ItemHolder(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.numText)
        val logo: ImageView = v.findViewById(R.id.logoImage)
        val name: TextView = v.findViewById(R.id.nameText)
        val group: TextView = v.findViewById(R.id.groupText)
        val star: TextView = v.findViewById(R.id.starText)
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int): Int =
        if (rows[position] is Row.Header) TYPE_HEADER else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.item_header, parent, false))
        } else {
            ItemHolder(inflater.inflate(layoutRes, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderHolder).text.text = "${row.group} · ${row.count}"
            is Row.Item -> bindItem(holder as ItemHolder, row)
        }
    }

    private fun bindItem(h: ItemHolder, row: Row.Item) {
        val ch = row.channel
        h.num.text = row.number ?: (row.index + 1).toString()
        // A blank logo clears the view so a recycled row does not keep another channel's logo.
        if (!ch.logo.isNullOrBlank()) ImageLoader.load(ch.logo, h.logo)
        else {
            h.logo.tag = null
            h.logo.setImageDrawable(null)
        }
        h.name.text = ch.name
        h.group.text = if (!row.nowText.isNullOrBlank()) "${ch.group} · ${row.nowText}" else ch.group
        h.star.text = if (row.favorite) "★" else "☆"
        h.itemView.setOnClickListener { onOpen(row.index) }
        h.star.setOnClickListener { onFavorite(row.index) }
        // 遥控器无法点到星标，长按频道同样切换收藏
        h.itemView.setOnLongClickListener { onFavorite(row.index); true }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }
}
