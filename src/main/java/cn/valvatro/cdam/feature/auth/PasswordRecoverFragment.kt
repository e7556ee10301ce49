/*
 * Fills in the shared SMS form's hooks for a password reset. The SMS code is requested with the
 * RESET_PASSWORD type, and the submit button reads as a plain confirm.
 */
package cn.valvatro.cdam.feature.auth

import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.SmsCodeType
import cn.valvatro.cdam.util.ToastHelper

/**
 * 找回密码: sets a new password with the SMS code, then returns to login.
 */
class PasswordRecoverFragment : SmsPasswordFragment() {

    override fun getFragmentID() = FragmentID.PASSWORD_RECOVERY

    override val smsCodeType = SmsCodeType.RESET_PASSWORD

    override val submitTextId = R.string.common_confirm

    /**
     * The repository takes the password before the code, the reverse of submit's parameter order.
     * A loading dialog is tied to the request. Success shows a toast, then notifyActivityNext
     * moves the activity on. Failure toasts the error's message.
     */
    override fun submit(mobile: String, code: String, password: String) =
            ApiRepository.resetPassword(mobile, password, code)
                    .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(context!!)))
                    .subscribe({
                        ToastHelper.show(R.string.success_modification)
                        notifyActivityNext()
                    }, {
                        ToastHelper.show(it.message.toString())
                    })
}
