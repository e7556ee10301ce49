/*
 * RecyclerView adapter that shows each announcement's name in a one-line list row. appendItems
 * adds to the end of data and redraws the whole list. The click listener set at bind time captures
 * that row's item.
 */
package cn.valvatro.cdam.feature.fund

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import cn.valvatro.cdam.data.model.AliOSSFileReadingModel

/**
 * Announcement titles; a tap hands the announcement to onItemClicked.
 */
class FundAnnouncementAdapter(
    private val onItemClicked: (AliOSSFileReadingModel) -> Unit
) : RecyclerView.Adapter<FundAnnouncementAdapter.ViewHolder>() {

    val data = mutableListOf<AliOSSFileReadingModel>()

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun appendItems(items: List<AliOSSFileReadingModel>) {
        data.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    /**
     * The root of simple_list_item_1 is a TextView, which this cast relies on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.text.text = item.name
        // The listener is replaced on every bind, so a recycled row always reports the item it
        // currently shows.
        holder.text.setOnClickListener { onItemClicked(item) }
    }
}
