/*
 * Fills in the shared SMS form's hooks for sign-up: the code type is REGISTER and the button shows
 * the register label. A successful sign-in is stored as the current logged-in user before the
 * activity moves on.
 */
package cn.valvatro.cdam.feature.auth

import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.User
import cn.valvatro.cdam.data.model.UserModel
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.SmsCodeType
import cn.valvatro.cdam.util.ToastHelper

/**
 * 注册: signs in with the SMS code and sets the password; the activity then asks for a pattern.
 */
class RegistrationFragment : SmsPasswordFragment() {

    override fun getFragmentID() = FragmentID.REGISTRATION

    override val smsCodeType = SmsCodeType.REGISTER

    override val submitTextId = R.string.auth_register

    /**
     * loginWithVerifyCode takes the password before the code, the opposite of submit's order. A
     * loading dialog is bound to the request for as long as it runs.
     */
    override fun submit(mobile: String, code: String, password: String) =
            ApiRepository.loginWithVerifyCode(mobile, password, code)
                    .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(context!!)))
                    .subscribe({
                        // The user model is built from it.data, which !! requires to be non-null.
                        // The record is keyed by the typed mobile and saved before that mobile is
                        // marked current.
                        UserRepository.saveUser(mobile, User(mobile, UserModel(it.data!!), isLogin = true))
                        UserRepository.setCurrentMobile(mobile)
                        notifyActivityNext()
                    }, {
                        ToastHelper.show(it.message.toString())
                    })
}
