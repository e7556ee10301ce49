/*
 * ViewHolder that inflates item_text_row against the parent without attaching it, looks up the
 * title and description views once, and fills them in bind.
 */
package cn.valvatro.cdam.feature.mine

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.valvatro.cdam.R

/**
 * A list row of a title and a line below it (item_text_row), used by the list screens.
 */
class TextRowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_text_row, parent, false)) {

    private val tvTitle: TextView = itemView.findViewById(R.id.tv_row_title)
    private val tvDesc: TextView = itemView.findViewById(R.id.tv_row_desc)

    /**
     * A null desc hides the second line.
     */
    fun bind(title: CharSequence, desc: CharSequence?, onClick: () -> Unit = {}) {
        tvTitle.text = title
        tvDesc.text = desc
        // Visibility is set on every bind, so a recycled row that was hidden shows its second line
        // again when the next item has a desc.
        tvDesc.visibility = if (desc == null) View.GONE else View.VISIBLE
        // The default onClick does nothing, yet the row still gets a listener.
        itemView.setOnClickListener { onClick() }
    }
}
