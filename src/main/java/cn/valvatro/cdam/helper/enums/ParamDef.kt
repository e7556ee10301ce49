/*
 * Turns an order type code (purchase, redemption or addition) into its label, read from the app's
 * string resources through AppHelper.
 */
package cn.valvatro.cdam.helper.enums

import cn.valvatro.cdam.AppHelper
import cn.valvatro.cdam.R

object ParamDef {

    /**
     * Any other code, including a case variant such as "Purchase", throws IllegalArgumentException
     * instead of returning a default label.
     */
    fun getOrderTypeDesc(type: String): String {
        return when (type) {
            "purchase" -> AppHelper.getString(R.string.order_type_purchase)
            "redemption" -> AppHelper.getString(R.string.order_type_redemption)
            "addition" -> AppHelper.getString(R.string.order_type_addition)
            else -> throw IllegalArgumentException("unknown order type:${type}")
        }
    }

}
