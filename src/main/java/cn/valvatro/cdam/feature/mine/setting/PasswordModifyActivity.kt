/*
 * Changes the user's password from three input fields: the old password, a new one and its
 * confirmation. Submitting runs local checks in a fixed order and returns early on the first
 * failure. Only when every check passes does it call ApiRepository.changePassword behind a loading
 * dialog. On success it routes to login and closes. Failures go to ErrorHandler, with a toast as
 * the fallback. Any request still in flight is disposed in onDestroy.
 */
package cn.valvatro.cdam.feature.mine.setting

import android.os.Bundle
import android.widget.AutoCompleteTextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.data.remote.response.ApiResponse
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.EditTextHelper
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_change_password.*

class PasswordModifyActivity : BaseActivity() {
    private val disposables = CompositeDisposable()

    private lateinit var etOldPassword: AutoCompleteTextView
    private lateinit var etNewPassword: AutoCompleteTextView
    private lateinit var etNewPasswordConfirm: AutoCompleteTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        initToolbar(true)
        // Each layout view wraps an AutoCompleteTextView. The inner input is cached in a lateinit
        // field, and attemptSubmit reads it later.
        etOldPassword = et_old_password.input
        etNewPassword = et_new_password.input
        etNewPasswordConfirm = et_confirm_password.input
        EditTextHelper.setupInput(etOldPassword)
        EditTextHelper.setupInput(etNewPassword)
        EditTextHelper.setupInput(etNewPasswordConfirm)
        btn_submit.setOnClickListener { attemptSubmit() }
        // The submit button is tied to all three fields at once, after its click listener is set.
        EditTextHelper.enableSubmitWhenFilled(btn_submit, etOldPassword, etNewPassword, etNewPasswordConfirm)
        tv_contact_customer_service.text = "021-55550123"
        tv_contact_customer_service.setOnClickListener {
            DialogHelper.telConsultation(this).show()
        }
    }

    private fun attemptSubmit() {
        // If any field fails EditTextHelper.isValid, the method returns with no request and no
        // toast here.
        if (!EditTextHelper.isValid(etNewPassword)
                || !EditTextHelper.isValid(etNewPasswordConfirm)
                || !EditTextHelper.isValid(etOldPassword)
        ) {
            return
        }

        val newPsd = etNewPassword.text.toString()
        val newConfirmPsd = etNewPasswordConfirm.text.toString()
        // The comparison is exact and case-sensitive. For example, "Abc123" against "abc123" shows
        // the mismatch toast and stops.
        if (newPsd != newConfirmPsd) {
            ToastHelper.show(R.string.password_modify_two_psw_not_same)
            return
        }
        val oldPsd = etOldPassword.text.toString()
        val newPsdToSubmit = etNewPassword.text.toString()
        // This runs only after the match check, so it compares the old password with the confirmed
        // new one. Equal strings are rejected before any network call.
        if (oldPsd == newPsdToSubmit) {
            ToastHelper.show(R.string.password_modify_new_psd_can_not_same_with_old)
            return
        }

        // The request is added to disposables, so leaving the screen cancels it.
        disposables.add(ApiRepository.changePassword(oldPsd, newPsdToSubmit)
                .compose(DialogLifecycleTransformer.bind(DialogHelper.loading(this)))
                .subscribe(Consumer<ApiResponse<String>> { apiResponse ->
                    //修改成功，退出
                    ToastHelper.show(getText(R.string.password_modify_change_password_success))
                    // Login is opened before finish, so the user must sign in again with the new
                    // password.
                    RouteHelper.toLogin()
                    finish()
                }, Consumer<Throwable> { t ->
                    if (!ErrorHandler.handle(t, this@PasswordModifyActivity)) {
                        ToastHelper.show(t.message.toString())
                    }
                }))
    }

    override fun onDestroy() {
        // Disposing here cancels a password change still in flight.
        disposables.dispose()
        super.onDestroy()
    }
}
