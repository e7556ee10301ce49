/*
 * RecyclerView adapter that binds each FundFeeRuleModel's rule and fee into one item_fee_rule row.
 */
package cn.valvatro.cdam.helper.dialog

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.model.FundFeeRuleModel

/**
 * The rows of the fee rule dialog: each rule beside the fee it charges.
 */
class FeeRateRuleAdapter(private val items: MutableList<FundFeeRuleModel>) :
    RecyclerView.Adapter<FeeRateRuleAdapter.Holder>() {

    /**
     * Both text views are looked up once per row, so binding only sets their text.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val rule: TextView = view.findViewById(R.id.tv_fee_rule)
        val fee: TextView = view.findViewById(R.id.tv_fee_rate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_fee_rule, parent, false))

    /**
     * The list is read on every call; the RecyclerView picks up changes to it only after the
     * adapter is notified.
     */
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Rule and fee come from the same model, so each row always pairs a rule with its own fee.
        holder.rule.text = items[position].rule
        holder.fee.text = items[position].fee
    }
}
