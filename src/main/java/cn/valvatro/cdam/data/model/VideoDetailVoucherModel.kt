package cn.valvatro.cdam.data.model

/**
 * fundMatch is null when the investor has no risk assessment.
 */
data class VideoDetailVoucherModel(
        val fundMatch: FundMatchModel?,
        val voucherNo: String)
