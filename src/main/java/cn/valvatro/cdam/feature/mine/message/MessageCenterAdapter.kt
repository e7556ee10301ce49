/*
 * Adapter over a mutable list of messages with no update method of its own, so whoever changes
 * items must notify it.
 */
package cn.valvatro.cdam.feature.mine.message

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cn.valvatro.cdam.data.model.MessageListModel
import cn.valvatro.cdam.feature.mine.TextRowHolder

/**
 * Messages: title, then content.
 */
class MessageCenterAdapter : RecyclerView.Adapter<TextRowHolder>() {

    val items = mutableListOf<MessageListModel.MessageModel>()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextRowHolder(parent)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        // No click action is passed, so rows use TextRowHolder's empty default.
        holder.bind(items[position].title, items[position].content)
    }
}
