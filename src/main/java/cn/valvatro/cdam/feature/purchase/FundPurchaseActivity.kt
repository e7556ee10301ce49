/*
 * Shows the step-by-step progress of one fund purchase order and lets the user submit or change
 * the purchase amount. Eleven ProcessNodeModel entries are built from the layout's views and
 * handed to TransactionProcessHelper. The helper's fetchData result goes to handleData, which
 * stores the model in helper.processData, sets node statuses and then redraws each node's texts,
 * visibility and enabled state. Asset proof and transfer certificate images are shown by signing
 * their storage keys with a temporary credential fetched through the helper. Every subscription is
 * kept in one CompositeDisposable that is disposed in onDestroy.
 */
package cn.valvatro.cdam.feature.purchase

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.OrderProcessModel
import cn.valvatro.cdam.data.remote.AliOSSService
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FundHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_fund_purchase.*
import java.math.BigDecimal
import java.math.RoundingMode

class FundPurchaseActivity : BaseActivity() {

    companion object {
        val TAG = javaClass.simpleName!!
    }

    /**
     * Collects every subscription started here: fund detail navigation, order fetches, credential
     * fetches and amount submission. onDestroy cancels them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Lazy because the synthetic view properties only resolve after setContentView in onCreate.
     * Reading this earlier would fail. The last argument of each entry is its position in the
     * list, from 0 to 10. Other code relies on these numbers: getNodeDetailAction(5) for the fill
     * amount node, and getProcessState compared with 8, 9 and 10. Nodes with no detail or modify
     * entry pass null for those views. The sign contract node also has no content layout.
     */
    private val nodes by lazy {
        listOf(
            ProcessNodeModel(
                iv_order_status,
                view_order_status_line_up,
                cons_order_status_line_down,
                tv_order_title,
                layout_order_content, null, null, null, 0
            ),
            ProcessNodeModel(
                iv_real_name_status,
                view_real_name_status_line_up,
                cons_real_name_status_line_down,
                tv_real_name_title,
                layout_real_name_content,
                null, null, null,
                1
            ),
            ProcessNodeModel(
                iv_risk_assessment_status,
                view_risk_assessment_status_line_up,
                cons_risk_assessment_status_line_down,
                tv_risk_assessment_title,
                layout_risk_assessment_content, null, null, null, 2
            ),
            ProcessNodeModel(
                iv_asset_proof_status,
                view_asset_proof_status_line_up,
                view_asset_proof_status_line_down,
                tv_asset_proof_title,
                layout_asset_proof_content,
                cons_to_asset_proof_detail,
                iv_to_asset_proof_detail_initialize,
                tv_to_asset_proof_detail_modify,
                3
            ),
            ProcessNodeModel(
                iv_investor_statement_status,
                view_investor_statement_status_line_up,
                view_investor_statement_status_line_down,
                tv_investor_statement_title,
                layout_investor_statement_content,
                fl_to_investor_statement_detail,
                iv_to_investor_statement_initialize,
                null,
                4
            ),
            ProcessNodeModel(
                iv_fill_amount_status,
                view_fill_amount_status_line_up,
                view_fill_amount_status_line_down,
                tv_fill_amount_title,
                layout_fill_amount_content,
                cons_to_fill_amount_detail,
                iv_to_fill_amount_initialize,
                tv_to_fill_amount_modify,
                5
            ),
            ProcessNodeModel(
                iv_choose_bank_status,
                view_choose_bank_status_line_up,
                view_choose_bank_status_line_down,
                tv_choose_bank_title,
                layout_choose_bank_content,
                cons_to_choose_bank_detail,
                iv_to_choose_bank_initialize,
                tv_to_choose_bank_modify,
                6
            ),
            ProcessNodeModel(
                iv_sign_contract_status,
                view_sign_contract_status_line_up,
                view_sign_contract_status_line_down,
                tv_sign_contract_title,
                null,
                null,
                null,
                null,
                7
            ),
            ProcessNodeModel(
                iv_transfer_certificate_status,
                view_transfer_certificate_status_line_up,
                view_transfer_certificate_status_line_down,
                tv_transfer_certificate_title,
                layout_transfer_certificate_content,
                cons_to_transfer_detail,
                iv_to_transfer_certificate_initialize,
                tv_to_transfer_certificate_modify,
                8
            ),
            ProcessNodeModel(
                iv_return_visit_status,
                view_return_visit_status_line_up,
                cons_return_visit_status_line_down,
                tv_return_visit_title,
                layout_return_visit_content, null,
                null, null,
                9
            ),
            ProcessNodeModel(
                iv_manager_confirmation_status,
                view_manager_confirmation_status_line_up,
                cons_manager_confirmation_status_line_down,
                tv_manager_confirmation_title,
                layout_manager_confirmation_content, null,
                null, null,
                10
            )
        )
    }

    /**
     * Created lazily for the same reason as nodes, since it receives that list. This activity
     * reads helper.processData for the fund id and the first purchase amount. Those reads are only
     * meaningful after handleData has stored a fetched model.
     */
    private val helper by lazy {
        TransactionProcessHelper(
            activity = this,
            nodes = nodes,
            transactionType = 1
        )
    }

    /**
     * Starts with an empty list. initAssetProofImage replaces the contents of that same list and
     * notifies the adapter, so the adapter instance never changes.
     */
    private val assetProofDisplayAdapter by lazy {
        // for display
        ImageDisplayAdapter(
            activity = this,
            data = ArrayList()
        )
    }

    /**
     * Kept separate from the asset proof adapter so the two image rows can be refilled
     * independently by their own credential callbacks.
     */
    private val transferCertDisplayAdapter by lazy {
        // for display
        ImageDisplayAdapter(
            activity = this,
            data = ArrayList()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything touches nodes, helper or a synthetic view, because all of them
        // resolve views from this layout.
        setContentView(R.layout.activity_fund_purchase)
        initToolbar(showHomeAsUp = true)

        // 基金详情跳转
        tv_order_content.setOnClickListener {
            // The click reads helper.processData.fund.id, so it depends on an order having been
            // loaded by onResume.
            disposables.add(
                FundHelper(this).toFundDetailByFundId(helper.processData.fund.id)
            )
        }

        // init recycler view for asset proof images
        rv_asset_proof_items.apply {
            // Horizontal so the images scroll sideways inside their row.
            layoutManager = LinearLayoutManager(context).also {
                it.orientation = LinearLayoutManager.HORIZONTAL
            }
            adapter = assetProofDisplayAdapter
        }
        // Pairs the image list with its left and right arrow icons through the helper's static
        // method.
        TransactionProcessHelper.addImagesScrollPromptIcon(rv_asset_proof_items, iv_asset_proof_items_arrow_left, iv_asset_proof_items_arrow_right)

        // init recycler view for transfer certificate images
        rv_transfer_certificate_items.apply {
            layoutManager = LinearLayoutManager(context).also {
                it.orientation = LinearLayoutManager.HORIZONTAL
            }
            adapter = transferCertDisplayAdapter
        }
        TransactionProcessHelper.addImagesScrollPromptIcon(rv_transfer_certificate_items, iv_transfer_certificate_items_arrow_left, iv_transfer_certificate_items_arrow_right)

        // 修改
        helper.initClickEvent(
            {
                // The lambda passed to initClickEvent opens the amount input dialog.
                toFillAmount()
            }
        )

        // reset status
        helper.updateProcessNodesStatus(-1)

    }

    override fun onResume() {
        super.onResume()
        // Fetching here reloads the order every time the activity returns to the foreground.
        // handleFillAmount also calls onResume directly, to reload after a successful submit.
        disposables.add(
            helper.fetchData {
                handleData(it)
            }
        )
    }

    /**
     * Reads "order_id" with -1 as the default. A missing extra, or any negative id, throws
     * IllegalArgumentException. In handleFillAmount this happens while the request arguments are
     * built, before any request is sent.
     */
    private fun getOrderId(): Long = intent.getLongExtra("order_id", -1).also {
        if (it < 0) {
            throw IllegalArgumentException("cannot get order id")
        }
    }

    /**
     * 填写金额
     */
    private fun toFillAmount() {
        // Passes the fund's firstPurchaseAmount to the dialog. The callback receives the entered
        // amount as a string and forwards it for submission.
        helper.inputAmount(this, helper.processData.fund.firstPurchaseAmount) {
            handleFillAmount(it)
        }.show()
    }

    private fun handleFillAmount(amount: String) {
        // Submits the fill amount action taken from node 5 with order type "purchase". A loading
        // dialog is bound to the request through DialogLifecycleTransformer. On success, onResume
        // refetches the order so every node is redrawn from server data.
        val disposable = ApiRepository
            .submitOrderAction(
                action = helper.getNodeDetailAction(5),
                orderType = "purchase",
                fundId = helper.processData.fund.id,
                orderId = getOrderId(),
                fillAmount = amount
            )
            .compose(
                DialogLifecycleTransformer
                    .bindDialog(DialogHelper.loading(this))
            )
            .subscribe(
                {
                    onResume()
                },
                { throwable ->
                    val handled = ErrorHandler.handleError(throwable, this)
                    // ErrorHandler gets the first chance to deal with the failure. Only unhandled
                    // errors fall back to a toast, which shows the text "null" when the throwable
                    // has no message.
                    if (!handled) {
                        ToastHelper.show(throwable.message.toString())
                    }
                }
            )
        disposables.add(disposable)
    }

    private fun handleData(model: OrderProcessModel) {
        // processData must be set first. getProcessState, the node status updates and the helper
        // calls inside updateUI all read the stored model.
        helper.processData = model
        val processState = helper.getProcessState()
        helper.updateProcessNodesStatus(processState)
        helper.updateNodesModificationBtnTextColor()

        // business related ui
        updateUI(model)
    }

    private fun updateUI(model: OrderProcessModel) {
        // order related
        tv_order_content.text = model.fund.fundName

        // real name
        tv_real_name_content.text = helper.parseHiddenRealName(model.user.name, model.user.idcard)

        // risk
        tv_risk_assessment_content.text = helper.getInvestorRiskLevelDesc(model.risk.level)

        // asset proof
        updateAssetProofNode(model)

        // investor statement
        if (model.investorStatement.investorConfirmTime != null) {
            // Hides the investor statement detail entry once a confirm time exists. Nothing here
            // makes it visible again.
            fl_to_investor_statement_detail.visibility = View.GONE
        }

        // fill amount
        updateFillAmountNode(model)

        // bank card
        updateBankCardNode(model)

        // transfer certificate
        updateTransferCertNode(model)

        // return visit
        if (helper.getProcessState() == 9) {
            // At state 9 the return visit prompt is shown, filled with a fixed number string.
            layout_return_visit_content.visibility = View.VISIBLE
            tv_return_visit_content.text = getString(
                R.string.purchase_return_visit_prompt,
                "000-00000000"
            )
        } else {
            // Outside state 9, the content appears only when confirmResult is "Y". Neither branch
            // hides the layout, so it otherwise keeps the visibility it already had.
            if (model.calmness?.confirmResult == "Y") {
                layout_return_visit_content.visibility = View.VISIBLE
                tv_return_visit_content.text = getString(R.string.purchase_return_visit_completed)
            }
        }

        // manager confirmation
        if (helper.getProcessState() == 10) {
            // State 10 shows the pending prompt. After that, any non-null orderConfirm switches
            // the text to the completed message.
            layout_manager_confirmation_content.visibility = View.VISIBLE
            tv_manager_confirmation_content.text =
                getString(R.string.purchase_manager_confirmation_prompt)
        } else if (model.orderConfirm != null) {
            layout_manager_confirmation_content.visibility = View.VISIBLE
            tv_manager_confirmation_content.text =
                getString(R.string.purchase_manager_confirmation_completed)
        }
    }

    private fun updateAssetProofNode(model: OrderProcessModel) {
        // A null at any level of this chain counts as not yet submitted. The else branch relies on
        // this check for its non-null accesses to certsAndIDCard.
        if (model.certsAndIDCard?.approveResult?.approveStatus == null) {
            // not input yet
            layout_asset_proof_content.visibility = View.VISIBLE
            tv_asset_proof_content.visibility = View.VISIBLE
            layout_asset_proof_items.visibility = View.GONE
            tv_asset_proof_content_error_prompt.visibility = View.GONE
        } else {
            // show images
            layout_asset_proof_content.visibility = View.VISIBLE
            tv_asset_proof_content.visibility = View.GONE
            layout_asset_proof_items.visibility = View.VISIBLE

            // A new credential fetch starts on every refresh. The images fill in asynchronously
            // after the status views below have been set.
            disposables.add(
                helper.fetchAliOSSSTS { stsModel ->
                    initAssetProofImage(stsModel, model.certsAndIDCard)
                }
            )

            // Only these three status strings are matched. Any other value leaves the error prompt
            // and detail entry as they were. Example: with "created" while isProcessInApproval()
            // is true, the detail entry is hidden so the proof cannot be edited.
            when (model.certsAndIDCard.approveResult.approveStatus) {
                "created" -> {
                    tv_asset_proof_content_error_prompt.visibility = View.GONE
                    if (helper.isProcessInApproval()) {
                        fl_to_asset_proof_detail.visibility = View.GONE
                    } else {
                        fl_to_asset_proof_detail.visibility = View.VISIBLE
                    }
                }
                "pass" -> {
                    tv_asset_proof_content_error_prompt.visibility = View.GONE
                    fl_to_asset_proof_detail.visibility = View.GONE
                }
                "rejected" -> {
                    tv_asset_proof_content_error_prompt.visibility = View.VISIBLE
                    tv_asset_proof_content_error_prompt.text =
                        model.certsAndIDCard.approveResult.approveNote ?: getString(R.string.purchase_asset_proof_not_passed_prompt)
                    fl_to_asset_proof_detail.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun updateTransferCertNode(model: OrderProcessModel) {
        // With no voucher status, the empty prompt appears only at state 8, the transfer step. At
        // any other state the whole section is hidden.
        if (model.voucher?.approveResult?.approveStatus == null) {
            // not input yet
            if (helper.getProcessState() == 8) {
                layout_transfer_certificate_content.visibility = View.VISIBLE
                tv_transfer_certificate_content.visibility = View.VISIBLE
                layout_transfer_certificate_items.visibility = View.GONE
                tv_transfer_certificate_content_prompt.visibility = View.GONE
            } else {
                layout_transfer_certificate_content.visibility = View.GONE
            }
        } else {
            // show images
            layout_transfer_certificate_content.visibility = View.VISIBLE
            tv_transfer_certificate_content.visibility = View.GONE
            layout_transfer_certificate_items.visibility = View.VISIBLE
            tv_transfer_certificate_content_prompt.visibility = View.VISIBLE

            disposables.add(
                helper.fetchAliOSSSTS { stsModel ->
                    initTransferCertImage(stsModel, model.voucher)
                }
            )

            // Unlike the other nodes, an unrecognised status here throws IllegalArgumentException
            // instead of leaving the views unchanged.
            when (model.voucher.approveResult.approveStatus) {
                "created" -> {
                    tv_transfer_certificate_content_prompt.text = getString(
                        R.string.purchase_transfer_certificate_approving_prompt,
                        "000-00000000"
                    )
                    tv_transfer_certificate_content_prompt.setTextColor(ContextCompat.getColor(baseContext, R.color.font_primary))
                    // 转账凭证详情
                    fl_to_transfer_certificate_detail.visibility = View.GONE

                    // The detail row is clickable only in the "rejected" case, where it shows the
                    // modify text instead of the initialize icon.
                    cons_to_transfer_detail.isEnabled = false
                }
                "pass" -> {
                    // A passed voucher still shows the approving prompt until contractConfirmed
                    // becomes non-null. After that it shows the approved text.
                    tv_transfer_certificate_content_prompt.text =
                        if (model.contractConfirmed == null) getString(
                            R.string.purchase_transfer_certificate_approving_prompt,
                            "000-00000000"
                        ) else {
                            getString(R.string.purchase_transfer_certificate_approved_prompt)
                        }
                    tv_transfer_certificate_content_prompt.setTextColor(ContextCompat.getColor(baseContext, R.color.font_primary))
                    // 转账凭证详情
                    fl_to_transfer_certificate_detail.visibility = View.GONE

                    cons_to_transfer_detail.isEnabled = false
                }
                "rejected" -> {
                    tv_transfer_certificate_content_prompt.text =
                        helper.getTransferCertificateErrorPrompt(model.voucher.approveResult.approveNote)
                    tv_transfer_certificate_content_prompt.setTextColor(ContextCompat.getColor(baseContext, R.color.font_red))
                    // 转账凭证详情
                    fl_to_transfer_certificate_detail.visibility = View.VISIBLE

                    cons_to_transfer_detail.isEnabled = true
                    iv_to_transfer_certificate_initialize.visibility = View.GONE
                    tv_to_transfer_certificate_modify.visibility = View.VISIBLE
                }
                else -> {
                    throw IllegalArgumentException("unknown approve status ${model.voucher.approveResult.approveStatus}")
                }
            }
        }
    }

    private fun updateFillAmountNode(model: OrderProcessModel) {
        // The amount section stays hidden until the server returns an amount.
        if (model.amount == null) {
            layout_fill_amount_content.visibility = View.GONE
        } else {
            layout_fill_amount_content.visibility = View.VISIBLE
            tv_fill_amount_content.text =
                getString(R.string.purchase_fill_amount_of_you, NumberUtils.parseToCommaFormat(model.amount.applyAmount))
            // Adds the fee to the apply amount in BigDecimal and rounds to two places with
            // HALF_EVEN. Example: applyAmount 1000 and fee 0.125 give 1000.125, which rounds to
            // 1000.12 because 2 is even, not to 1000.13.
            val amountPlusCommission =
                BigDecimal(model.amount.applyAmount).add(BigDecimal(model.amount.fee)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString()
            tv_fill_amount_content_secondary.text = getString(
                R.string.purchase_fill_amount_of_you_prompt,
                NumberUtils.parseToCommaFormat(model.amount.fee),
                NumberUtils.parseToCommaFormat(amountPlusCommission)
            )

            // Follows the same three-status rules as the asset proof node. Unmatched statuses
            // leave the prompt and detail entry unchanged.
            when (model.amount.approveResult.approveStatus) {
                "created" -> {
                    tv_fill_amount_content_error_prompt.visibility = View.GONE
                    if (helper.isProcessInApproval()) {
                        fl_to_fill_amount_detail.visibility = View.GONE
                    } else {
                        fl_to_fill_amount_detail.visibility = View.VISIBLE
                    }
                }
                "pass" -> {
                    tv_fill_amount_content_error_prompt.visibility = View.GONE
                    fl_to_fill_amount_detail.visibility = View.GONE
                }
                "rejected" -> {
                    tv_fill_amount_content_error_prompt.visibility = View.VISIBLE
                    tv_fill_amount_content_error_prompt.text =
                        model.amount.approveResult.approveNote ?: getString(R.string.purchase_fill_amount_error)
                    fl_to_fill_amount_detail.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The bank text is built by string concatenation, which this suppression allows in setText.
     */
    @SuppressLint("SetTextI18n")
    private fun updateBankCardNode(model: OrderProcessModel) {
        if (model.bankCard == null) {
            layout_choose_bank_content.visibility = View.GONE
        } else {
            layout_choose_bank_content.visibility = View.VISIBLE
            // bank info
            if (!TextUtils.isEmpty(model.bankCard.branchBank)) {
                tv_choose_bank_content.text =
                    model.bankCard.bank + "/" + model.bankCard.branchBank + "/" + TransactionProcessHelper.formatBankCard(model.bankCard.bankCardNo)
            } else {
                tv_choose_bank_content.text =
                    model.bankCard.bank + "/" + TransactionProcessHelper.formatBankCard(model.bankCard.bankCardNo)
            }

            when (model.bankCard.approveResult.approveStatus) {
                "created" -> {
                    // detail
                    tv_choose_bank_content_error_prompt.visibility = View.GONE
                    if (helper.isProcessInApproval()) {
                        fl_to_choose_bank_detail.visibility = View.GONE
                    } else {
                        fl_to_choose_bank_detail.visibility = View.VISIBLE
                    }
                }
                "pass" -> {
                    tv_choose_bank_content_error_prompt.visibility = View.GONE
                    fl_to_choose_bank_detail.visibility = View.GONE
                }
                "rejected" -> {
                    tv_choose_bank_content_error_prompt.visibility = View.VISIBLE
                    tv_choose_bank_content_error_prompt.text =
                        model.bankCard.approveResult.approveNote ?: getString(R.string.purchase_choose_bank_error)
                    fl_to_choose_bank_detail.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun initAssetProofImage(
        stsModel: AliOSSSTSModel,
        model: OrderProcessModel.CertsAndIDCardModel
    ) {
        // The order of the list is every certificate file first, then the ID card front, then the
        // back. Two certificates therefore give four images.
        val uris = ArrayList<Uri>()
        model.certs.forEach {
            // Each storage key is turned into a signed URL using the credential from
            // fetchAliOSSSTS.
            val uri = Uri.parse(AliOSSService.presignUrl(stsModel, it.fileOssKey))
            uris.add(uri)
        }
        model.idcard.also { idCardModel ->
            // pos
            Uri.parse(AliOSSService.presignUrl(stsModel, idCardModel.cardPosOssKey)).also {
                uris.add(it)
            }

            // neg
            Uri.parse(AliOSSService.presignUrl(stsModel, idCardModel.cardNegOssKey)).also {
                uris.add(it)
            }
        }
        // Clears and refills the adapter's own list, then notifies it, instead of replacing the
        // adapter.
        assetProofDisplayAdapter.apply {
            data.clear()
            data.addAll(uris)
            notifyDataSetChanged()
        }
    }

    /**
     * Works like initAssetProofImage but with voucher files only, so no ID card images are added.
     */
    private fun initTransferCertImage(
        stsModel: AliOSSSTSModel,
        model: OrderProcessModel.VoucherApproveModel
    ) {
        val uris = ArrayList<Uri>()
        model.vouchers.forEach {
            val uri = Uri.parse(AliOSSService.presignUrl(stsModel, it.fileOssKey))
            uris.add(uri)
        }
        transferCertDisplayAdapter.apply {
            data.clear()
            data.addAll(uris)
            notifyDataSetChanged()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar up arrow behave like the back button.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Disposes every pending request before the activity is torn down, so no callback touches
        // its views afterwards. A CompositeDisposable that is already disposed also disposes
        // anything added to it later.
        disposables.dispose()
        super.onDestroy()
    }
}
