/*
 * Collects a bank name, card number and branch for an order and submits them through
 * ApiRepository, closing the screen on success. The intent drives its behaviour: purchase_action
 * sets the bind type sent with the request and, when 301, pre-fills the form from a
 * BankCardWrapModel, while order_id names the order. The pending request lives in a
 * CompositeDisposable that onDestroy clears.
 */
package cn.valvatro.cdam.feature.purchase

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.OrderProcessModel
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.EditTextHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.BankDef
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_bank_card_binding.*

class BankCardBindingActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    // Read lazily from the intent, falling back to 300 when the extra is absent; onSubmit also
    // sends this value to the server as is.
    private val bindType: Int by lazy { intent.getIntExtra("purchase_action", 300) }
    /**
     * 300: default action.
     * 301: pre-fills the form from a BankCardWrapModel.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_card_binding)
        initToolbar(true)

        EditTextHelper.bindClearable(met_card_number, iv_clearable)
        EditTextHelper.bindClearable(met_card_bank, iv_binding_bank_clearable)
        EditTextHelper.bindClearable(met_card_branch_bank, iv_branch_bank_clearable)

        if (bindType == 301) {
            val bank = intent.getSerializableExtra("bank_binding_data")
            // The type check skips pre-filling when the extra is missing or of another type, which
            // leaves the form empty.
            if (bank is OrderProcessModel.BankCardWrapModel) {
                met_card_bank.setText(bank.bank)
                met_card_number.setText(bank.bankCardNo)
                met_card_branch_bank.setText(bank.branchBank)
            }
        }

        tv_binding_bank.setOnClickListener {
            // The chosen bank name is only shown in tv_binding_bank; onSubmit reads the bank name
            // from met_card_bank.
            DialogHelper.selectBank(this, BankDef.banks()) {
                tv_binding_bank.text = it
            }.show()
        }
        btn_submit.setOnClickListener { onSubmit() }

        met_card_bank.addTextChangedListener(object : TextWatcher {
            private var beforeText: String = ""
            override fun afterTextChanged(s: Editable?) {
                // The trimmed length decides, but the untrimmed text is cut: 25 typed characters
                // keep the first 20. setText fires this watcher again, and that pass sees 20 and
                // stops.
                if (s.toString().trim().length > 20) {
                    ToastHelper.showToast("输入长度不能超过20位")
                    met_card_bank.setText(s.toString().substring(0, 20))
                    met_card_bank.setSelection(met_card_bank.text.length)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                beforeText = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        EditTextHelper.enableSubmitWhenFilled(btn_submit, met_card_bank, met_card_number, met_card_branch_bank)
    }

    private fun onSubmit() {
        // Falls back to -1 when no order id was passed.
        val orderId = intent.getLongExtra("order_id", -1)

        val bankName = met_card_bank.text.toString()
        // A null rawText becomes an empty string.
        val cardNo = met_card_number.rawText ?: ""
        val bankBranch = met_card_branch_bank.text.toString().trim()

        // The branch is trimmed first, so a branch of only spaces is rejected here.
        if (TextUtils.isEmpty(bankBranch)) {
            ToastHelper.showToast(R.string.purchase_input_bank_branch)
            return
        }

        val dialog = DialogHelper.loading(this)
        disposables.add(ApiRepository.submitBankCard(bindType, orderId, bankName, cardNo, bankBranch)
                .compose(DialogLifecycleTransformer.forDialog(dialog))
                .subscribe({
                    ToastHelper.showToast(R.string.purchase_bind_bank_successfully)
                    finish()
                }, {
                    // A generic toast with the error message is shown only when ErrorHandler
                    // reports that it did not handle the error.
                    if (!ErrorHandler.handle(it, this))
                        ToastHelper.show(it.message.toString())
                }))
    }

    override fun onDestroy() {
        // Disposing the pending request keeps its callbacks, which would call finish, from running
        // after the activity is gone.
        disposables.clear()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
