/*
 * Runs the login screen: it fills the mobile field from saved users and offers their numbers as
 * suggestions, then on the button press checks both inputs and calls ApiRepository.login behind a
 * loading dialog. While a request is running, both input fields are disabled. They are enabled
 * again when checking fails or when the request ends. On success the user is saved in
 * UserRepository and the host activity is told to move on. On failure a toast appears, or for the
 * must-set-password code a prompt that leads to password recovery.
 */
package cn.valvatro.cdam.feature.auth

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.base.BaseFragment
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.User
import cn.valvatro.cdam.data.model.UserModel
import cn.valvatro.cdam.data.remote.exception.ApiException
import cn.valvatro.cdam.data.remote.response.ApiCode
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.EditTextHelper
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.dialog.DialogHelper
import android.text.TextUtils
import cn.valvatro.cdam.util.ToastHelper
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseFragment() {

    companion object {
        val TAG = LoginFragment::class.java.simpleName!!
    }

    // Holds the login request subscription so onDestroyView can clear it and stop a late response
    // from reaching a destroyed view.
    private val disposables = CompositeDisposable()

    override fun getFragmentID(): FragmentID = FragmentID.LOGIN

    // Both fields are set in onViewCreated from the input widgets, and reading one before that
    // throws.
    private lateinit var etMobile: AutoCompleteTextView
    private lateinit var etPassword: AutoCompleteTextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.d("fragment life circle---->onCreateView")
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.d("fragment life circle---->onViewCreated")

        // 初始化界面
        etMobile = cet_auth_mobile.input
        etPassword = cet_auth_password.input

        // 绑定输入验证
        EditTextHelper.bindMobileInput(etMobile)
        EditTextHelper.bindPasswordInput(etPassword)

        //初始化MobileEditText
        initMobileEditText(etMobile)

        // 手机输入框设置焦点
        if (TextUtils.isEmpty(etMobile.text ?: "")) {
            // initMobileEditText runs first, so the mobile field is empty here only when there is
            // no current user. Otherwise focus goes straight to the password.
            EditTextHelper.requestFocus(etMobile)
        } else {
            etPassword.requestFocus()
        }

        // 登录
        btn_login.setOnClickListener {
            // Inputs are locked before the attempt. If attemptLogin returns false, no request was
            // sent, so they are unlocked at once. When it returns true, doFinally unlocks them
            // when the request ends.
            enableLoginMessage(false)
            val success = attemptLogin()
            if (!success) {
                enableLoginMessage(true)
            }
        }
        EditTextHelper.enableSubmitWhenFilled(btn_login, etMobile, etPassword)

        // 立即注册
        tv_register.setOnClickListener {
            toRegister()
        }

        // 忘记密码
        tv_forget_password.setOnClickListener {
            toRecoverPassword()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Logger.d("fragment life circle---->onViewStateRestored")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.d("fragment life circle---->onSaveInstanceState")
    }

    /**
     * 设置actionBar标题
     */
    override fun onResume() {
        // The title is set on every resume, so coming back from the register or recovery screen
        // brings back the login heading.
        activity?.title = getString(R.string.auth_login)
        Logger.d("fragment life circle---->onResume")
        super.onResume()
    }

    override fun onPause() {
        Logger.d("fragment life circle---->onPause")
        super.onPause()
    }

    override fun onStop() {
        Logger.d("fragment life circle---->onStop")
        super.onStop()
    }

    override fun onDestroy() {
        Logger.d("fragment life circle---->onDestroy")
        super.onDestroy()
    }

    /**
     * 初始化mobileEditText
     */
    private fun initMobileEditText(etMobile: AutoCompleteTextView) {
        // Keys are the saved mobile numbers shown as suggestions, and values are the stored users.
        val userMap = UserRepository.userMap()
        //当前手机
        UserRepository.getCurrentUser()?.let {
            etMobile.setText(SpannableStringBuilder(it.mobile))
        }
        val userList = userMap.keys.toList()
        val arrayAdapter = ArrayAdapter<String>(context, R.layout.view_mobile_number, R.id.tv_mobile, userList)
        etMobile.setAdapter(arrayAdapter)

        etMobile.setOnItemClickListener { parent, view, position, id ->
            val mobile = arrayAdapter.getItem(position)
            // A chosen suggestion becomes the current mobile in UserRepository at once, before any
            // login succeeds.
            userMap[mobile]?.let {
                etMobile.setText(SpannableStringBuilder(it.mobile))
            }
            UserRepository.setCurrentMobile(mobile)
            etPassword.requestFocus()
        }

    }

    override fun onDestroyView() {
        // Clearing disposes the pending login request, so its callbacks no longer touch the
        // torn-down views.
        disposables.clear()

        etPassword.text.clear()
        etMobile.text.clear()

        Logger.d("fragment life circle---->onDestroyView")

        super.onDestroyView()
    }

    // Called both from the forgot-password link and from the must-set-password prompt in
    // loginFail.
    private fun toRecoverPassword() {
        //忘记密码,跳转到设置密码
        (activity as BaseActivity).navigateReplace(
            PasswordRecoverFragment(),
            getString(R.string.password_recover),
            true
        )
    }

    private fun toRegister() {
        //立即注册,跳转到注册
        (activity as BaseActivity).navigateReplace(
            RegistrationFragment(),
            getString(R.string.auth_register),
            true
        )
    }

    /**
     * 执行登录
     */
    private fun attemptLogin(): Boolean {
        // Returns false before any dialog or request exists, which tells the click handler to
        // unlock the inputs itself.
        if (!EditTextHelper.isMobileValid(etMobile)) {
            return false
        }
        if (!EditTextHelper.isPasswordValid(etPassword)) {
            return false
        }
        // The dialog is handed to DialogLifecycleTransformer, which ties it to the login stream.
        val dialog = DialogHelper.loading(context!!)

        val mobile = etMobile.text.toString()
        val password = etPassword.text.toString()
        // The mobile captured above is passed to loginSuccess so the user is saved under the
        // number that was sent, even if the field changes meanwhile.
        val disposable = ApiRepository.login(mobile, password)
            .compose(DialogLifecycleTransformer.forDialog(dialog))
            .doFinally {
                enableLoginMessage(true)
            }
            .subscribe({
                loginSuccess(it.data!!, mobile)
            }, {
                loginFail(it)
            })
        // Tracked so onDestroyView can clear it.
        disposables.add(disposable)
        return true
    }

    /**
     * 设置手机和密码输入框是否可用
     */
    private fun enableLoginMessage(enabled: Boolean) {
        etMobile.isEnabled = enabled
        etPassword.isEnabled = enabled
    }

    /**
     * 成功登录
     */
    private fun loginSuccess(userModel: UserModel, mobile: String) {
        //保存用户
        UserRepository.saveUser(mobile, User(mobile, userModel, isLogin = true))
        //设置当前用户
        UserRepository.setCurrentMobile(mobile)
        //成功登录
        notifyActivityNext()
    }

    /**
     * 登录失败
     */
    private fun loginFail(e: Throwable) {
        e.printStackTrace()
        // Errors that are not ApiException show their message in a toast. A null message shows as
        // the text "null".
        if (e !is ApiException) {
            ToastHelper.show(e.message.toString())
        } else {
            when (e.code) {
                // This code opens a prompt, and confirming it closes the prompt and replaces this
                // screen with password recovery.
                ApiCode.MUST_SET_PASSWORD.code -> {
                    //密码未设置的提示框
                    DialogHelper.prompt(activity!!, content = e.message.toString(), onConfirm = {
                        it.dismiss()
                        toRecoverPassword()
                    }).show()
                }
                else -> {
                    // Every other API code only shows the server message.
                    ToastHelper.show(e.message.toString())
                }
            }
        }
    }

}
