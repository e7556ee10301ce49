/*
 * Redemption form of the addition screen. It changes only the type values, the skipped nodes and
 * how the share is asked for and shown, so loading, submitting and drawing the rest come from
 * FundPurchaseAddActivity.
 */
package cn.valvatro.cdam.feature.purchase

import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.model.OrderProcessModel
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.ToastHelper
import kotlinx.android.synthetic.main.activity_fund_purchase.*

/**
 * 赎回流程: the addition's steps without the transfer certificate and return visit (states 8 and 9),
 * and a share, not an amount, is filled in.
 */
class FundRedemptionActivity : FundPurchaseAddActivity() {

    override val transactionType = 3
    override val orderType = "redemption"
    override val skippedStates = listOf(3, 4, 8, 9)

    /**
     * 填写份额, at most the held share less the frozen one.
     */
    override fun toFillAmount() {
        // With no position in the loaded order, a toast shows and no dialog opens.
        val position = helper.processData.position
            ?: return ToastHelper.show(R.string.error_get_data_failed_and_contact)
        helper.inputAmountOfRedemption(this, position, R.string.purchase_fill_in_share) { handleFillAmount(it) }.show()
    }

    override fun showFillAmount(amount: OrderProcessModel.AmountModel) {
        tv_fill_amount_content.text = getString(R.string.purchase_fill_share_of_you, NumberUtils.parseToCommaFormat(amount.applyAmount))
        // A share has no fee or total, so the secondary line is hidden.
        tv_fill_amount_content_secondary.visibility = View.GONE
    }
}
