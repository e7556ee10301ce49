/*
 * Adapter over a mutable list of positions that callers fill and notify. Each row shows the fund
 * name alone, and a tap passes the item's fundId string to onClick.
 */
package cn.valvatro.cdam.feature.mine.position

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cn.valvatro.cdam.data.model.UserPositionListItemModel
import cn.valvatro.cdam.feature.mine.TextRowHolder

/**
 * Positions by fund name; a tap hands over the row's fund id.
 */
class PositionListAdapter(private val onClick: (String) -> Unit) : RecyclerView.Adapter<TextRowHolder>() {

    val items = mutableListOf<UserPositionListItemModel>()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextRowHolder(parent)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val item = items[position]
        // With no desc, the row's second line stays hidden.
        holder.bind(item.fundName, null) { onClick(item.fundId) }
    }
}
