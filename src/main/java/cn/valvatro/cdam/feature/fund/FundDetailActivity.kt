/*
 * Shows one fund's detail screen. It reads a fund id and a voucher number from the launching
 * intent, loads the fund detail into a summary card, and switches three tab fragments below the
 * card. The buy, add and redeem buttons each record their order type in buyState and then fetch
 * order pre-creation data. checkAndCreateOrder either goes straight to the matching purchase flow
 * or sends the user through a risk check opened with request code 1100. onActivityResult reuses
 * the orderId and buyState saved by that earlier request, and every subscription is collected in
 * one CompositeDisposable that onDestroy disposes.
 */
package cn.valvatro.cdam.feature.fund

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.FundDetailModel
import cn.valvatro.cdam.data.model.OrderCreationPreModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.CertRiskHelper
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FundHelper
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.FundBuyStates
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.ToastHelper
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_fund_detail.*

/**
 * 基金详情
 */
class FundDetailActivity : BaseActivity() {
    companion object {
        /**
         * Key under which bindFundDetail stores the fund detail model in the first tab fragment's
         * arguments.
         */
        const val FUND_BASE_INFO = "fund_base_info"
    }

    // Holds the detail load and every order pre-info request, so one dispose call in onDestroy
    // stops all callbacks that would touch views.
    private val disposables = CompositeDisposable()

    /**
     * 基金ID
     */
    private val fundId by lazy {
        // -1 marks a missing extra, and onCreate throws when it sees it.
        intent.getLongExtra("fund_id", -1L)
    }

    // Entries match tab positions 0 to 2 and the fragments list; notifyDataChangedFromFragment
    // rebuilds tab 1's title from entry 1.
    private val tabTexts by lazy {
        arrayListOf(getString(R.string.fund_product_elements)
                , getString(R.string.fund_product_accessories)
                , getString(R.string.fund_announcement))
    }

    private val fragments by lazy {
        // Only the first fragment gets an empty Bundle up front, so that bindFundDetail can later
        // fill it using !!.
        arrayListOf(FundElementsFragment().apply { arguments = Bundle() }
                , FundAccessoryFragment()
                , FundAnnouncementFragment())
    }

    /**
     * 是否有购买、认购、申购、赎回委托订单
     */
    private var hasOrders = false

    // Set from each pre-info response; onActivityResult routes only when it is above 0.
    private var orderId: Long = -1

    // Remembers which button was pressed last; both checkAndCreateOrder and onActivityResult
    // branch on it.
    private var buyState = FundBuyStates.BUY.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_detail)

        initToolbar(true)

        val voucherNo = intent.getStringExtra("voucher_no")

        // Both a fund id and a non-empty voucher number are required, otherwise onCreate throws.
        if (fundId != -1L && !voucherNo.isNullOrEmpty()) {
            // getTabAt(index)!! requires the layout to already hold at least three tabs.
            tabTexts.forEachIndexed { index, text ->
                tl_fund_detail.getTabAt(index)!!.text = text
            }

            // 监听选项卡，切换页面
            tl_fund_detail.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        // Each selection swaps in the cached instance at that position, so the
                        // same fragment objects are reused across tab switches.
                        navigateReplace(fragments[tab.position])
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }
            })
            // 初始化页面
            navigateReplace(fragments[0])

            // 联系客服
            ll_fund_consultation.setOnClickListener {
                DialogHelper.telConsultation(this).show()
            }

            // 购买
            btn_fund_buy.isEnabled = false
            // Buy stays disabled until bindFundDetail enables it for a fund the user holds no
            // position in.
            btn_fund_buy.setOnClickListener {
                buyState = FundBuyStates.BUY.value
                // buyState is set before the request because checkAndCreateOrder decides the route
                // from it, not from the request argument.
                disposables.add(requestOrderPreInfo(FundBuyStates.BUY.value))
            }

            // 追加
            btn_fund_add.setOnClickListener {
                buyState = FundBuyStates.ADD.value
                disposables.add(requestOrderPreInfo(FundBuyStates.ADD.value))
            }

            // 赎回
            btn_fund_redeption.setOnClickListener {
                buyState = FundBuyStates.REDEPTION.value
                disposables.add(requestOrderPreInfo(FundBuyStates.REDEPTION.value))
            }

            val loading = DialogHelper.loading(this)
            // The loading dialog is bound to this request; on success the response body is assumed
            // non-null.
            val disposable = ApiRepository.fundDetailByVoucher(fundId, voucherNo)
                    .compose(DialogLifecycleTransformer.bindDialog(loading))
                    .subscribe({ response ->
                        bindFundDetail(response.data!!)
                    }, { e ->
                        if (!ErrorHandler.handle(e, this)) {
                            // Only errors that ErrorHandler does not claim are shown, as a toast
                            // with the raw message.
                            ToastHelper.show("${e.message}")
                        }
                    })
            disposables.add(disposable)
        } else {
            // Thrown from onCreate, so a launch without valid extras crashes instead of showing an
            // empty screen.
            throw IllegalArgumentException("fund id or voucher number is illegal")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1100 is the request code used for the risk confirm screen in checkAndCreateOrder, and
        // 2200 is the result code this screen handles as confirmation.
        if (requestCode == 1100
                && resultCode == 2200) {
            orderId.takeIf { id -> id > 0L }?.also { oid ->
                when(buyState) {
                    FundBuyStates.BUY.value -> {
                        RouteHelper.toPurchaseProcess(oid)
                    }
                    FundBuyStates.ADD.value -> {
                        RouteHelper.toPurchaseAddProcess(orderId)
                    }
                    FundBuyStates.REDEPTION.value -> {
                        RouteHelper.toPurchaseRedeptionProcess(orderId)
                    }
                }
            }
        }
    }

    private fun bindFundDetail(model: FundDetailModel) {
        // The fund name is shortened through FundHelper.ellipsizeText with a limit of 12.
        title = FundHelper.ellipsizeText(model.fundName, 12)
        // Kept so that checkAndCreateOrder can pass it as the last field of the risk confirm
        // model.
        hasOrders = model.hasPosition

        if (model.hasPosition) {
            // 已持仓，显示追加、赎回按钮
            btn_fund_buy.visibility = View.GONE
            btn_fund_add.visibility = View.VISIBLE
            btn_fund_redeption.visibility = View.VISIBLE
        } else {
            // 未持仓，只显示购买按钮
            btn_fund_buy.visibility = View.VISIBLE
            btn_fund_add.visibility = View.GONE
            btn_fund_redeption.visibility = View.GONE
        }

        tv_fund_card_strategy.text = FundHelper.parseStrategyText(model.strategy)
        tv_fund_card_level.text = model.fundLevel

        // 产品收益
        tv_fund_card_income.text = NumberUtils.parseToPercent(model.fundValue?.returnOnFund)
                ?: getString(R.string.fund_new_product_launch)

        // 单位净值
        tv_fund_card_net_unit_value.text = model.fundValue?.fundUnitValue ?: "--"

        // 发布日期
        tv_fund_card_publish_date.text = FundHelper.parsePublishDay(model.fundValue?.publishDay) ?: ""

        // 最低起投金额
        tv_fund_card_purchase_amount.text = NumberUtils.parseToCNWan(model.firstPurchaseAmount)

        // 产品说明
        tv_fund_card_remark.text = FundHelper.ellipsizeText((model.fundRemark
                ?: getString(R.string.common_empty_by_line)), 50)

        // The model is handed over only through arguments, put into the bundle the first tab has
        // had since its creation: an added fragment's arguments cannot be replaced once its state
        // is saved. onResume is then invoked by hand so that the first tab gets a chance to use
        // it, even if it is already on screen.
        fragments[0].arguments!!.putSerializable(FUND_BASE_INFO, model)
        fragments[0].onResume()

        // 已持仓时禁用购买按钮
        btn_fund_buy.isEnabled = !model.hasPosition
    }

    // Returns the subscription so the caller can add it to disposables; callers set buyState to
    // the same type before calling.
    private fun requestOrderPreInfo(orderType: String): Disposable {
        val loading = DialogHelper.loading(this)
        return ApiRepository.fetchOrderCreationPre(fundId, orderType)
                .compose(DialogLifecycleTransformer.bindDialog(loading))
                .subscribe({ response ->
                    checkAndCreateOrder(response.data!!)
                }, { e ->
                    if (!ErrorHandler.handle(e, this)) {
                        ToastHelper.show("${e.message}")
                    }
                })
    }

    /**
     * 检查、初始化订单
     * @param data OrderCreationPreModel
     */
    private fun checkAndCreateOrder(data: OrderCreationPreModel) {
        // Stored before any branch so that onActivityResult can still route after the risk screen
        // returns.
        orderId = data.orderId
        // A confirmed order skips every risk check and routes at once.
        if(data.confirmed) {
            // 已确认无需再校验风险测评
            when(buyState) {
                FundBuyStates.BUY.value -> {
                    RouteHelper.toPurchaseProcess(orderId)
                }
                FundBuyStates.ADD.value -> {
                    RouteHelper.toPurchaseAddProcess(orderId)
                }
                FundBuyStates.REDEPTION.value -> {
                    RouteHelper.toPurchaseRedeptionProcess(orderId)
                }
            }
            return
        }

        // 风险测评
        val match = data.fundMatch
        // riskData is null exactly when fundMatch is null.
        val riskData = match.let {
            match?.let { fundMatch ->
                InvestorRiskConfirmActivity.RiskConfirmModel(data.user.name
                        , fundMatch.fundLevel
                        , fundMatch.investorRiskLevel
                        , data.fund.fundName
                        , hasOrders)
            }
        }
        // Three outcomes. Matching levels open the risk confirm screen with "risk_match". A
        // mismatch opens a dialog to either continue ("risk_mismatch") or retake the assessment.
        // Missing match data shows the generic assessment prompt.
        if (match != null && riskData != null) {
            if (match.levelMatch) {
                // 风险匹配，跳转风险确认页面
                ARouter.getInstance().build("/cdam/fund/risk_confirm")
                        .withString("risk_confirm_type", "risk_match")
                        .withSerializable("risk_match_data", riskData)
                        .navigation(this, 1100)
            } else {
                // 风险不匹配，弹出提示窗口，并给出选择
                DialogHelper.choose(this
                        , getString(R.string.cert_risk_tolerance_prompt)
                        , getString(R.string.cert_risk_tolerance_prompt_content_on_purchase, match.fundLevel)
                        , getString(R.string.cert_continue_purchase)
                        , getString(R.string.cert_renew_risk_assessment)
                        , {
                    // Same route and request code 1100 as the matching branch, so onActivityResult
                    // handles both confirmations the same way.
                    ARouter.getInstance().build("/cdam/fund/risk_confirm")
                            .withString("risk_confirm_type", "risk_mismatch")
                            .withSerializable("risk_match_data", riskData)
                            .navigation(this, 1100)
                }, {
                    // 开始风险测评

                    CertRiskHelper.startRiskAssessment()
                }).show()
            }
        } else {
            // 异常，弹出风险测评提示
            CertRiskHelper(this).showPrompt()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's up arrow behave like the back key.
        onBackPressed()
        return true
    }

    /**
     * 更新附件选项卡标题中的数量
     */
    fun notifyDataChangedFromFragment() {
        // Null only when the accessory fragment has no arguments, and then no badge is added; a
        // bundle without the key gives 0 and the title gets "(0)", while a count of 3 gives
        // tabTexts[1] + "(3)".
        val count = fragments[1].arguments?.getInt("accessory_count")
        val badge = if (count != null) "($count)" else ""
        tl_fund_detail.getTabAt(1)!!.text = tabTexts[1] + badge
    }

    override fun onDestroy() {
        // Disposed before super so that no pending response reaches views during teardown.
        disposables.dispose()
        super.onDestroy()
    }
}
