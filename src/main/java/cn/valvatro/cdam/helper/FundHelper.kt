/*
 * Formats fund fields for display and routes the user from a fund id to its detail page. The
 * companion functions are pure formatters for strategy text, status marks, publish days, time
 * units and rise/fall percentages. Invalid status marks and unit codes throw rather than fall
 * back. The instance methods fetch the fund's detail voucher behind a loading dialog and return
 * the Disposable, which the caller owns. handleToDetailResult then picks between opening the page,
 * showing a risk-tolerance prompt or starting risk certification.
 */
package cn.valvatro.cdam.helper

import android.app.Activity
import cn.valvatro.cdam.AppHelper
import cn.valvatro.cdam.R
import cn.valvatro.cdam.ext.ellipsize
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.FundDetailVoucherModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.FundOperatingStatus
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.TimeUtils
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.Disposable

class FundHelper(private val activity: Activity) {


    companion object {

        /**
         * Splits off the last two characters onto a new line, so "ABCDE" becomes "ABC\nDE"; text
         * of length two or less is returned unchanged.
         */
        fun parseStrategyText(strategy: CharSequence): CharSequence {
            return if (strategy.length > 2)
                "${strategy.subSequence(0, strategy.length - 2)}\n${strategy.subSequence(strategy.length - 2, strategy.length)}"
            else strategy

        }

        fun ellipsizeText(original: CharSequence, maxLength: Int): CharSequence {
            return original.ellipsize(maxLength)
        }

        /**
         * Compares the mark against each FundOperatingStatus value and returns its description;
         * any other mark throws IllegalArgumentException.
         */
        fun parseOperatingStatus(statusMark: CharSequence): CharSequence {
            return when (statusMark) {
                FundOperatingStatus.RAISING.value -> FundOperatingStatus.RAISING.description
                FundOperatingStatus.PROCESSING.value -> FundOperatingStatus.PROCESSING.description
                FundOperatingStatus.CLEARING.value -> FundOperatingStatus.CLEARING.description
                FundOperatingStatus.CLEARED.value -> FundOperatingStatus.CLEARED.description
                else -> throw IllegalArgumentException("unknown fund status: $statusMark")
            }
        }

        /**
         * Yields null when TimeUtils gives no formatted text; otherwise a result such as "03-15"
         * is wrapped as "(03-15)".
         */
        fun parsePublishDay(time: Long?): String? = TimeUtils.parseFormatted(time, "MM-dd")?.let { "($it)" }

        /**
         * Maps a one-letter unit code to its display word; "N" yields no unit text and any other
         * code throws IllegalArgumentException.
         */
        fun parseTimeUnit(unit: String): String {
            return when (unit) {
                "Y" -> "年"
                "M" -> "月"
                "D" -> "天"
                "H" -> "小时"
                "N" -> ""
                else -> throw IllegalArgumentException("unknown time unit $unit")
            }
        }

        /**
         * Null text gives the shared placeholder string, and text NumberUtils cannot parse is
         * shown as-is in dark red.
         */
        fun parseUpAndDown(text: CharSequence?): CharSequence {
            if (text == null) {
                return AppHelper.getString(R.string.common_empty_by_line)
            }
            val value = NumberUtils.toDecimal(text.toString()) ?: return TextColorHelper.colorize(AppHelper.getColor(R.color.color_red_dark), text)
            // Two of the three colour slots passed to pickColor are the same dark red, so only one
            // of its cases shows green.
            val valueTextColor = TextColorHelper.pickColor(value,
                    AppHelper.getColor(R.color.color_red_dark),
                    AppHelper.getColor(R.color.color_red_dark),
                    AppHelper.getColor(R.color.color_green))
            // The sign prefix is followed by the percent form of the same raw text.
            val percent = TextColorHelper.signPrefix(value).toString() + NumberUtils.parseToPercent(text.toString())
            return TextColorHelper.colorize(valueTextColor, percent)
        }

    }

    /**
     * On success, a null data field shows an error toast instead of routing; on failure,
     * ErrorHandler gets the first chance and its message is toasted only if it declines.
     */
    fun toFundDetail(fundId: Long): Disposable {
        val dialog = DialogHelper.loading(activity)
        return NetApi.getFundDetailVoucher(fundId)
                .compose(DialogLifecycleTransformer.bind(dialog))
                .subscribe({
                    val model = it.data ?: return@subscribe ToastHelper.show("系统异常")
                    handleToDetailResult(model)
                }, {
                    if (ErrorHandler.handle(it, activity))
                        return@subscribe
                    ToastHelper.show(it.message.toString())
                })
    }

    fun toFundDetailByFundId(fundId: Long): Disposable {
        val dialog = DialogHelper.loading(activity)
        return NetApi.getFundDetailVoucher(fundId)
                .compose(DialogLifecycleTransformer.bind(dialog))
                .subscribe({ res ->
                    // Opens the detail page without checking the risk level match
                    val model = res.data ?: return@subscribe ToastHelper.show("系统异常: 数据丢失")
                    // Falls back to the requested fundId when the response has no fundMatch.
                    RouteHelper.toFundDetailPage(model.fundMatch?.fundId ?: fundId, model.voucherNo)
                }, {
                    if (ErrorHandler.handle(it, activity))
                        return@subscribe
                    ToastHelper.show(it.message.toString())
                })
    }

    /**
     * Opens the page directly on a level match. On a mismatch it first prompts with the fund's
     * level, and continuing still opens the page. Without any fundMatch it starts risk
     * certification instead.
     */
    private fun handleToDetailResult(model: FundDetailVoucherModel) {
        val fundMatch = model.fundMatch
        if (fundMatch != null) {
            if (fundMatch.levelMatch) {
                RouteHelper.toFundDetailPage(fundMatch.fundId, model.voucherNo)
            } else {
                val promptString = activity.getString(R.string.cert_risk_tolerance_prompt_content_with_risk_level, fundMatch.fundLevel)
                DialogHelper.promptRiskTolerance(
                        context = activity,
                        content = promptString,
                        onContinueBrowsing = { RouteHelper.toFundDetailPage(fundMatch.fundId, model.voucherNo) },
                        onReRiskAssess = { CertRiskHelper.onCancel() }
                ).show()
            }
        } else {
            val helper = CertRiskHelper(activity)
            helper.startCertification("cert_name_risk")
        }
    }
}
