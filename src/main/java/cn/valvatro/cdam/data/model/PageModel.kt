package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * nextCursor is null when the server sends no next page cursor.
 */
data class PageModel(val nextCursor: String?) : Serializable
