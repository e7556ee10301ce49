/*
 * Mirrors the reply of RemoteApi.getOrderProcess: the whole order, with one nested model per step.
 * Each step that needs approval carries its own ApproveResultModel. Every nested type is
 * Serializable too, since Java serialization of the outer object fails if any member is not. Where
 * an order stands shows in which step fields are still null or not yet approved.
 */
package cn.valvatro.cdam.data.model

import java.io.Serializable

/**
 * State of a purchase, addition or redemption order. A step the investor has not done yet is null.
 * Confirmation times are epoch millis; position is the investor's holding of the fund, if any.
 */
data class OrderProcessModel(
        val id: Long,
        val fund: FundInfoModel,
        val user: IDCardModel,
        val risk: RiskModel,
        val certsAndIDCard: CertsAndIDCardModel?,
        val investorStatement: InvestorStatementModel,
        val amount: AmountModel?,
        val bankCard: BankCardWrapModel?,
        val contractConfirmed: Long?,
        val voucher: VoucherApproveModel?,
        val calmness: CalmnessModel?,
        val orderConfirm: Long?,
        val position: UserPositionsModel?) : Serializable {

    /**
     * The fund with the account that purchases are transferred to.
     */
    data class FundInfoModel(
            val id: Long,
            val fundName: String,
            val firstPurchaseAmount: String?,
            val minAddAmount: String?,
            val raisingAccName: String,
            val raisingAccBank: String,
            val raisingAccBankBranch: String,
            val raisingAccBankCardNo: String,
            val largePayNo: String,
            val raisingRemark: String) : Serializable

    /**
     * level holds an InvestorRiskLevel value.
     */
    data class RiskModel(val level: String) : Serializable

    /**
     * approveStatus is "created", "pass" or "rejected"; approveNote may explain a rejection.
     */
    data class ApproveResultModel(
            val approveStatus: String?,
            val approveNote: String?) : Serializable

    /**
     * Asset certs and the two ID card sides, held as stored object keys and approved together
     * through approveResult.
     */
    data class CertsAndIDCardModel(
            val certs: List<CertsModel>,
            val idcard: IDCardCertModel,
            val approveResult: ApproveResultModel) : Serializable {

        data class CertsModel(
                val id: Long,
                val fileOssKey: String) : Serializable

        data class IDCardCertModel(
                val cardPosOssKey: String,
                val cardNegOssKey: String) : Serializable
    }

    /**
     * Holds the statement page link and, as epoch millis, the time the investor confirmed it.
     */
    data class InvestorStatementModel(
            val statementUrl: String,
            val investorConfirmTime: Long?) : Serializable

    /**
     * Applied amount and fee, kept as strings exactly as the server sends them, with their own
     * approval.
     */
    data class AmountModel(
            val applyAmount: String,
            val fee: String,
            val approveResult: ApproveResultModel) : Serializable

    /**
     * The bank card given for the order; branchBank may be null.
     */
    data class BankCardWrapModel(
            val bank: String,
            val branchBank: String?,
            val bankCardNo: String,
            val approveResult: ApproveResultModel) : Serializable

    /**
     * Transfer vouchers as stored object keys with ids; a single approval covers the whole set.
     */
    data class VoucherApproveModel(
            val vouchers: List<VoucherModel>,
            val approveResult: ApproveResultModel) : Serializable {

        data class VoucherModel(
                val id: Long,
                val fileOssKey: String) : Serializable
    }

    /**
     * confirmResult is "Y" once the return visit is confirmed.
     */
    data class CalmnessModel(val confirmResult: String?) : Serializable
}
