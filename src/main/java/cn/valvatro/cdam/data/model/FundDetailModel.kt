package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * fundValue is null for a newly launched fund.
 */
data class FundDetailModel(
        val fundName: String,
        val hasPosition: Boolean,
        val strategy: String,
        val fundLevel: String?,
        val fundValue: FundValueModel?,
        val firstPurchaseAmount: String?,
        val fundRemark: String?,
        val feeRules: List<FundFeeRuleModel>?) : Serializable
