package cn.valvatro.cdam.data.model

/**
 * items may be null; page is never null.
 */
data class MessageListModel(
        val items: List<MessageModel>?,
        val page: PageModel) {

    /**
     * createTime is in epoch millis.
     */
    data class MessageModel(
            val title: String,
            val content: String,
            val createTime: Long)
}
