/*
 * Drives a multi-step order screen for transaction types 1, 2 and 3 (purchase, add and redemption,
 * judging by the comments on the state methods) over a list of step nodes. fetchData only hands
 * the loaded OrderProcessModel to its callback, so the caller has to assign processData before
 * getProcessState, getNodeDetailAction, isProcessInApproval, updateNodesModificationBtnTextColor
 * or any node click runs, since all of them read that lateinit field. getProcessState turns the
 * first missing part of the order into a step number, and updateProcessNodesStatus styles each
 * node as done, current or pending against that number. initClickEvent wires node views to ARouter
 * routes that carry the order id from the activity's intent, and the amount and share dialogs
 * check typed text before calling the caller's submit callback.
 */
package cn.valvatro.cdam.feature.purchase

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import cn.valvatro.cdam.AppHelper
import cn.valvatro.cdam.R
import cn.valvatro.cdam.ext.endsWith
import cn.valvatro.cdam.data.NetApi
import cn.valvatro.cdam.data.model.AliOSSSTSModel
import cn.valvatro.cdam.data.model.OrderProcessModel
import cn.valvatro.cdam.data.model.UserPositionsModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.InvestorRiskLevel
import cn.valvatro.cdam.util.NumberUtils
import cn.valvatro.cdam.util.TextUtils
import cn.valvatro.cdam.util.ToastHelper
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.disposables.Disposable
import java.math.BigDecimal
import java.util.regex.Pattern

/**
 * Each node's state is a step number that is compared with the computed process state, and only
 * states 3, 4, 5, 6 and 8 get click handlers. Any transactionType other than 1, 2 or 3 makes every
 * method that dispatches on it throw IllegalArgumentException.
 */
class TransactionProcessHelper constructor(private val activity: Activity, private val nodes: List<ProcessNodeModel>, private val transactionType: Int){
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var processData: OrderProcessModel

    @Throws(IllegalArgumentException::class)
    fun parseHiddenRealName(name: String, idcard: String): String {
        // The ID number must be exactly 18 characters long, and an empty name is rejected.
        if (name.isEmpty() || idcard.length != 18) {
            throw IllegalArgumentException("name is empty or id card number length is not 18")
        }
        // Only the first character of the name is replaced, so a two-character name keeps its
        // second character.
        val maskedName = name.replaceRange(0, 1, "*")
        // replaceRange(5, 16) swaps indices 5 to 15 for 11 stars, so the first five and last two
        // characters stay, e.g. "123456789012345678" becomes "12345***********78".
        val maskedIdCard = idcard.replaceRange(5, 16, "***********")
        return "${maskedName}/${maskedIdCard}"
    }

    @Throws(IllegalArgumentException::class)
    fun getInvestorRiskLevelDesc(level: String): CharSequence {
        // Matches the raw value of each InvestorRiskLevel entry from C1 to C5 and returns that
        // entry's description. Any other string throws.
        return when(level) {
            InvestorRiskLevel.C1.value -> InvestorRiskLevel.C1.description
            InvestorRiskLevel.C2.value -> InvestorRiskLevel.C2.description
            InvestorRiskLevel.C3.value -> InvestorRiskLevel.C3.description
            InvestorRiskLevel.C4.value -> InvestorRiskLevel.C4.description
            InvestorRiskLevel.C5.value -> InvestorRiskLevel.C5.description
            else -> throw IllegalArgumentException("unknown investor risk level -> $level")
        }
    }

    /**
     * Nodes before curState are treated as finished, the node equal to it as current, and the rest
     * as pending. For example, with curState 5, nodes 3 and 4 are finished, node 5 is current, and
     * nodes 6 and 8 are pending.
     */
    fun updateProcessNodesStatus(curState: Int) {
        nodes.forEach { node ->
            when {
                // Finished: the dot is selected but not activated, both connecting lines are
                // highlighted, the content is shown, the detail view is disabled, and the modify
                // button replaces the initial button.
                node.state < curState -> {
                    // 已完成
                    node.statusDot.isSelected = true
                    node.statusDot.isActivated = false
                    node.statusLineUp.isSelected = true
                    node.statusLineDown.isSelected = true
                    node.title.isSelected = true
                    node.content?.visibility = View.VISIBLE
                    node.toDetail?.isEnabled = false
                    node.toDetailBtnInitialize?.visibility = View.GONE
                    node.toDetailBtnInitialize?.isEnabled = false
                    node.toDetailBtnModify?.visibility = View.VISIBLE
                }
                // Current: the dot is activated instead of selected, and only the upper line is
                // highlighted, so the line leading to the next step stays grey. The initial button
                // is visible and enabled.
                node.state == curState -> {
                    // 当前
                    node.statusDot.isSelected = false
                    node.statusDot.isActivated = true
                    node.statusLineUp.isSelected = true
                    node.statusLineDown.isSelected = false
                    node.title.isSelected = true
                    node.content?.visibility = View.GONE
                    node.toDetail?.isEnabled = true
                    node.toDetailBtnInitialize?.visibility = View.VISIBLE
                    node.toDetailBtnInitialize?.isEnabled = true
                    node.toDetailBtnModify?.visibility = View.GONE
                }
                else -> {
                    // 未完成
                    node.statusDot.isSelected = false
                    node.statusDot.isActivated = false
                    node.statusLineUp.isSelected = false
                    node.statusLineDown.isSelected = false
                    node.title.isSelected = false
                    node.content?.visibility = View.GONE
                    node.toDetail?.isEnabled = false
                    node.toDetailBtnInitialize?.visibility = View.VISIBLE
                    node.toDetailBtnInitialize?.isEnabled = false
                    node.toDetailBtnModify?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Should run after processData is set, because the route helpers bound here read it when a
     * node is clicked.
     */
    fun initClickEvent(toFillAmount: () -> Unit) {
        when(this.transactionType) {
            1 -> initToNodeDetailClickEventOfPurchase(toFillAmount)
            2 -> initToNodeDetailClickEventOfAdd(toFillAmount)
            3 -> initToNodeDetailClickEventOfRedemption(toFillAmount)
            else -> throw IllegalArgumentException("unknown type -> ${this.transactionType}")
        }
    }

    /**
     * Purchase supplies all five actions, so every node state from 3 to 8 that has a handler gets
     * a real target.
     */
    private fun initToNodeDetailClickEventOfPurchase(toFillAmount: () -> Unit) {
        initToNodeDetailClickEvent(
            toAssetProof = { toAssetProof() },
            toInvestorStatement = { toInvestorStatement() },
            toFillAmount = PurchaseFillAmountAction(toFillAmount),
            toChooseBank = { toChooseBank() },
            toTransferCertificate = { toTransferCertificate() }
        )
    }

    /**
     * Add leaves out the asset proof and investor statement actions, so those parameters keep
     * their defaults.
     */
    private fun initToNodeDetailClickEventOfAdd(toFillAmount: () -> Unit) {
        initToNodeDetailClickEvent(
            toFillAmount = AddFillAmountAction(toFillAmount),
            toChooseBank = { toChooseBank() },
            toTransferCertificate = { toTransferCertificate() }
        )
    }

    /**
     * Redemption supplies only fill-amount and choose-bank actions. Asset proof, investor
     * statement and transfer certificate keep their defaults.
     */
    private fun initToNodeDetailClickEventOfRedemption(toFillAmount: () -> Unit) {
        initToNodeDetailClickEvent(
            toFillAmount = RedemptionFillAmountAction(toFillAmount),
            toChooseBank = { toChooseBank() }
        )
    }

    /**
     * Assigns handlers by node state. States 3 and 5 react both on the detail view and on the
     * whole row holding the modify button, state 4 only on the detail view, and states 6 and 8 use
     * listener classes that receive all five actions. Nodes with any other state get no listener.
     */
    private fun initToNodeDetailClickEvent(
        toAssetProof: () -> Unit = AssetProofNoOpAction,
        toInvestorStatement: () -> Unit = InvestorStatementNoOpAction,
        toFillAmount: () -> Unit = FillAmountNoOpAction,
        toChooseBank: () -> Unit = ChooseBankNoOpAction,
        toTransferCertificate: () -> Unit = EmptyUnitLambda
    ) {
        this.nodes.forEach { node ->
            when(node.state) {
                3 -> {
                    node.toDetail?.setOnClickListener {
                        toAssetProof.invoke()
                    }
                    // The modify button's parent is cast to RelativeLayout so that the whole row,
                    // not just the button, reopens the asset proof step.
                    val parentView = node.toDetailBtnModify?.parent as RelativeLayout
                    parentView.setOnClickListener {
                        toAssetProof.invoke()
                    }
                }
                4 -> {
                    node.toDetail?.setOnClickListener {
                        toInvestorStatement.invoke()
                    }
                }
                5 -> {
                    node.toDetail?.setOnClickListener {
                        toFillAmount.invoke()
                    }
                    val parentView = node.toDetailBtnModify?.parent as RelativeLayout
                    parentView.setOnClickListener {
                        toFillAmount.invoke()
                    }
                }
                6 -> {
                    node.toDetail?.setOnClickListener {
                        toChooseBank.invoke()
                    }
                    val parentView = node.toDetailBtnModify?.parent as RelativeLayout
                    // The row of step 6 gets a listener object built with all five actions instead
                    // of a direct call to toChooseBank.
                    parentView.setOnClickListener(ChooseBankRowClickListener(toAssetProof, toInvestorStatement, toFillAmount, toChooseBank, toTransferCertificate))
                }
                8 -> {
                    node.toDetail?.setOnClickListener(TransferCertificateClickListener(toAssetProof, toInvestorStatement, toFillAmount, toChooseBank, toTransferCertificate))
                }
                else -> { }
            }
        }
    }

    /**
     * Sends the order id and the stored certificate and ID-card data so that the asset proof page
     * can show what was already submitted.
     */
    private fun toAssetProof() {
        ARouter.getInstance().build("/cdam/fund/purchase/asset_proof")
            .withLong("order_id", getOrderId())
            .withSerializable("asset_proof_data", this.processData.certsAndIDCard)
            .navigation()
    }

    private fun toInvestorStatement() {
        ARouter.getInstance().build("/cdam/fund/purchase/investor_statement")
            .withLong("fund_id", this.processData.fund.id)
            .withLong("order_id", getOrderId())
            .withString("investor_statement_url", this.processData.investorStatement.statementUrl)
            .navigation()
    }

    private fun toChooseBank() {
        // The bind mode is 300 when step 6 is the current step and 301 otherwise, as returned by
        // getNodeDetailAction. It is passed along as purchase_action.
        val bindType = getNodeDetailAction(6)
        ARouter.getInstance().build("/cdam/fund/purchase/bind_bank_card")
            .withLong("order_id", getOrderId())
            .withInt("purchase_action", bindType)
            .withSerializable("bank_binding_data", this.processData.bankCard)
            .navigation()
    }

    private fun toTransferCertificate() {
        ARouter.getInstance().build("/cdam/fund/purchase/transfer_certificate")
            .withSerializable("order_data", this.processData)
            .navigation()
    }

    /**
     * getOrderId runs before the request is built, so a missing order_id extra throws here before
     * any network call. The returned Disposable belongs to the caller, which has to dispose it.
     */
    fun fetchData(handleData: (data: OrderProcessModel) -> Unit): Disposable {
        val loading = DialogHelper.loading(this.activity)
        return NetApi.getOrderProcess(getOrderId())
            .compose(DialogLifecycleTransformer.forDialog(loading))
            .subscribe({
                // A response without data is treated as fatal: a toast is shown and the activity
                // is closed, so handleData is never called with null.
                if (it.data == null) {
                    ToastHelper.showMessage(R.string.error_get_data_failed_and_contact)
                    this.activity.finish()
                } else {
                    handleData.invoke(it.data!!)
                }
            }, { t ->
                if (!ErrorHandler.handle(t, this.activity)) {
                    ToastHelper.showMessage(t.message.toString())
                }
            })
    }

    fun updateNodesModificationBtnTextColor() {
        this.nodes.forEach {
            // Each step that supports modification takes the approval status of its own part of
            // the order. All other states get null, which gives the accent colour.
            val approveStatus = when(it.state) {
                3 -> processData.certsAndIDCard?.approveResult?.approveStatus
                8 -> processData.voucher?.approveResult?.approveStatus
                5 -> processData.amount?.approveResult?.approveStatus
                6 -> processData.bankCard?.approveResult?.approveStatus
                else -> null
            }
            // Only modify buttons that are TextViews are recoloured, and other view types are
            // skipped.
            when(val modifyBtn = it.toDetailBtnModify) {
                is TextView -> updateSingleNodeModificationBtnTextColor(
                    modifyBtn,
                    approveStatus
                )
            }
        }
    }

    private fun updateSingleNodeModificationBtnTextColor(view: TextView, approveStatus: String?) {
        // Only the exact string "rejected" turns the text red. Null and every other status use the
        // accent colour.
        if (approveStatus == "rejected") {
            view.setTextColor(AppHelper.getColor(R.color.font_red))
        } else {
            view.setTextColor(AppHelper.getColor(R.color.font_accent))
        }
    }

    fun getProcessState(): Int {
        return when(this.transactionType) {
            1 -> getPurchaseProcessState()
            2 -> getAddProcessState()
            3 -> getRedemptionProcessState()
            else -> throw IllegalArgumentException("unknown type -> ${this.transactionType}")
        }
    }

    // 认购
    private fun getPurchaseProcessState(): Int {
        // The first missing part decides the step, so the order of the checks matters. For
        // example, if certificates, investor confirmation, amount and bank card are present but
        // the voucher is null, the result is 8. With voucher and contract confirmation present, a
        // calmness result other than "Y", or no calmness record, gives 9. A "Y" without an order
        // confirmation gives 10, and a "Y" with one gives 100.
        return when {
            processData.certsAndIDCard == null -> 3
            processData.investorStatement.investorConfirmTime == null -> 4
            processData.amount == null -> 5
            processData.bankCard == null -> 6
            processData.voucher != null && processData.contractConfirmed != null -> {
                when {
                    processData.calmness?.confirmResult == "Y" -> {
                        when {
                            processData.orderConfirm == null -> 10
                            else -> 100
                        }
                    }
                    else -> 9
                }
            }
            else -> 8
        }
    }

    // 追加
    private fun getAddProcessState(): Int {
        // Same as purchase without the asset proof and investor statement checks, so an add order
        // starts at step 5.
        return when {
            processData.amount == null -> 5
            processData.bankCard == null -> 6
            processData.voucher != null && processData.contractConfirmed != null -> {
                when {
                    processData.calmness?.confirmResult == "Y" -> {
                        when {
                            processData.orderConfirm == null -> 10
                            else -> 100
                        }
                    }
                    else -> 9
                }
            }
            else -> 8
        }
    }

    // 赎回
    private fun getRedemptionProcessState(): Int {
        // Redemption has no voucher or calmness steps. A missing contract confirmation gives 7, a
        // missing order confirmation gives 10, and a complete order gives 100.
        return when {
            processData.amount == null -> 5
            processData.bankCard == null -> 6
            processData.contractConfirmed == null -> 7
            processData.orderConfirm == null -> 10
            else -> 100
        }
    }

    fun isProcessInApproval(): Boolean {
        return when(this.transactionType) {
            // For purchase and add, the process counts as under review as soon as the voucher
            // carries any approval status, whatever its value.
            1 -> processData.voucher?.approveResult?.approveStatus != null
            2 -> processData.voucher?.approveResult?.approveStatus != null
            // For redemption, state 7 or higher means that both amount and bank card are already
            // filled in.
            3 -> getRedemptionProcessState() >= 7
            else -> throw IllegalArgumentException("unknown type -> ${this.transactionType}")
        }
    }

    fun fetchAliOSSSTS(callback: (stsModel: AliOSSSTSModel) -> Unit): Disposable {
        return Companion.fetchAliOSSSTS(this.activity, callback)
    }

    fun getNodeDetailAction(state: Int): Int {
        // Compares against the freshly computed state, so the answer changes once processData is
        // replaced.
        return if (getProcessState() == state) {
            300
        } else {
            301
        }
    }

    private fun getOrderId(): Long {
        // A missing extra falls back to -1. Any negative id throws, and that stops every route and
        // fetch that needs the order id.
        val id = this.activity.intent.getLongExtra("order_id", -1L)
        if (id < 0) {
            throw IllegalArgumentException("cannot get order id")
        }
        return id
    }


    fun inputAmount(activity: Activity, minInput: String?, onSubmit: (input: String) -> Unit): Dialog {
        return when(transactionType) {
            // Purchase needs a non-null minimum because of the non-null assertion. Add and
            // redemption both use the add dialog, where the minimum is optional, and differ only
            // in their submit wrappers.
            1 -> inputAmountOfPurchase(activity, minInput!!, PurchaseSubmitInputAction(onSubmit))
            2 -> inputAmountOfAdd(activity, minInput, AddSubmitInputAction(onSubmit))
            3 -> inputAmountOfAdd(activity, minInput, RedemptionSubmitInputAction(onSubmit))
            else ->  throw IllegalArgumentException("unknown transaction type -> $transactionType")
        }
    }

    private fun inputAmountOfPurchase(activity: Activity, minInput: String, onSubmit: (input: String) -> Unit): Dialog {
        // The prompt shows the minimum purchase amount after NumberUtils.parseToCommaFormat
        // formats it.
        val title = activity.getString(R.string.purchase_fill_in_amount)
        val content = activity.getString(
            R.string.purchase_min_amount,
            NumberUtils.parseToCommaFormat(minInput)
        )

        return DialogHelper.inputAmount(
            activity,
            title,
            content
        ) { dialog, text ->
            val inputNum = if (text == "." || text.startsWith(".")) {
                "0$text"
            } else if (text.endsWith(".")) {
                text.substring(0, text.length - 1)
            } else {
                text
            }
            val inputDec = NumberUtils.toDecimal(inputNum)
            // If the minimum cannot be parsed, limitDec is null and the minimum check is skipped.
            val limitDec = NumberUtils.toDecimal(minInput)
            when {
                inputDec == null -> ToastHelper.showMessage(R.string.error_cannot_parse_to_valid_number)
                // Example: with minimum "1000000", the input "500000." becomes "500000", which is
                // below the limit, so a toast is shown and the dialog stays open.
                limitDec != null && inputDec < limitDec -> ToastHelper.showMessage(R.string.purchase_error_less_than_min_purchase_amount)
                else -> onSubmit.invoke(inputNum).also { dialog.dismiss() }
            }
        }
    }

    private fun inputAmountOfAdd(activity: Activity, minInput: String?, onSubmit: (input: String) -> Unit): Dialog {
        val title = activity.getString(R.string.purchase_fill_in_amount)
        // A null minimum switches the prompt to the no-limit wording and also turns off the
        // minimum check below.
        val content = if (minInput != null) {
            activity.getString(R.string.purchase_min_add_amount, NumberUtils.parseToCommaFormat(minInput))
        } else {
            activity.getString(R.string.purchase_min_add_amount_none_limit)
        }

        return DialogHelper.inputAmount(
            activity,
            title,
            content
        ) { dialog, text ->
            val inputNum = if (text == "." || text.startsWith(".")) {
                "0$text"
            } else if (text.endsWith(".")) {
                text.substring(0, text.length - 1)
            } else {
                text
            }
            val inputDec = NumberUtils.toDecimal(inputNum)
            // Same checks as the purchase dialog, except that the minimum is optional and the
            // error message refers to the add minimum.
            val limitDec = if (minInput != null) NumberUtils.toDecimal(minInput) else null
            when {
                inputDec == null -> ToastHelper.showMessage(R.string.error_cannot_parse_to_valid_number)
                limitDec != null && inputDec < limitDec -> ToastHelper.showMessage(R.string.purchase_error_less_than_min_add_amount)
                else -> onSubmit.invoke(inputNum).also { dialog.dismiss() }
            }
        }
    }

    @SuppressLint("InflateParams")
    fun inputAmountOfRedemption(context: Activity, data: UserPositionsModel, title: Int, onSubmit: (input: String) -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.Dialog_Bullet)
        val view = LayoutInflater.from(context).inflate(R.layout.view_dialog_input_redemption, null, false)
        val dialog = builder.setView(view).setCancelable(true).create()

        val et = view.findViewById<EditText>(R.id.et_dialog_input)
        val btn = view.findViewById<Button>(R.id.btn_dialog_confirm)
        val tvDialogTitle = view.findViewById<TextView>(R.id.tv_dialog_title_redemption)
        tvDialogTitle.text = context.getString(title)

        // fundShare must parse, or the non-null assertion throws. The held share is shown with two
        // decimals.
        val validFundShareDec = NumberUtils.toDecimal(data.fundShare)!!.setScale(2)
        val tvDialogContentPrompt = view.findViewById<TextView>(R.id.tv_dialog_content_prompt_redemption)
        tvDialogContentPrompt.text = context.getString(
            R.string.purchase_fill_share_part,
            NumberUtils.parseToCommaFormat(validFundShareDec.toString())
        )

        // A missing frozen share counts as zero, so the whole holding is redeemable.
        val freezeFundShareDec = NumberUtils.toDecimal(data.fundFreezeShare ?: "0")!!.setScale(2)
        // Redeemable share equals held share minus frozen share, e.g. 1000.00 − 250.50 = 749.50,
        // and it is shown as the upper limit.
        val maxCanRedemptionDec = validFundShareDec.subtract(freezeFundShareDec).setScale(2)
        val tvDialogContentMin = view.findViewById<TextView>(R.id.tv_dialog_content_min)
        tvDialogContentMin.text = context.getString(
            R.string.purchase_fill_share_can_get_part,
            maxCanRedemptionDec.toString()
        )

        // Checks run in this order: non-empty, then digits with at most two decimals ("12.345"
        // fails, "12." passes), then strictly positive ("0.00" fails), then not above the
        // redeemable share. Each failure shows a toast and keeps the dialog open.
        btn.setOnClickListener click@ {
            val num = et.text.toString()
            if (num.isEmpty()) {
                ToastHelper.showMessage(R.string.hint_purchase_please_input_share)
                return@click
            }
            if (!Pattern.compile("\\d+(\\.\\d{0,2})?").matcher(num).matches()) {
                ToastHelper.showMessage(R.string.purchase_error_and_can_exit)
                return@click
            }
            val numDec = NumberUtils.toDecimal(num)!!
            if (numDec <= BigDecimal.ZERO) {
                ToastHelper.showMessage(R.string.error_please_input_valid_amount)
                return@click
            }
            if (numDec > maxCanRedemptionDec) {
                ToastHelper.showMessage(R.string.purchase_error_exceed_max_redemption_amount)
                return@click
            }
            // The dialog is dismissed before onSubmit runs, and the callback gets the parsed
            // BigDecimal's string instead of the raw text.
            dialog.dismiss()
            onSubmit.invoke(numDec.toString())
        }

        return dialog
    }

    fun getTransferCertificateErrorPrompt(note: String?): String {
        val phone = "010-00000000"
        val suffix = activity.getString(R.string.purchase_transfer_certificate_error_suffix, phone)
        // Without a note, the whole default error message is used. With a note, the suffix
        // containing the phone number is appended.
        return if (note == null) {
            activity.getString(R.string.purchase_transfer_certificate_error, phone)
        } else if (note.endsWith(Regex("[\\p{P}\\p{Z}]"))) {
            "$note$suffix"
        } else {
            "$note，$suffix"
        }
    }

    /**
     * Helpers that need no order state, so other screens can call them without building this
     * class.
     */
    companion object {
        @Suppress("WeakerAccess")
        fun formatBankCard(bankCardNo: String): String {
            // Passes the card number to TextUtils.insertDivider with a space divider, a group
            // value of 4 and the flag false.
            return TextUtils.insertDivider(
                bankCardNo,
                " ",
                4,
                false
            )
        }

        @Suppress("WeakerAccess")
        fun fetchAliOSSSTS(activity: Activity, callback: (stsModel: AliOSSSTSModel) -> Unit): Disposable {
            // Works like fetchData, except that a response without data is silently ignored
            // instead of closing the activity. The callback runs only when data is present.
            val loading = DialogHelper.loading(activity)
            return NetApi.getAliOSSSTS()
                .compose(DialogLifecycleTransformer.forDialog(loading))
                .subscribe({ response ->
                    response.data?.let { callback.invoke(it) }
                }, { t ->
                    if (!ErrorHandler.handle(t, activity)) {
                        ToastHelper.showMessage(t.message.toString())
                    }
                })
        }

        fun addImagesScrollPromptIcon(rv: RecyclerView, iconLeft: View, iconRight: View, enabled: Boolean = false) {
            // Off by default, so callers have to pass enabled = true. Each call adds one more
            // scroll listener to the RecyclerView.
            if (!enabled) return
            // 根据是否还能左右滚动显示或隐藏提示图标
            rv.addOnScrollListener(ScrollArrowVisibilityListener(rv, iconLeft, iconRight))
        }
    }
}
