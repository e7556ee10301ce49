package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * orderType is "purchase", "addition" or "redemption"; status is "applying" or "applied".
 * Amounts and shares are decimal strings, applyTime and publishDay epoch millis as strings.
 */
data class UserOrdersItemModel(
        val id: String,
        val orderType: String,
        val status: String,
        val fundName: String,
        val applyAmount: String?,
        val applyShare: String?,
        val applyTime: String,
        val confirmAmount: String?,
        val confirmShare: String,
        val confirmFee: String?,
        val fundUnitValue: String?,
        val publishDay: String) : Serializable
