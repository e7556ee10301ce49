package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * The held and the frozen share of a fund, as decimal strings. fundFreezeShare may be null.
 */
data class UserPositionsModel(
        val fundShare: String,
        val fundFreezeShare: String?) : Serializable
