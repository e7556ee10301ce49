/*
 * RecyclerView adapter over a growing list of FundValueModel. addData appends and redraws the
 * list. Each row uses the platform two-line item layout, with the unit value in text1 and the
 * publish day in text2.
 */
package cn.valvatro.cdam.feature.fund

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.model.FundValueModel
import cn.valvatro.cdam.util.TimeUtils

/**
 * Net value history: each row shows the unit value and the day it was published.
 */
class FundNetValueAdapter : RecyclerView.Adapter<FundNetValueAdapter.ViewHolder>() {

    val data = mutableListOf<FundValueModel>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Both views are looked up once per holder, not on every bind.
        val value: TextView = view.findViewById(android.R.id.text1)
        val day: TextView = view.findViewById(android.R.id.text2)
    }

    fun addData(items: List<FundValueModel>) {
        data.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // The placeholder covers both a null unit value and a null result from parseFormatted, for
        // example when publishDay is missing. Otherwise the day is shown in the yyyy-MM-dd
        // pattern.
        val empty = holder.day.context.getString(R.string.common_empty_by_line)
        holder.value.text = item.fundUnitValue ?: empty
        holder.day.text = TimeUtils.parseFormatted(item.publishDay, "yyyy-MM-dd") ?: empty
    }
}
