/*
 * Lists funds by name in shared TextRowHolder rows with no second line. addItems appends and
 * redraws the list, and a tap passes that row's FundModel to onClick.
 */
package cn.valvatro.cdam.feature.home

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cn.valvatro.cdam.data.model.FundModel
import cn.valvatro.cdam.feature.mine.TextRowHolder

/**
 * Funds by name; a tap hands over the fund.
 */
class SunshineFundsAdapter(private val onClick: (FundModel) -> Unit) : RecyclerView.Adapter<TextRowHolder>() {

    val items = mutableListOf<FundModel>()

    fun addItems(list: List<FundModel>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextRowHolder(parent)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val item = items[position]
        // A null desc hides the row's second line.
        holder.bind(item.fundName, null) { onClick(item) }
    }
}
