/*
 * Drives a send-code button. getSmsCode disables the button and runs a countdown on its label
 * while the code request runs behind a loading dialog. The two run independently: a failed request
 * ends the countdown early, and a successful one only shows a toast. The owner must call clearTask
 * when the screen goes away, to drop both subscriptions.
 */
package cn.valvatro.cdam.helper

import android.content.Context
import android.widget.Button
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.SmsCodeType
import cn.valvatro.cdam.util.ToastHelper
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

/**
 * 验证码辅助类
 */
class SmsCodeHelper(val context: Context, private val btnSmsCode: Button, private val smsCodeType: SmsCodeType) {

    companion object {
        val TAG = SmsCodeHelper::class.java.simpleName
        /**
         * Number of countdown ticks, one per second.
         */
        private const val MAX_COUNT_DOWN = 60L
    }

    private val disposables = CompositeDisposable()
    private var countDisposable: Disposable? = null

    /**
     * 获取验证码
     */
    fun getSmsCode(mobile: String) {
        // The countdown starts before the request, so the button stays disabled while the request
        // is in flight.
        startCountDown()
        startTask(mobile, smsCodeType)
    }

    /**
     * 释放资源
     */
    fun clearTask() {
        disposables.clear()
        countDisposable?.dispose()
    }

    private fun startTask(mobile: String, type: SmsCodeType) {
        val dialog = DialogHelper.loading(context)
        val disposable = ApiRepository.sendSmsCode(mobile, type)
                .compose(DialogLifecycleTransformer.bindDialog(dialog))
                .subscribe(Consumer {
                    ToastHelper.show(context.getString(R.string.verification_code_sent_success))
                }, Consumer {
                    // Ends the countdown and re-enables the button, so the user can ask again
                    // right away.
                    endCountDown()
                    ToastHelper.show(it.message.toString())
                })

        disposables.add(disposable)
    }

    /**
     * 开始倒计时.
     */
    private fun startCountDown() {
        // 禁用按钮
        btnSmsCode.isEnabled = false
        // intervalRange(0, 60, 0, 1000 ms) emits 0 to 59, the first at once and then one each
        // second, so the label counts from 60 down to 1 before doFinally restores it.
        countDisposable = Observable.intervalRange(0, MAX_COUNT_DOWN, 0, 1000, TimeUnit.MILLISECONDS)
                .compose(DialogLifecycleTransformer.defaultTransformer())
                .doFinally {
                    // doFinally also runs on dispose, so endCountDown and clearTask restore the
                    // button through this block as well.
                    btnSmsCode.isEnabled = true
                    btnSmsCode.text = context.getString(R.string.verification_code_getting)
                }
                .subscribe {
                    Logger.d("count-$it")
                    btnSmsCode.text = context.getString(R.string.verification_code_getting_waiting, MAX_COUNT_DOWN - it)
                }
    }

    /**
     * 倒计时结束.
     */
    private fun endCountDown() {
        countDisposable?.dispose()
        btnSmsCode.isEnabled = true
        btnSmsCode.text = context.getString(R.string.verification_code_getting)
    }

}
