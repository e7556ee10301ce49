/*
 * Base form for password screens verified by SMS. Subclasses supply the SMS code type, the submit
 * label and the request itself. onViewCreated binds the three inputs and sends a code request only
 * for a valid mobile. It starts submit only when the mobile and password pass their checks, and
 * keeps the returned Disposable in one CompositeDisposable. onDestroyView stops the SMS helper and
 * clears that container, so a subclass request never outlives the view.
 */
package cn.valvatro.cdam.feature.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseFragment
import cn.valvatro.cdam.helper.EditTextHelper
import cn.valvatro.cdam.helper.SmsCodeHelper
import cn.valvatro.cdam.helper.enums.SmsCodeType
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_sms_password.*

/**
 * The form registration and password recovery share: mobile, SMS code and a password.
 */
abstract class SmsPasswordFragment : BaseFragment() {

    private val disposables = CompositeDisposable()
    // Null until onViewCreated builds it, which is why onDestroyView reaches it through a safe
    // call.
    private var smsCodeHelper: SmsCodeHelper? = null

    private lateinit var etMobile: AutoCompleteTextView
    private lateinit var etCode: AutoCompleteTextView
    private lateinit var etPassword: AutoCompleteTextView

    abstract val smsCodeType: SmsCodeType
    abstract val submitTextId: Int

    /**
     * Starts the request for the checked input.
     */
    abstract fun submit(mobile: String, code: String, password: String): Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sms_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etMobile = cet_sms_mobile.input
        etCode = cet_sms_code.input
        etPassword = cet_sms_password.input
        EditTextHelper.bindMobileInput(etMobile)
        EditTextHelper.bindPasswordInput(etPassword)

        // The helper is built with the subclass's smsCodeType, so that value must already be set
        // when the view is created.
        val helper = SmsCodeHelper(context!!, btn_sms_code, smsCodeType)
        smsCodeHelper = helper
        btn_sms_code.setOnClickListener {
            if (EditTextHelper.isMobileValid(etMobile)) {
                helper.getSmsCode(etMobile.text.toString())
            }
        }

        btn_sms_submit.setText(submitTextId)
        btn_sms_submit.setOnClickListener {
            // The SMS code gets no check of its own here; only the mobile and password must pass
            // before the request starts.
            if (EditTextHelper.isMobileValid(etMobile) && EditTextHelper.isPasswordValid(etPassword)) {
                disposables.add(submit(etMobile.text.toString(), etCode.text.toString(), etPassword.text.toString()))
            }
        }
        EditTextHelper.enableSubmitWhenFilled(btn_sms_submit, etMobile, etCode, etPassword)
    }

    override fun onDestroyView() {
        // Stops the countdown and any request before the views go.
        smsCodeHelper?.clearTask()
        // clear rather than dispose keeps the container usable, because the same fragment instance
        // can get a new view and add more requests.
        disposables.clear()
        super.onDestroyView()
    }
}
