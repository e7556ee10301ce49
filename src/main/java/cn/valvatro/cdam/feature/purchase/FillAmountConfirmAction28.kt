/*
 * Checks a typed amount against a required minimum when the dialog is confirmed. If the amount is
 * below the minimum, or if either string gives no decimal, a toast is shown and the dialog is not
 * dismissed.
 */
package cn.valvatro.cdam.feature.purchase

import android.app.Dialog
import cn.valvatro.cdam.R
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.ToastHelper

class FillAmountConfirmAction28(
    private val minInput: String,
    private val onSubmit: (String) -> Unit
) : (Dialog, String) -> Unit {
    override fun invoke(dialog: Dialog, inputStr: String) {
        val inputPrice = NumberUtils.toDecimal(inputStr)
        val minPrice = NumberUtils.toDecimal(minInput)
        // An amount equal to the minimum passes. With minInput "5", "5" is submitted and "4.99" is
        // not.
        if (inputPrice == null || minPrice == null || inputPrice < minPrice) {
            ToastHelper.showToast(R.string.purchase_fill_amount_limit_prompt)
        } else {
            onSubmit(inputStr)
            dialog.dismiss()
        }
    }
}
