/*
 * Shows the details of one order, taken from the UserOrdersItemModel that MyOrderActivity puts
 * under the "data" extra. initView picks labels and values by order type, then fills the fields
 * shared by all types. Both formatters turn a number into grouped text with a money or share unit
 * appended.
 */
package cn.valvatro.cdam.feature.mine.order

import android.annotation.SuppressLint
import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.model.UserOrdersItemModel
import cn.valvatro.cdam.helper.enums.ParamDef
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.TimeUtils
import kotlinx.android.synthetic.main.activity_order_detail.*

class OrderDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        initToolbar(true)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Throws if the activity starts without extras, and the cast throws if "data" holds
        // another type.
        val model = intent.extras!!.getSerializable("data") as UserOrdersItemModel
        // Only the three listed types set the status, amount and share rows; any other type leaves
        // those views as the layout defines them.
        when (model.orderType) {
            "redemption" -> {
                tv_order_status.text = resources.getText(R.string.order_redemption_success)
                // For redemptions the amount row holds the share count with a part suffix, and the
                // share row holds the redeemed money. This is the reverse of purchase and
                // addition.
                tv_order_amount_name.text = resources.getText(R.string.order_redemption_num)
                if (model.applyShare != null) {
                    tv_order_amount.text =
                        model.applyShare + resources.getString(R.string.order_part)
                }

                tv_order_share_name.text = resources.getText(R.string.order_redemption_amount)
                if (model.confirmAmount != null) {
                    tv_order_share.text =
                        formatToAmount(model.confirmAmount!!.toDouble())
                }
            }
            "purchase" -> {
                tv_order_status.text = resources.getText(R.string.order_pay_success)
                tv_order_amount_name.text = resources.getText(R.string.order_buy_num)
                if (model.applyAmount != null) {
                    tv_order_amount.text = formatToAmount(model.applyAmount!!.toDouble())
                }

                // confirmShare is converted without a null check, so it must be present for
                // purchases and additions.
                tv_order_share.text = formatToShare(model.confirmShare.toDouble())
            }
            "addition" -> {
                tv_order_status.text = resources.getText(R.string.order_redemption_add)
                tv_order_amount_name.text = resources.getText(R.string.order_add_num)
                if (model.applyAmount != null) {
                    tv_order_amount.text = formatToAmount(model.applyAmount!!.toDouble())
                }

                tv_order_share.text = formatToShare(model.confirmShare.toDouble())
            }
        }

        // These fields are set for every order type.
        tv_operation_type.text = ParamDef.getOrderTypeDesc(model.orderType)
        tv_fund_name.text = model.fundName
        // applyTime and publishDay go through toLong before formatting, so both must hold whole
        // numbers.
        tv_operation_time.text =
            TimeUtils.parseFormatted(model.applyTime.toLong(), "yyyy-MM-dd HH:mm")
        tv_deal_net_value.text = model.fundUnitValue
        tv_deal_date.text = TimeUtils.parseFormatted(model.publishDay.toLong(), "yyyy-MM-dd")

        // A null or blank fee leaves tv_order_fee unchanged; otherwise the fee is parsed as a
        // double and shown as money.
        model.confirmFee?.run {
            if (!this.isNullOrBlank()) {
                tv_order_fee.text = formatToAmount(toDouble())
            }
        }

    }

    // share.toString() uses scientific notation for large values (1.0E7), and setScale receives that
    // text. Its result must be non-null or !! throws.
    private fun formatToShare(share: Double): String {
        return StringBuilder().append(
            NumberUtils.parseToCommaFormat(
                NumberUtils.setScale(
                    share.toString(),
                    2
                )!!
            )
        ).append(getString(R.string.unit_number_part)).toString()
    }

    // Follows the same steps as formatToShare but appends the money unit instead of the share
    // unit. The double becomes text, setScale gets that text with scale 2, and parseToCommaFormat
    // formats the non-null result.
    private fun formatToAmount(amount: Double): String {
        return StringBuilder().append(
            NumberUtils.parseToCommaFormat(
                NumberUtils.setScale(
                    amount.toString(),
                    2
                )!!
            )
        ).append(getString(R.string.unit_money_rmb)).toString()
    }

}
