package cn.valvatro.cdam.data.model

/**
 * How the investor's risk level matches the fund's.
 */
data class FundMatchModel(
        val fundId: Long,
        val fundLevel: String,
        val investorRiskLevel: String,
        val levelMatch: Boolean)
