/*
 * One page of messages from getMessageList, with the cursor for the next page.
 */
package cn.valvatro.cdam.data.model

/**
 * items may be null; page is never null.
 */
data class MessageListModel(
        val items: List<MessageModel>?,
        val page: PageModel) {

    data class MessageModel(
            val title: String,
            val content: String)
}
