package cn.valvatro.cdam.feature.purchase

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import cn.valvatro.cdam.R
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.ToastHelper
import java.math.BigDecimal

class ShareInputClickListener(
    private val input: EditText,
    private val maxShare: BigDecimal,
    private val onSubmit: (String) -> Unit,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val valueString = input.text.toString()
        val decimal = NumberUtils.toDecimal(valueString)
        // The limit is checked before the format. With maxShare 10, 10.001 gets the limit prompt and
        // 9.999 gets the format prompt.
        if (decimal == null || decimal > maxShare) {
            ToastHelper.showToast(R.string.purchase_fill_share_limit_prompt)
        } else if (decimal.scale() > 2) {
            // At most two decimal places are allowed
            ToastHelper.showToast(R.string.purchase_fill_share_format_prompt)
        } else {
            // Submits the parsed value's text rather than the raw input, then cancels the dialog.
            onSubmit(decimal.toString())
            dialog.cancel()
        }
    }
}
