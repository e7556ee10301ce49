/*
 * Validates a typed amount against an optional minimum when the dialog is confirmed. An accepted
 * amount is passed to onSubmit as typed, and then the dialog is dismissed.
 */
package cn.valvatro.cdam.feature.purchase

import android.app.Dialog
import cn.valvatro.cdam.R
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.ToastHelper

class FillAmountConfirmAction27(
    private val minInput: String?,
    private val onSubmit: (String) -> Unit
) : (Dialog, String) -> Unit {
    override fun invoke(dialog: Dialog, inputStr: String) {
        val inputPrice = NumberUtils.toDecimal(inputStr)
        // A null minimum is read as "0". So with minInput null, "-1" is rejected and "0" is
        // accepted.
        val minPrice = NumberUtils.toDecimal(minInput ?: "0")
        // Only an amount of at least the minimum is accepted
        if (inputPrice == null || minPrice == null || inputPrice < minPrice) {
            ToastHelper.showToast(R.string.purchase_fill_amount_limit_prompt)
        } else {
            onSubmit(inputStr)
            dialog.dismiss()
        }
    }
}
