/*
 * Shows the fund's elements from a FundDetailModel stored in its arguments: name, level, first
 * purchase amount via NumberUtils.parseToCNWan, unit net value with its publish day, and remark.
 * Missing values fall back to the common_empty_by_line string. Binding runs in onResume and only
 * when both a view and a model exist. Tapping the net value opens FundNetValueActivity, and
 * tapping the fee rule opens a dialog listing the model's fee rules.
 */
package cn.valvatro.cdam.feature.fund

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.model.FundDetailModel
import cn.valvatro.cdam.helper.FundHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.NumberUtils
import kotlinx.android.synthetic.main.fragment_fund_elements.*

/**
 * 产品要素: the fund detail the activity hands over under FUND_BASE_INFO, with entries to the net
 * value history and the fee rules.
 */
class FundElementsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_fund_elements, container, false)

    // The activity calls this by hand once the detail arrives, so it binds only with a view and a model.
    override fun onResume() {
        super.onResume()
        val model = arguments?.getSerializable(FundDetailActivity.FUND_BASE_INFO) as? FundDetailModel
        // A missing FUND_BASE_INFO argument, or one of another type, gives null through as?, and
        // the views keep their earlier text.
        if (view == null || model == null) return
        val empty = getString(R.string.common_empty_by_line)
        tv_fund_elements_name.text = getString(R.string.fund_elements_name, model.fundName)
        tv_fund_elements_level.text = getString(R.string.fund_elements_level, model.fundLevel ?: empty)
        // A null result from parseToCNWan shows the placeholder instead.
        tv_fund_elements_purchase_amount.text =
            getString(R.string.fund_elements_purchase_amount, NumberUtils.parseToCNWan(model.firstPurchaseAmount) ?: empty)
        // A missing publish day becomes an empty string, so only the value part shows the
        // placeholder.
        tv_fund_elements_net_value.text = getString(
            R.string.fund_elements_net_value,
            model.fundValue?.fundUnitValue ?: empty,
            FundHelper.parsePublishDay(model.fundValue?.publishDay) ?: ""
        )
        tv_fund_elements_remark.text = getString(R.string.fund_elements_remark, model.fundRemark ?: empty)

        // 净值历史
        tv_fund_elements_net_value.setOnClickListener {
            // The fund id comes from the activity's intent rather than the model, and is -1 when
            // absent.
            startActivity(Intent(context, FundNetValueActivity::class.java)
                .putExtra("fund_id", activity!!.intent.getLongExtra("fund_id", -1L)))
        }
        // 费率规则
        tv_fund_elements_fee_rule.setOnClickListener {
            // A model without fee rules still opens the dialog, with an empty list.
            DialogHelper.promptFeeRule(
                getString(R.string.fund_fee_rule),
                getString(R.string.fund_fee_rule_name),
                getString(R.string.fund_fee_name),
                model.feeRules ?: emptyList(),
                activity!!
            ).show()
        }
    }
}
