package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * One row of a fee table: the rule (e.g. an amount range) and the fee that applies.
 */
data class FundFeeRuleModel(
        val rule: String,
        val fee: String) : Serializable
