/*
 * Adapter over a list fixed at construction, showing each order's fund name over its order type
 * description and apply time.
 */
package cn.valvatro.cdam.feature.mine.order

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cn.valvatro.cdam.data.model.UserOrdersItemModel
import cn.valvatro.cdam.feature.mine.TextRowHolder
import cn.valvatro.cdam.helper.enums.ParamDef
import cn.valvatro.cdam.util.TimeUtils

/**
 * Orders: fund name, then order type and apply time.
 */
class OrderListAdapter(
        private val items: List<UserOrdersItemModel>,
        private val onClick: (UserOrdersItemModel) -> Unit
) : RecyclerView.Adapter<TextRowHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextRowHolder(parent)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val item = items[position]
        // A non-numeric applyTime gives null here, so the second line shows only the order type
        // followed by two spaces.
        val time = TimeUtils.parseFormatted(item.applyTime.toLongOrNull(), "yyyy-MM-dd HH:mm")
        holder.bind(item.fundName, "${ParamDef.getOrderTypeDesc(item.orderType)}  ${time ?: ""}") { onClick(item) }
    }
}
