package cn.valvatro.cdam.data.model

/**
 * fundId is a numeric string.
 */
data class UserPositionListItemModel(
        val fundId: String,
        val fundName: String)
