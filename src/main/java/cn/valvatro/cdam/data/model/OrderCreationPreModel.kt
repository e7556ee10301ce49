package cn.valvatro.cdam.data.model

/**
 * confirmed is true when the risk confirmation is already done for this order.
 */
data class OrderCreationPreModel(
        val orderId: Long,
        val confirmed: Boolean,
        val fundMatch: FundMatchModel?,
        val user: IDCardModel,
        val fund: FundModel)
