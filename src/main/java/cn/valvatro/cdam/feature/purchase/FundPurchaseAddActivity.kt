/*
 * Shows one fund order as a vertical timeline of process nodes and lets the user fill in its
 * amount. allNodes binds each node's views to a state number. helper, a TransactionProcessHelper,
 * receives only the nodes this process keeps; it draws their statuses, wires their clicks and
 * fetches the order, after which handleData fills each node's content from the OrderProcessModel.
 * The order is refetched on every resume and after each amount submission, so the screen follows
 * the server's state. Subclasses reshape the process by overriding transactionType, orderType,
 * skippedStates, toFillAmount and showFillAmount, and every request goes into disposables, which
 * onDestroy disposes.
 */
package cn.valvatro.cdam.feature.purchase

import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.OrderProcessModel
import cn.valvatro.cdam.data.remote.AliOSSService
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FundHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.NumberUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_fund_purchase.*
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 追加流程. It runs on the purchase process layout, whose asset proof and investor statement nodes
 * (states 3 and 4) it hides. FundRedemptionActivity extends it with its own steps.
 */
open class FundPurchaseAddActivity : BaseActivity() {

    /**
     * Collects every request of the screen, including each presigning round, so onDestroy ends
     * them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Given to TransactionProcessHelper; handleData also compares it, and only 2 draws the
     * transfer certificate and return visit content.
     */
    protected open val transactionType = 2
    protected open val orderType = "addition"
    /**
     * State numbers whose nodes are hidden and kept out of helper. These open values are read only
     * from lazy properties and onCreate, after construction, so a subclass's overrides are already
     * set; read in an initializer here, they would still be unset in a subclass.
     */
    protected open val skippedStates = listOf(3, 4)

    // The same nodes as the purchase process; the views must exist, so nodes come after setContentView.
    private val allNodes by lazy {
        // State numbers run 0 to 10 in list order. Nodes 0 to 2, 9 and 10 pass no detail views,
        // and node 7 also has no content view.
        listOf(
            ProcessNodeModel(iv_order_status, view_order_status_line_up, cons_order_status_line_down, tv_order_title, layout_order_content, null, null, null, 0),
            ProcessNodeModel(iv_real_name_status, view_real_name_status_line_up, cons_real_name_status_line_down, tv_real_name_title, layout_real_name_content, null, null, null, 1),
            ProcessNodeModel(iv_risk_assessment_status, view_risk_assessment_status_line_up, cons_risk_assessment_status_line_down, tv_risk_assessment_title, layout_risk_assessment_content, null, null, null, 2),
            ProcessNodeModel(iv_asset_proof_status, view_asset_proof_status_line_up, view_asset_proof_status_line_down, tv_asset_proof_title, layout_asset_proof_content, cons_to_asset_proof_detail, null, null, 3),
            ProcessNodeModel(iv_investor_statement_status, view_investor_statement_status_line_up, view_investor_statement_status_line_down, tv_investor_statement_title, layout_investor_statement_content, fl_to_investor_statement_detail, null, null, 4),
            ProcessNodeModel(iv_fill_amount_status, view_fill_amount_status_line_up, view_fill_amount_status_line_down, tv_fill_amount_title, layout_fill_amount_content, cons_to_fill_amount_detail, iv_to_fill_amount_initialize, tv_to_fill_amount_modify, 5),
            ProcessNodeModel(iv_choose_bank_status, view_choose_bank_status_line_up, view_choose_bank_status_line_down, tv_choose_bank_title, layout_choose_bank_content, cons_to_choose_bank_detail, iv_to_choose_bank_initialize, tv_to_choose_bank_modify, 6),
            ProcessNodeModel(iv_sign_contract_status, view_sign_contract_status_line_up, view_sign_contract_status_line_down, tv_sign_contract_title, null, null, null, null, 7),
            ProcessNodeModel(iv_transfer_certificate_status, view_transfer_certificate_status_line_up, view_transfer_certificate_status_line_down, tv_transfer_certificate_title, layout_transfer_certificate_content, cons_to_transfer_detail, iv_to_transfer_certificate_initialize, tv_to_transfer_certificate_modify, 8),
            ProcessNodeModel(iv_return_visit_status, view_return_visit_status_line_up, cons_return_visit_status_line_down, tv_return_visit_title, layout_return_visit_content, null, null, null, 9),
            ProcessNodeModel(iv_manager_confirmation_status, view_manager_confirmation_status_line_up, cons_manager_confirmation_status_line_down, tv_manager_confirmation_title, layout_manager_confirmation_content, null, null, null, 10)
        )
    }

    /**
     * Built on first use from the nodes that are not skipped: the default 3 and 4 leave 0 to 2 and
     * 5 to 10, and redemption's 3, 4, 8 and 9 leave 0 to 2, 5 to 7 and 10.
     */
    protected val helper by lazy {
        TransactionProcessHelper(this, allNodes.filter { it.state !in skippedStates }, transactionType)
    }

    /**
     * Starts empty; updateTransferCertNode refills its data list in place, so the adapter and the
     * RecyclerView keep one list object.
     */
    private val transferCertDisplayAdapter by lazy { ImageDisplayAdapter(this, ArrayList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_purchase)
        initToolbar(true)

        // Nodes this process does not have are hidden whole (title -> node body -> node row).
        allNodes.filter { it.state in skippedStates }.forEach { (it.title.parent.parent as View).visibility = View.GONE }

        // 基金详情跳转
        tv_order_content.setOnClickListener {
            // The returned Disposable is kept so the lookup ends with the screen.
            disposables.add(FundHelper(this).toFundDetailByFundId(helper.processData.fund.id))
        }

        rv_transfer_certificate_items.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_transfer_certificate_items.adapter = transferCertDisplayAdapter

        // The lambda calls the overridable toFillAmount, so a subclass's version is what the node
        // runs.
        helper.initClickEvent { toFillAmount() }
        // Draws the nodes with state -1 before any order is loaded; onResume's fetch brings the
        // real state through handleData.
        helper.updateProcessNodesStatus(-1)
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, so returning from a detail screen shows fresh state.
        disposables.add(helper.fetchData { handleData(it) })
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Read from the "order_id" extra on each call. A missing extra yields the -1 default, and any
     * negative value throws IllegalArgumentException. It is called only when an amount is
     * submitted, so a bad id shows up at that point, not when the screen opens.
     */
    private fun getOrderId(): Long = intent.getLongExtra("order_id", -1).also {
        if (it < 0) {
            throw IllegalArgumentException("cannot get order id")
        }
    }

    /**
     * 填写金额; a fund without a minimum addition accepts any amount.
     */
    protected open fun toFillAmount() {
        // The dialog is bounded by the loaded fund's minAddAmount, and the entered string goes to
        // handleFillAmount.
        helper.inputAmount(this, helper.processData.fund.minAddAmount) { handleFillAmount(it) }.show()
    }

    /**
     * Submits the fill-amount node's detail action, then reloads the order as onResume does.
     */
    protected fun handleFillAmount(amount: String) {
        // Node 5 is the fill-amount node whose action is sent. On failure, ActivityErrorConsumer
        // handles the error and no reload follows.
        disposables.add(
            ApiRepository.submitOrderAction(
                action = helper.getNodeDetailAction(5),
                orderType = orderType,
                fundId = helper.processData.fund.id,
                orderId = getOrderId(),
                fillAmount = amount
            )
                .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(this)))
                .subscribe({ onResume() }, ActivityErrorConsumer(this))
        )
    }

    /**
     * Sets helper.processData before the helper calls below, none of which takes the model as an
     * argument.
     */
    private fun handleData(model: OrderProcessModel) {
        helper.processData = model
        // The same processState decides the node statuses and, further down, the transfer
        // certificate, return visit and manager confirmation prompts.
        val processState = helper.getProcessState()
        helper.updateProcessNodesStatus(processState)
        helper.updateNodesModificationBtnTextColor()

        tv_order_content.text = model.fund.fundName
        tv_real_name_content.text = helper.parseHiddenRealName(model.user.name, model.user.idcard)
        tv_risk_assessment_content.text = helper.getInvestorRiskLevelDesc(model.risk.level)

        // fill amount
        if (model.amount == null) {
            layout_fill_amount_content.visibility = View.GONE
        } else {
            layout_fill_amount_content.visibility = View.VISIBLE
            showFillAmount(model.amount)
            // The amount's error line and detail entry follow its approval result.
            showApproval(model.amount.approveResult, tv_fill_amount_content_error_prompt, fl_to_fill_amount_detail, R.string.purchase_fill_amount_error)
        }

        // bank card
        if (model.bankCard == null) {
            layout_choose_bank_content.visibility = View.GONE
        } else {
            layout_choose_bank_content.visibility = View.VISIBLE
            // listOfNotNull drops null parts and takeIf turns an empty branch into null. So bank
            // "B" with branch "" gives "B/" followed by the formatted card, with no empty segment.
            tv_choose_bank_content.text = listOfNotNull(
                model.bankCard.bank,
                model.bankCard.branchBank?.takeIf { it.isNotEmpty() },
                TransactionProcessHelper.formatBankCard(model.bankCard.bankCardNo)
            ).joinToString("/")
            showApproval(model.bankCard.approveResult, tv_choose_bank_content_error_prompt, fl_to_choose_bank_detail, R.string.purchase_choose_bank_error)
        }

        // Only an addition has the transfer certificate and return visit steps.
        if (transactionType == 2) {
            updateTransferCertNode(model, processState)
            // At state 9 the pending prompt shows; otherwise the completed text needs calmness
            // confirmResult "Y". When neither holds, the content's visibility is not touched and
            // stays as the layout or an earlier call left it.
            if (processState == 9) {
                layout_return_visit_content.visibility = View.VISIBLE
                tv_return_visit_content.text = getString(R.string.purchase_return_visit_prompt, "000-00000000")
            } else if (model.calmness?.confirmResult == "Y") {
                layout_return_visit_content.visibility = View.VISIBLE
                tv_return_visit_content.text = getString(R.string.purchase_return_visit_completed)
            }
        }

        // manager confirmation
        if (processState == 10) {
            layout_manager_confirmation_content.visibility = View.VISIBLE
            tv_manager_confirmation_content.text = getString(R.string.purchase_manager_confirmation_prompt)
        } else if (model.orderConfirm != null) {
            layout_manager_confirmation_content.visibility = View.VISIBLE
            tv_manager_confirmation_content.text = getString(R.string.purchase_manager_confirmation_completed)
        }
    }

    /**
     * The amount with its fee, and the two added up (2 places, HALF_EVEN).
     */
    protected open fun showFillAmount(amount: OrderProcessModel.AmountModel) {
        tv_fill_amount_content.text = getString(R.string.purchase_fill_amount_of_you, NumberUtils.parseToCommaFormat(amount.applyAmount))
        // Example: applyAmount 1000 and fee 1.005 add to 1001.005, which HALF_EVEN rounds to
        // 1001.00 because the kept digit 0 is even; toPlainString keeps the text free of exponent
        // notation.
        val total = BigDecimal(amount.applyAmount).add(BigDecimal(amount.fee)).setScale(2, RoundingMode.HALF_EVEN).toPlainString()
        tv_fill_amount_content_secondary.text = getString(
            R.string.purchase_fill_amount_of_you_prompt,
            NumberUtils.parseToCommaFormat(amount.fee),
            NumberUtils.parseToCommaFormat(total)
        )
    }

    /**
     * A rejection shows its note (or the default error) and the detail entry; "created" keeps the
     * entry until the process is in approval; "pass" hides both.
     */
    private fun showApproval(result: OrderProcessModel.ApproveResultModel, errorPrompt: TextView, detail: View, defaultError: Int) {
        val rejected = result.approveStatus == "rejected"
        errorPrompt.visibility = if (rejected) View.VISIBLE else View.GONE
        // A non-null note replaces the default, so an empty note shows as a blank line.
        if (rejected) errorPrompt.text = result.approveNote ?: getString(defaultError)
        // Statuses other than these three fall to else and hide the entry, whereas
        // updateTransferCertNode throws on them.
        detail.visibility = when (result.approveStatus) {
            "rejected" -> View.VISIBLE
            "created" -> if (helper.isProcessInApproval()) View.GONE else View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Draws node 8 in two modes. With no voucher status, it shows only the plain content text,
     * visible while the process stands at 8; with one, it shows the image strip and a status
     * prompt.
     */
    private fun updateTransferCertNode(model: OrderProcessModel, processState: Int) {
        val voucher = model.voucher
        val status = voucher?.approveResult?.approveStatus
        // A voucher whose approveResult or status is null counts as not input.
        if (voucher == null || status == null) {
            // not input yet
            layout_transfer_certificate_content.visibility = if (processState == 8) View.VISIBLE else View.GONE
            tv_transfer_certificate_content.visibility = View.VISIBLE
            layout_transfer_certificate_items.visibility = View.GONE
            tv_transfer_certificate_content_prompt.visibility = View.GONE
            return
        }
        layout_transfer_certificate_content.visibility = View.VISIBLE
        tv_transfer_certificate_content.visibility = View.GONE
        layout_transfer_certificate_items.visibility = View.VISIBLE
        tv_transfer_certificate_content_prompt.visibility = View.VISIBLE

        // Images are presigned with fresh STS credentials on each update.
        disposables.add(helper.fetchAliOSSSTS { sts ->
            transferCertDisplayAdapter.data.clear()
            // Clearing before mapTo stops each resume from appending a second set of images; one
            // notifyDataSetChanged then redraws the strip.
            voucher.vouchers.mapTo(transferCertDisplayAdapter.data) { Uri.parse(AliOSSService.presignUrl(sts, it.fileOssKey)) }
            transferCertDisplayAdapter.notifyDataSetChanged()
        })

        val rejected = status == "rejected"
        // Branch order matters: "pass" with contractConfirmed set reads as approved, plain "pass"
        // falls through to the approving text like "created", and any other status throws
        // IllegalArgumentException out of handleData.
        tv_transfer_certificate_content_prompt.text = when {
            rejected -> helper.getTransferCertificateErrorPrompt(voucher.approveResult.approveNote)
            status == "pass" && model.contractConfirmed != null -> getString(R.string.purchase_transfer_certificate_approved_prompt)
            status == "created" || status == "pass" -> getString(R.string.purchase_transfer_certificate_approving_prompt, "000-00000000")
            else -> throw IllegalArgumentException("unknown approve status $status")
        }
        tv_transfer_certificate_content_prompt.setTextColor(
            ContextCompat.getColor(this, if (rejected) R.color.font_red else R.color.font_primary)
        )
        // The detail entry is open again only on rejection.
        fl_to_transfer_certificate_detail.visibility = if (rejected) View.VISIBLE else View.GONE
        cons_to_transfer_detail.isEnabled = rejected
        // On rejection the button shows its modify form; otherwise both buttons keep their current
        // visibility.
        if (rejected) {
            iv_to_transfer_certificate_initialize.visibility = View.GONE
            tv_to_transfer_certificate_modify.visibility = View.VISIBLE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as the back key.
        onBackPressed()
        return true
    }
}
